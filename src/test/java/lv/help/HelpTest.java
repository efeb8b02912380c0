package lv.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.ElementIterator;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lv.BuildNumber;
import lv.ProgramTest;
import lv.app.App;

class HelpTest extends ProgramTest {

    private static JEditorPane pane() {
        return find(App.helpViewer, JEditorPane.class, p -> true);
    }

    /** The page the help window shows once it is showing and has loaded a page whose name ends so. */
    private static URL shown(String page) throws Exception {
        return waitFor(() -> {
            URL u = pane().getPage();
            return App.helpViewer.isShowing() && u != null && u.getPath().endsWith("/help/" + page)
                    && pane().getDocument().getLength() > 0 ? u : null;
        });
    }

    /** Where the anchor of this name lies in the shown page, or null. */
    private static Rectangle anchor(String name) throws Exception {
        ElementIterator it = new ElementIterator(pane().getDocument());
        for (Element e = it.first(); e != null; e = it.next()) {
            AttributeSet a = (AttributeSet) e.getAttributes().getAttribute(HTML.Tag.A);
            if (a != null && name.equals(a.getAttribute(HTML.Attribute.NAME)))
                return pane().modelToView2D(e.getStartOffset()).getBounds();
        }
        return null;
    }

    @AfterEach
    void hideHelp() throws Exception {
        onEdt(() -> App.helpViewer.setVisible(false));
    }

    @Test
    void helpContentsShowsTheIndexAndFollowsItsLinks() throws Exception {
        menu(592);
        shown("index.html");
        assertTrue(onEdt(() -> pane().getDocument().getText(0, pane().getDocument().getLength())).contains("LDAPviewer Help"));

        // A link of the page, activated as the pane's editor kit does on a click
        URL link = new URL(onEdt(() -> pane().getPage()), "preferences.html");
        onEdt(() -> pane().fireHyperlinkUpdate(new HyperlinkEvent(pane(), HyperlinkEvent.EventType.ACTIVATED, link, "preferences.html")));
        shown("preferences.html");

        // A page that is missing says so instead of leaving the last page shown
        onEdt(() -> App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "no-such-page.html"));
        waitUntil(() -> pane().getText().contains("Help page not found"));
    }

    @Test
    void helpButtonsOfDialogsShowTheirPageAtItsAnchor() throws Exception {
        // A CBDialog (Preferences): its page, beside the modal dialog
        menu(572);
        JDialog prefs = dialog("Preferences"::equals);
        click(prefs, "Help");
        shown(Hn.DIALOG_PREFERENCES);
        click(prefs, "Cancel");
        waitUntil(() -> !prefs.isShowing());

        // File -> Connect, New: the profile window's Help shows connection-dialog.html at #new,
        // scrolled into a window too low to show the whole page
        onEdt(() -> App.helpViewer.setSize(500, 200));
        try {
            menu(501);
            JDialog connect = dialog("LDAP/DSML Connection"::equals);
            click(connect, "New");
            JDialog profile = dialog(t -> t.startsWith("Connection Profile"));
            click(profile, "Help");
            assertEquals("new", shown("connection-dialog.html").getRef());
            waitUntil(() -> {
                try {
                    Rectangle r = anchor("new"), visible = pane().getVisibleRect();
                    return r != null && visible.y > 0 && visible.contains(r.x, r.y);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            click(profile, "Cancel");
            click(connect, "Cancel");
            waitUntil(() -> !profile.isShowing() && !connect.isShowing());
        } finally {
            onEdt(() -> App.helpViewer.setSize(700, 600));
        }
    }

    @Test
    void aboutShowsTheVersionAndTheLicence() throws Exception {
        Path dir = Files.createTempDirectory("lv-app");
        Files.writeString(dir.resolve("license.txt"), "Licence terms");
        String appDirectory = App.appDirectory;
        App.appDirectory = dir + "/";
        try {
            menu(591);
            JDialog about = dialog("About LDAPviewer"::equals);
            String text = onEdt(() -> find(about, JTextArea.class, a -> true).getText());
            assertTrue(text.startsWith(BuildNumber.value + "\n\n"), text);
            assertTrue(text.strip().endsWith("Licence terms"), text);
            click(about, "OK");
            waitUntil(() -> !about.isShowing());
        } finally {
            App.appDirectory = appDirectory;
        }
    }
}
