package lv.tls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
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
import lv.jndi.UserProps;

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
        keytool("server.p12", "server", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1");
        keytool("client.p12", "client", "CN=LV Client");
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

    private static void keytool(String file, String alias, String dname, String... more) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", file, "-alias", alias, "-dname", dname, "-keyalg", "EC", "-validity", "2",
                "-storetype", "PKCS12", "-storepass", "changeit"));
        cmd.addAll(List.of(more));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    private static KeyStore load(File f, String pw) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, pw.toCharArray());
        }
        return ks;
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

        // two keys, stored as KeystoreManager does under "changeit", in a store whose password was changed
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

    /** A handshake with the LDAPS listener through TLSSocket, the way JNDI uses it, for this host name. */
    private static void handshake(String host) throws Exception {
        int port = tls.getListenPort("ldaps");
        SSLSocketFactory f = (SSLSocketFactory) TLSSocket.getDefault();
        try (SSLSocket s = (SSLSocket) f.createSocket(new Socket(InetAddress.getLoopbackAddress(), port), host, port, true)) {
            SSLParameters params = s.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("LDAPS");
            s.setSSLParameters(params);
            s.startHandshake();
        }
    }

    @Test
    void trustPerMode() throws Exception {
        UserProps up = new UserProps(3);
        App.lastUP = up;
        // Check: the JVM's trust store
        assertThrows(SSLHandshakeException.class, () -> handshake("127.0.0.1"));
        // Any: every server, whatever host name its certificate names
        up.tlsUser = up.tlsAny = true;
        handshake("other.example");
        // KS: what the user's keystore holds, for the host it names
        up.tlsAny = false;
        up.tlsUserKS = true;
        App.appProps.setProperty("user.cacerts", userKeystore("cacerts", "changeit", serverCert));
        handshake("127.0.0.1");
        assertThrows(SSLHandshakeException.class, () -> handshake("other.example"));
        App.appProps.setProperty("user.cacerts", userKeystore("empty", "changeit"));
        assertThrows(SSLException.class, () -> handshake("127.0.0.1"));
        // a keystore with another password: the user is asked for it
        App.appProps.setProperty("user.cacerts", userKeystore("own-password", "own password", serverCert));
        CompletableFuture<Void> done = CompletableFuture.runAsync(() -> {
            try {
                handshake("127.0.0.1");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JDialog ask = dialog("Password"::equals);
        onEdt(() -> find(ask, JPasswordField.class, t -> true).setText("own password"));
        click(ask, "OK");
        try {
            done.get();
        } catch (ExecutionException e) {
            throw new AssertionError(e.getCause());
        }
    }
}
