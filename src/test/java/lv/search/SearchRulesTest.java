/*
 * Checks how the search dialog turns filter lines into a filter and back, and what the Search menu
 * does with saved filters. built() makes a fresh BuildFilterPanel on the Swing thread, fills its
 * FilterTable row by row and reads the filter or "invalid". The other tests open the Search dialog
 * from the menu. They round-trip text filters through the lines tab and answer its error boxes.
 * They also check the keys a named filter writes to the user filters file, and the list the menu
 * shows once there are more saved filters than "recent". The static helpers come from SearchTest.
 */
package lv.search;

import static lv.search.SearchTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lv.LocalDirectory;
import lv.ProgramTest;
import lv.app.App;
import lv.gui.Gn;
import lv.utils.Translate;

/**
 * The rules the search jobs rest on: how filter lines become a filter and back, what a saved
 * filter keeps, the Search menu's list of many filters, and how return attribute lists are read.
 */
class SearchRulesTest extends ProgramTest {

    /**
     * A search leaves its return attributes and alias mode in the search properties, so they are
     * put back to the connection's after each test.
     */
    @AfterEach
    void restore() throws Exception {
        restoreSearchProps();
    }

    /**
     * The filter of a new filter panel given these lines, or "invalid". A line of one cell is a
     * group header (which brings its own join line), of four a join line, of three a plain line.
     */
    private static String built(String[]... lines) throws Exception {
        return onEdt(() -> {
            // A new panel per call, so rows from an earlier call never carry over; it starts with
            // one row, which the first four-cell line fills.
            BuildFilterPanel p = new BuildFilterPanel(viewer);
            JTable t = find(p, FilterTable.class, x -> true);
            int row = 0;
            for (String[] l : lines) {
                // Every line but a four-cell one adds a row at the end. A four-cell line fills the
                // row a group header added, or the panel's first row.
                if (l.length != 4) {
                    t.setRowSelectionInterval(t.getRowCount() - 1, t.getRowCount() - 1);
                    p.addEmptyItem(l.length == 1 ? Gn.GROUP_LINE : Gn.NORMAL_LINE, true);
                }
                // A group header's translated operator goes in column 0. For other lines, l.length
                // - 3 gives index 0 for three cells and 1 for four, so attribute, function and
                // value are always the last three cells.
                if (l.length == 1) t.setValueAt(Translate.get(l[0]), row, 0);
                else line(t, row, l.length == 4 ? l[0] : null, l[l.length - 3], l[l.length - 2], l[l.length - 1]);
                row++;
            }
            // Any refusal by the panel comes back as the string "invalid", which the assertions
            // compare against.
            return p.isFilterValid(false) ? p.getFilter() : "invalid";
        });
    }

    @Test
    void linesJoinWithAndOrNotAndEachGroupWrapsTheLinesBeforeIt() throws Exception {
        // Traced: cn=a joined by And to sn=b gives (&(cn=a)(sn=b)). The Or header then wraps it
        // with the next And line, (&(o=x)).
        assertEquals("(|(&(cn=a)(sn=b))(&(o=x)))", built(
                new String[] { "And", "cn", "Equal To", "a" }, new String[] { "sn", "Equal To", "b" },
                new String[] { "Or" }, new String[] { "And", "o", "Equal To", "x" }));
        // A "Not" operator wraps its group in (!…), and a Present function writes attr=*.
        assertEquals("(!(&(|(a>=1)(b<=2))(|(c~=3)(d=*))))", built(
                new String[] { "Or", "a", "Greater Than or Equal To", "1" }, new String[] { "b", "Less Than or Equal To", "2" },
                new String[] { "Not And" }, new String[] { "Or", "c", "Similar To", "3" }, new String[] { "d", "Present", "*" }));
        // Negated functions, and the characters special in a filter escaped in a value.
        assertEquals("(!(|(!(cn=a\\28b\\29\\2A))(!(sn=x\\5c*))))", built(
                new String[] { "Not Or", "cn", "Not Equal To", "a(b)*" }, new String[] { "sn", "Not Beginning With", "x\\" }));
        // Two lines need a join, and a group an operator.
        assertEquals("invalid", built(new String[] { "", "cn", "Equal To", "a" }, new String[] { "sn", "Equal To", "b" }));
        // A group header with an empty operator makes the whole filter invalid.
        assertEquals("invalid", built(new String[] { "And", "cn", "Equal To", "a" }, new String[] { "" }, new String[] { "And", "o", "Equal To", "x" }));
    }

    @Test
    void textFilterTurnsIntoLinesThatGiveItBackAndSearch() throws Exception {
        ensureConnected();
        menu(542);
        JDialog d = dialog(Translate.get("Search")::equals);
        try {
            JTabbedPane tabs = onEdt(() -> find(d, JTabbedPane.class, x -> true));
            JTextArea text = onEdt(() -> find(d, JTextArea.class, x -> true));
            BuildFilterPanel panel = onEdt(() -> find(d, BuildFilterPanel.class, x -> true));
            List<String> filters = List.of("(&(cn=a*)(sn=b))", "(|(cn=*a*)(!(uid=bob)))", "(!(&(cn=a)(sn=b)))",
                    "(|(&(a=1)(b=2))(&(c=3)(d=4)))", "(&(age>=5)(age<=9)(cn~=x)(mail=*com)(sn=*))",
                    "(&(a=1)(!(|(b=2)(c=3))))", "(|(uid=alice)(&(sn=Baker)(uid=bob)))");
            List<String> back = new ArrayList<>();
            for (String f : filters) {
                back.add(onEdt(() -> {
                    // Tab 1 holds the text filter and tab 0 the lines. Going back to tab 0 turns
                    // the text into lines, so getFilter rebuilds the filter from those lines.
                    tabs.setSelectedIndex(1);
                    text.setText(f);
                    tabs.setSelectedIndex(0);
                    return panel.isFilterValid(false) ? panel.getFilter() : "invalid";
                }));
            }
            // Each filter must come back character for character, nested joins and negations
            // included.
            assertEquals(filters, back);

            // The lines of the last filter, a join nested in another, search as it does.
            onEdt(() -> tipped(d, JTextField.class, "The DN the search starts from.").setText(LocalDirectory.BASE));
            clearResults();
            click(d, Translate.get("Search"));
            // The last filter, (|(uid=alice)(&(sn=Baker)(uid=bob))), below the base finds exactly
            // ALICE and BOB.
            assertEquals(List.of(ALICE, BOB), results());

            // A text that is not a filter is refused when the lines are shown.
            onEdt(() -> {
                tabs.setSelectedIndex(1);
                text.setText("(cn=a");
            });
            // The switch is queued rather than awaited, because it brings up a modal error box
            // that answer then closes.
            later(() -> tabs.setSelectedIndex(0));
            answer("Build Filter Error", "OK");
        } finally {
            // Disposed in finally so a failed assertion does not leave the dialog open for the
            // next test.
            onEdt(d::dispose);
        }
    }

    @Test
    void searchDialogRefusesBadInputAndSavesEveryOptionOfAFilter() throws Exception {
        ensureConnected();
        menu(542);
        JDialog d = dialog(Translate.get("Search")::equals);
        try {
            JTextField base = onEdt(() -> tipped(d, JTextField.class, "The DN the search starts from."));
            // With no condition filled in, Search refuses to run and shows Build Filter Error.
            click(d, Translate.get("Search"));
            answer("Build Filter Error", "OK");

            onEdt(() -> {
                find(d, JTabbedPane.class, x -> true).setSelectedIndex(1);
                find(d, JTextArea.class, x -> true).setText("(uid=carol)");
                // An empty base DN is refused next, with DN Invalid.
                base.setText("");
            });
            click(d, Translate.get("Search"));
            answer("DN Invalid", "OK");

            JComboBox<?> name = onEdt(() -> tipped(d, JComboBox.class, "Pick a saved filter to load it, or type a name to save the filter under."));
            onEdt(() -> {
                base.setText(PEOPLE);
                // One Level is saved as searchLevel "1", and the two unticked boxes as find and
                // search "false".
                find(d, JRadioButton.class, b -> Translate.get("One Level").equals(b.getText())).setSelected(true);
                find(d, JCheckBox.class, b -> Translate.get("Finding").equals(b.getText())).setSelected(false);
                find(d, JCheckBox.class, b -> Translate.get("Searching").equals(b.getText())).setSelected(false);
                // A dot would split the filter's keys in sf.filters.
                name.getEditor().setItem("carol.only");
            });
            click(d, Translate.get("Save"));
            answer("Name Invalid", "OK");
            onEdt(() -> name.getEditor().setItem("carolonly"));
            click(d, Translate.get("Save"));
            answer("Save Succeeded", "OK");
            click(d, Translate.get("Close"));
            waitUntil(() -> !d.isShowing());

            // Each setting of the saved filter is stored under its name followed by a suffix key.
            Properties saved = file(App.userSearchFiltersFile);
            assertEquals(List.of("(uid=carol)", PEOPLE, "1", App.DEFAULT_RETURN_ATTRS, "false", "false"),
                    List.of(".filter", ".baseDN", ".searchLevel", ".retAttrs", ".find", ".search").stream()
                            .map(k -> saved.getProperty("carolonly" + k)).toList());

            // Loaded again as at start-up, the filter runs from the menu without dereferencing aliases.
            onEdt(SearchModel::initProperties);
            // The menu is rebuilt from properties read as at start-up, so the item run below comes
            // from the saved file.
            onEdt(() -> viewer.getMainMenu().updateSearchMenu());
            clearResults();
            javax.swing.JMenuItem item = savedItem("carolonly");
            later(item::doClick);
            assertEquals(List.of(CAROL), results());
            assertEquals(com.unboundid.ldap.sdk.DereferencePolicy.NEVER, derefs.get("(uid=carol)"));
        } finally {
            if (d.isShowing()) onEdt(d::dispose);
            // Removed in finally; the check after it proves no key starting with the name is left
            // in the file.
            removeFilter("carolonly");
        }
        assertTrue(file(App.userSearchFiltersFile).keySet().stream().noneMatch(k -> k.toString().startsWith("carolonly")));
    }

    @Test
    void moreSavedFiltersThanRecentShowInAListThatRuns() throws Exception {
        ensureConnected();
        // One more filter than the "recent" setting is saved, n + 1 in all, so the menu has to
        // show them in a list.
        int n = Integer.parseInt(App.appProps.getProperty("recent"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i <= n; i++) names.add("many" + i);
        onEdt(() -> {
            for (String s : names)
                SearchModel.saveFilter(s, s.equals("many" + n) ? "(uid=alice)" : "(uid=bob)", LocalDirectory.BASE, 2, "None", true, true, viewer);
        });
        try {
            clearResults();
            // The list sits in the popup that holds the Search menu's item, found by its key
            // client property.
            JList<?> list = onEdt(() -> find((JPopupMenu) menuItem(m -> Integer.valueOf(542).equals(m.getClientProperty("key"))).getParent(),
                    JList.class, l -> true));
            // Selecting a name in the list runs its search, with no click needed.
            onEdt(() -> list.setSelectedValue("many" + n, false));
            assertEquals(List.of(ALICE), results());
        } finally {
            for (String s : names) removeFilter(s);
        }
    }
}
