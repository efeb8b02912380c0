/*
 * Holds a string combo box and a password-required flag.
 */
package lv.pods;

import javax.swing.JComboBox;

/**
 * connection bookmarks
 */

public class ComboInfo {
    public JComboBox<String> cb = null;
    public boolean passReq = false;
}
