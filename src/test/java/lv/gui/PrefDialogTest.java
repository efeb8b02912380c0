/*
 * Tests Options → Preferences by opening it from the menu and setting its controls, found through
 * their Gn key constants. Results are checked in the file at App.appPropertyFilePath and in the
 * viewer's main tabs. The first test restores "Both" and App.CONFIG_DEFAULT_RECENT in a finally
 * block, and the second test expects exactly those values in the file.
 */
package lv.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import lv.ProgramTest;
import lv.app.App;
import lv.editors.HTMLEntryEditor;
import lv.editors.TableEntryEditor;

class PrefDialogTest extends ProgramTest {

    /** Options -> Preferences, opened from the menu as the user does. */
    private static JDialog open() throws Exception {
        // Menu entry 572 opens the dialog, which is then matched by its untranslated title.
        menu(572);
        return dialog("Preferences"::equals);
    }

    /**
     * The views combo is set by its displayed label, and the Recent length as text, so the
     * dialog's own checks on OK still run.
     */
    private static void set(JDialog d, String views, String recent) throws Exception {
        onEdt(() -> {
            find(d, JComboBox.class, c -> Integer.valueOf(Gn.COMBO_VIEWS).equals(c.getClientProperty("key"))).setSelectedItem(views);
            find(d, JTextField.class, t -> Integer.valueOf(Gn.TEXT_RECENT).equals(t.getClientProperty("key"))).setText(recent);
        });
    }

    /**
     * Reads the file fresh on each call, so every assert sees what the last OK wrote.
     */
    private static Properties lvConf() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(App.appPropertyFilePath)) {
            p.load(in);
        }
        return p;
    }

    @Test
    void tableOnlyAndRecentLengthAreSavedAppliedAndShownAgain() throws Exception {
        JDialog d = open();
        set(d, "Table", "7");
        click(d, "OK");
        waitUntil(() -> !d.isShowing());
        try {
            Properties conf = lvConf();
            // The label "Table" is saved in lowercase as "table".
            assertEquals("table", conf.getProperty("views"));
            assertEquals("7", conf.getProperty("recent"));
            // Table-only view leaves one tab, and that tab is the table editor.
            assertEquals(1, onEdt(() -> viewer.mainViewer.getTabCount()));
            assertInstanceOf(TableEntryEditor.class, onEdt(() -> viewer.mainViewer.getComponentAt(0)));

            JDialog again = open();
            assertEquals("Table", onEdt(() -> find(again, JComboBox.class,
                    c -> Integer.valueOf(Gn.COMBO_VIEWS).equals(c.getClientProperty("key"))).getSelectedItem()));
            assertEquals("7", onEdt(() -> find(again, JTextField.class,
                    t -> Integer.valueOf(Gn.TEXT_RECENT).equals(t.getClientProperty("key"))).getText()));
            click(again, "Cancel");
            waitUntil(() -> !again.isShowing());
        } finally {
            // The settings are restored through the dialog, not by writing the file, so both the
            // file and the viewer's tabs return to the default.
            JDialog restore = open();
            set(restore, "Both", App.CONFIG_DEFAULT_RECENT);
            click(restore, "OK");
            waitUntil(() -> !restore.isShowing());
        }
        // Back to both views, the HTML view, which gets the entries, is the one shown.
        assertEquals(2, onEdt(() -> viewer.mainViewer.getTabCount()));
        // With both views back, the HTML editor is the selected tab.
        assertInstanceOf(HTMLEntryEditor.class, onEdt(() -> viewer.mainViewer.getSelectedComponent()));
    }

    @Test
    void recentLengthOutsideThreeToTenIsRefusedAndNothingIsSaved() throws Exception {
        JDialog d = open();
        set(d, "Table", "11");
        click(d, "OK");
        // A Recent length of 11 is refused with an "Error in Parameter" warning, and the dialog
        // stays open.
        JDialog warning = dialog(t -> t.contains("Error in Parameter"));
        click(warning, "OK");
        waitUntil(() -> !warning.isShowing());
        assertTrue(onEdt(() -> d.isShowing()), "the dialog stays open for a correction");
        // The file still holds the default Recent length and "both", so the refused OK wrote
        // nothing, not even the valid views choice.
        assertEquals(App.CONFIG_DEFAULT_RECENT, lvConf().getProperty("recent"));
        assertEquals("both", lvConf().getProperty("views"));
        click(d, "Cancel");
        waitUntil(() -> !d.isShowing());
        assertEquals(2, onEdt(() -> viewer.mainViewer.getTabCount()));
    }

    @Test
    void promptOnErrorsShowsErrorsThatOtherwiseOnlyReachTheStatusLine() throws Exception {
        ensureConnected();
        // Runs with prompting on, then off, each saved through OK; the setting is written as
        // "true" or "false".
        for (boolean prompt : new boolean[] { true, false }) {
            JDialog d = open();
            onEdt(() -> find(d, JCheckBox.class, c -> Integer.valueOf(Gn.CHECK_ERROR_PROMPT).equals(c.getClientProperty("key"))).setSelected(prompt));
            click(d, "OK");
            waitUntil(() -> !d.isShowing());
            assertEquals(String.valueOf(prompt), lvConf().getProperty("prompt"));
            // a bookmark to a DN outside the directory tree: an error the status line gives
            later(() -> viewer.getActiveTree().readAndExpandDN("o=elsewhere"));
            // With prompting on, the DN outside the tree brings an Error box. With it off, no
            // modal dialog is expected.
            if (prompt) click(dialog("Error"::equals), "OK");
            else assertEquals(null, closeModalDialog());
        }
    }
}
