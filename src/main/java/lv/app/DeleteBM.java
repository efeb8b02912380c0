/*
 * Shows a dialog listing App.bookmarkList, asks for a second confirmation, and hands the chosen
 * name to AddBM.deleteBookmark; the whole exchange runs inside the constructor.
 */
package lv.app;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import lv.utils.StdUtils;
import lv.utils.Translate;

//
// Delete a LDAP bookmark
//

public class DeleteBM {

    public DeleteBM(Viewer viewer) {

        JComboBox<String> combo = StdUtils.makeComboBox(App.bookmarkList);
        combo.setToolTipText(Translate.get("Select the bookmark name that you want to delete."));
        // Show the dialog; wait for the user's response
        int response = JOptionPane.showConfirmDialog(viewer, combo, Translate.get("Bookmark to Delete"), JOptionPane.OK_CANCEL_OPTION);
        if (response != JOptionPane.OK_OPTION) return;
        // Cancelling either prompt, or leaving nothing selected, leaves the bookmarks unchanged.
        if (combo.getSelectedItem() != null) {
            String toDelete = combo.getSelectedItem().toString();
            if (!StdUtils.confirm(viewer, Translate.get("Are you sure you want to delete the bookmark ") + toDelete + "?", Translate.get("Confirm Delete")))
                return;
            AddBM.deleteBookmark(viewer, toDelete);
        }
    }


}
