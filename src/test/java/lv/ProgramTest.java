package lv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DereferencePolicy;

import lv.app.LDAPviewer;
import lv.app.Viewer;
import lv.gui.ConnectDialog;

/**
 * Base of the tests that drive the program: one program, started through LDAPviewer.main with a
 * fresh home directory holding the shipped resources, and one local directory on loopback, both
 * shared by every test of the run.
 */
public abstract class ProgramTest {

    protected static File home;
    protected static InMemoryDirectoryServer server;
    protected static Viewer viewer;
    /** The alias dereferencing of the last search the directory got with each filter. */
    protected static final Map<String, DereferencePolicy> derefs = new ConcurrentHashMap<>();

    @BeforeAll
    static void startProgram() throws Exception {
        if (viewer != null) return;
        home = Files.createTempDirectory("lv-home").toFile();
        System.setProperty("user.home", home.getPath());
        // As the README's start command installs resources/ into the resource directory
        Path from = Path.of("resources"), to = home.toPath().resolve("LV");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        InMemoryDirectoryServerConfig config = LocalDirectory.config(0);
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest r) {
                derefs.put(r.getRequest().getFilter().toString(), r.getRequest().getDereferencePolicy());
            }
        });
        server = LocalDirectory.start(config);
        LDAPviewer.main(new String[0]);
        viewer = waitFor(() -> {
            for (Frame f : Frame.getFrames()) if (f instanceof Viewer && f.isShowing()) return (Viewer) f;
            return null;
        });
    }

    /** Each test starts on the directory tree's tab, where a user starts. */
    @BeforeEach
    void showDirectoryTree() throws Exception {
        onEdt(() -> viewer.getTreeTabPane().setSelectedIndex(0));
    }

    /** A saved-profile property set for the local directory, bound as its administrator. */
    protected static Properties profile(String name) {
        Properties p = new Properties();
        p.setProperty("name", name);
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(server.getListenPort()));
        p.setProperty("protocol", "LDAPv3");
        p.setProperty("basedn", LocalDirectory.BASE);
        p.setProperty("discover", "FALSE");
        p.setProperty("security", "User+Password");
        p.setProperty("userdn", LocalDirectory.ADMIN);
        p.setProperty("append", "FALSE");
        p.setProperty("savepw", "TRUE");
        p.setProperty("password", java.util.Base64.getEncoder().encodeToString(LocalDirectory.PASSWORD.getBytes()));
        p.setProperty("referral", "Ignore");
        p.setProperty("dereference", "Always");
        p.setProperty("attributes", "* +");
        p.setProperty("timeout", "0");
        p.setProperty("pagesize", "0");
        p.setProperty("tls.type", "Check");
        return p;
    }

    /** Connects the main window to the local directory with profile("test") unless it is connected. */
    protected static void ensureConnected() throws Exception {
        if (!onEdt(() -> viewer.isConnected())) connect(profile("test"));
    }

    /** Connects the window with the profile, as the Connect dialog's Connect button does. */
    protected static void connect(Properties profile) throws Exception {
        onEdt(() -> new ConnectDialog(viewer).connectProfile(profile));
    }

    protected static void onEdt(Runnable r) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeAndWait(r);
    }

    protected static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        onEdt(() -> {
            try { result.set(c.call()); } catch (Exception e) { failure.set(e); }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /** Runs r on the Swing thread without waiting: for actions that open a modal dialog. */
    protected static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** Waits (up to 30 s) until the supplier gives a non-null value. */
    protected static <T> T waitFor(Callable<T> c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T t = onEdt(c);
            if (t != null) return t;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    protected static void waitUntil(BooleanSupplier condition) throws Exception {
        waitFor(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    /** The showing dialog whose title matches, once it appears. */
    protected static JDialog dialog(Predicate<String> title) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.test(((JDialog) w).getTitle())) return (JDialog) w;
            return null;
        });
    }

    /** Disposes a modal dialog that a failed test left open; gives its title, or null if none. */
    protected static String closeModalDialog() throws Exception {
        return onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
                    w.dispose();
                    return ((JDialog) w).getTitle();
                }
            return null;
        });
    }

    /** The first component of the type under c that matches. */
    protected static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type, match);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the button with this text under c, on the Swing thread, without waiting. */
    protected static void click(Container c, String text) throws Exception {
        AbstractButton b = onEdt(() -> find(c, AbstractButton.class, x -> text.equals(x.getText())));
        if (b == null) throw new AssertionError("no button " + text);
        later(b::doClick);
    }

    /** Clicks the main window's menu item with this key (its "key" client property), without waiting. */
    protected static void menu(int key) throws Exception {
        javax.swing.JMenuItem item = onEdt(() -> menuItem(viewer.getJMenuBar(), key));
        if (item == null) throw new AssertionError("no menu item " + key);
        later(item::doClick);
    }

    private static javax.swing.JMenuItem menuItem(javax.swing.MenuElement e, int key) {
        for (javax.swing.MenuElement child : e.getSubElements()) {
            if (child instanceof javax.swing.JMenuItem && Integer.valueOf(key).equals(((javax.swing.JMenuItem) child).getClientProperty("key")))
                return (javax.swing.JMenuItem) child;
            javax.swing.JMenuItem found = menuItem(child, key);
            if (found != null) return found;
        }
        return null;
    }

    /** Makes a PKCS#12 keystore in dir, with keytool, holding a new RSA key and its self-signed certificate. */
    protected static void keytool(Path dir, String file, String alias, String dname, String password, String... more) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", file, "-alias", alias, "-dname", dname, "-keyalg", "RSA", "-validity", "30",
                "-storetype", "PKCS12", "-storepass", password));
        cmd.addAll(List.of(more));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    protected static KeyStore load(File f, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    /** Picks the file in the file chooser dialog with this title, as its Open/Save button does. */
    protected static void chooseFile(String title, File file) throws Exception {
        JDialog d = dialog(title::equals);
        javax.swing.JFileChooser chooser = waitFor(() -> find(d, javax.swing.JFileChooser.class, c -> true));
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }
}
