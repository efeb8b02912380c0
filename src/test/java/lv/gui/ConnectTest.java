/*
 * Drives the viewer's connection dialogs from the test thread the way a user would. Menu entries
 * open the dialogs, and controls are found by type and by their "key" client property and set on
 * the Swing thread. Buttons are clicked by their translated labels. Results are checked in the
 * dialog's list, in the .profile files under App.userProfileDirectory, in qc.recent and the File
 * menu, and in the DIT tree. Tests that add profiles to App.profileList record them in added so
 * the after-each step can take them out again. Two tests reconnect with the "test" profile at
 * their end, so later tests find the viewer on the local directory again.
 */
package lv.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;

import lv.LocalDirectory;
import lv.ProgramTest;
import lv.app.App;
import lv.utils.ConnectUtils;
import lv.utils.Translate;

/** File → Connect: the Connect dialog's profiles and Quick Connect, AuthPrompt, Recent, Disconnect. */
class ConnectTest extends ProgramTest {

    /** Profiles a test added to App.profileList, removed again after it. */
    private final List<Properties> added = new ArrayList<>();

    /**
     * Runs after every test, passed or failed, so that profiles a test put into the shared
     * App.profileList do not show up in the next test's dialog list.
     */
    @AfterEach
    void dropProfilesAndDialogs() throws Exception {
        // Both the profile list and the windows are touched on the Swing thread, the thread the
        // dialogs themselves use them on.
        onEdt(() -> {
            App.profileList.removeAll(added);
            // Left open only by a failed test
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) w.dispose();
        });
    }

    /** File → Connect: the dialog ConnectUtils.connect opens. */
    private static JDialog connectDialog() throws Exception {
        // The dialog is matched by its translated title, so the lookup does not depend on the
        // language Translate is set to.
        menu(501);
        return dialog(Translate.get("LDAP/DSML Connection")::equals);
    }

    /** The control with this "key" client property (call on the Swing thread). */
    private static <T extends JComponent> T keyed(JDialog d, Class<T> type, int key) {
        // Compares through Integer.valueOf(key).equals, so a control with no "key" property or
        // with a property of another type never matches; find gives the first control that
        // matches.
        return find(d, type, c -> Integer.valueOf(key).equals(c.getClientProperty("key")));
    }

    /**
     * Selects by the displayed name in the first JList of the dialog, with false so the list is
     * not scrolled; buttons such as Edit, Copy and Rename then act on that selection.
     */
    private static void select(JDialog d, String profile) throws Exception {
        onEdt(() -> find(d, JList.class, l -> true).setSelectedValue(profile, false));
    }

    /**
     * Reads the names in model order, so tests can compare the whole list, order included, with a
     * List.of.
     */
    private static List<String> listed(JDialog d) throws Exception {
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            JList<?> list = find(d, JList.class, l -> true);
            for (int i = 0; i < list.getModel().getSize(); i++) names.add((String) list.getModel().getElementAt(i));
            return names;
        });
    }

    /** Fills the connection details of the local directory, bound as its administrator. */
    private static void fillDetails(JDialog d, String base) throws Exception {
        // Fills in the loopback host, the in-memory server's own listen port, the given base DN,
        // "User+Password" authentication and the administrator bind DN; the password is left for
        // the caller to type.
        onEdt(() -> {
            keyed(d, JTextField.class, 102).setText("127.0.0.1");
            keyed(d, JTextField.class, 106).setText(String.valueOf(server.getListenPort()));
            keyed(d, JTextField.class, 103).setText(base);
            keyed(d, JComboBox.class, 2).setSelectedItem("User+Password");
            keyed(d, JTextField.class, 104).setText(LocalDirectory.ADMIN);
        });
    }

    /**
     * Reads the file the program wrote, not the in-memory profile, so asserts see what was saved;
     * for "ptest1" the path is App.userProfileDirectory + "ptest1.profile".
     */
    private static Properties profileFile(String name) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(App.userProfileDirectory + name + ".profile")) {
            p.load(in);
        }
        return p;
    }

    /**
     * Polls until the DIT root's first child has at least three children, which shows that the
     * base entry and its children have been loaded; that first child is returned.
     */
    private static TreeNode baseNode() throws Exception {
        return waitFor(() -> {
            TreeNode root = (TreeNode) viewer.trees[App.TREE_DIT].getModel().getRoot();
            return root.getChildCount() > 0 && root.getChildAt(0).getChildCount() >= 3 ? root.getChildAt(0) : null;
        });
    }

    /**
     * Recorded in added before it is put in the shared list, so the after-each removal covers it
     * in every case.
     */
    private void addProfile(Properties p) throws Exception {
        added.add(p);
        onEdt(() -> App.profileList.add(p));
    }

    /**
     * Runs one profile through its whole life in the Connect dialog: created, edited, copied,
     * renamed, deleted, then confirmed gone from the list, the files and ConnectUtils.findProfile.
     */
    @Test
    void profilesAreCreatedEditedCopiedRenamedAndDeleted() throws Exception {
        JDialog d = connectDialog();
        click(d, Translate.get("New"));
        // A new profile's edit window is known by the title ending in "[New Profile]", translated;
        // the edit windows opened later end in the profile name in brackets instead.
        JDialog edit = dialog(t -> t.endsWith("[" + Translate.get("New Profile") + "]"));
        fillDetails(edit, LocalDirectory.BASE);
        onEdt(() -> {
            // Field 101 carries the profile name, which also becomes the file name ptest1.profile.
            keyed(edit, JTextField.class, 101).setText("ptest1");
            // Save in Profile enables the password field
            keyed(edit, AbstractButton.class, 302).doClick();
            find(edit, JPasswordField.class, c -> true).setText(LocalDirectory.PASSWORD);
        });
        click(edit, Translate.get("Save"));
        waitUntil(() -> !edit.isShowing());
        Properties p = profileFile("ptest1");
        assertEquals("User+Password", p.getProperty("security"));
        // The password is stored Base64-encoded under "password", so it is decoded before it is
        // compared.
        assertEquals(LocalDirectory.PASSWORD, new String(Base64.getDecoder().decode(p.getProperty("password"))));
        // The list holds exactly the new profile, so the dialog started this test with no other
        // profiles.
        assertEquals(List.of("ptest1"), listed(d));
        // Edit, Copy, Delete and Rename, disabled while the list was empty, work on the first profile
        select(d, "ptest1");
        click(d, Translate.get("Edit"));
        JDialog edit2 = dialog(t -> t.endsWith("[ptest1]"));
        assertEquals(LocalDirectory.ADMIN, onEdt(() -> keyed(edit2, JTextField.class, 104).getText()));
        onEdt(() -> keyed(edit2, JTextField.class, 103).setText("ou=People," + LocalDirectory.BASE));
        click(edit2, Translate.get("Save"));
        waitUntil(() -> !edit2.isShowing());
        // Only basedn is checked after the edit; the rest of the file is left as the first save
        // wrote it.
        assertEquals("ou=People," + LocalDirectory.BASE, profileFile("ptest1").getProperty("basedn"));

        select(d, "ptest1");
        // Copy needs no input when "ptest1-copy" is free: the copy is written at once under the
        // name plus "-copy".
        click(d, Translate.get("Copy"));
        waitUntil(() -> new File(App.userProfileDirectory + "ptest1-copy.profile").exists());
        assertEquals("ou=People," + LocalDirectory.BASE, profileFile("ptest1-copy").getProperty("basedn"));

        select(d, "ptest1-copy");
        // Rename reuses the edit window with field 101 editable; on Save the old file is removed
        // and the new one carries the new name property.
        click(d, Translate.get("Rename"));
        JDialog rename = dialog(t -> t.endsWith("[ptest1-copy]"));
        onEdt(() -> keyed(rename, JTextField.class, 101).setText("ptest2"));
        click(rename, Translate.get("Save"));
        waitUntil(() -> !rename.isShowing());
        assertFalse(new File(App.userProfileDirectory + "ptest1-copy.profile").exists());
        assertEquals("ptest2", profileFile("ptest2").getProperty("name"));
        assertEquals(List.of("ptest1", "ptest2"), listed(d));

        // Closing the "Delete Profile?" box without an answer keeps the profile
        select(d, "ptest2");
        click(d, Translate.get("Delete"));
        JDialog box = dialog(Translate.get("Delete Profile")::equals);
        // A WINDOW_CLOSING event acts like closing the box from its title bar, an answer that is
        // neither Yes nor No.
        onEdt(() -> box.dispatchEvent(new WindowEvent(box, WindowEvent.WINDOW_CLOSING)));
        assertEquals(List.of("ptest1", "ptest2"), listed(d));
        // Each delete is confirmed with the untranslated "Yes" button, and the test waits for the
        // file to vanish before selecting the next name.
        for (String name : new String[] { "ptest2", "ptest1" }) {
            select(d, name);
            click(d, Translate.get("Delete"));
            JDialog confirm = dialog(Translate.get("Delete Profile")::equals);
            click(confirm, "Yes");
            waitUntil(() -> !new File(App.userProfileDirectory + name + ".profile").exists());
        }
        assertEquals(List.of(), listed(d));
        // Once both files are gone, the profile can no longer be looked up by name either.
        assertNull(ConnectUtils.findProfile("ptest1"));
        click(d, Translate.get("Cancel"));
        waitUntil(() -> !d.isShowing());
    }

    /** Opens the profile in the Edit window and gives its TLS Check button. */
    private static JRadioButton editTLSCheck(JDialog d, String name) throws Exception {
        select(d, name);
        click(d, Translate.get("Edit"));
        JDialog edit = dialog(t -> t.endsWith("[" + name + "]"));
        return onEdt(() -> keyed(edit, JRadioButton.class, 410));
    }

    @Test
    void editingAProfileOffersTheTLSChoicesExactlyForLDAPS() throws Exception {
        // profile gives a plain profile here, whose TLS Check stays hidden. The LDAPS one differs
        // only in protocol and port 636.
        addProfile(profile("tlstest"));
        Properties ldaps = profile("ldapstest");
        ldaps.setProperty("protocol", "LDAPSv3");
        ldaps.setProperty("port", "636");
        addProfile(ldaps);
        JDialog d = connectDialog();
        JRadioButton check = editTLSCheck(d, "tlstest");
        assertFalse(check.isVisible());
        JDialog edit = (JDialog) SwingUtilities.getWindowAncestor(check);
        onEdt(() -> {
            // Changing port and protocol in the open window makes the button visible without
            // reopening it, so visibility follows the protocol combo as it changes.
            keyed(edit, JTextField.class, 106).setText("636");
            keyed(edit, JComboBox.class, 1).setSelectedItem("LDAPSv3");
        });
        assertTrue(check.isVisible());
        click(edit, Translate.get("Cancel"));
        waitUntil(() -> !edit.isShowing());

        JRadioButton ldapsCheck = editTLSCheck(d, "ldapstest");
        assertTrue(ldapsCheck.isVisible());
        click(SwingUtilities.getWindowAncestor(ldapsCheck), Translate.get("Cancel"));
        click(d, Translate.get("Cancel"));
        waitUntil(() -> !d.isShowing());
    }

    /**
     * Connecting from the dialog closes it and leaves the profile's name in the viewer's user
     * properties.
     */
    @Test
    void connectWithAProfileShowsTheBaseEntryAndItsChildren() throws Exception {
        addProfile(profile("dialogtest"));
        JDialog d = connectDialog();
        select(d, "dialogtest");
        click(d, Translate.get("Connect"));
        TreeNode base = baseNode();
        assertEquals(LocalDirectory.BASE, base.toString());
        assertEquals("dialogtest", viewer.getUserProps().profileName);
        assertFalse(d.isShowing());
    }

    /**
     * With discover set to TRUE, each naming context becomes its own child of the DIT root. The
     * test checks the base and cn=config among them and does not require that these are the only
     * ones.
     */
    @Test
    void discoverDITsShowsEveryNamingContext() throws Exception {
        Properties p = profile("discovertest");
        p.setProperty("discover", "TRUE");
        connect(p);
        List<String> suffixes = onEdt(() -> {
            List<String> names = new ArrayList<>();
            TreeNode root = (TreeNode) viewer.trees[App.TREE_DIT].getModel().getRoot();
            for (int i = 0; i < root.getChildCount(); i++) names.add(root.getChildAt(i).toString());
            return names;
        });
        assertTrue(suffixes.containsAll(List.of(LocalDirectory.BASE, "cn=config")), suffixes.toString());
        // Puts the viewer back on the ordinary test profile so later tests do not see the
        // discovered tree.
        connect(profile("test"));
    }

    @Test
    void wrongPasswordBringsAuthPromptAndOneRetry() throws Exception {
        Properties p = profile("authtest");
        p.setProperty("password", Base64.getEncoder().encodeToString("wrong".getBytes()));
        // Started through later so the test thread stays free to answer the modal prompt that
        // connectProfile opens.
        later(() -> new ConnectDialog(viewer).connectProfile(p));
        JDialog prompt = dialog(Translate.get("Authentication Information")::equals);
        // The prompt's text area shows the bind DN that failed, here the administrator.
        assertEquals(LocalDirectory.ADMIN, onEdt(() -> find(prompt, JTextArea.class, c -> true).getText()));
        onEdt(() -> find(prompt, JPasswordField.class, c -> true).setText(LocalDirectory.PASSWORD));
        click(prompt, Translate.get("OK"));
        waitUntil(() -> viewer.isConnected());
        baseNode();

        // The retry is made once: a second wrong password ends in an error and no connection.
        later(() -> new ConnectDialog(viewer).connectProfile(p));
        JDialog again = dialog(Translate.get("Authentication Information")::equals);
        onEdt(() -> find(again, JPasswordField.class, c -> true).setText("still wrong"));
        click(again, Translate.get("OK"));
        JDialog error = dialog(Translate.get("Error")::equals);
        click(error, "OK");
        waitUntil(() -> !error.isShowing());
        assertFalse(onEdt(() -> viewer.isConnected()));
        assertNull(viewer.getUserProps());

        // Other failures, here a closed port, bring the error without AuthPrompt.
        Properties closed = profile("closedtest");
        // Port 0 lets the system pick a free loopback port. The socket is closed by the try block
        // before the connect, so that port then refuses connections.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed.setProperty("port", String.valueOf(socket.getLocalPort()));
        }
        later(() -> new ConnectDialog(viewer).connectProfile(closed));
        // Accepts either title so that an AuthPrompt shown by mistake fails the title assert,
        // instead of the wait timing out.
        JDialog refused = dialog(t -> t.equals(Translate.get("Error")) || t.equals(Translate.get("Authentication Information")));
        assertEquals(Translate.get("Error"), refused.getTitle());
        click(refused, "OK");
        waitUntil(() -> !refused.isShowing());
        assertNull(viewer.getUserProps());
    }

    /**
     * Quick Connect takes its details from the dialog's second tab rather than from a saved
     * profile.
     */
    @Test
    void quickConnectConnectsWithTheTypedDetails() throws Exception {
        JDialog d = connectDialog();
        // an edit window opened and cancelled first leaves the Quick Connect panel its own fields
        click(d, Translate.get("New"));
        JDialog edit = dialog(t -> t.endsWith("[" + Translate.get("New Profile") + "]"));
        click(edit, Translate.get("Cancel"));
        waitUntil(() -> !edit.isShowing());
        // The tab pane is picked by its two tabs; index 1 is the Quick Connect panel the fields
        // are filled on.
        onEdt(() -> find(d, JTabbedPane.class, t -> t.getTabCount() == 2).setSelectedIndex(1));
        fillDetails(d, LocalDirectory.BASE);
        // Choosing "User+Password" must enable both the bind DN and the password field before the
        // password can be typed.
        assertTrue(onEdt(() -> keyed(d, JTextField.class, 104).isEnabled() && find(d, JPasswordField.class, c -> true).isEnabled()));
        onEdt(() -> find(d, JPasswordField.class, c -> true).setText(LocalDirectory.PASSWORD));
        click(d, Translate.get("Connect"));
        TreeNode base = baseNode();
        assertEquals(LocalDirectory.BASE, base.toString());
        // A connection without a profile is named "Quick Connect" in the user properties.
        assertEquals("Quick Connect", viewer.getUserProps().profileName);
    }

    @Test
    void disconnectRecordsTheProfileInRecentWhichConnectsAgain() throws Exception {
        Properties p = profile("recenttest");
        addProfile(p);
        connect(p);
        // Menu entry 502 ends the connection, as the following wait checks; the DIT root is then
        // empty and the user properties are null.
        menu(502);
        waitUntil(() -> !viewer.isConnected());
        assertNull(viewer.getUserProps());
        assertEquals(0, onEdt(() -> ((TreeNode) viewer.trees[App.TREE_DIT].getModel().getRoot()).getChildCount()));
        Properties recent = new Properties();
        // qc.recent in App.userConfigDirectory holds the Recent list, and after one disconnect its
        // entry "0" is the profile just used.
        try (InputStream in = new FileInputStream(App.userConfigDirectory + "qc.recent")) {
            recent.load(in);
        }
        assertEquals("recenttest", recent.getProperty("0"));

        // Menu entry 600 reconnects, and the profile name checked after it shows it used the
        // recorded Recent entry.
        menu(600);
        waitUntil(() -> viewer.isConnected());
        assertEquals("recenttest", viewer.getUserProps().profileName);
        baseNode();

        // Renaming or deleting the profile in the dialog does the same to its Recent item
        JDialog d = connectDialog();
        select(d, "recenttest");
        click(d, Translate.get("Rename"));
        JDialog rename = dialog(t -> t.endsWith("[recenttest]"));
        onEdt(() -> keyed(rename, JTextField.class, 101).setText("recenttest2"));
        click(rename, Translate.get("Save"));
        waitUntil(() -> !rename.isShowing());
        // The first File → Recent item follows the rename at once, with no new connect or
        // disconnect.
        assertEquals("recenttest2", recentItems().get(0));
        select(d, "recenttest2");
        click(d, Translate.get("Delete"));
        click(dialog(Translate.get("Delete Profile")::equals), "Yes");
        waitUntil(() -> !new File(App.userProfileDirectory + "recenttest2.profile").exists());
        assertFalse(recentItems().contains("recenttest2"));
        click(d, Translate.get("Cancel"));
        waitUntil(() -> !d.isShowing());
    }

    /** The labels of the File → Recent items. */
    private static List<String> recentItems() throws Exception {
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (MenuElement file : viewer.getJMenuBar().getMenu(0).getPopupMenu().getSubElements())
                if (Integer.valueOf(508).equals(((JComponent) file).getClientProperty("key")))
                    for (MenuElement item : ((JMenu) file).getPopupMenu().getSubElements())
                        names.add(((AbstractButton) item).getText());
            return names;
        });
    }

    /**
     * Checks what Save and Copy refuse and how they ask for a correction, one input box at a time,
     * until the profile can be written.
     */
    @Test
    void profileNamesAndNumbersAreCheckedOnSaveAndCopy() throws Exception {
        addProfile(profile("namestest"));
        JDialog d = connectDialog();
        click(d, Translate.get("New"));
        JDialog edit = dialog(t -> t.endsWith("[" + Translate.get("New Profile") + "]"));
        fillDetails(edit, LocalDirectory.BASE);
        onEdt(() -> {
            // A name with a space and a port of "port" make Save show "Error in Parameter" and
            // keep the edit window open; nothing is saved yet.
            keyed(edit, JTextField.class, 101).setText("bad name");
            keyed(edit, JTextField.class, 106).setText("port");
        });
        click(edit, Translate.get("Save"));
        JDialog warning = dialog(Translate.get("Error in Parameter")::equals);
        click(warning, "OK");
        waitUntil(() -> !warning.isShowing());
        assertTrue(edit.isShowing());

        onEdt(() -> {
            keyed(edit, JTextField.class, 106).setText(String.valueOf(server.getListenPort()));
            keyed(edit, JTextField.class, 103).setText("bad base");
            // saved with the profile, but left empty
            keyed(edit, AbstractButton.class, 302).doClick();
        });
        click(edit, Translate.get("Save"));
        // an invalid base DN is asked for until a valid one is given, then the empty password
        answer("still bad");
        answer(LocalDirectory.BASE);
        JDialog ask = dialog(Translate.get("Password")::equals);
        onEdt(() -> find(ask, JPasswordField.class, c -> true).setText(LocalDirectory.PASSWORD));
        click(ask, "OK");
        // A space is not allowed: the name is asked for again
        answer("namestest2");
        waitUntil(() -> !edit.isShowing());
        Properties saved = profileFile("namestest2");
        assertEquals("namestest2", saved.getProperty("name"));
        assertEquals(LocalDirectory.BASE, saved.getProperty("basedn"));
        assertEquals(LocalDirectory.PASSWORD, new String(Base64.getDecoder().decode(saved.getProperty("password"))));

        // A copy whose name is taken asks for another
        select(d, "namestest");
        click(d, Translate.get("Copy"));
        waitUntil(() -> new File(App.userProfileDirectory + "namestest-copy.profile").exists());
        select(d, "namestest");
        click(d, Translate.get("Copy"));
        answer("namestest3");
        waitUntil(() -> new File(App.userProfileDirectory + "namestest3.profile").exists());
        assertEquals(List.of("namestest", "namestest-copy", "namestest2", "namestest3"), listed(d));
        click(d, Translate.get("Cancel"));
        waitUntil(() -> !d.isShowing());
        // These profiles were made by the dialog, not through addProfile, so their files are
        // deleted here. They are looked up and recorded in added for the after-each removal.
        for (String name : new String[] { "namestest-copy", "namestest2", "namestest3" }) {
            new File(App.userProfileDirectory + name + ".profile").delete();
            added.add(ConnectUtils.findProfile(name));
        }
    }

    /** Types the answer into the program's "Error" input box and accepts it. */
    private static void answer(String text) throws Exception {
        JDialog box = dialog(Translate.get("Error")::equals);
        onEdt(() -> find(box, JTextField.class, c -> true).setText(text));
        click(box, "OK");
        waitUntil(() -> !box.isShowing());
    }

    @Test
    void aProfileWithoutItsPasswordAsksForIt() throws Exception {
        // Disconnects first, so the isConnected checks below can only come from this profile's
        // attempts.
        menu(502);
        waitUntil(() -> !viewer.isConnected());
        Properties p = profile("asktest");
        // With savepw FALSE and an empty password, connectProfile opens a Password box before it
        // connects.
        p.setProperty("savepw", "FALSE");
        p.setProperty("password", "");
        later(() -> new ConnectDialog(viewer).connectProfile(p));
        JDialog ask = dialog(Translate.get("Password")::equals);
        // Cancelling the Password box ends in an Error box and no connection; no AuthPrompt
        // follows.
        click(ask, "Cancel");
        JDialog error = dialog(Translate.get("Error")::equals);
        click(error, "OK");
        waitUntil(() -> !error.isShowing());
        assertFalse(onEdt(() -> viewer.isConnected()));

        later(() -> new ConnectDialog(viewer).connectProfile(p));
        JDialog again = dialog(Translate.get("Password")::equals);
        onEdt(() -> find(again, JPasswordField.class, c -> true).setText(LocalDirectory.PASSWORD));
        click(again, "OK");
        waitUntil(() -> viewer.isConnected());
        baseNode();
    }

    /**
     * With 200 ms per search and a timeout of "1", the connection succeeds only if the value
     * counts as 1 second; as 1 millisecond every search would exceed it.
     */
    @Test
    void theTimeoutIsInSeconds() throws Exception {
        // A directory that takes 200 ms for every search; the profile allows 1 second.
        InMemoryDirectoryServerConfig config = LocalDirectory.config(0);
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                // Restores the interrupt flag, so a shutdown that interrupts the server thread
                // still sees it.
                try { Thread.sleep(200); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        });
        InMemoryDirectoryServer slow = LocalDirectory.start(config);
        try {
            Properties p = profile("slowtest");
            p.setProperty("port", String.valueOf(slow.getListenPort()));
            p.setProperty("timeout", "1");
            later(() -> new ConnectDialog(viewer).connectProfile(p));
            // Polls for whichever comes first, a connection or an Error box; the Error box is
            // closed before the assert so a failure leaves no modal dialog behind.
            String outcome = waitFor(() -> viewer.isConnected() ? "connected" : errorShowing() ? "error" : null);
            if (outcome.equals("error")) click(dialog(Translate.get("Error")::equals), "OK");
            assertEquals("connected", outcome);
            baseNode();
        } finally {
            // Reconnects with the test profile before the slow server is shut down, so the viewer
            // is not left on a directory that is gone; shutDown(true) also closes its open
            // connections.
            connect(profile("test"));
            slow.shutDown(true);
        }
    }

    /**
     * Scans every window, not only this viewer's, for a showing dialog titled with the translated
     * "Error".
     */
    private static boolean errorShowing() {
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && Translate.get("Error").equals(((JDialog) w).getTitle())) return true;
        return false;
    }
}
