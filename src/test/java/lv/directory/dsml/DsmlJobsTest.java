package lv.directory.dsml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchResult;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import dsml.DsmlServer;
import lv.LocalDirectory;
import lv.ProgramTest;
import lv.app.App;
import lv.broker.DataQuery;
import lv.editors.HTMLEntryEditor;
import lv.editors.TableEntryEditor;
import lv.gui.ConnectDialog;
import lv.ldap.Entry;
import lv.search.SearchModel;
import lv.search.SearchTest;
import lv.table.AttributeTableModel;
import lv.table.TableAttribute;
import lv.tree.DITNode;
import lv.tree.DITTree;

/**
 * The DSMLv2 jobs through the program: a DSMLv2 profile connects through the stand-in gateway,
 * which sits in front of the local directory, and the window browses, views, edits and searches.
 */
class DsmlJobsTest extends ProgramTest {

    static final String PEOPLE = "ou=People," + LocalDirectory.BASE;
    static DsmlServer gateway;

    @BeforeAll
    static void startGateway() throws Exception {
        gateway = new DsmlServer(0, "127.0.0.1", server.getListenPort(), null, null);
        gateway.start();
    }

    @AfterAll
    static void stopGateway() throws Exception {
        // later tests expect the window on the directory itself, or disconnected
        onEdt(() -> viewer.disconnect());
        gateway.stop();
    }

    /** A failed step can leave a box of the program open: close it, so that later tests go on. */
    @AfterEach
    void closeLeftDialogs() throws Exception {
        for (Window w : onEdt(Window::getWindows))
            if (w instanceof JDialog && w.isShowing()) later(w::dispose);
    }

    static String url() {
        return "http://127.0.0.1:" + gateway.getPort() + "/dsml";
    }

    static Properties dsmlProfile() {
        Properties p = profile("dsmltest");
        p.setProperty("protocol", "DSMLv2");
        p.setProperty("port", String.valueOf(gateway.getPort()));
        p.setProperty("dsml", "dsml");
        p.setProperty("pagesize", "1"); // every search is paged, one entry a page
        return p;
    }

    static boolean through() {
        return viewer.isConnected() && url().equals(viewer.getUserProps().getURL());
    }

    /** Connects the window through the gateway unless it already is. */
    static void connectDsml() throws Exception {
        if (!onEdt(DsmlJobsTest::through)) connectThrough();
    }

    /**
     * Connects as the Connect dialog's Connect button does; a failed connect is reported by the
     * test, and its error box closed, rather than left waiting for a click.
     */
    static void connectThrough() throws Exception {
        Properties p = dsmlProfile();
        later(() -> new ConnectDialog(viewer).connectProfile(p));
        Object outcome = waitFor(() -> {
            if (through()) return Boolean.TRUE;
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && "Error".equals(((JDialog) w).getTitle())) return w;
            return null;
        });
        if (outcome instanceof JDialog) {
            JDialog error = (JDialog) outcome;
            Object message = onEdt(() -> find(error, JOptionPane.class, x -> true).getMessage());
            click(error, "OK");
            fail("connect failed: " + message);
        }
    }

    static DITTree tree() {
        return viewer.trees[App.TREE_DIT];
    }

    /** The names under the DN's node in the directory tree; to be called on the Swing thread. */
    static List<String> children(String dn) {
        TreePath path = tree().getTreeModel().getPathForDN(dn);
        List<String> names = new ArrayList<>();
        if (path == null) return names;
        DITNode node = (DITNode) path.getLastPathComponent();
        for (int i = 0; i < node.getChildCount(); i++) names.add(((DITNode) node.getChildAt(i)).getRDN());
        return names;
    }

    /** Selects the entry in the tree, as a click on its node does, and waits until it is shown. */
    static void select(String dn) throws Exception {
        later(() -> tree().readAndExpandDN(dn));
        waitUntil(() -> dn.equals(tree().getCurrentDN()));
    }

    /** Selects the table view's tab, as a click on it does. */
    static TableEntryEditor showTable() throws Exception {
        TableEntryEditor editor = (TableEntryEditor) viewer.getTableEditor();
        onEdt(() -> viewer.mainViewer.setSelectedComponent(editor));
        return editor;
    }

    /** Back to the HTML view, which the other tests expect. */
    static void showHtml() throws Exception {
        onEdt(() -> viewer.mainViewer.setSelectedComponent((HTMLEntryEditor) viewer.getHTMLEditor()));
    }

    @Test
    void connectWithDsmlProfile() throws Exception {
        onEdt(() -> viewer.disconnect());
        connectThrough();
        // a bare host gives http://host:port/<service> (issue 9's mend of UserProps.setURL)
        assertEquals(url(), onEdt(() -> viewer.getUserProps().getURL()));
        // the schema and the base entry's children are read through the gateway
        assertTrue(onEdt(() -> viewer.objectClasses.contains("inetOrgPerson")));
        assertTrue(onEdt(() -> children(LocalDirectory.BASE)).containsAll(List.of("ou=People", "ou=Groups", "ou=Services")));
    }

    @Test
    void aGatewayThatDoesNotAnswerFailsAfterTheProfilesTimeout() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Properties p = dsmlProfile();
            p.setProperty("port", String.valueOf(silent.getLocalPort()));
            p.setProperty("timeout", "1");
            // were the timeout not applied, closing the socket after 10 s lets the window go on
            CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(() -> { try { silent.close(); } catch (IOException e) { } });
            long start = System.nanoTime();
            later(() -> new ConnectDialog(viewer).connectProfile(p));
            click(dialog("Error"::equals), "OK");
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(8));
        }
    }

    @Test
    void browseTheTree() throws Exception {
        connectDsml();
        onEdt(() -> tree().expandPath(tree().getTreeModel().getPathForDN(PEOPLE)));
        waitUntil(() -> children(PEOPLE).containsAll(List.of("uid=alice", "uid=bob", "uid=carol")));
    }

    @Test
    void viewAnEntry() throws Exception {
        connectDsml();
        showHtml();
        select("uid=alice," + PEOPLE);
        String html = onEdt(() -> ((HTMLEntryEditor) viewer.getHTMLEditor()).getHTMLText());
        assertTrue(html.contains("Alice Archer"), html);
        assertTrue(html.contains("alice@example.com"), html);
    }

    @Test
    void modifyAValue() throws Exception {
        connectDsml();
        String dn = "uid=dsmlmod," + PEOPLE;
        server.add("dn: " + dn, "objectClass: inetOrgPerson", "uid: dsmlmod", "cn: Dsml Mod", "sn: Mod",
                "telephoneNumber: +1 555 0100");
        try {
            TableEntryEditor editor = showTable();
            select(dn);
            JTable table = onEdt(() -> find(editor, JTable.class, t -> true));
            onEdt(() -> {
                AttributeTableModel model = (AttributeTableModel) table.getModel();
                for (int row = 0; row < model.getRowCount(); row++)
                    if (((TableAttribute) model.getValueAt(row, 0)).getName().equals("telephoneNumber")) model.setValueAt("+1 555 0199", row, 1);
            });
            click(editor, "Update");
            waitUntil(() -> "+1 555 0199".equals(readPhone(dn)));
        } finally {
            showHtml();
            server.deleteSubtree(dn);
        }
    }

    static String readPhone(String dn) {
        try {
            return server.getEntry(dn).getAttributeValue("telephoneNumber");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void addAndDeleteAnEntry() throws Exception {
        connectDsml();
        String dn = "uid=dsmladd," + PEOPLE;
        Entry entry = new Entry(dn);
        entry.put("objectClass", "inetOrgPerson");
        entry.put("uid", "dsmladd");
        entry.put("cn", "Dsml Add");
        entry.put("sn", "Add");
        entry.setStatus(Entry.NEW);
        try {
            // what the entry editors' Submit does for a new entry
            later(() -> tree().modifyEntry(null, entry));
            waitUntil(() -> children(PEOPLE).contains("uid=dsmladd"));
            assertNotNull(server.getEntry(dn));

            // the table view's Delete button, then Yes in the confirmation
            TableEntryEditor editor = showTable();
            select(dn);
            click(editor, "Delete");
            JDialog confirm = dialog("Delete Entries"::equals);
            click(confirm, "Yes");
            waitUntil(() -> !children(PEOPLE).contains("uid=dsmladd"));
            assertNull(server.getEntry(dn));
        } finally {
            showHtml();
            if (server.getEntry(dn) != null) server.deleteSubtree(dn);
        }
    }

    /** A saved filter run from the Search menu: its filter and its alias choice reach the directory through the gateway. */
    @Test
    void runASavedSearch() throws Exception {
        connectDsml();
        String filter = "(&(objectClass=person)(|(uid=alice)(sn=Bak*)))";
        onEdt(() -> SearchModel.saveFilter("dsmlsearch", filter, LocalDirectory.BASE, 2, "None", false, true, viewer));
        try {
            SearchTest.clearResults();
            JMenuItem item = SearchTest.savedItem("dsmlsearch");
            later(item::doClick);
            assertEquals(List.of("uid=alice," + PEOPLE, "uid=bob," + PEOPLE), SearchTest.results());
            assertEquals(DereferencePolicy.SEARCHING, derefs.get(filter));
        } finally {
            SearchTest.removeFilter("dsmlsearch");
            SearchTest.restoreSearchProps();
        }
    }

    /** Each form of filter finds through the gateway what it finds in the directory; a malformed one is refused. */
    @Test
    void filtersFindWhatTheDirectoryFinds() throws Exception {
        connectDsml();
        String dn = "uid=dsmlvalues," + PEOPLE;
        server.add("dn: " + dn, "objectClass: inetOrgPerson", "uid: dsmlvalues", "cn: \u00e9t\u00e9", "sn: (x)",
                "jpegPhoto:: /9gAAYA=");
        try {
            String[] filters = { "(&(objectClass=person)(|(cn=\\2a*)(!(sn=\\28x\\29))))", "(cn=*)", "(cn=*a*ker)", "(cn=C*r)",
                "(|(uid>=c)(uid<=alicf))", "(cn=\\c3\\a9t\\c3\\a9)", "(jpegPhoto=\\ff\\d8\\00\\01\\80)" };
            for (String f : filters) {
                DataQuery q = onEdt(() -> viewer.getSearchBroker().search(viewer.getSearchProps(), LocalDirectory.BASE, f, 2));
                Set<String> found = new TreeSet<>(), expected = new TreeSet<>();
                for (SearchResult r : q) found.add(r.getNameInNamespace());
                for (SearchResultEntry e : server.search(LocalDirectory.BASE, SearchScope.SUB, f).getSearchEntries()) expected.add(e.getDN());
                assertTrue(!expected.isEmpty() && expected.equals(found), f + " " + found);
            }
            for (String bad : new String[] { "(cn=x", "(&(a=b)", "(=x)", "(cn=x))", "(cn=x\\)" })
                assertInstanceOf(InvalidSearchFilterException.class,
                        onEdt(() -> viewer.getSearchBroker().search(viewer.getSearchProps(), LocalDirectory.BASE, bad, 2)).getException(), bad);
        } finally {
            server.deleteSubtree(dn);
        }
    }

    /** Text with markup and a character XML cannot hold, and binary values, are read back as they are stored. */
    @Test
    void valuesKeepTheirTypes() throws Exception {
        connectDsml();
        String dn = "uid=dsmltypes," + PEOPLE, text = "caf\u00e9 <&>\r\n\u0007";
        byte[] photo = { (byte) 0xff, (byte) 0xd8, 0, 1, (byte) 0x80 };
        server.add(new com.unboundid.ldap.sdk.Entry(dn, new Attribute("objectClass", "inetOrgPerson"), new Attribute("uid", "dsmltypes"),
                new Attribute("cn", "t"), new Attribute("sn", "t"), new Attribute("description", text), new Attribute("jpegPhoto", photo)));
        try {
            Entry e = onEdt(() -> tree().getDataSource().getEntry(viewer.getUserProps(), dn)).resultEntry();
            assertEquals(text, e.get("description").get());
            assertArrayEquals(photo, (byte[]) e.get("jpegPhoto").get());
        } finally {
            server.deleteSubtree(dn);
        }
    }

    /** A refused password comes back as the directory's code 49, so the program asks for the credentials again. */
    @Test
    void aRefusedPasswordIsAskedForAgain() throws Exception {
        onEdt(() -> viewer.disconnect());
        Properties p = dsmlProfile();
        p.setProperty("password", Base64.getEncoder().encodeToString("wrong".getBytes()));
        later(() -> new ConnectDialog(viewer).connectProfile(p));
        JDialog prompt = dialog("Authentication Information"::equals);
        onEdt(() -> find(prompt, JPasswordField.class, f -> true).setText(LocalDirectory.PASSWORD));
        click(prompt, "OK");
        waitUntil(DsmlJobsTest::through);
    }
}
