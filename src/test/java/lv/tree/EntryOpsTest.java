/*
 * Drives the directory tree's entry operations (new child and sibling, copy, cut, paste, paste
 * alias, drag and drop, rename, delete) through the GUI against the test server, then checks the
 * result by reading the server directly. Each test gets a fresh ops branch from makeBranch.
 * Afterwards removeBranch closes any dialog left open, disarms App.treeOps, deletes the branch and
 * refreshes the tree. Helpers select entries, right-click rows, press toolbar buttons and answer
 * dialogs by their exact titles. exists and entry read the server, so waits and assertions do not
 * depend on what the tree shows.
 */
package lv.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.Entry;

import lv.LocalDirectory;
import lv.ProgramTest;
import lv.app.App;
import lv.gui.Gn;
import lv.table.AttributeTableModel;
import lv.table.TableAttribute;

/**
 * The tree's entry operations (Edit menu, toolbar, tree popup, drag and drop) on a branch of
 * their own: ops holds src (with the child leaf) and dst.
 */
class EntryOpsTest extends ProgramTest {

    /**
     * The layout is ops under BASE, with src and dst side by side under ops, and leaf as the only
     * child of src.
     */
    static final String OPS = "ou=ops," + LocalDirectory.BASE;
    static final String SRC = "ou=src," + OPS, LEAF = "ou=leaf," + SRC, DST = "ou=dst," + OPS;

    DITTree tree;

    @BeforeEach
    void makeBranch() throws Exception {
        ensureConnected();
        // Parents are listed before children so each add has its parent already. The ou value is
        // cut from the DN between the 3-character "ou=" and the first comma, so
        // "ou=src,ou=ops,..." gives "src"; every DN here must start with "ou=".
        for (String dn : new String[] {OPS, SRC, LEAF, DST})
            server.add("dn: " + dn, "objectClass: organizationalUnit", "ou: " + dn.substring(3, dn.indexOf(',')));
        tree = viewer.trees[0];
        // The tree is refreshed from BASE because the branch was added on the server, behind the
        // tree's back.
        onEdt(() -> tree.refresh(LocalDirectory.BASE));
    }

    @AfterEach
    void removeBranch() throws Exception {
        // The dialog is closed before cleanup so it cannot block the steps below. Its title is
        // only reported at the end, once the branch is gone, so the next test still starts clean.
        String open = closeModalDialog();
        // refusedOperations ends with a cut of src still armed, and this disarms it.
        onEdt(() -> App.treeOps.disarm());
        server.deleteSubtree(OPS);
        onEdt(() -> tree.refresh(LocalDirectory.BASE));
        if (open != null) throw new AssertionError("dialog left open: " + open);
    }

    /** Selects the entry in the directory tree, as going to it does. */
    void select(String dn) throws Exception {
        onEdt(() -> tree.readAndExpandDN(dn));
        // Confirms that the tree's current entry really moved to dn before the caller acts on it.
        assertEquals(dn, onEdt(() -> tree.getCurrentDN()));
    }

    /** Right-clicks the entry's row and chooses the popup item. */
    void popup(String dn, String item) throws Exception {
        onEdt(() -> {
            // getPathBounds needs the row to be shown, so callers select the entry first. The
            // press lands 5 pixels into the row, halfway down it.
            Rectangle r = tree.getPathBounds(tree.getTreeModel().getPathForDN(dn));
            // This is a MOUSE_PRESSED event with popupTrigger true and button 3, which the tree
            // takes as a right-click.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
        });
        DITPopupTool tool = tree.getPopupTool();
        waitUntil(tool::isVisible);
        // The right-click must also select that row, since the popup items act on the current
        // entry.
        assertEquals(dn, onEdt(() -> tree.getCurrentDN()));
        JMenuItem mi = onEdt(() -> popupItem(item));
        // The item is clicked through later, not onEdt, so the test thread is free to answer the
        // confirmation dialog the click opens.
        later(mi::doClick);
    }

    JMenuItem popupItem(String text) {
        return find(tree.getPopupTool(), JMenuItem.class, m -> text.equals(m.getText()));
    }

    /** Clicks the toolbar button with this tooltip. */
    void toolbar(String tooltip) throws Exception {
        // Buttons are matched on their full tooltip text, so any change to a tooltip breaks the
        // tests that use it.
        AbstractButton b = onEdt(() -> find(viewer.buttonBar, AbstractButton.class, x -> tooltip.equals(x.getToolTipText())));
        later(b::doClick);
    }

    void answer(String title, String button) throws Exception {
        click(dialog(title::equals), button);
    }

    void waitForEntry(String dn) throws Exception {
        waitUntil(() -> exists(dn));
    }

    /**
     * Checked exceptions become an AssertionError so entry and exists can be used inside the
     * lambdas given to waitUntil. A null result means the entry is absent.
     */
    static Entry entry(String dn) {
        try {
            return server.getEntry(dn);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean exists(String dn) {
        return entry(dn) != null;
    }

    /** Puts the DN into the GetDN dialog's editable field and presses OK. */
    static void giveDN(String title, String dn) throws Exception {
        JDialog d = dialog(title::equals);
        // The DN goes into the only editable text area, which skips any read-only text in the
        // dialog.
        onEdt(() -> find(d, JTextArea.class, JTextArea::isEditable).setText(dn));
        click(d, "OK");
    }

    /** Fills the new entry shown in the table view: ou gets the value and names the entry. */
    void fillNewEntry(String ou) throws Exception {
        // Waits until some table has an AttributeTableModel with rows and its current entry has
        // status 1; the rows are read only after that.
        JTable table = waitFor(() -> find(viewer.mainViewer, JTable.class, t -> t.getModel() instanceof AttributeTableModel
                && t.getRowCount() > 0 && ((AttributeTableModel) t.getModel()).getCurrentEntry().getStatus() == 1));
        onEdt(() -> {
            AttributeTableModel model = (AttributeTableModel) table.getModel();
            for (int row = 0; row < model.getRowCount(); row++) {
                // Column 1 holds the TableAttribute. Its name is used to find the ou row, and
                // setValueAt writes the new value into that same cell.
                TableAttribute ta = (TableAttribute) model.getValueAt(row, 1);
                if (ta.getName().equals("ou")) {
                    model.setValueAt(ou, row, 1);
                    // Without this step Update is refused with "No Naming Attribute", as
                    // newChildWithOCPickerAndNewSibling shows.
                    model.addNamingComponent(ta);
                }
            }
        });
        click((java.awt.Container) viewer.getTableEditor(), "Update");
    }

    @Test
    void newChildWithOCPickerAndNewSibling() throws Exception {
        // The new entry is filled in the table editor, so that tab is made current first. The
        // finally block switches back to tab 0 so later tests start on the first tab.
        onEdt(() -> viewer.mainViewer.setSelectedComponent((java.awt.Component) viewer.getTableEditor()));
        try {
            select(DST);
            menu(Gn.MENU_EDIT_CHILD);
            JDialog picker = dialog("Select Entry's objectClass(es)"::equals);
            // no class chosen: a double click on none adds none, and OK asks for one
            JList<?> available = onEdt(() -> find(picker, JList.class, l -> true));
            onEdt(() -> available.dispatchEvent(new MouseEvent(available, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));
            click(picker, "OK");
            // The picker stays open after this refusal, so the same list and dialog are used again
            // below.
            answer("Need ObjectClass(s)", "OK");
            onEdt(() -> available.setSelectedValue("organizationalUnit", true));
            click(picker, "Add");
            click(picker, "OK");
            // a value but no naming value: refused, and the value stays an unsaved edit
            JTable table = waitFor(() -> find(viewer.mainViewer, JTable.class, t -> t.getModel() instanceof AttributeTableModel
                    && t.getRowCount() > 0 && ((AttributeTableModel) t.getModel()).getCurrentEntry().getStatus() == 1));
            AttributeTableModel model = (AttributeTableModel) table.getModel();
            onEdt(() -> {
                // Only the value is set here, without addNamingComponent, which is what makes the
                // Update below refuse.
                for (int row = 0; row < model.getRowCount(); row++)
                    if (((TableAttribute) model.getValueAt(row, 1)).getName().equals("ou")) model.setValueAt("kid", row, 1);
            });
            click((java.awt.Container) viewer.getTableEditor(), "Update");
            answer("No Naming Attribute", "OK");
            assertTrue(onEdt(model::changedByUser));
            // The same ou row gets "kid" again, now marked as the naming value, so the entry is
            // saved as ou=kid under dst.
            fillNewEntry("kid");
            waitForEntry("ou=kid," + DST);

            select("ou=kid," + DST);
            // Selecting kid and asking for a sibling puts the new entry next to kid, under dst. No
            // objectClass picker is answered for it.
            toolbar("Create a new Sibling Entry at the currently selected Entry.");
            fillNewEntry("twin");
            waitForEntry("ou=twin," + DST);
            assertTrue(server.getEntry("ou=twin," + DST).hasObjectClass("organizationalUnit"));
        } finally {
            onEdt(() -> viewer.mainViewer.setSelectedIndex(0));
        }
    }

    @Test
    void copyAndPasteBranchFromTheMenu() throws Exception {
        // entries two levels below the ones the tree shows keep their order of RDNs
        server.add("dn: ou=deeper," + LEAF, "objectClass: organizationalUnit", "ou: deeper");
        server.add("dn: ou=deepest,ou=deeper," + LEAF, "objectClass: organizationalUnit", "ou: deepest");
        select(SRC);
        menu(Gn.MENU_EDIT_COPY_BRANCH);
        select(DST);
        menu(Gn.MENU_EDIT_PASTE_BRANCH);
        answer("Copy Operation", "Yes");
        waitForEntry("ou=deepest,ou=deeper,ou=leaf,ou=src," + DST);
        // A copy leaves the source in place.
        assertTrue(exists(LEAF));
    }

    @Test
    void copyAndPasteEntryFromTheToolbar() throws Exception {
        select(SRC);
        // The toolbar copy is pasted with the Paste-entry button, so only src itself arrives; leaf
        // is asserted absent below.
        toolbar("Copy the currently selected entry (and any children). Only actioned when pasted to a new location.");
        select(DST);
        toolbar("Paste a previously Cut or Copied Entry as a child of the currently selected Entry.");
        answer("Copy Operation", "Yes");
        waitForEntry("ou=src," + DST);
        assertFalse(exists("ou=leaf,ou=src," + DST));
    }

    @Test
    void cutAndPasteBranchFromThePopup() throws Exception {
        select(SRC);
        popup(SRC, Gn.CUT_ENTRY);
        select(DST);
        // The popup's paste item, unlike the toolbar paste above, carries the whole branch.
        popup(DST, Gn.PASTE_BRANCH);
        answer("Cut Operation", "Yes");
        waitUntil(() -> !exists(SRC));
        assertTrue(exists("ou=leaf,ou=src," + DST));
        // A cut moves the branch: leaf now exists only under the new src.
        assertFalse(exists(LEAF));
        // the moved entry leaves the tree too
        assertNull(onEdt(() -> tree.getTreeModel().getPathForDN(SRC)));
        assertNotNull(onEdt(() -> tree.getTreeModel().getPathForDN("ou=src," + DST)));
    }

    @Test
    void pasteAliasReplacesTheSelectedEntry() throws Exception {
        select(LEAF);
        menu(Gn.MENU_EDIT_COPY_BRANCH);
        select(DST);
        menu(Gn.MENU_EDIT_PASTE_ALIAS);
        answer("Paste Alias", "Yes");
        // exists is checked first because entry(DST) is null while dst is being replaced, and
        // hasObjectClass would then fail.
        waitUntil(() -> exists(DST) && entry(DST).hasObjectClass("alias"));
        assertEquals(LEAF, entry(DST).getAttributeValue("aliasedObjectName"));
    }

    @Test
    void dragAndDropMovesTheBranch() throws Exception {
        select(SRC);
        // What the tree's drag gesture does: arm a move with the selected node and offer it
        onEdt(() -> App.treeOps.arm(tree.getCurrentDN(), tree, tree.getSelectedNode(), true));
        // TreeTransfer wraps App.treeOps, which arm has just loaded with src.
        Transferable data = tree.new TreeTransfer(App.treeOps);
        select(DST);
        DropTarget target = tree.getDropTarget();
        Rectangle r = onEdt(() -> tree.getPathBounds(tree.getTreeModel().getPathForDN(DST)));
        // The drop action is MOVE, out of COPY_OR_MOVE offered, at the middle of dst's row.
        // getTransferable is overridden because no real drag supplies the data.
        DropTargetDropEvent drop = new DropTargetDropEvent(target.getDropTargetContext(),
                new Point(r.x + 5, r.y + r.height / 2), DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY_OR_MOVE) {
            @Override
            public Transferable getTransferable() {
                return data;
            }
        };
        // drop runs through later so the Cut Operation dialog it opens can be answered from here.
        later(() -> target.drop(drop));
        answer("Cut Operation", "Yes");
        waitUntil(() -> !exists(SRC));
        assertTrue(exists("ou=leaf,ou=src," + DST));
    }

    @Test
    void renameFromTheMenuRenamesTheSubtree() throws Exception {
        select(SRC);
        menu(Gn.MENU_EDIT_RENAME);
        // an invalid DN is refused and can be corrected in the same dialog
        giveDN("Rename DN", "moved," + OPS);
        answer("Invalid DN", "OK");
        giveDN("Rename DN", "ou=moved," + OPS);
        // Waiting for leaf under the new name shows the children were renamed along with src.
        waitForEntry("ou=leaf,ou=moved," + OPS);
        waitUntil(() -> !exists(SRC));
        assertTrue(server.getEntry("ou=moved," + OPS).hasAttributeValue("ou", "moved"));
    }

    @Test
    void deleteChildrenThenTheSubtree() throws Exception {
        select(SRC);
        toolbar("Delete only the children of the currently selected entry.");
        answer("Delete Entries", "Yes");
        // Only the children go; src itself is checked to remain.
        waitUntil(() -> !exists(LEAF));
        assertTrue(exists(SRC));

        server.add("dn: " + LEAF, "objectClass: organizationalUnit", "ou: leaf");
        // leaf was re-added on the server, so ops is refreshed for the tree to show it again.
        onEdt(() -> tree.refresh(OPS));
        select(OPS);
        // Delete Entry on ops removes the whole subtree, leaf included two levels down.
        popup(OPS, Gn.DELETE_ENTRY);
        answer("Delete Entries", "Yes");
        waitUntil(() -> !exists(OPS));
        assertNull(server.getEntry(LEAF));
        // ops is restored so removeBranch finds the same state as after the other tests.
        server.add("dn: " + OPS, "objectClass: organizationalUnit", "ou: ops");
    }

    /**
     * Counts any showing JDialog, whatever its title.
     */
    static boolean dialogShowing() {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing()) return true;
        return false;
    }

    @Test
    void pasteOntoAnExistingNameAsksForAnother() throws Exception {
        select(SRC);
        menu(Gn.MENU_EDIT_COPY_BRANCH);
        select(OPS);
        // ops already holds ou=src, so the paste first asks for another DN.
        menu(Gn.MENU_EDIT_PASTE_BRANCH);
        giveDN("Copy Operation DN Destination Exists", "ou=again," + OPS);
        answer("Copy Operation", "Yes");
        waitForEntry("ou=leaf,ou=again," + OPS);
        assertTrue(server.getEntry("ou=again," + OPS).hasAttributeValue("ou", "again"));

        // one level deeper than the source: the other name is asked at the destination's level
        server.add("dn: ou=src," + DST, "objectClass: organizationalUnit", "ou: src");
        select(SRC);
        menu(Gn.MENU_EDIT_COPY_BRANCH);
        select(DST);
        menu(Gn.MENU_EDIT_PASTE_BRANCH);
        giveDN("Copy Operation DN Destination Exists", "ou=again," + DST);
        answer("Copy Operation", "Yes");
        waitForEntry("ou=leaf,ou=again," + DST);
    }

    @Test
    void refusedOperations() throws Exception {
        // an alias of a cut entry: the items are off, and the handler says no
        select(LEAF);
        menu(Gn.MENU_EDIT_CUT_BRANCH);
        select(DST);
        // The items' enabled state is read without opening the popup.
        assertTrue(onEdt(() -> popupItem(Gn.PASTE_BRANCH).isEnabled() && !popupItem(Gn.PASTE_ALIAS).isEnabled()));
        // pasteAlias is called directly to reach the handler's own refusal, since the item is
        // disabled.
        later(() -> tree.getPopupTool().pasteAlias());
        answer("Paste Alias", "OK");
        // a branch pasted below itself
        select(SRC);
        menu(Gn.MENU_EDIT_COPY_BRANCH);
        select(LEAF);
        menu(Gn.MENU_EDIT_PASTE_BRANCH);
        answer("Error", "OK");
        // a cut branch pasted as a single entry would lose the entries below it
        select(SRC);
        menu(Gn.MENU_EDIT_CUT_BRANCH);
        select(DST);
        menu(Gn.MENU_EDIT_PASTE_ENTRY);
        answer("Cut Operation", "OK");
        // leaf has no children, which the Delete Children refusal below depends on.
        select(LEAF);
        // deleting the children of a leaf, renaming to another level
        menu(Gn.MENU_EDIT_DELETE_CHILDREN);
        answer("Delete Children", "OK");
        menu(Gn.MENU_EDIT_RENAME);
        // The new parent is ops while leaf's parent is src, so this rename would change the
        // entry's level and is refused.
        giveDN("Rename DN", "ou=leaf," + OPS);
        answer("Rename DN", "OK");
        // Every refusal has been answered, so no dialog should stay up.
        waitUntil(() -> !dialogShowing());
        // None of the refused operations may have changed the directory.
        assertFalse(entry(DST).hasObjectClass("alias"));
        assertFalse(exists("ou=src," + LEAF));
        assertTrue(exists(LEAF));
        assertFalse(exists("ou=leaf," + OPS));
        assertFalse(exists("ou=src," + DST));
    }
}
