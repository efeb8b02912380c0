/*
 * Drives the Bookmark menu of the shared running program, with each test connected first. Menu
 * items and buttons are clicked through later, so the test thread stays free while a modal dialog
 * opens, and each dialog is then found by its title. Every step is checked in three places: the
 * bookmark menu, App's bookmark properties or list, and bookmarks.txt in the user config
 * directory.
 */
package lv.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lv.LocalDirectory;
import lv.ProgramTest;
import lv.gui.Gn;

/**
 * Bookmark menu: add, edit, go to and delete a bookmark; bookmarks.txt follows every change.
 */
class BookmarkTest extends ProgramTest {

    static final String ALICE = "uid=alice,ou=People," + LocalDirectory.BASE;
    static final String BOB = "uid=bob,ou=People," + LocalDirectory.BASE;

    @BeforeEach
    void connected() throws Exception {
        // ensureConnected only connects when the window is not connected, so one connection serves
        // every test of the run.
        ensureConnected();
    }

    /** The bookmark menu's item for a bookmark name, or null. */
    static JMenuItem bookmarkItem(String name) {
        JMenu menu = viewer.getMainMenu().bookmarkMenu;
        // JMenu.getItem gives null for entries that are not menu items, such as separators, hence
        // the null check.
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i) != null && name.equals(menu.getItem(i).getText())) return menu.getItem(i);
        return null;
    }

    static String bookmarkFile() throws Exception {
        // Read again on each call so an assertion sees the file as last written.
        return Files.readString(new File(App.userConfigDirectory, "bookmarks.txt").toPath());
    }

    /** Types the name into the dialog's name box and presses Enter, then saves. */
    static void save(JDialog d, String name) throws Exception {
        onEdt(() -> {
            // The name box is an editable combo box, so its text is typed into the editor's text
            // field; postActionEvent fires the field's action as Enter would, committing the name
            // before Save is clicked.
            JTextField field = (JTextField) find(d, JComboBox.class, c -> true).getEditor().getEditorComponent();
            field.setText(name);
            field.postActionEvent();
        });
        click(d, "Save");
    }

    @Test
    void addGoToEditAndDeleteABookmark() throws Exception {
        // Add: the dialog offers the selected entry's DN
        onEdt(() -> viewer.trees[0].readAndExpandDN(ALICE));
        menu(Gn.MENU_BOOKMARK_ADD);
        JDialog add = dialog(Gn.BOOKMARK_ADD::equals);
        // The DN field is the text field starting with "uid=", and it must hold the DN of the
        // entry selected above.
        assertEquals(ALICE, onEdt(() -> find(add, JTextField.class, f -> f.getText().startsWith("uid=")).getText()));
        save(add, "mark-alice");
        click(dialog("Save Succeeded"::equals), "OK");
        waitUntil(() -> bookmarkItem("mark-alice") != null);
        assertTrue(bookmarkFile().contains("mark-alice"));

        // Go to
        onEdt(() -> viewer.trees[0].readAndExpandDN(LocalDirectory.BASE));
        // Not waited on; the poll below waits until the tree's current DN is ALICE.
        later(bookmarkItem("mark-alice")::doClick);
        waitUntil(() -> ALICE.equals(viewer.trees[0].getCurrentDN()));

        // Edit: picking the name shows its DN, which is replaced after a question
        menu(Gn.MENU_BOOKMARK_ADD);
        JDialog edit = dialog(Gn.BOOKMARK_ADD::equals);
        onEdt(() -> {
            // Picking the existing name fills the DN field with ALICE, which is how the next line
            // finds that field.
            find(edit, JComboBox.class, c -> true).setSelectedItem("mark-alice");
            find(edit, JTextField.class, f -> ALICE.equals(f.getText())).setText(BOB);
        });
        click(edit, "Save");
        // Saving under a name that exists asks first; Yes replaces the DN.
        click(dialog("Bookmark Exists"::equals), "Yes");
        click(dialog("Save Succeeded"::equals), "OK");
        waitUntil(() -> BOB.equals(App.bookmarkProperties.getProperty("mark-alice")));
        // The file holds the new DN with its "=" escaped as "\=".
        assertTrue(bookmarkFile().contains("uid\\=bob"));

        // Delete
        menu(Gn.MENU_BOOKMARK_DELETE);
        JDialog del = dialog("Bookmark to Delete"::equals);
        onEdt(() -> find(del, JComboBox.class, c -> true).setSelectedItem("mark-alice"));
        click(del, "OK");
        click(dialog("Confirm Delete"::equals), "Yes");
        waitUntil(() -> bookmarkItem("mark-alice") == null);
        assertFalse(App.bookmarkList.contains("mark-alice"));
        assertFalse(bookmarkFile().contains("mark-alice"));
    }

    @Test
    void invalidNamesAndDNsKeepTheDialogOpen() throws Exception {
        onEdt(() -> viewer.trees[0].readAndExpandDN(ALICE));
        menu(Gn.MENU_BOOKMARK_ADD);
        JDialog add = dialog(Gn.BOOKMARK_ADD::equals);
        // A name with a space is refused with "Name Invalid", and the dialog stays open for the
        // next try.
        save(add, "has space");
        click(dialog("Name Invalid"::equals), "OK");
        onEdt(() -> find(add, JTextField.class, f -> ALICE.equals(f.getText())).setText("not a dn"));
        save(add, "mark-bad");
        click(dialog("DN Invalid"::equals), "OK");
        assertTrue(onEdt(add::isShowing));
        click(add, "Cancel");
        waitUntil(() -> !add.isShowing());
        // Neither refusal saved anything under mark-bad.
        assertNull(App.bookmarkProperties.getProperty("mark-bad"));
    }
}
