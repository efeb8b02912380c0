/*
 * Drives the program's LDIF menu through its Swing dialogs against a test directory server, then
 * checks the files written and the entries on the server. Each test starts from a branch of four
 * organizational units made by makeBranch. The first tree is refreshed so the branch shows. Each
 * test ends in removeBranch, which closes any modal dialog left up, deletes the branch and fails
 * the test afterwards if a dialog was open. Export tests select an entry, pick a menu item,
 * confirm the DN dialog and choose a file. Import tests write LDIF text, choose it and answer the
 * result dialog through importFile.
 */
package lv.ldif;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.sdk.Entry;

import lv.LocalDirectory;
import lv.ProgramTest;
import lv.gui.Gn;
import lv.tree.DITTree;

/**
 * The LDIF menu: export of a subtree and of an entry, import of add, modify, delete and modrdn
 * records, and the LDIF viewer, on a branch of their own (ou=ldif).
 */
class LdifTest extends ProgramTest {

    /**
     * Every entry a test makes lies under this DN, so deleteSubtree(BRANCH) in removeBranch
     * removes the ones tests add as well.
     */
    static final String BRANCH = "ou=ldif," + LocalDirectory.BASE;
    /**
     * SUB carries the description, l and st values that the modify and export tests later look
     * for.
     */
    static final String SUB = "ou=sub," + BRANCH;

    /**
     * JUnit gives each test a fresh temporary directory, and every LDIF file written or read lives
     * there.
     */
    @TempDir
    Path dir;
    /**
     * The viewer's first tree, in which entries are expanded before an export and which reports
     * the export's messages.
     */
    DITTree tree;

    @BeforeEach
    void makeBranch() throws Exception {
        ensureConnected();
        server.add("dn: " + BRANCH, "objectClass: organizationalUnit", "ou: ldif");
        server.add("dn: " + SUB, "objectClass: organizationalUnit", "ou: sub", "description: old", "l: here", "st: before");
        // ou=deep is a grandchild of BRANCH, so a subtree export has a parent-before-child order
        // to check.
        server.add("dn: ou=deep," + SUB, "objectClass: organizationalUnit", "ou: deep");
        server.add("dn: ou=side," + BRANCH, "objectClass: organizationalUnit", "ou: side");
        tree = viewer.trees[0];
        // Refreshed from the base so the new branch is in the tree before a test tries to expand
        // it.
        onEdt(() -> tree.refresh(LocalDirectory.BASE));
    }

    @AfterEach
    void removeBranch() throws Exception {
        // The dialog is closed before the branch is deleted, so cleanup still runs when a test
        // left a box up. The failure is thrown only after the server and tree are back as before.
        String open = closeModalDialog();
        server.deleteSubtree(BRANCH);
        onEdt(() -> tree.refresh(LocalDirectory.BASE));
        if (open != null) throw new AssertionError("dialog left open: " + open);
    }

    /** The showing dialog with this title that has this button (progress boxes share titles). */
    static JDialog dialogWith(String title, String button) throws Exception {
        // Polls until a match shows. The title alone is not enough, because a progress box can
        // share the result dialog's title but has no such button.
        return waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())
                        && find((JDialog) w, AbstractButton.class, b -> button.equals(b.getText())) != null)
                    return (JDialog) w;
            return null;
        });
    }

    static List<String> dns(Path file) throws Exception {
        // Keeps the DN of each record in file order by dropping the four-character "dn: " prefix.
        return Files.readAllLines(file).stream().filter(l -> l.startsWith("dn: ")).map(l -> l.substring(4))
                .collect(Collectors.toList());
    }

    /**
     * Waits for the result dialog titled resultTitle with its OK button, clicks it and waits until
     * it hides, so the caller's checks see the import finished.
     */
    void importFile(Path file, String resultTitle) throws Exception {
        menu(Gn.MENU_LDIF_IMPORT_FILE);
        chooseFile("Select LDIF Import File", file.toFile());
        JDialog d = dialogWith(resultTitle, "OK");
        click(d, "OK");
        waitUntil(() -> !d.isShowing());
    }

    @Test
    void exportSubtreeFromTheMenu() throws Exception {
        // more than a hundred entries, which the progress counts go past
        Set<String> all = new java.util.HashSet<>(Set.of(BRANCH, SUB, "ou=deep," + SUB, "ou=side," + BRANCH));
        // The 100 children plus the four branch entries give 104 DNs in all, which the set must
        // match exactly.
        for (int i = 0; i < 100; i++) {
            server.add("dn: ou=n" + i + ",ou=side," + BRANCH, "objectClass: organizationalUnit", "ou: n" + i);
            all.add("ou=n" + i + ",ou=side," + BRANCH);
        }
        onEdt(() -> tree.readAndExpandDN(BRANCH));
        menu(Gn.MENU_LDIF_EXPORT_SUBTREE);
        // The first dialog confirms the entry to export from; the Save LDIF chooser follows it.
        click(dialog("Export DIT from Selected Entry"::equals), "OK");
        Path file = dir.resolve("tree.ldif");
        chooseFile("Save LDIF", file.toFile());
        // The button-checked lookup skips the progress box titled "LDIF Export" and clicks OK only
        // on the box that ends the export.
        click(dialogWith("LDIF Export", "OK"), "OK");
        List<String> dns = dns(file);
        assertEquals(all, Set.copyOf(dns));
        // The export starts at the selected entry and writes each parent before its children, so
        // BRANCH comes first and SUB comes before ou=deep.
        assertEquals(BRANCH, dns.get(0));
        assertTrue(dns.indexOf(SUB) < dns.indexOf("ou=deep," + SUB));
        assertEquals("version: 1", Files.readAllLines(file).get(0));

        // and all of them imported again
        server.deleteSubtree(BRANCH);
        onEdt(() -> tree.refresh(LocalDirectory.BASE));
        // Records without a changetype are adds, so the exported file alone recreates all 104
        // entries. The tree was refreshed first so it no longer shows the deleted branch.
        importFile(file, "LDIF Operation - No errors");
        for (String dn : all)
            assertTrue(server.getEntry(dn) != null, dn);

        // a file that cannot be written ends the export, and says so
        Path nowhere = dir.resolve("missing").resolve("tree.ldif");
        // The directory "missing" is never created under dir, so the file cannot be written. The
        // test waits for the tree's last message to say so, not for a dialog.
        onEdt(() -> tree.readAndExpandDN(BRANCH));
        menu(Gn.MENU_LDIF_EXPORT_SUBTREE);
        click(dialog("Export DIT from Selected Entry"::equals), "OK");
        chooseFile("Save LDIF", nowhere.toFile());
        waitUntil(() -> tree.getLastMsg().msg.contains("failed"));
    }

    @Test
    void exportEntryFromThePopupUnderAnotherDN() throws Exception {
        onEdt(() -> tree.readAndExpandDN(SUB));
        onEdt(() -> {
            // A right-button press with popupTrigger set, five pixels into SUB's row at half its
            // height, opens the tree's popup menu as a user's click would.
            Rectangle r = tree.getPathBounds(tree.getTreeModel().getPathForDN(SUB));
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
        });
        JMenuItem item = waitFor(() -> find(tree.getPopupTool(), JMenuItem.class, m -> Gn.EXPORT_ENTRY.equals(m.getText())));
        later(item::doClick);
        JDialog d = dialog("Export Selected Entry"::equals);
        // The editable text area holds the DN written into the file. Replacing it exports SUB's
        // attributes under ou=copy, which the file's single DN and its "st: before" line confirm.
        onEdt(() -> find(d, JTextArea.class, t -> t.isEditable()).setText("ou=copy," + LocalDirectory.BASE));
        click(d, "OK");
        Path file = dir.resolve("entry.ldif");
        chooseFile("Save LDIF", file.toFile());
        waitUntil(() -> tree.getLastMsg().msg.startsWith("LDIF written"));
        assertEquals(List.of("ou=copy," + LocalDirectory.BASE), dns(file));
        assertTrue(Files.readAllLines(file).contains("st: before"));
    }

    @Test
    void importAddModifyDeleteAndModrdn() throws Exception {
        // mover has a child, kid, so the modrdn with newsuperior must carry a subtree along.
        server.add("dn: ou=mover," + BRANCH, "objectClass: organizationalUnit", "ou: mover");
        // A country entry named by its single c value, renamed below to c=FR.
        server.add("dn: c=US," + BRANCH, "objectClass: country", "c: US");
        server.add("dn: ou=kid,ou=mover," + BRANCH, "objectClass: organizationalUnit", "ou: kid");
        Path file = dir.resolve("changes.ldif");
        // One record of each kind: an add with a base64 description and a line continued by "
        // ded"; a modify that adds a description, deletes every l, deletes the value old and
        // replaces st; a delete of ou=side; a modrdn that moves mover under SUB; and a modrdn of
        // c=US.
        Files.write(file, List.of("version: 1", "",
                "# an add, with a Base64 value and a folded line",
                "dn: ou=new," + BRANCH, "objectClass: organizationalUnit", "ou: new",
                "description:: IGxlYWRpbmcgc3BhY2U=", "businessCategory: fol", " ded", "description: apart", "",
                "dn: " + SUB, "changetype: modify", "add: description", "description: added", "-",
                "delete: l", "-", "delete: description", "description: old", "-", "replace: st", "st: after", "-", "",
                "dn: ou=side," + BRANCH, "changetype: delete", "",
                "dn: ou=mover," + BRANCH, "changetype: modrdn", "newrdn: ou=moved", "deleteoldrdn: 1",
                "newsuperior: " + SUB, "",
                "dn: c=US," + BRANCH, "changetype: modrdn", "newrdn: c=FR", "deleteoldrdn: 1", ""));
        importFile(file, "LDIF Operation - No errors");

        Entry added = server.getEntry("ou=new," + BRANCH);
        // The base64 value and the plain "apart" value are both kept on the same attribute.
        assertEquals(Set.of(" leading space", "apart"), Set.of(added.getAttributeValues("description")));
        assertEquals("folded", added.getAttributeValue("businessCategory"));
        Entry sub = server.getEntry(SUB);
        // After "added" is added and "old" deleted, only "added" remains of SUB's descriptions.
        assertEquals(Set.of("added"), Set.of(sub.getAttributeValues("description")));
        assertFalse(sub.hasAttribute("l"));
        assertEquals("after", sub.getAttributeValue("st"));
        // ou=side had no children, so its delete record removes it outright.
        assertEquals(null, server.getEntry("ou=side," + BRANCH));
        // modrdn renames and moves the entry with its subtree, and drops the old RDN value
        assertEquals(null, server.getEntry("ou=mover," + BRANCH));
        // deleteoldrdn 1 removes "mover" from ou, so "moved" is its only value.
        assertEquals(List.of("moved"), List.of(server.getEntry("ou=moved," + SUB).getAttributeValues("ou")));
        assertTrue(server.getEntry("ou=kid,ou=moved," + SUB) != null);
        // a single-valued naming value is replaced
        assertEquals(List.of("FR"), List.of(server.getEntry("c=FR," + BRANCH).getAttributeValues("c")));
    }

    @Test
    void viewAnLdifFile() throws Exception {
        Path file = dir.resolve("view.ldif");
        // The value holds < and &, which must reach the viewer's text as written.
        Files.write(file, List.of("dn: " + BRANCH, "description: <a & b>"));
        menu(Gn.MENU_LDIF_VIEW_FILE);
        chooseFile("View LDIF File", file.toFile());
        // The viewer's title is "LDIF " followed by the file's path.
        JDialog d = dialog(("LDIF " + file)::equals);
        String text = onEdt(() -> {
            JEditorPane pane = find(d, JEditorPane.class, p -> true);
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        });
        // Hidden before the asserts, so a failing assert does not leave the dialog showing for
        // removeBranch to report.
        onEdt(() -> d.setVisible(false));
        assertTrue(text.contains("dn: " + BRANCH));
        assertTrue(text.contains("description: <a & b>"));
    }

    @Test
    void exportedValuesComeBackUnchanged() throws Exception {
        String dn = "ou=values," + BRANCH;
        // 201 characters with one space in the middle, long enough for the export to fold it onto
        // continuation lines.
        String longValue = "x".repeat(100) + " " + "y".repeat(100);
        // Bytes outside printable text, including a line feed and a carriage return, so the value
        // can only be written as base64.
        byte[] bytes = {0, 1, 2, (byte) 0xff, 10, 13};
        // The description values each start or end with something LDIF cannot write plainly: a
        // leading space, a trailing space, a non-ASCII letter and a leading colon; the long value
        // is plain ASCII.
        server.add(new Entry(dn, new com.unboundid.ldap.sdk.Attribute[] {
                new com.unboundid.ldap.sdk.Attribute("objectClass", "organizationalUnit"),
                new com.unboundid.ldap.sdk.Attribute("ou", "values"),
                new com.unboundid.ldap.sdk.Attribute("description", " leading", "trailing ", "Zo\u00eb", longValue, ":colon"),
                new com.unboundid.ldap.sdk.Attribute("userPassword", bytes)}));
        // Refreshed so the new entry is in the tree before it is selected for the export.
        onEdt(() -> tree.refresh(BRANCH));
        onEdt(() -> tree.readAndExpandDN(dn));
        menu(Gn.MENU_LDIF_EXPORT_ENTRY);
        click(dialog("Export Selected Entry"::equals), "OK");
        Path file = dir.resolve("values.ldif");
        chooseFile("Save LDIF", file.toFile());
        waitUntil(() -> tree.getLastMsg().msg.startsWith("LDIF written"));

        List<String> lines = Files.readAllLines(file);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(" ")), "long values are folded");
        // Four of the five description values go out as base64; the long ASCII value stays plain
        // and is folded instead.
        assertEquals(4, lines.stream().filter(l -> l.startsWith("description:: ")).count());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("userPassword:: ")));

        // Deleted so the import's add record recreates the entry from the file alone.
        server.delete(dn);
        importFile(file, "LDIF Operation - No errors");
        Entry back = server.getEntry(dn);
        assertEquals(Set.of(" leading", "trailing ", "Zo\u00eb", longValue, ":colon"), Set.of(back.getAttributeValues("description")));
        assertArrayEquals(bytes, back.getAttributeValueBytes("userPassword"));
    }

    @Test
    void importReportsBadRecordsAndAppliesTheRest() throws Exception {
        Path file = dir.resolve("bad.ldif");
        // Five records: a DN folded over two lines that joins to ou=none; a modify of a missing
        // entry; an unknown changetype on SUB; a modrdn of cn=config; and a valid add of ou=fine.
        Files.write(file, List.of(
                "dn: ou=no", " ne," + BRANCH, "changetype: delete", "",
                "dn: ou=none2," + BRANCH, "changetype: modify", "replace: st", "st: x", "-", "",
                "dn: " + SUB, "changetype: rename", "",
                "dn: cn=config", "changetype: modrdn", "newrdn: cn=renamed", "deleteoldrdn: 0", "",
                "dn: ou=fine," + BRANCH, "objectClass: organizationalUnit", "ou: fine", ""));
        menu(Gn.MENU_LDIF_IMPORT_FILE);
        chooseFile("Select LDIF Import File", file.toFile());
        // The error report's title ends with the path of the file.
        JDialog d = dialogWith("Errors found in LDIF: " + file, "OK");
        String report = onEdt(() -> find(d, JTextArea.class, t -> true).getText());
        click(d, "OK");
        waitUntil(() -> !d.isShowing());
        assertTrue(report.contains("non-existant entry: ou=none," + BRANCH), report);
        assertTrue(report.contains("Invalid Operation modify for DN ou=none2," + BRANCH), report);
        // The changetype line of the third record is the twelfth physical line, counting the
        // folded continuation as its own line.
        assertTrue(report.contains("Invalid changetype rename at 12 "), report); // its line, after one folded line
        assertTrue(report.contains("Failed Modify at cn=renamed :"), report); // at the top, not below itself
        // The bad records do not stop the good one, and SUB, whose record was refused, is still
        // there.
        assertTrue(server.getEntry("ou=fine," + BRANCH) != null);
        assertTrue(server.getEntry(SUB) != null);

        // a file without records: the import ends and its progress box goes
        Path empty = dir.resolve("empty.ldif");
        // Only a comment and a version line, so the file holds no dn record at all.
        Files.write(empty, List.of("# nothing", "version: 1"));
        menu(Gn.MENU_LDIF_IMPORT_FILE);
        chooseFile("Select LDIF Import File", empty.toFile());
        // With nothing to import no result dialog comes up, so the test waits on the progress box
        // instead.
        JDialog progress = dialog("LDIF Import"::equals);
        waitUntil(() -> !progress.isShowing());
    }
}
