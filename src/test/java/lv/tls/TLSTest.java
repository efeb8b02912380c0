package lv.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import lv.LocalDirectory;
import lv.ProgramTest;
import lv.app.App;
import lv.gui.ConnectDialog;

/**
 * LDAPS and StartTLS connections in each TLS mode, to a directory with TLS listeners whose keys
 * are made here: "ldaps", "starttls", and "client" (LDAPS that requires a client certificate).
 */
class TLSTest extends ProgramTest {

    private static final String UNTRUSTED = "unable to find valid certification path";
    private static Path dir;
    private static InMemoryDirectoryServer tls;
    private static Certificate serverCert;

    @BeforeAll
    static void startTLSDirectory() throws Exception {
        dir = Files.createTempDirectory("lv-tls");
        keytool(dir, "server.p12", "server", "CN=127.0.0.1", "changeit", "-ext", "san=ip:127.0.0.1");
        keytool(dir, "client.p12", "client", "CN=LV Client", "changeit");
        serverCert = load(dir.resolve("server.p12").toFile(), "changeit").getCertificate("server");
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(dir.resolve("server.p12").toFile(), "changeit".toCharArray(),
                "PKCS12", "server"), new TrustAllTrustManager());
        InetAddress lo = InetAddress.getLoopbackAddress();
        InMemoryDirectoryServerConfig config = LocalDirectory.config(0);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("starttls", lo, 0, ssl.createSSLSocketFactory()),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", lo, 0, ssl.createSSLServerSocketFactory(), null),
                InMemoryListenerConfig.createLDAPSConfig("client", lo, 0, ssl.createSSLServerSocketFactory(), null, true, true));
        tls = LocalDirectory.start(config);
    }

    @AfterAll
    static void stopTLSDirectory() throws Exception {
        onEdt(viewer::disconnect);
        tls.shutDown(true);
    }

    @AfterEach
    void forgetKeystores() {
        App.appProps.remove("user.cacerts");
        App.appProps.remove("client.keystore");
        System.clearProperty("javax.net.ssl.keyStore");
        System.clearProperty("javax.net.ssl.keyStorePassword");
    }

    /** A user trusted keystore (the type and password KeystoreManager creates) holding the certificates. */
    private static String userKeystore(String name, String pw, Certificate... certs) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        for (Certificate c : certs)
            ks.setCertificateEntry("server", c);
        File f = dir.resolve(name).toFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, pw.toCharArray());
        }
        return f.getPath();
    }

    /** The test profile with the listener's port, the protocol, the access type and the TLS mode. */
    private static Properties profile(String listener, String protocol, String security, String mode) {
        Properties p = profile("tls");
        p.setProperty("port", String.valueOf(tls.getListenPort(listener)));
        p.setProperty("protocol", protocol);
        p.setProperty("security", security);
        p.setProperty("tls.type", mode);
        return p;
    }

    private static Properties ldaps(String mode) {
        return profile("ldaps", "LDAPSv3", "User+Password", mode);
    }

    private static Properties startTLS(String mode) {
        return profile("starttls", "LDAPv3", "TLS+User+Password", mode);
    }

    /** Starts connecting the disconnected window with the profile, as connect() does, without waiting. */
    private static void start(Properties p) throws Exception {
        onEdt(viewer::disconnect);
        later(() -> new ConnectDialog(viewer).connectProfile(p));
    }

    /** Waits for the connection: "" once connected, else the error the program shows (its box is closed). */
    private static String outcome() throws Exception {
        return waitFor(() -> {
            if (viewer.isConnected()) return "";
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && "Error".equals(((JDialog) w).getTitle())) {
                    String msg = String.valueOf(find((JDialog) w, JOptionPane.class, o -> true).getMessage());
                    w.dispose();
                    return msg;
                }
            return null;
        });
    }

    private static String connectWith(Properties p) throws Exception {
        start(p);
        return outcome();
    }

    @Test
    void ksTrustsTheServerCertificateInTheUserKeystore() throws Exception {
        App.appProps.setProperty("user.cacerts", userKeystore("cacerts", "changeit", serverCert));
        assertEquals("", connectWith(ldaps("KS")));
        assertTrue(viewer.getUserProps().getURL().startsWith("ldaps://127.0.0.1:" + tls.getListenPort("ldaps")));
        assertEquals("", connectWith(startTLS("KS")));
    }

    @Test
    void checkRefusesAnUntrustedServer() throws Exception {
        // (over LDAPS the error shown does not give the reason: JNDILock drops the cause)
        assertNotEquals("", connectWith(ldaps("Check")));
        assertTrue(connectWith(startTLS("Check")).contains(UNTRUSTED));
    }

    @Test
    void anyConnects() throws Exception {
        assertEquals("", connectWith(ldaps("Any")));
        assertEquals("", connectWith(startTLS("Any")));
    }

    @Test
    void userAsksAndConnectsOnceAccepted() throws Exception {
        // the question comes on the Swing thread, which is the thread making the connection
        start(ldaps("User"));
        JDialog ask = dialog("Accept Certificate?"::equals);
        assertTrue(onEdt(() -> find(ask, JTextArea.class, t -> true).getText()).contains("Subject: CN=127.0.0.1"));
        click(ask, "Reject");
        assertNotEquals("", outcome());

        start(ldaps("User"));
        click(dialog("Accept Certificate?"::equals), "Accept");
        assertEquals("", outcome());
        // accepted for the session: StartTLS to the same server does not ask again
        assertEquals("", connectWith(startTLS("User")));
    }

    @Test
    void clientCertificateConnectsToAServerThatRequiresOne() throws Exception {
        Properties p = profile("client", "LDAPSv3", "TLS+Client+User+Password", "Any");
        // without a client keystore no certificate is presented, and the server refuses
        assertNotEquals("", connectWith(p));
        App.appProps.setProperty("client.keystore", dir.resolve("client.p12").toString());
        assertEquals("", connectWith(p));

        // two keys, stored as KeystoreManager did under "changeit" before keys took the store password, in a store whose password was changed
        KeyStore two = KeyStore.getInstance(KeyStore.getDefaultType()), one = load(dir.resolve("client.p12").toFile(), "changeit");
        two.load(null, null);
        for (String alias : new String[] { "one", "two" })
            two.setKeyEntry(alias, one.getKey("client", "changeit".toCharArray()), "changeit".toCharArray(), one.getCertificateChain("client"));
        try (FileOutputStream out = new FileOutputStream(dir.resolve("twokeys").toFile())) {
            two.store(out, "changed".toCharArray());
        }
        App.appProps.setProperty("client.keystore", dir.resolve("twokeys").toString());
        start(p);
        JDialog ask = dialog("Password"::equals);
        onEdt(() -> find(ask, JPasswordField.class, t -> true).setText("changed"));
        click(ask, "OK");
        JDialog chooser = dialog("Double Click to select the required Certificate"::equals);
        onEdt(() -> find(chooser, JTable.class, t -> true).setRowSelectionInterval(0, 0));
        click(chooser, "OK");
        assertEquals("", outcome());
    }
}
