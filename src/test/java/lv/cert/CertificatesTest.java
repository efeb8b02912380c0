package lv.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lv.ProgramTest;
import lv.app.App;

/** The Certificates menu: the two keystore managers, View All Certificates and the security file viewer. */
class CertificatesTest extends ProgramTest {

    /** Keys and certificates made for the tests (see material()). */
    static Path dir;
    static X509Certificate cert, second;
    static PrivateKey key, secondKey;
    static final String PW = "secret1";

    /**
     * Makes, once: lv.p12 (PKCS#12 with the key and certificate of CN=LV Test), lv.pem, lv.der and
     * lv.p8 (its certificate as PEM and DER and its PKCS#8 key), second.p12, second.pem and
     * second.key (the same for CN=LV Second). lv.p12 uses the PKCS#12 PBE algorithms ("legacy"):
     * ASN1Container decrypts those, not the PBES2 that JDK 17 writes by default.
     */
    static synchronized void material() throws Exception {
        if (dir != null) return;
        Path d = Files.createTempDirectory("lv-certs");
        keytool(d, "lv.p12", "lv", "CN=LV Test,O=Example", PW, "-J-Dkeystore.pkcs12.legacy");
        keytool(d, "second.p12", "second", "CN=LV Second,O=Example", PW);
        KeyStore ks = load(d.resolve("lv.p12").toFile(), PW), ks2 = load(d.resolve("second.p12").toFile(), PW);
        cert = (X509Certificate) ks.getCertificate("lv");
        key = (PrivateKey) ks.getKey("lv", PW.toCharArray());
        second = (X509Certificate) ks2.getCertificate("second");
        secondKey = (PrivateKey) ks2.getKey("second", PW.toCharArray());
        Files.writeString(d.resolve("lv.pem"), pem("CERTIFICATE", cert.getEncoded()));
        Files.write(d.resolve("lv.der"), cert.getEncoded());
        Files.write(d.resolve("lv.p8"), key.getEncoded());
        Files.writeString(d.resolve("second.pem"), pem("CERTIFICATE", second.getEncoded()));
        Files.writeString(d.resolve("second.key"), pem("PRIVATE KEY", secondKey.getEncoded()));
        dir = d;
    }

    static String pem(String label, byte[] der) {
        return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + label + "-----\n";
    }

    static File file(String name) {
        return dir.resolve(name).toFile();
    }

    /** Types the password into the program's password prompt and presses OK. */
    static void password(String pw) throws Exception {
        JDialog d = dialog("Password"::equals);
        onEdt(() -> find(d, JPasswordField.class, f -> true).setText(pw));
        click(d, "OK");
    }

    /** The text of the i-th text area under c. */
    static String text(Container c, int i) throws Exception {
        return onEdt(() -> {
            List<JTextArea> l = new ArrayList<>();
            find(c, JTextArea.class, t -> !l.add(t));
            return l.get(i).getText();
        });
    }

    /** Selects the table row whose alias (last column) is given. */
    private static void selectAlias(JTable t, String alias) throws Exception {
        onEdt(() -> {
            for (int r = 0; r < t.getRowCount(); r++)
                if (alias.equals(t.getValueAt(r, 3))) t.setRowSelectionInterval(r, r);
        });
    }

    /** Opens the certificate of the selected row with View Certificate and returns its details. */
    private static String viewSelected(JDialog km) throws Exception {
        click(km, "View Certificate");
        JDialog cv = dialog("Certificate Details"::equals);
        String details = text(cv, 0);
        click(cv, "OK");
        return details;
    }

    @AfterEach
    void forgetKeystores() {
        App.appProps.remove("user.cacerts");
        App.appProps.remove("client.keystore");
    }

    @Test
    void userTrustedKeystore() throws Exception {
        material();
        File ksDir = Files.createDirectories(dir.resolve("trusted")).toFile(), cacerts = new File(ksDir, "cacerts");
        menu(582);
        JDialog km = dialog("User Trusted KeyStore Manager"::equals);
        JTable table = onEdt(() -> find(km, JTable.class, t -> true));
        click(km, "Create KeyStore");
        chooseFile("Select Directory for Trusted KeyStore (must have read permission for Java VM)", ksDir);
        waitUntil(() -> cacerts.getPath().equals(App.appProps.getProperty("user.cacerts")));
        assertTrue(cacerts.exists());

        click(km, "Import Certificate");
        chooseFile("Import Certificate to User's Trusted Keystore", file("lv.pem"));
        click(dialog("Accept Certificate?"::equals), "Accept");
        waitUntil(() -> table.getRowCount() == 1);
        assertEquals("lv test", table.getValueAt(0, 3));
        assertEquals("No", table.getValueAt(0, 2));
        selectAlias(table, "lv test");
        assertTrue(viewSelected(km).contains("Subject: CN=LV Test,O=Example"));

        // a file of two certificates offers them in a chooser whose columns say what they hold
        Files.writeString(dir.resolve("both.pem"), pem("CERTIFICATE", cert.getEncoded()) + pem("CERTIFICATE", second.getEncoded()));
        click(km, "Import Certificate");
        chooseFile("Import Certificate to User's Trusted Keystore", file("both.pem"));
        JDialog cc = dialog("Double Click to select the required Certificate"::equals);
        JTable choices = onEdt(() -> find(cc, JTable.class, t -> true));
        assertEquals(List.of("Subject", "Issuer"), onEdt(() -> List.of(choices.getColumnName(0), choices.getColumnName(1))));
        click(cc, "Cancel");

        // an update that fails on Cancel keeps the dialog and its changes
        assertTrue(cacerts.delete() && cacerts.mkdir());
        click(km, "Cancel");
        click(dialog("Unsaved Changes"::equals), "Update Keystore");
        JDialog error = dialog("Error"::equals);
        click(error, "OK");
        waitUntil(() -> !error.isShowing());
        assertTrue(onEdt(km::isShowing));
        assertTrue(cacerts.delete());
        click(km, "OK");
        waitUntil(() -> !km.isShowing());
        assertEquals(cert, load(cacerts, "changeit").getCertificate("LV Test"));

        // reopened: the stored certificate is listed, deleted, and the keystore then deleted
        menu(582);
        JDialog km2 = dialog("User Trusted KeyStore Manager"::equals);
        JTable table2 = onEdt(() -> find(km2, JTable.class, t -> true));
        assertEquals(1, (int) onEdt(table2::getRowCount));
        selectAlias(table2, "lv test");
        click(km2, "Delete Certificate");
        click(dialog("Confirm Certificate Deletion"::equals), "OK");
        waitUntil(() -> table2.getRowCount() == 0);
        click(km2, "OK");
        waitUntil(() -> !km2.isShowing());
        assertEquals(0, load(cacerts, "changeit").size());

        // a keystore whose password prompt is cancelled can only be deleted
        KeyStore other = KeyStore.getInstance(KeyStore.getDefaultType());
        other.load(null, null);
        try (FileOutputStream out = new FileOutputStream(cacerts)) {
            other.store(out, "other1".toCharArray());
        }
        menu(582);
        click(dialog("Password"::equals), "Cancel");
        JDialog km3 = dialog("User Trusted KeyStore Manager"::equals);
        assertEquals(List.of(false, true), onEdt(() -> List.of(find(km3, AbstractButton.class, b -> b.getText().equals("Import Certificate")).isEnabled(),
                find(km3, AbstractButton.class, b -> b.getText().equals("Delete KeyStore")).isEnabled())));
        click(km3, "Delete KeyStore");
        click(dialog("Delete User's Trusted KeyStore"::equals), "No");
        assertEquals(cacerts.getPath(), onEdt(() -> App.appProps.getProperty("user.cacerts")));
        click(km3, "Delete KeyStore");
        click(dialog("Delete User's Trusted KeyStore"::equals), "Yes");
        waitUntil(() -> App.appProps.getProperty("user.cacerts") == null);
        assertFalse(cacerts.exists());
        click(km3, "OK");
    }

    @Test
    void clientKeystore() throws Exception {
        material();
        File ksDir = Files.createDirectories(dir.resolve("client")).toFile(), clientks = new File(ksDir, "clientks");
        File exported = new File(ksDir, "exported.key");
        menu(583);
        JDialog km = dialog("Client Keystore Manager"::equals);
        JTable table = onEdt(() -> find(km, JTable.class, t -> true));
        click(km, "Create KeyStore");
        chooseFile("Select Directory for Client KeyStore", ksDir);
        waitUntil(() -> clientks.getPath().equals(App.appProps.getProperty("client.keystore")));

        // a PKCS#12 file: its certificate, then its key
        click(km, "Import Certificate");
        chooseFile("Import Certificate to Client Keystore", file("lv.p12"));
        password(PW);
        click(dialog("Accept Certificate?"::equals), "Accept");
        click(dialog("Import Key"::equals), "Yes");
        waitUntil(() -> table.getRowCount() == 1 && "Yes".equals(table.getValueAt(0, 2)));

        // a certificate, then its PKCS#8 key
        click(km, "Import Certificate");
        chooseFile("Import Certificate to Client Keystore", file("second.pem"));
        click(dialog("Accept Certificate?"::equals), "Accept");
        waitUntil(() -> table.getRowCount() == 2);
        selectAlias(table, "lv second");
        assertEquals("No", onEdt(() -> table.getValueAt(table.getSelectedRow(), 2)));
        click(km, "Import Private Key");
        chooseFile("Load Key File", file("second.key"));
        selectAlias(table, "lv second");
        waitUntil(() -> "Yes".equals(table.getValueAt(table.getSelectedRow(), 2)));

        assertTrue(viewSelected(km).contains("Subject: CN=LV Second,O=Example"));
        click(km, "Export Private Key");
        chooseFile("Save Private Key", exported);
        waitUntil(exported::exists);
        String text = Files.readString(exported.toPath());
        assertTrue(text.startsWith("-----BEGIN PRIVATE KEY-----"), text);
        assertArrayEquals(secondKey.getEncoded(), Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", "")));
        click(km, "OK");
        waitUntil(() -> !km.isShowing());

        KeyStore ks = load(clientks, "changeit");
        assertEquals(key, ks.getKey("LV Test", "changeit".toCharArray()));
        assertEquals(cert, ks.getCertificate("LV Test"));
        assertEquals(secondKey, ks.getKey("LV Second", "changeit".toCharArray()));

        // a new keystore password protects the keys too
        menu(583);
        JDialog km2 = dialog("Client Keystore Manager"::equals);
        click(km2, "Change Password");
        JDialog pd = dialog("Change the KeyStore Password."::equals);
        onEdt(() -> {
            List<JPasswordField> f = new ArrayList<>();
            find(pd, JPasswordField.class, x -> !f.add(x));
            f.get(0).setText("changeit");
            f.get(1).setText("n3w-pw");
            f.get(2).setText("n3w-pw");
        });
        click(pd, "OK");
        waitUntil(() -> !pd.isShowing());
        click(km2, "OK");
        waitUntil(() -> !km2.isShowing());
        assertEquals(secondKey, load(clientks, "n3w-pw").getKey("LV Second", "n3w-pw".toCharArray()));
    }

    @Test
    void allCertificates() throws Exception {
        menu(584);
        JDialog d = dialog("Display Certificates:"::equals);
        String tab = onEdt(() -> find(d, JTabbedPane.class, t -> true).getTitleAt(0));
        assertTrue(tab.matches("Java Trusted Anchors \\([1-9][0-9]*\\)"), tab);
        JTable table = onEdt(() -> find(d, JTable.class, t -> true));
        onEdt(() -> table.setRowSelectionInterval(0, 0));
        String expiry = onEdt(() -> (String) table.getValueAt(0, 1)), alias = onEdt(() -> (String) table.getValueAt(0, 3));
        X509Certificate anchor = (X509Certificate) load(new File(App.javaTrustStore), "changeit").getCertificate(alias);

        click(d, "View Cert");
        JDialog cv = dialog("Certificate Details"::equals);
        String details = text(cv, 0);
        assertTrue(details.contains("Subject: " + anchor.getSubjectX500Principal().getName()), details);
        assertTrue(details.contains("Valid To: " + expiry), details);
        click(cv, "OK");

        File saved = Files.createTempFile("anchor", ".pem").toFile();
        assertTrue(saved.delete());
        click(d, "Save Cert");
        chooseFile("Save Certificate to File", saved);
        waitUntil(() -> saved.length() > 0);
        try (InputStream in = new FileInputStream(saved)) {
            assertEquals(anchor, CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        click(d, "OK");
    }

    @Test
    void viewOrImportSecurityFile() throws Exception {
        material();
        menu(588);
        JDialog sv = dialog(t -> t.startsWith("Security File Viewer: "));
        byte[] der = cert.getEncoded(), p8 = key.getEncoded();
        // file, what its Info, PEM and ASN.1 tabs must say, and its first bytes in the HEX tab
        Object[][] files = {
            { "lv.pem", "Type: PEM", "-----BEGIN CERTIFICATE-----", "Structure: X.509 Certificate", der },
            { "lv.der", "Type: DER", "Not PEM file", "Structure: Likely X.509 Certificate", der },
            { "lv.p8", "Key Type: rsaEncryption", "Not PEM file", "Structure: Likely PKCS#8 Private Key", p8 },
            { "lv.p12", "Subject: CN=LV Test,O=Example", "Not PEM file", "Structure: PKCS#12", Files.readAllBytes(dir.resolve("lv.p12")) },
        };
        for (Object[] f : files) {
            click(sv, "Load");
            chooseFile("Load Security File", file((String) f[0]));
            if (f[0].equals("lv.p12")) password(PW);
            waitUntil(() -> sv.getTitle().contains((String) f[0]));
            String info = text(sv, 0), asn1 = text(sv, 3);
            assertTrue(info.contains((String) f[1]), info);
            assertTrue(text(sv, 1).startsWith((String) f[2]));
            assertTrue(text(sv, 2).contains(HexFormat.of().withUpperCase().formatHex((byte[]) f[4], 0, 4)));
            assertTrue(asn1.contains((String) f[3]) && asn1.contains("SEQUENCE"), asn1);
        }
        assertTrue(text(sv, 0).contains("X.509 v3"));

        // Import Cert adds the loaded certificate to the JVM's trusted keystore (here a copy)
        String jvmStore = App.javaTrustStore;
        File copy = new File(dir.toFile(), "jvm-cacerts");
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        try (FileOutputStream out = new FileOutputStream(copy)) {
            ks.store(out, "changeit".toCharArray());
        }
        try {
            App.javaTrustStore = copy.getPath();
            click(sv, "Import Cert");
            click(dialog("Admin Privileges Required"::equals), "Yes");
            click(dialog("Import Cert to Java Trusted Keystore"::equals), "OK");
        } finally {
            onEdt(() -> App.javaTrustStore = jvmStore);
        }
        assertEquals(cert, load(copy, "changeit").getCertificate("LV Test"));

        // a certificate request whose subject has an e-mail address (an IA5String)
        keytool(dir, "mail.p12", "mail", "CN=LV Mail,EMAILADDRESS=lv@example.com", PW);
        Process req = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-certreq",
                "-keystore", "mail.p12", "-alias", "mail", "-storepass", PW, "-file", "mail.csr").directory(dir.toFile()).start();
        assertEquals(0, req.waitFor());
        click(sv, "Load");
        chooseFile("Load Security File", file("mail.csr"));
        waitFor(() -> text(sv, 3).contains("Structure:") ? true : null);
        assertTrue(text(sv, 0).contains("=lv@example.com"), text(sv, 0));

        // a wrong password: the bags it does not open are skipped, and the rest is still listed
        Files.copy(dir.resolve("lv.p12"), dir.resolve("wrong.p12"));
        click(sv, "Load");
        chooseFile("Load Security File", file("wrong.p12"));
        password("wrong");
        password("wrong");
        waitFor(() -> text(sv, 3).contains("Structure:") ? true : null);
        assertFalse(text(sv, 0).contains("Decode error"), text(sv, 0));

        // items at offsets of five digits, and a value of 15 bytes shown in hex
        byte[] big = new byte[4 + 17 + 10004 + 3];
        System.arraycopy(HexFormat.of().parseHex("30822728040f0102030405060708090a0b0c0d0e0f04822710"), 0, big, 0, 25);
        System.arraycopy(HexFormat.of().parseHex("020105"), 0, big, big.length - 3, 3);
        Files.write(dir.resolve("big.der"), big);
        click(sv, "Load");
        chooseFile("Load Security File", file("big.der"));
        waitUntil(() -> sv.getTitle().contains("big.der"));
        assertTrue(text(sv, 3).contains("10025") && text(sv, 3).contains("01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F"), text(sv, 3));

        // DER cut short inside a nested item: the viewer says it is none
        Files.write(dir.resolve("cut.der"), new byte[] { 0x30, 0x06, 0x30, 0x04, 0x02, 0x05, 0, 0 });
        click(sv, "Load");
        chooseFile("Load Security File", file("cut.der"));
        waitUntil(() -> sv.getTitle().contains("cut.der"));
        assertTrue(text(sv, 3).contains("Invalid DER Format"), text(sv, 3));
        click(sv, "OK");
    }
}
