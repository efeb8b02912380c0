package lv.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lv.LocalDirectory;
import lv.ProgramTest;
import lv.app.App;
import lv.gui.Gn;
import lv.tree.DITNode;
import lv.utils.DNUtils;
import lv.utils.Translate;

/**
 * The search jobs: the Search dialog, a saved filter run from the Search menu, Delete Filter,
 * Return Attributes lists in a profile and a saved search, and the quick search bar.
 */
public class SearchTest extends ProgramTest {

    static final String PEOPLE = "ou=People," + LocalDirectory.BASE;
    static final String ALICE = "uid=alice," + PEOPLE, BOB = "uid=bob," + PEOPLE, CAROL = "uid=carol," + PEOPLE;

    /**
     * Empties the search results tree, so results seen afterwards come from the next search, and
     * shows the directory tab: a search made while the results tab shows also lists the children
     * of every entry found (DITTree.addNode selects each, which reads and expands it).
     */
    public static void clearResults() throws Exception {
        onEdt(() -> {
            viewer.trees[App.TREE_SEARCH].treeClear();
            viewer.getTreeTabPane().setSelectedIndex(App.TREE_DIT);
        });
    }

    /** The DNs of the leaves of the search results tree (the entries found), once a search has filled it. */
    public static List<String> results() throws Exception {
        return waitFor(() -> {
            List<String> dns = new ArrayList<>();
            DITNode root = viewer.trees[App.TREE_SEARCH].getRootNode();
            for (int i = 0; i < root.getChildCount(); i++) leaves((DITNode) root.getChildAt(i), dns);
            Collections.sort(dns);
            return dns.isEmpty() ? null : dns;
        });
    }

    /** Adds the DNs of the nodes below n, itself included, that have no child but a dummy. */
    private static void leaves(DITNode n, List<String> dns) {
        boolean leaf = true;
        for (int i = 0; i < n.getChildCount(); i++) {
            DITNode child = (DITNode) n.getChildAt(i);
            if (!child.isDummy()) {
                leaf = false;
                leaves(child, dns);
            }
        }
        if (leaf) dns.add(DNUtils.getDNForNode(n));
    }

    static boolean searchTabShown() throws Exception {
        return onEdt(() -> viewer.getTreeTabPane().getSelectedComponent() == viewer.getPanel(App.TREE_SEARCH));
    }

    /** The Search menu item of a saved filter, or null. */
    public static JMenuItem savedItem(String name) throws Exception {
        return menuItem(m -> name.equals(m.getText()) && Integer.valueOf(500).equals(m.getClientProperty("key")));
    }

    /** The main window's first menu item that matches, or null. */
    static JMenuItem menuItem(Predicate<JMenuItem> match) throws Exception {
        return onEdt(() -> menuItem(viewer.getJMenuBar(), match));
    }

    private static JMenuItem menuItem(MenuElement e, Predicate<JMenuItem> match) {
        for (MenuElement child : e.getSubElements()) {
            if (child instanceof JMenuItem && match.test((JMenuItem) child)) return (JMenuItem) child;
            JMenuItem found = menuItem(child, match);
            if (found != null) return found;
        }
        return null;
    }

    /** The component under c whose tooltip is the translated text (call on the Swing thread). */
    static <T extends JComponent> T tipped(Container c, Class<T> type, String tooltip) {
        return find(c, type, x -> Translate.get(tooltip).equals(x.getToolTipText()));
    }

    /** Fills a line of the filter table as the user picks its cells; a null cell is left alone. */
    static void line(JTable t, int row, String join, String attr, String function, String value) throws Exception {
        onEdt(() -> {
            if (join != null) t.getModel().setValueAt(Translate.get(join), row, 1);
            t.getModel().setValueAt(attr, row, 2);
            t.getModel().setValueAt(Translate.get(function), row, 3);
            t.getModel().setValueAt(value, row, 4);
        });
    }

    /** Answers the message box with this title, then waits until it is gone. */
    static void answer(String title, String button) throws Exception {
        JDialog box = dialog(Translate.get(title)::equals);
        click(box, button);
        waitUntil(() -> !box.isShowing());
    }

    static Properties file(String path) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        }
        return p;
    }

    public static void removeFilter(String name) throws Exception {
        onEdt(() -> {
            if (App.searchFilters.contains(name)) SearchModel.removeFilter(name, viewer);
        });
    }

    @AfterEach
    void restore() throws Exception {
        restoreSearchProps();
    }

    /** A search leaves its return attributes and alias mode in the search properties: back to the connection's. */
    public static void restoreSearchProps() throws Exception {
        onEdt(() -> {
            if (viewer.getSearchProps() == null || viewer.getUserProps() == null) return;
            viewer.getSearchProps().returnAttrs = viewer.getUserProps().returnAttrs;
            viewer.getSearchProps().aliasType = viewer.getUserProps().aliasType;
        });
    }

    @Test
    void searchDialogRunsTwoConditionsJoinedWithAndBelowTheBaseAndSavesThem() throws Exception {
        ensureConnected();
        clearResults();
        menu(542);
        JDialog d = dialog(Translate.get("Search")::equals);
        try {
            JTable t = onEdt(() -> find(d, FilterTable.class, x -> true));
            onEdt(() -> tipped(d, JTextField.class, "The DN the search starts from.").setText(PEOPLE));
            line(t, 0, "And", "cn", "Containing", "a");
            click(d, Translate.get("Add Line"));
            waitUntil(() -> t.getRowCount() == 2);
            line(t, 1, null, "uid", "Not Equal To", "bob");
            click(d, Translate.get("Search"));
            // cn=Staff also contains an "a", but it lies outside the base.
            assertEquals(List.of(ALICE, CAROL), results());
            assertTrue(searchTabShown());

            onEdt(() -> tipped(d, JComboBox.class, "Pick a saved filter to load it, or type a name to save the filter under.")
                    .getEditor().setItem("notbob"));
            click(d, Translate.get("Save"));
            answer("Save Succeeded", "OK");
            assertEquals("(&(cn=*a*)(!(uid=bob)))", onEdt(() -> savedItem("notbob").getToolTipText()));
            assertEquals(PEOPLE, file(App.userSearchFiltersFile).getProperty("notbob.baseDN"));
            click(d, Translate.get("Close"));
            waitUntil(() -> !d.isShowing());
        } finally {
            if (d.isShowing()) onEdt(d::dispose);
            removeFilter("notbob");
        }
    }

    @Test
    void deleteFilterTakesTheFilterOutOfTheFileAndTheMenu() throws Exception {
        ensureConnected();
        onEdt(() -> SearchModel.saveFilter("doomed", "(uid=alice)", LocalDirectory.BASE, 2, "None", true, true, viewer));
        try {
            assertTrue(file(App.userSearchFiltersFile).containsKey("doomed.find"));
            menu(541);
            String title = Translate.get("Delete Search Filter");
            JDialog d = dialog(title::equals);
            onEdt(() -> find(d, JList.class, l -> true).setSelectedValue("doomed", false));
            click(d, Translate.get("Delete"));
            // The confirmation has the same title as the dialog.
            JDialog confirm = waitFor(() -> {
                for (Window w : Window.getWindows())
                    if (w != d && w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
                return null;
            });
            click(confirm, "Yes");
            waitUntil(() -> !d.isShowing());
            assertTrue(file(App.userSearchFiltersFile).keySet().stream().noneMatch(k -> k.toString().startsWith("doomed.")));
            assertNull(savedItem("doomed"));
            assertFalse(App.searchFilters.contains("doomed"));
        } finally {
            removeFilter("doomed");
        }
    }

    @Test
    void returnAttributeListLimitsASavedSearchAndAProfile() throws Exception {
        ensureConnected();
        menu(543);
        JDialog d = dialog(Translate.get("Return Attributes")::equals);
        onEdt(() -> tipped(d, JComboBox.class, "Pick a list to edit it, or type the name of a new list.").getEditor().setItem("mailsn"));
        for (String attr : new String[] { "mail", "sn" }) {
            onEdt(() -> tipped(d, JComboBox.class, "Pick or type an attribute name.").getEditor().setItem(attr));
            click(d, Translate.get("Add"));
        }
        click(d, Translate.get("Save"));
        answer("Save Succeeded", "OK");
        waitUntil(() -> !d.isShowing());
        try {
            assertEquals("mail sn", file(App.userConfigDirectory + App.PROPERT_RETURN_ATTRS).getProperty("mailsn"));

            // A saved search with the list: the result read from the search tree has only its attributes.
            onEdt(() -> SearchModel.saveFilter("bobmailsn", "(uid=bob)", LocalDirectory.BASE, 2, "mailsn", true, true, viewer));
            clearResults();
            JMenuItem item = savedItem("bobmailsn");
            later(item::doClick);
            assertEquals(List.of(BOB), results());
            onEdt(() -> viewer.trees[App.TREE_SEARCH].readAndExpandDN(BOB));
            assertEquals(List.of("mail", "sn"), onEdt(() -> viewer.trees[App.TREE_SEARCH].originalEntry().getNames()));

            // Picked as a profile's Attribute Types, the list is all an entry read shows.
            Properties p = profile("mailsnprofile");
            onEdt(() -> App.profileList.add(p));
            menu(501);
            JDialog connect = dialog(Translate.get("LDAP/DSML Connection")::equals);
            onEdt(() -> find(connect, JList.class, l -> true).setSelectedValue("mailsnprofile", false));
            click(connect, Translate.get("Edit"));
            JDialog edit = dialog(t -> t.endsWith("[mailsnprofile]"));
            onEdt(() -> find(edit, JComboBox.class, c -> Integer.valueOf(3).equals(c.getClientProperty("key"))).setSelectedItem("mailsn"));
            click(edit, Translate.get("Save"));
            waitUntil(() -> !edit.isShowing());
            assertEquals("mailsn", file(App.userProfileDirectory + "mailsnprofile.profile").getProperty("attributes"));
            click(connect, Translate.get("Connect"));
            waitUntil(() -> !connect.isShowing() && viewer.isConnected());
            onEdt(() -> viewer.trees[App.TREE_DIT].readAndExpandDN(ALICE));
            assertEquals(List.of("mail", "sn"), onEdt(() -> viewer.trees[App.TREE_DIT].originalEntry().getNames()));
        } finally {
            removeFilter("bobmailsn");
            connect(profile("test"));
            new java.io.File(App.userProfileDirectory + "mailsnprofile.profile").delete();
            onEdt(() -> {
                App.profileList.removeIf(x -> "mailsnprofile".equals(x.getProperty("name")));
                App.returnAttProperties.remove("mailsn");
                lv.utils.StdUtils.writePropertyFile(App.userConfigDirectory + App.PROPERT_RETURN_ATTRS, App.returnAttProperties, "");
                RetAttrs.initProperties();
            });
        }
    }

    @Test
    void quickSearchBarSearchesBelowTheSelectedEntry() throws Exception {
        ensureConnected();
        clearResults();
        onEdt(() -> {
            viewer.trees[App.TREE_DIT].readAndExpandDN(PEOPLE);
            find(viewer.searchBar, JTextField.class, x -> true).setText("(cn=*a*)");
        });
        click(viewer.searchBar, Gn.QUICK_SEARCH);
        assertEquals(List.of(ALICE, BOB, CAROL), results());
        assertTrue(searchTabShown());
        // again from the results tab: still below the directory tree's entry, not below a hit
        onEdt(() -> viewer.trees[App.TREE_SEARCH].treeClear());
        click(viewer.searchBar, Gn.QUICK_SEARCH);
        assertEquals(List.of(ALICE, BOB, CAROL), results());
    }
}
