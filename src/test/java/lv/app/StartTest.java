/*
 * Drives the shared program through its window commands. New Window must open a second,
 * unconnected Viewer that connects on its own, and closing it must dispose only that window and
 * leave the main window's connection as it was. Exit, and closing the last window, end the
 * process, so they run in a child JVM built from ExitChild. The child prints its home directory,
 * and the parent reads the saved LV.conf and qc.recent files there once the child has exited.
 */
package lv.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.junit.jupiter.api.Test;

import lv.ProgramTest;
import lv.gui.ConnectDialog;

/** Start, and the windows: New Window, Close Window, Exit. */
class StartTest extends ProgramTest {

    /** The item of the window's menu bar with this key. */
    private static JMenuItem item(MenuElement e, int key) {
        // Walks the menu tree depth first and returns the first JMenuItem whose "key" client
        // property equals key; a boxed Integer is compared because the property is stored as an
        // object. Gives null when no item matches.
        for (MenuElement child : e.getSubElements()) {
            if (child instanceof JMenuItem && Integer.valueOf(key).equals(((JMenuItem) child).getClientProperty("key")))
                return (JMenuItem) child;
            JMenuItem found = item(child, key);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    void newWindowOpensAnotherBrowserAndCloseWindowDisconnectsOnlyIt() throws Exception {
        // Chooses the item keyed 505 without waiting, then polls the frames for a showing Viewer
        // other than the main one.
        menu(505);
        Viewer second = waitFor(() -> {
            for (Frame f : Frame.getFrames()) if (f instanceof Viewer && f != viewer && f.isShowing()) return (Viewer) f;
            return null;
        });
        assertFalse(onEdt(() -> second.isConnected()));
        // Recorded before anything happens, so the end of the test can check that closing the
        // second window left the main window's state alone.
        boolean mainConnected = onEdt(() -> viewer.isConnected());
        Properties p = profile("secondwindow");
        // Builds the ConnectDialog on the second window here, because the connect helper always
        // targets the main viewer.
        onEdt(() -> new ConnectDialog(second).connectProfile(p));
        assertTrue(onEdt(() -> second.isConnected()));

        JMenuItem close = onEdt(() -> item(second.getJMenuBar(), 506));
        // Clicked without waiting; waitUntil then polls until the second window no longer shows.
        later(close::doClick);
        waitUntil(() -> !second.isShowing());
        // After the close, the second window's profile name must be the first entry of App.qcList.
        assertEquals("secondwindow", App.qcList.get(0));
        assertTrue(viewer.isShowing());
        assertEquals(mainConnected, onEdt(() -> viewer.isConnected()));
    }

    /**
     * Run in a child JVM: starts the program as the tests do, connects, and chooses the File menu
     * item with the key given (Exit, or Close Window of the only window).
     */
    public static class ExitChild {
        public static void main(String[] args) throws Exception {
            try {
                // startProgram is package-private in ProgramTest, in another package, so it is
                // reached through reflection with setAccessible.
                Method start = ProgramTest.class.getDeclaredMethod("startProgram");
                start.setAccessible(true);
                start.invoke(null);
                // The parent test finds the child's temporary home from this line.
                System.out.println("HOME=" + home);
                connect(profile("exittest"));
                // The parent checks that the width saved in LV.conf is 910.
                onEdt(() -> viewer.setSize(910, 610));
                menu(Integer.parseInt(args[0]));
                // Gives the chosen menu action time to end the JVM. If it does not, the finally
                // block exits with 3, and that fails the parent's exit-code check.
                Thread.sleep(30000);
            } finally {
                System.exit(3);
            }
        }
    }

    @Test
    void exitAndClosingTheLastWindowSaveTheSettingsAndTheConnectionAndEndTheProgram() throws Exception {
        // Each key runs in a fresh child JVM with its own temporary home.
        for (int key : new int[] { 507, 506 }) {
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ExitChild.class.getName(),
                    String.valueOf(key)).redirectErrorStream(true).start();
            // Reads all of the child's output until it closes the stream, then waits. The output
            // becomes the assertion message if the exit code is not 0.
            List<String> lines = new BufferedReader(new InputStreamReader(child.getInputStream())).lines().toList();
            assertTrue(child.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue(), String.join("\n", lines));
            // substring(5) drops the "HOME=" prefix.
            String childHome = lines.stream().filter(l -> l.startsWith("HOME=")).findFirst().orElseThrow().substring(5);

            Properties conf = new Properties();
            try (InputStream in = new FileInputStream(new File(childHome, "LV/config/LV.conf"))) {
                conf.load(in);
            }
            assertEquals("910", conf.getProperty(App.LV_WIDTH));
            Properties recent = new Properties();
            try (InputStream in = new FileInputStream(new File(childHome, "LV/config/qc.recent"))) {
                recent.load(in);
            }
            assertEquals("exittest", recent.getProperty("0"));
        }
    }
}
