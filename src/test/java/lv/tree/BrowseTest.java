/*
 * Tests browsing in the main window against the local directory. Each test connects with a named
 * test profile through connectAndShow, which selects a tree tab and the table view and then waits
 * until the base's children are in the tree. path polls the tree model until a DN's node is
 * present, so later steps act only on loaded nodes. expandAndSelect and tableText drive and read
 * Swing components on the event thread through onEdt. The after-each step puts back the directory
 * tree tab and the first view tab, so every test starts from the same selection.
 */
package lv.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lv.LocalDirectory;
import lv.ProgramTest;
import lv.app.App;
import lv.gui.Gn;
import lv.table.TableAttribute;

/** Browse: expand, select, Refresh entry, Refresh tree, and the root DSE, schema and secondary trees. */
class BrowseTest extends ProgramTest {

    private static final String PEOPLE = "ou=People," + LocalDirectory.BASE;
    private static final String SERVICES = "ou=Services," + LocalDirectory.BASE;

    /** The loaded node of the DN in the tree, once it is there. */
    private static TreePath path(int tree, String dn) throws Exception {
        // Polled through waitFor because the node appears only once its parent's children have
        // been listed; the result is the node's path in the tree model.
        return waitFor(() -> viewer.trees[tree].getTreeModel().getPathForDN(dn));
    }

    /**
     * Connects afresh with profile p, shows the tree's tab and the table view, and waits for the
     * base entry's children.
     */
    private static void connectAndShow(Properties p, int tree) throws Exception {
        connect(p);
        onEdt(() -> {
            viewer.getTreeTabPane().setSelectedComponent(viewer.getPanel(tree));
            viewer.mainViewer.setSelectedComponent((Component) viewer.getTableEditor());
        });
        // Waiting for People, a child of the base, shows that the base has been listed. It looks
        // in the directory tree even when another tree's tab was selected.
        path(App.TREE_DIT, PEOPLE);
    }

    @AfterEach
    void showTheDirectoryTreeAndTheHTMLView() throws Exception {
        // Restores the selection whatever tab the test left open, so the next test's helpers find
        // the views where they expect them.
        onEdt(() -> {
            viewer.getTreeTabPane().setSelectedIndex(App.TREE_DIT);
            viewer.mainViewer.setSelectedIndex(0);
        });
    }

    /** Expands then selects the entry, as a click on its handle and a click on it do. */
    private static void expandAndSelect(int tree, String dn) throws Exception {
        TreePath p = path(tree, dn);
        // Both calls run in one event-thread task, so nothing can run between the expand and the
        // select.
        onEdt(() -> {
            viewer.trees[tree].expandPath(p);
            viewer.trees[tree].setSelectionPath(p);
        });
    }

    /** The rows of the table view, "name: value" a line. */
    private static String tableText() throws Exception {
        return onEdt(() -> {
            // The table is the first JTable inside the table editor. Column 1 holds TableAttribute
            // objects, one row per value.
            JTable t = find((Container) viewer.getTableEditor(), JTable.class, x -> true);
            StringBuilder sb = new StringBuilder();
            for (int r = 0; r < t.getRowCount(); r++) {
                TableAttribute a = (TableAttribute) t.getValueAt(r, 1);
                sb.append(a.getName()).append(": ").append(a.getDisplayString()).append('\n');
            }
            return sb.toString();
        });
    }

    private static void waitForTable(String text) throws Exception {
        waitUntil(() -> {
            // tableText throws a checked Exception, so the check wraps it in a RuntimeException.
            try { return tableText().contains(text); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    @Test
    void expandAndSelectShowTheEntryInTheTableView() throws Exception {
        connectAndShow(profile("browsetest"), App.TREE_DIT);
        expandAndSelect(App.TREE_DIT, PEOPLE);
        expandAndSelect(App.TREE_DIT, "uid=alice," + PEOPLE);
        waitForTable("Alice Archer");
        // The tree's current DN follows the selection; it is checked only after the table already
        // shows Alice's entry.
        assertEquals("uid=alice," + PEOPLE, viewer.trees[App.TREE_DIT].getCurrentDN());
    }

    @Test
    void theProfilesTreeSortOrdersTheChildren() throws Exception {
        // Each pass reconnects with the profile's treesort property set, so the People children
        // are listed again. Ascend expects alice, bob, carol, and Descend expects the reverse.
        for (String sort : new String[] { "Descend", "Ascend" }) {
            Properties p = profile("sorttest");
            p.setProperty("treesort", sort);
            connectAndShow(p, App.TREE_DIT);
            expandAndSelect(App.TREE_DIT, PEOPLE);
            // Waiting for alice's node makes sure the children are loaded before they are read.
            path(App.TREE_DIT, "uid=alice," + PEOPLE);
            DITNode people = (DITNode) path(App.TREE_DIT, PEOPLE).getLastPathComponent();
            List<String> children = onEdt(() -> {
                List<String> rdns = new ArrayList<>();
                for (int i = 0; i < people.getChildCount(); i++) rdns.add(((DITNode) people.getChildAt(i)).getRDN());
                return rdns;
            });
            assertEquals(sort.equals("Ascend") ? List.of("uid=alice", "uid=bob", "uid=carol")
                    : List.of("uid=carol", "uid=bob", "uid=alice"), children);
        }
    }

    @Test
    void refreshEntryListsTheChildrenTheDirectoryNowHas() throws Exception {
        connectAndShow(profile("browsetest"), App.TREE_DIT);
        expandAndSelect(App.TREE_DIT, SERVICES);
        // Waits for the selection to reach Services, so the menu action below works on that entry.
        waitUntil(() -> SERVICES.equals(viewer.trees[App.TREE_DIT].getCurrentDN()));
        String fresh = "cn=fresh," + SERVICES;
        server.add("dn: " + fresh, "objectClass: device", "cn: fresh");
        // The finally removes the added entry even if the refreshed tree never shows it. The
        // second menu call, made after the delete, must then drop the node from the tree.
        try {
            menu(563);
            path(App.TREE_DIT, fresh);
        } finally {
            server.delete(fresh);
        }
        menu(563);
        waitUntil(() -> viewer.trees[App.TREE_DIT].getTreeModel().getPathForDN(fresh) == null);
    }

    @Test
    void refreshTreeCollapsesToTheBaseAndListsItAgain() throws Exception {
        connectAndShow(profile("browsetest"), App.TREE_DIT);
        expandAndSelect(App.TREE_DIT, PEOPLE);
        path(App.TREE_DIT, "uid=alice," + PEOPLE);
        String fresh = "ou=Fresh," + LocalDirectory.BASE;
        server.add("dn: " + fresh, "objectClass: organizationalUnit", "ou: Fresh");
        try {
            // After this action the new ou is listed under the base, while alice's node is gone
            // and People is no longer expanded. The tree was listed again from the base, not
            // updated in place.
            menu(504);
            path(App.TREE_DIT, fresh);
            assertNull(onEdt(() -> viewer.trees[App.TREE_DIT].getTreeModel().getPathForDN("uid=alice," + PEOPLE)));
            assertFalse(onEdt(() -> viewer.trees[App.TREE_DIT].isExpanded(viewer.trees[App.TREE_DIT].getTreeModel().getPathForDN(PEOPLE))));
        } finally {
            server.delete(fresh);
        }
    }

    @Test
    void rootDseAndSchemaTreesShowTheServersEntries() throws Exception {
        Properties p = profile("rootdsetest");
        p.setProperty("rootdse", "TRUE");
        p.setProperty("root.security", "Anonymous");
        connectAndShow(p, App.TREE_ROOTDSE);
        // The root DSE is the entry with the empty DN, so its node is looked up by "".
        expandAndSelect(App.TREE_ROOTDSE, "");
        waitForTable("namingContexts");
        assertTrue(tableText().contains(LocalDirectory.BASE));

        onEdt(() -> viewer.getTreeTabPane().setSelectedComponent(viewer.getPanel(App.TREE_SCHEMA)));
        DITTree schema = viewer.trees[App.TREE_SCHEMA];
        // The schema tree's first child of the root names the schema entry. Object classes and
        // inetOrgPerson sit below it as schema= RDNs.
        String root = onEdt(() -> schema.getRootNode().getChildAt(0).toString());
        expandAndSelect(App.TREE_SCHEMA, root);
        String objectClasses = "schema=objectClasses," + root;
        expandAndSelect(App.TREE_SCHEMA, objectClasses);
        expandAndSelect(App.TREE_SCHEMA, "schema=inetOrgPerson," + objectClasses);
        waitForTable("organizationalPerson");
    }

    @Test
    void secondaryTreeShowsTheConfiguredDN() throws Exception {
        Properties p = profile("configtest");
        p.setProperty("configdit", "TRUE");
        p.setProperty("config.dn", "cn=config");
        p.setProperty("config.security", "User+Password");
        p.setProperty("config.userdn", LocalDirectory.ADMIN);
        // The profile keeps the password Base64-encoded, so the test encodes it the same way.
        p.setProperty("config.password", Base64.getEncoder().encodeToString(LocalDirectory.PASSWORD.getBytes()));
        connectAndShow(p, App.TREE_SECONDARY);
        // A configured secondary DIT adds one tab, so the count is its index plus one.
        // Reconnecting without it leaves TREE_SECONDARY tabs.
        assertEquals(App.TREE_SECONDARY + 1, onEdt(() -> viewer.getTreeTabPane().getTabCount()));
        expandAndSelect(App.TREE_SECONDARY, "olcDatabase={1}mdb,cn=config");
        waitForTable("olcSuffix");
        // Without the secondary DIT the tab goes again
        connectAndShow(profile("browsetest"), App.TREE_DIT);
        assertEquals(App.TREE_SECONDARY, onEdt(() -> viewer.getTreeTabPane().getTabCount()));
    }

    @Test
    void renameAndPopupItemsCarryTheirOwnLabelAndKeys() throws Exception {
        // The main menu item with key 519 must carry Gn.RENAME_ENTRY as its label.
        assertEquals(Gn.RENAME_ENTRY, menuText(519));

        DITPopupTool popup = viewer.trees[App.TREE_DIT].getPopupTool();
        // The tree popup's Paste Entry and Export Tree items have their own accelerators, Ctrl+E
        // and Ctrl+T.
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK),
                onEdt(() -> find(popup, JMenuItem.class, i -> Gn.PASTE_ENTRY.equals(i.getText())).getAccelerator()));
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK),
                onEdt(() -> find(popup, JMenuItem.class, i -> Gn.EXPORT_TREE.equals(i.getText())).getAccelerator()));
    }

    /** The label of the main menu item with this key (the items sit in the menus' popups). */
    private static String menuText(int key) throws Exception {
        // Walks menu bar, then each menu's popup, then its items, casting each item to JMenuItem.
        // Integer.valueOf(key).equals makes an item with no "key" property simply not match. The
        // result is null when no item matches.
        return onEdt(() -> {
            for (MenuElement m : viewer.getJMenuBar().getSubElements())
                for (MenuElement popup : m.getSubElements())
                    for (MenuElement item : popup.getSubElements())
                        if (Integer.valueOf(key).equals(((JMenuItem) item.getComponent()).getClientProperty("key")))
                            return ((JMenuItem) item.getComponent()).getText();
            return null;
        });
    }
}
