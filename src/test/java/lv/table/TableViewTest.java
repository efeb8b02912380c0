package lv.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldif.LDIFChangeRecord;
import com.unboundid.ldif.LDIFModifyChangeRecord;
import com.unboundid.ldif.LDIFReader;

import lv.LocalDirectory;
import lv.ProgramTest;
import lv.app.App;
import lv.editors.TableEntryEditor;
import lv.tree.DITTree;

/**
 * The table view of an entry: editing a value, the popup menu's value and naming items, Modify
 * Class, Reset and the two LDIF buttons, against entries each test adds under ou=People.
 */
public class TableViewTest extends ProgramTest {

    static final String DN = "uid=tt,ou=People," + LocalDirectory.BASE;
    static final String RENAMED = "uid=renamed,ou=People," + LocalDirectory.BASE;

    @AfterEach
    void removeEntries() throws Exception {
        onEdt(() -> viewer.mainViewer.setSelectedIndex(0));
        server.deleteSubtree(DN);
        server.deleteSubtree(RENAMED);
        server.deleteSubtree("cn=Tab Test+uid=tt,ou=People," + LocalDirectory.BASE);
    }

    /** Adds a person, shows it in the table tab and returns the table. */
    static JTable showPerson() throws Exception {
        ensureConnected();
        server.add("dn: " + DN, "objectClass: inetOrgPerson", "uid: tt", "cn: Tab Test", "sn: Test",
                "mail: tt@example.com", "telephoneNumber: 1234");
        return showInTable(DN);
    }

    /** Reads the entry in the directory tree, as selecting it does, and shows the table tab. */
    public static JTable showInTable(String dn) throws Exception {
        TableEntryEditor te = (TableEntryEditor) viewer.getTableEditor();
        onEdt(() -> viewer.getTreeTabPane().setSelectedIndex(0));
        onEdt(() -> viewer.mainViewer.setSelectedComponent(te));
        onEdt(() -> viewer.getActiveTree().readAndExpandDN(dn));
        return onEdt(() -> find(te, JTable.class, t -> true));
    }

    /** The row of the attribute's first value, or of the value given. */
    public static int row(JTable table, String attr, String value) throws Exception {
        return onEdt(() -> {
            for (int r = 0; r < table.getRowCount(); r++) {
                TableAttribute ta = (TableAttribute) table.getValueAt(r, 1);
                if (ta.getName().equalsIgnoreCase(attr) && (value == null || value.equals(ta.getStringValue()))) return r;
            }
            return -1;
        });
    }

    /** Double-clicks the value cell of the row, which opens an attribute editor as a modal dialog. */
    public static void doubleClick(JTable table, int row) {
        later(() -> mouse(table, row, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, 2, false));
    }

    private static void mouse(JTable table, int row, int button, int mask, int clicks, boolean popup) {
        Rectangle r = table.getCellRect(row, 1, true);
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), mask,
                r.x + 5, r.y + 5, clicks, popup, button));
    }

    /** Types a value into the cell, as a user does, without pressing Enter. */
    static void typeOnly(JTable table, int row, String text) throws Exception {
        onEdt(() -> {
            table.editCellAt(row, 1);
            ((JTextField) table.getEditorComponent()).setText(text);
        });
    }

    /** Types a value into the cell and presses Enter. */
    static void type(JTable table, int row, String text) throws Exception {
        typeOnly(table, row, text);
        onEdt(() -> table.getCellEditor().stopCellEditing());
    }

    /** Right-clicks the row and returns the item of the table's popup menu. */
    static JMenuItem popupItem(JTable table, int row, String text) throws Exception {
        onEdt(() -> mouse(table, row, MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, 1, true));
        JPopupMenu menu = (JPopupMenu) waitFor(() -> {
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            return path.length > 0 ? path[0] : null;
        });
        return onEdt(() -> find(menu, JMenuItem.class, i -> i.getText().equals(text)));
    }

    static void popup(JTable table, int row, String text) throws Exception {
        JMenuItem item = popupItem(table, row, text);
        onEdt(() -> item.doClick());
    }

    /** Clicks a button of the table view. */
    public static void tableButton(String text) throws Exception {
        click((TableEntryEditor) viewer.getTableEditor(), text);
    }

    public static Entry stored(String dn) {
        try {
            return server.getEntry(dn);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void updateTakesTheValueBeingTyped() throws Exception {
        JTable table = showPerson();
        assertEquals(-1, row(table, "X-ORIGIN", null), "a schema extension is no attribute");
        // an empty value left empty is no edit
        type(table, row(table, "description", null), "");
        assertFalse(onEdt(((AttributeTableModel) table.getModel())::changedByUser));
        typeOnly(table, row(table, "sn", null), "Changed");
        tableButton("Update");
        waitUntil(() -> "Changed".equals(get(DN, "sn")));
    }

    /** Disconnecting while the row that an editor dialog came from is still being edited. */
    @Test
    void disconnectAfterAnEditorDialog() throws Exception {
        JTable table = showPerson();
        doubleClick(table, row(table, "postalAddress", null));
        JDialog d = dialog(t -> t.startsWith("Address Editor"));
        click(d, "OK");
        waitUntil(() -> !d.isShowing());
        onEdt(viewer::disconnect);
        ensureConnected();
        showInTable(DN);
    }

    @Test
    void popupAddsAndDeletesValuesAndNamingComponents() throws Exception {
        JTable table = showPerson();
        popup(table, row(table, "mail", null), "Add Value");
        int added = row(table, "mail", null) + 1;
        assertEquals("", onEdt(() -> ((TableAttribute) table.getValueAt(added, 1)).getStringValue()));
        type(table, added, "second@example.com");
        popup(table, row(table, "telephoneNumber", null), "Delete Value");
        tableButton("Update");
        waitUntil(() -> get(DN, "telephoneNumber") == null);
        assertEquals(2, stored(DN).getAttribute("mail").size());

        // cn becomes part of the name: the entry is copied to its new DN once the user agrees
        String both = "cn=Tab Test+uid=tt,ou=People," + LocalDirectory.BASE;
        popup(table, row(table, "cn", null), "Make Naming Value");
        tableButton("Update");
        click(dialog("Naming Attributes"::equals), "Yes");
        waitUntil(() -> get(both, "cn") != null && get(DN, "uid") == null);

        showInTable(both);
        popup(table, row(table, "cn", null), "Remove Naming Value");
        tableButton("Update");
        click(dialog("Naming Attributes"::equals), "Yes");
        waitUntil(() -> get(DN, "cn") != null && get(both, "uid") == null);

        // the naming change belonged to that entry: a schema entry shown next asks nothing
        onEdt(() -> viewer.getTreeTabPane().setSelectedComponent(viewer.getPanel(App.TREE_SCHEMA)));
        DITTree schema = viewer.trees[App.TREE_SCHEMA];
        later(() -> schema.readAndExpandDN("schema=person,schema=objectClasses," + schema.getRootNode().getChildAt(0)));
        assertEquals(null, closeModalDialog());
    }

    /** Modify Class: the class chosen in the picker is added to the table. */
    static void addClass(JTable table, String objectClass) throws Exception {
        tableButton("Modify Class");
        JDialog picker = dialog(t -> t.startsWith("Change Entry"));
        JList<?> available = onEdt(() -> find(picker, JList.class, l -> contains(l, objectClass)));
        onEdt(() -> available.setSelectedValue(objectClass, false));
        click(picker, "Add");
        click(picker, "OK");
        waitUntil(() -> rowOf(table, "objectClass", objectClass));
    }

    @Test
    void modifyClassIsWrittenByUpdate() throws Exception {
        JTable table = showPerson();
        addClass(table, "extensibleObject");
        tableButton("Update");
        waitUntil(() -> stored(DN).hasObjectClass("extensibleObject"));
    }

    @Test
    void resetUndoesEditsAndClassChanges() throws Exception {
        JTable table = showPerson();
        addClass(table, "extensibleObject");
        type(table, row(table, "sn", null), "Reset me");
        tableButton("Reset");
        waitUntil(() -> rowOf(table, "sn", "Test") && !rowOf(table, "objectClass", "extensibleObject"));
    }

    @Test
    void entryLdifAndUpdateLdifAreSaved() throws Exception {
        JTable table = showPerson();
        File entryLdif = new File(home, "entry.ldif"), updateLdif = new File(home, "update.ldif");
        tableButton("Entry LDIF");
        click(dialog("Export Selected Entry"::equals), "OK");
        chooseFile("Save LDIF", entryLdif);
        waitUntil(() -> read(entryLdif).contains("dn: " + DN) && read(entryLdif).contains("mail: tt@example.com"));

        // replaced, deleted and added attributes, two of each
        type(table, row(table, "cn", null), "Other Name");
        popup(table, row(table, "mail", null), "Delete Value");
        popup(table, row(table, "telephoneNumber", null), "Delete Value");
        type(table, row(table, "description", null), "added");
        type(table, row(table, "l", null), "here");
        typeOnly(table, row(table, "sn", null), "Other");
        tableButton("Update LDIF ");
        JDialog window = dialog(t -> t.startsWith("Update LDIF for"));
        String shown = onEdt(() -> find(window, JTextArea.class, a -> true).getText());
        assertTrue(shown.contains("changetype: modify") && shown.contains("replace: sn") && shown.contains("sn: Other"), shown);
        click(window, "Save");
        chooseFile("Save as LDIF", updateLdif);
        waitUntil(() -> read(updateLdif).contains("sn: Other"));
        LDIFChangeRecord change = new LDIFReader(updateLdif).readChangeRecord();
        assertEquals(DN, change.getDN());
        assertEquals(6, ((LDIFModifyChangeRecord) change).getModifications().length);
        assertEquals("Test", get(DN, "sn"));
        tableButton("Reset");
    }

    /** The naming rules of the table: a naming value changed in place renames only if the user agrees, and an entry left without a naming value is not written. */
    @Test
    void namingValuesGuardTheName() throws Exception {
        JTable table = showPerson();
        int uid = row(table, "uid", null);
        typeLater(table, uid, "re,named");
        JDialog change = dialog("Naming Attribute Change"::equals);
        String asked = onEdt(() -> {
            StringBuilder text = new StringBuilder();
            find(change, JLabel.class, l -> text.append(l.getText()) == null);
            return text.toString();
        });
        assertTrue(asked.contains("to uid=re\\,named,ou=People," + LocalDirectory.BASE + "."), asked);
        click(change, "Cancel Change");
        waitUntil(() -> rowOf(table, "uid", "tt"));

        JMenuItem delete = popupItem(table, uid, "Delete Value");
        assertFalse(delete.isEnabled(), "a naming value cannot be deleted");
        onEdt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
        assertFalse(popupItem(table, row(table, "objectClass", null), "Add Value").isEnabled());
        onEdt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());

        popup(table, uid, "Remove Naming Value");
        tableButton("Update");
        click(dialog("No Naming Attribute"::equals), "OK");
        assertEquals("tt", get(DN, "uid"));
        tableButton("Reset");
    }

    /** A naming value changed in its row and accepted with "Change DN" renames the entry at Update. */
    @Test
    void changeDnRenamesAtUpdate() throws Exception {
        JTable table = showPerson();
        typeLater(table, row(table, "uid", null), "renamed");
        click(dialog("Naming Attribute Change"::equals), "Change DN");
        tableButton("Update");
        click(dialog("Naming Attributes"::equals), "Yes");
        waitUntil(() -> "renamed".equals(get(RENAMED, "uid")) && stored(DN) == null);
    }

    /** Types a value into the cell and presses Enter without waiting, for a value that asks a question. */
    static void typeLater(JTable table, int row, String text) throws Exception {
        typeOnly(table, row, text);
        later(() -> table.getCellEditor().stopCellEditing());
    }

    static boolean contains(JList<?> list, Object value) {
        for (int i = 0; i < list.getModel().getSize(); i++) if (value.equals(list.getModel().getElementAt(i))) return true;
        return false;
    }

    static boolean rowOf(JTable table, String attr, String value) {
        try {
            return row(table, attr, value) >= 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The first stored value of the attribute, null if the entry or the attribute is missing. */
    public static String get(String dn, String attr) {
        Entry e = stored(dn);
        return e == null ? null : e.getAttributeValue(attr);
    }

    static String read(File f) {
        try {
            return f.exists() ? Files.readString(f.toPath()) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
