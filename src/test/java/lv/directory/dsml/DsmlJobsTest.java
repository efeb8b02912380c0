package lv.directory.dsml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dsml.DsmlServer;
import lv.LocalDirectory;
import lv.ProgramTest;
import lv.app.App;
import lv.editors.HTMLEntryEditor;
import lv.editors.TableEntryEditor;
import lv.gui.ConnectDialog;
import lv.jndi.Jn;
import lv.jndi.UserProps;
import lv.ldap.Entry;
import lv.search.SearchExecute;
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
    void serviceUrlFromTheHostForms() {
        UserProps up = new UserProps(3);
        up.protocol = Jn.DSML;
        String[][] cases = {
            { "127.0.0.1", "dsml", "http://127.0.0.1:8389/dsml" },
            { "http://127.0.0.1", "/dsml/v2", "http://127.0.0.1:8389/dsml/v2" },
            { "dsml://127.0.0.1", "", "http://127.0.0.1:8389" },
            { "ldap://127.0.0.1", null, "http://127.0.0.1:8389" } };
        for (String[] c : cases) {
            up.setURL(c[0], "8389", c[1], false);
            assertEquals(c[2], up.getURL(), c[0]);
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

    @Test
    void runASearch() throws Exception {
        connectDsml();
        DITTree results = viewer.trees[App.TREE_SEARCH];
        String filter = "(&(objectClass=person)(|(uid=alice)(sn=Bak*)))";
        onEdt(() -> viewer.getSearchProps().aliasType = "searching"); // as the Search dialog sets it
        onEdt(() -> SearchExecute.run(results, LocalDirectory.BASE, filter, 2, viewer.getSearchProps()));
        assertEquals(2, (int) onEdt(results::getNumOfResults));
        assertEquals(com.unboundid.ldap.sdk.DereferencePolicy.SEARCHING, derefs.get(filter));
        assertNotNull(onEdt(() -> results.getTreeModel().getPathForDN("uid=alice," + PEOPLE)));
        assertNotNull(onEdt(() -> results.getTreeModel().getPathForDN("uid=bob," + PEOPLE)));
        assertNull(onEdt(() -> results.getTreeModel().getPathForDN("uid=carol," + PEOPLE)));
    }
}
