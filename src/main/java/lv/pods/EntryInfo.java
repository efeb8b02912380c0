package lv.pods;

import lv.ldap.Entry;

/**
 * editor - return final entry
*/

public class EntryInfo {
    /**
     * Starts with no entry, not new and no errors.
     */
    public Entry entry = null;
    public boolean newEntry = false;
    public boolean errors = false;
}
