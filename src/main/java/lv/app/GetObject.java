/*
 * Asks the user for an object name or a numeric OID in an editable combo box and passes the text
 * to the Viewer's object view for display; the whole exchange runs in the constructor.
 */
package lv.app;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import lv.utils.Translate;

// Prompt for an object name or OID and display that object

public class GetObject {

    public GetObject(Viewer viewer) {

        JComboBox<String> combo = makeComboBox();
        combo.setToolTipText(Translate.get("Emter or scroll to select name, or enter numeric OID"));
        // Show the dialog; wait for the user's response
        int response = JOptionPane.showConfirmDialog(viewer, combo, Translate.get("Select Object Name or enter OID"), JOptionPane.OK_CANCEL_OPTION);
        if (response != JOptionPane.OK_OPTION) return;

        if (combo.getSelectedItem() != null) {
            String obj = combo.getSelectedItem().toString();
            viewer.viewObject.displayObject(obj);
        }
    }
    private JComboBox<String> makeComboBox() {

        // Names come from the keys of App.nameToObject; because the box is editable, text that is
        // not in the list, such as an OID, is returned as typed.
        ArrayList<String> names = new ArrayList<String>(App.nameToObject.keySet());
        JComboBox<String> combo = new JComboBox<String>(names.toArray(new String[names.size()]));
        combo.setEditable(true);
        combo.setPreferredSize(new Dimension(140, 20));
        return combo;
    }
}
