/*
 * Checks the HTML entry editor end to end against the test server. showPerson adds uid=ht under
 * People and shows it in the HTML tab, and removeEntry deletes it after each test. Form fields are
 * found by name in the JEditorPane's document and changed through their models, as typing does.
 * Results are then read back from the server with TableViewTest's get and stored. Printing is sent
 * to a PostScript file through a registered print service, and View Object is driven through its
 * name dialog.
 */
package lv.viewer;

import static lv.table.TableViewTest.get;
import static lv.table.TableViewTest.row;
import static lv.table.TableViewTest.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lv.LocalDirectory;
import lv.ProgramTest;
import lv.app.App;
import lv.app.ObjDef;
import lv.editors.HTMLEntryEditor;
import lv.editors.TableEntryEditor;
import lv.gui.Gn;

/**
 * The HTML view of an entry: editing and submitting its form, copying its HTML, printing it,
 * and View Object, which shows a schema object as an HTML page.
 */
class HTMLViewTest extends ProgramTest {

    static final String DN = "uid=ht,ou=People," + LocalDirectory.BASE;

    @AfterEach
    void removeEntry() throws Exception {
        server.deleteSubtree(DN);
    }

    /** Adds a person and shows it in the HTML tab. */
    static HTMLEntryEditor showPerson(String... lines) throws Exception {
        ensureConnected();
        // The description is 90 characters long, so the form shows the "(long string)" placeholder
        // for it; formFieldsFollowTheParseRules checks the placeholder and that submitting leaves
        // the stored value alone.
        String[] ldif = { "dn: " + DN, "objectClass: inetOrgPerson", "uid: ht", "cn: Html Test", "sn: Test",
                "mail: ht@example.com", "telephoneNumber: 1234", "description: " + "d".repeat(90) };
        server.add(ldif);
        HTMLEntryEditor html = (HTMLEntryEditor) viewer.getHTMLEditor();
        // Tree tab 0 and the HTML tab are chosen before the entry is read, so the HTML editor is
        // the one that shows it.
        onEdt(() -> viewer.getTreeTabPane().setSelectedIndex(0));
        onEdt(() -> viewer.mainViewer.setSelectedComponent(html));
        onEdt(() -> viewer.getActiveTree().readAndExpandDN(DN));
        // The wait ends only when the editor holds this entry, not one shown earlier.
        waitUntil(() -> html.currentEntry != null && DN.equals(html.currentEntry.getDN()));
        return html;
    }

    /** Types into the form field with this name, as a user does in the shown form. */
    static void type(HTMLEntryEditor html, String name, String text) throws Exception {
        onEdt(() -> {
            // ElementIterator walks every element of the shown page, and the first element whose
            // NAME attribute matches is taken.
            ElementIterator it = new ElementIterator(find(html, JEditorPane.class, p -> true).getDocument());
            for (Element e = it.next(); e != null; e = it.next()) {
                if (name.equals(e.getAttributes().getAttribute(HTML.Attribute.NAME))) {
                    // An HTML text field keeps its content in a Document stored under
                    // StyleConstants.ModelAttribute. Editing that model changes the field as
                    // typing would.
                    Document field = (Document) e.getAttributes().getAttribute(StyleConstants.ModelAttribute);
                    try {
                        field.remove(0, field.getLength());
                        field.insertString(0, text, null);
                    } catch (Exception x) {
                        throw new AssertionError(x);
                    }
                    return;
                }
            }
            throw new AssertionError("no field " + name);
        });
    }

    /** Field names carry the value's position (and Z for a naming value), an emptied field deletes, a placeholder keeps the value. */
    @Test
    void formFieldsFollowTheParseRules() throws Exception {
        HTMLEntryEditor html = showPerson();
        String page = html.getHTMLText();
        assertTrue(page.contains("name=\"uid+0Z\"") && page.contains("value=\"(long string)\""), page);
        // telephoneNumber had one value. Emptying field +0 deletes it, so the attribute is gone
        // after Submit.
        type(html, "telephoneNumber+0", "");
        // mail had one value at +0, so +1 is a new field; after Submit mail holds 2 values.
        type(html, "mail+1", "second@example.com");
        click(html, "Submit");
        waitUntil(() -> get(DN, "telephoneNumber") == null);
        assertEquals(2, stored(DN).getAttribute("mail").size());
        // The description field still showed the placeholder, and the stored 90-character value
        // stays as it was.
        assertEquals("d".repeat(90), get(DN, "description"));

        // a changed naming value fails the naming check, so nothing is written
        type(html, "uid+0Z", "other");
        click(html, "Submit");
        click(dialog("Error"::equals), "OK");
        assertEquals("ht", get(DN, "uid"));
        // Puts the naming value back, so no unsubmitted change is left in the form.
        type(html, "uid+0Z", "ht");
    }

    /** Edits not yet submitted follow the user to the table tab, and are offered for writing before another entry is shown. */
    @Test
    void unsubmittedEditsAreKept() throws Exception {
        HTMLEntryEditor html = showPerson();
        type(html, "sn+0", "Parked");
        TableEntryEditor table = (TableEntryEditor) viewer.getTableEditor();
        onEdt(() -> viewer.mainViewer.setSelectedComponent(table));
        JTable t = onEdt(() -> find(table, JTable.class, x -> true));
        // row gives a negative index when no sn row holds "Parked", so this shows the unsubmitted
        // edit reached the table tab.
        assertTrue(row(t, "sn", "Parked") >= 0);
        onEdt(() -> viewer.mainViewer.setSelectedComponent(html));

        type(html, "sn+0", "Kept");
        // Going to another entry through later lets the Save Data dialog be answered here. "Write
        // Changes to Directory" then stores "Kept".
        later(() -> viewer.getActiveTree().readAndExpandDN(LocalDirectory.BASE));
        click(dialog("Save Data"::equals), "Write Changes to Directory");
        waitUntil(() -> "Kept".equals(get(DN, "sn")));
    }

    @Test
    void copyHtmlToClipboard() throws Exception {
        HTMLEntryEditor html = showPerson();
        menu(Gn.MENU_OPTIONS_COPY);
        // The clipboard must hold exactly the page's HTML text.
        waitUntil(() -> html.getHTMLText().equals(clipboard()));
        assertTrue(clipboard().contains(DN) && clipboard().contains("name=\"sn+0\" value=\"Test\""));
    }

    static String clipboard() {
        try {
            // Any failure to read the clipboard gives null, so the waitUntil check above just
            // stays false until the copy arrives.
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }

    /** File → Print, with a stand-in printer that writes PostScript to a file. */
    @Test
    void printWritesThePage() throws Exception {
        File out = new File(home, "print.ps");
        // Index 0 takes the first stream factory that turns a Pageable into PostScript; the print
        // service it returns writes into the file.
        PrintService printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE,
                "application/postscript")[0].getPrintService(new FileOutputStream(out));
        // Registering this lookup makes the file printer the default and the only service offered,
        // so the Print dialog prints to it.
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService getDefaultPrintService() { return printer; }
            public PrintService[] getPrintServices() { return new PrintService[] { printer }; }
            public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) { return getPrintServices(); }
            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) { return new MultiDocPrintService[0]; }
        });
        showPerson();
        menu(Gn.MENU_FILE_PRINT);
        click(dialog("Print"::equals), "Print");
        // "%%Page: 1" and "%%EOF" are the PostScript comments that mark the first page and the end
        // of the file, so both present means a whole document was written.
        waitUntil(() -> read(out).contains("%%Page: 1") && read(out).contains("%%EOF"));
    }

    static String read(File f) {
        try {
            // ISO-8859-1 maps every byte to a character, so any PostScript bytes decode. A file
            // not readable yet gives "", which keeps the wait going.
            return Files.readString(f.toPath(), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return "";
        }
    }

    /** View → View Object shows an attribute or object class found by name or OID, and says when there is none. */
    @Test
    void viewObjectByNameOrOid() throws Exception {
        ensureConnected();
        assertTrue(viewObject("cn").contains("2.5.4.3"));
        assertTrue(viewObject("2.5.6.6").contains("person"));
        assertTrue(viewObject("noSuchObject").contains("not defined"));

        // a superior that the schema does not hold: the object is shown without it
        ObjDef attribute = new ObjDef(0), objectClass = new ObjDef(4);
        attribute.name = "lvOrphanAttr";
        attribute.sup = "lvMissingAttr";
        objectClass.name = "lvOrphanClass";
        objectClass.sup = "lvMissingClass";
        objectClass.ocType = "STRUCTURAL";
        // The made-up definitions are added on the EDT and removed in finally, so later tests see
        // the schema unchanged.
        onEdt(() -> {
            App.nameToObject.put(attribute.name, attribute);
            App.nameToObject.put(objectClass.name, objectClass);
        });
        try {
            assertTrue(viewObject("lvOrphanAttr").contains("lvMissingAttr"));
            assertTrue(viewObject("lvOrphanClass").contains("lvMissingClass"));
        } finally {
            onEdt(() -> {
                App.nameToObject.remove(attribute.name);
                App.nameToObject.remove(objectClass.name);
            });
        }
    }

    static String viewObject(String name) throws Exception {
        menu(Gn.MENU_VIEW_OBJECT);
        JDialog ask = dialog("Select Object Name or enter OID"::equals);
        onEdt(() -> find(ask, JComboBox.class, c -> true).setSelectedItem(name));
        click(ask, "OK");
        // The shown dialog is found by a title that starts with the looked-up name.
        JDialog shown = dialog(t -> t.startsWith(name));
        String text = onEdt(() -> find(shown, JEditorPane.class, p -> true).getText());
        // The dialog is hidden after its text is read, so it does not pile up over the next
        // lookup.
        onEdt(() -> shown.setVisible(false));
        return text;
    }
}
