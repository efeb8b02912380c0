/*
 * Drives each attribute editor through the program's window against the test directory: a helper
 * adds an entry, shows it in the table view, a double-click opens the editor dialog for one
 * attribute, and the test edits, clicks OK and then Update, and reads the stored value back from
 * the server. Person attributes go on one entry under People, and config attributes on a cn=config
 * database entry, which needs its own connection. After every test both entries are removed and
 * the main viewer goes back to its first tab, so tests can run in any order.
 */
package lv.editors;

import static lv.table.TableViewTest.doubleClick;
import static lv.table.TableViewTest.get;
import static lv.table.TableViewTest.row;
import static lv.table.TableViewTest.showInTable;
import static lv.table.TableViewTest.stored;
import static lv.table.TableViewTest.tableButton;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lv.LocalDirectory;
import lv.ProgramTest;
import lv.table.TableAttribute;

/**
 * Each attribute editor opens on a double-click in the table for its syntax or name, its OK
 * writes the value back into the table, and Update stores it in the directory.
 */
class AttributeEditorsTest extends ProgramTest {

    /**
     * The entry every person-attribute test adds and the cleanup removes.
     */
    static final String DN = "uid=ed,ou=People," + LocalDirectory.BASE;
    /**
     * The config entry's DN; its {2} index must match the olcDatabase value that showConfig
     * stores.
     */
    static final String CONFIG = "olcDatabase={2}lvtest,cn=config";

    @AfterEach
    void removeEntries() throws Exception {
        // Runs before the deletes so that a test that ended on the table tab does not leave the
        // next test there.
        onEdt(() -> viewer.mainViewer.setSelectedIndex(0));
        server.deleteSubtree(DN);
        server.deleteSubtree(CONFIG);
    }

    /**
     * Adds the person entry with the given extra LDIF lines and opens it in the table view; with
     * no lines the entry has only the fixed attributes, and the JPEG test still finds a jpegPhoto
     * row to open.
     */
    static JTable showPerson(String... lines) throws Exception {
        ensureConnected();
        // extensibleObject lets the entry hold attributes outside inetOrgPerson, such as
        // dateOfBirth.
        String[] ldif = { "dn: " + DN, "objectClass: inetOrgPerson", "objectClass: extensibleObject", "uid: ed", "cn: Ed", "sn: Editor" };
        // Appends the caller's lines after the fixed ones: six fixed plus two extra gives an array
        // of eight.
        String[] all = Arrays.copyOf(ldif, ldif.length + lines.length);
        System.arraycopy(lines, 0, all, ldif.length, lines.length);
        server.add(all);
        return showInTable(DN);
    }

    /** A database entry of cn=config, shown through a profile whose base is cn=config. */
    static JTable showConfig() throws Exception {
        // Each multi-valued config attribute carries {n} order prefixes, which the group and
        // replication editors are checked against.
        server.add("dn: " + CONFIG, "objectClass: olcDatabaseConfig", "olcDatabase: {2}lvtest", "olcReadOnly: FALSE",
                "olcAccess: {0}to attrs=userPassword by self write by * auth", "olcAccess: {1}to * by * read",
                "olcDbConfig: {0}set_cachesize 0 2097152 0", "olcSyncrepl: {0}rid=002,binddn=\"cn=a,cn=b\"");
        Properties p = profile("config");
        p.setProperty("basedn", "cn=config");
        // Switches the whole window to cn=config; configEditors reconnects with the usual profile
        // afterwards.
        connect(p);
        return showInTable(CONFIG);
    }

    /** Double-clicks the attribute's value and returns the editor dialog that opens. */
    static JDialog open(JTable table, String attr, String title) throws Exception {
        doubleClick(table, row(table, attr, null));
        // Matches on the title's start because some titles carry more after the attribute name,
        // such as a binary editor's byte count.
        return dialog(t -> t.startsWith(title));
    }

    /** Clicks OK in the editor, then Update in the table, and waits for the stored value. */
    static void okAndUpdate(JDialog editor, String dn, String attr, String expected) throws Exception {
        click(editor, "OK");
        // OK is what writes the value into the table, so Update must wait until the editor has
        // closed.
        waitUntil(() -> !editor.isShowing());
        tableButton("Update");
        waitUntil(() -> expected.equals(get(dn, attr)));
    }

    static void setText(JDialog d, String text) throws Exception {
        onEdt(() -> find(d, JTextArea.class, a -> true).setText(text));
    }

    @Test
    void bigStringEditor() throws Exception {
        String longer = "x".repeat(90), longest = "y".repeat(100);
        JDialog d = open(showPerson("description: " + longer), "description", "String Editor: description");
        assertEquals(longer, onEdt(() -> find(d, JTextArea.class, a -> true).getText()));
        setText(d, longest);
        okAndUpdate(d, DN, "description", longest);
    }

    @Test
    void binaryEditorLoadsAFile() throws Exception {
        File file = new File(home, "value.bin");
        Files.write(file.toPath(), new byte[] { 9, 8, 7, 6 });
        JDialog d = open(showPerson("userSMIMECertificate:: AQID"), "userSMIMECertificate", "Binary Editor: ");
        click(d, "Load");
        chooseFile("Load Binary File", file);
        // The title reports the new length, here the 4 bytes just written, which shows that the
        // file was read.
        waitUntil(() -> d.getTitle().contains("4 bytes"));
        click(d, "OK");
        tableButton("Update");
        waitUntil(() -> Arrays.equals(new byte[] { 9, 8, 7, 6 }, stored(DN).getAttributeValueBytes("userSMIMECertificate")));
    }

    @Test
    void postalEditorJoinsLinesWithDollars() throws Exception {
        JDialog d = open(showPerson("postalAddress: 1 Main St$Springfield"), "postalAddress", "Address Editor: postalAddress");
        // The stored $ becomes a line break in the editor, and a line break becomes $ again on the
        // way back.
        assertEquals("1 Main St\nSpringfield", onEdt(() -> find(d, JTextArea.class, a -> true).getText().trim()));
        setText(d, "2 High St\nShelbyville");
        okAndUpdate(d, DN, "postalAddress", "2 High St$Shelbyville");
    }

    /** The time is shown in UTC whatever offset or fraction it was stored with, and written back in UTC. */
    @Test
    void timeEditorConvertsToUtc() throws Exception {
        // The value is in minutes with a fraction and a +0100 offset: 10:30 plus .5 of a minute is
        // 10:30:30, and taking off one hour gives 09:30:30 UTC.
        JDialog d = open(showPerson("dateOfBirth: 202401311030.5+0100"), "dateOfBirth", "Time Editor: dateOfBirth");
        JSpinner spinner = onEdt(() -> find(d, JSpinner.class, s -> true));
        assertEquals(Instant.parse("2024-01-31T09:30:30Z"), onEdt(() -> ((Date) spinner.getValue()).toInstant()));
        onEdt(() -> spinner.setValue(Date.from(Instant.parse("2001-02-03T04:05:06.250Z"))));
        // The .250 seconds are written back as .25, with the trailing zero dropped, and with a Z
        // suffix.
        okAndUpdate(d, DN, "dateOfBirth", "20010203040506.25Z");
    }

    @Test
    void jpegEditorLoadsAPicture() throws Exception {
        File file = new File(home, "photo.jpg");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", file);
        JDialog d = open(showPerson(), "jpegPhoto", "JPEG Editor: jpegPhoto");
        click(d, "Load");
        chooseFile("Select JPEG File", file);
        // An 8-pixel-wide icon means the loaded picture, not the earlier empty value, is shown.
        waitUntil(() -> find(d, JLabel.class, l -> l.getIcon() != null && l.getIcon().getIconWidth() == 8) != null);
        click(d, "OK");
        tableButton("Update");
        // The stored bytes are compared with the file's bytes, so the editor must pass the file
        // through unchanged.
        byte[] expected = Files.readAllBytes(file.toPath());
        waitUntil(() -> Arrays.equals(expected, stored(DN).getAttributeValueBytes("jpegPhoto")));
    }

    /** Cancel leaves the value as it was: a binary editor answers the bytes "cancel", a string editor its unchanged value. */
    @Test
    void cancelKeepsTheValue() throws Exception {
        JTable table = showPerson("jpegPhoto:: AQID", "postalAddress: a$b");
        JDialog d = open(table, "jpegPhoto", "JPEG Editor: jpegPhoto");
        // Deleting before Cancel checks that Cancel also undoes a change made inside the binary
        // editor.
        click(d, "Delete");
        click(d, "Cancel");
        waitUntil(() -> !d.isShowing());
        TableAttribute photo = (TableAttribute) table.getValueAt(row(table, "jpegPhoto", null), 1);
        // AQID is the Base64 for bytes 1, 2 and 3, the value added above.
        assertArrayEquals(new byte[] { 1, 2, 3 }, photo.getValue());

        JDialog p = open(table, "postalAddress", "Address Editor: postalAddress");
        setText(p, "changed");
        click(p, "Cancel");
        waitUntil(() -> !p.isShowing());
        assertEquals("a$b", ((TableAttribute) table.getValueAt(row(table, "postalAddress", null), 1)).getStringValue());
        tableButton("Update");
        // Update after a cancelled edit must leave the stored value as it was.
        assertEquals("a$b", get(DN, "postalAddress"));
    }

    @Test
    void configEditors() throws Exception {
        // The finally reconnects with the usual profile even if a step fails, since later tests
        // expect the directory base.
        try {
            JTable table = showConfig();
            JDialog b = open(table, "olcReadOnly", "Boolean Editor: olcReadOnly");
            onEdt(() -> find(b, JRadioButton.class, r -> r.getText().equals("TRUE")).setSelected(true));
            okAndUpdate(b, CONFIG, "olcReadOnly", "TRUE");

            JDialog r = open(table, "olcSyncrepl", "Replication Editor: olcSyncrepl");
            // a line a part: a quoted comma is no separator
            assertEquals("{0}rid=002\nbinddn=\"cn=a,cn=b\"\n", onEdt(() -> find(r, JTextArea.class, a -> true).getText()));
            // Shell fills in a replication template; the stored value must then hold its refresh
            // type and five-minute interval.
            click(r, "Shell");
            click(dialog("Populate Shell Configuration"::equals), "OK");
            waitUntil(() -> find(r, JTextArea.class, a -> a.getText().contains("type=refreshOnly")) != null);
            click(r, "OK");
            tableButton("Update");
            waitUntil(() -> get(CONFIG, "olcSyncrepl").contains("interval=00:00:05:00"));

            JDialog g = open(table, "olcAccess", "Group Editor: olcAccess");
            assertTrue(onEdt(() -> find(g, JTextArea.class, a -> true).getText()).contains(" by self write"));
            // Lines that start with a space continue the rule above them, so this text makes two
            // rules, which are stored as {0} and {1}.
            setText(g, "to *\n by self write\n by * read\nto attrs=cn by * none\n");
            click(g, "OK");
            waitUntil(() -> !g.isShowing());
            JDialog db = open(table, "olcDbConfig", "Group Editor: olcDbConfig");
            assertEquals("set_cachesize 0 2097152 0\n", onEdt(() -> find(db, JTextArea.class, a -> true).getText()));
            setText(db, "set_cachesize 0 4194304 0\nset_lg_max 1048576\n");
            click(db, "OK");
            // One Update stores both the olcAccess and olcDbConfig edits, as both editors were
            // closed with OK first.
            tableButton("Update");
            waitUntil(() -> stored(CONFIG).getAttribute("olcDbConfig").size() == 2);
            assertEquals(Arrays.asList("{0}to * by self write by * read", "{1}to attrs=cn by * none"),
                    Arrays.asList(server.getEntry(CONFIG).getAttributeValues("olcAccess")));
            // The editor showed the value without its {0} prefix, and numbers the second line {1}
            // when it is stored.
            assertTrue(server.getEntry(CONFIG).getAttribute("olcDbConfig").hasValue("{1}set_lg_max 1048576"));
        } finally {
            connect(profile("test"));
        }
    }
}
