/*
 * Result holder whose fields start empty: null strings and node, false flags, and an empty
 * remainingDN.
 */
package lv.pods;

import lv.tree.DITNode;

/**
 * return results from utils.Validator.validDN
*/

public class DNInfo {
    public String dn1 = null;
    public String dn2 = null;
    public String baseDN = null;
    public boolean ok = false;
    public String remainingDN = "";
    public DITNode node = null;
    public boolean suffix = false;
}
