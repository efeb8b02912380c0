package lv.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.Entry;

import lv.ProgramTest;
import lv.editors.TableEntryEditor;
import lv.table.TableAttribute;

/**
 * The certificate and password editors on the values of an entry in the table editor (writing an
 * edited value to the directory is covered in lv.editors.AttributeEditorsTest).
 */
class EditorsTest extends ProgramTest {

    private static final String DN = "uid=certholder,ou=People,dc=example,dc=com";
    private TableEntryEditor te;
    private JTable table;

    @BeforeEach
    void showEntry() throws Exception {
        CertificatesTest.material();
        ensureConnected();
        Entry e = new Entry(DN);
        e.addAttribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson");
        e.addAttribute("uid", "certholder");
        e.addAttribute("cn", "Cert Holder");
        e.addAttribute("sn", "Holder");
        e.addAttribute("userCertificate", CertificatesTest.cert.getEncoded());
        e.addAttribute("userPKCS12", Files.readAllBytes(CertificatesTest.dir.resolve("second.p12")));
        e.addAttribute("userPassword", "plain");
        server.add(e);
        te = onEdt(() -> (TableEntryEditor) viewer.getTableEditor());
        onEdt(() -> viewer.mainViewer.setSelectedComponent(te));
        onEdt(() -> viewer.trees[0].readAndExpandDN(DN));
        table = onEdt(() -> find(te, JTable.class, t -> true));
        waitUntil(() -> row("userPassword") >= 0);
    }

    @AfterEach
    void deleteEntry() throws Exception {
        click(te, "Reset");   // drops the edits, which are not written
        server.delete(DN);
        onEdt(() -> viewer.trees[0].refresh("ou=People,dc=example,dc=com"));
    }

    private int row(String attribute) {
        for (int r = 0; r < table.getRowCount(); r++)
            if (((TableAttribute) table.getValueAt(r, 1)).getName().equalsIgnoreCase(attribute)) return r;
        return -1;
    }

    /** Starts editing the attribute's value (as a double click does) and returns the editor's dialog. */
    private JDialog edit(String attribute, String title) throws Exception {
        int r = onEdt(() -> row(attribute));
        later(() -> table.editCellAt(r, 1));
        return dialog(t -> t.startsWith(title));
    }

    private byte[] value(String attribute) throws Exception {
        return onEdt(() -> ((TableAttribute) table.getValueAt(row(attribute), 1)).getValue());
    }

    @Test
    void certificateEditor() throws Exception {
        // userPKCS12: ASN.1 view of the structure, View Cert opens it with its password
        JDialog ce = edit("userPKCS12", "Certificate Editor: userPKCS12");
        assertTrue(CertificatesTest.text(ce, 1).startsWith("Container: PKCS#12"), CertificatesTest.text(ce, 1));
        click(ce, "View Cert");
        CertificatesTest.password(CertificatesTest.PW);
        JDialog cv = dialog("Certificate Details"::equals);
        assertTrue(CertificatesTest.text(cv, 0).contains("Subject: CN=LV Second,O=Example"));
        click(cv, "OK");
        click(ce, "Cancel");
        waitUntil(() -> !ce.isShowing());

        // userCertificate, in the same (shared) editor: hex and ASN.1 views of a certificate, and a
        // certificate file loaded in its place
        byte[] der = CertificatesTest.cert.getEncoded(), other = CertificatesTest.second.getEncoded();
        JDialog ue = edit("userCertificate", "Certificate Editor: userCertificate");
        assertTrue(CertificatesTest.text(ue, 0).startsWith(HexFormat.of().withUpperCase().formatHex(der, 0, 4)));
        String asn1 = CertificatesTest.text(ue, 1);
        assertTrue(asn1.startsWith("Container: X.509 Certificate") && asn1.contains("sha256WithRSAEncryption"), asn1);
        click(ue, "View Cert");
        JDialog uv = dialog("Certificate Details"::equals);
        assertTrue(CertificatesTest.text(uv, 0).contains("Subject: CN=LV Test,O=Example"));
        click(uv, "OK");
        click(ue, "Load");
        chooseFile("Load Security File", CertificatesTest.file("second.pem"));
        waitUntil(() -> ue.getTitle().contains("[Size " + other.length + " bytes]"));
        click(ue, "OK");
        waitUntil(() -> !ue.isShowing());
        assertArrayEquals(other, value("userCertificate"));
    }

    /** Chooses the scheme, types the password in both fields and presses OK. */
    private JDialog setPassword(String scheme, String pw) throws Exception {
        JDialog pe = edit("userPassword", "Password Editor userPassword");
        onEdt(() -> {
            find(pe, JComboBox.class, c -> true).setSelectedItem(scheme);
            find(pe, JTextField.class, f -> {
                f.setText(pw);
                return false;
            });
        });
        click(pe, "OK");
        return pe;
    }

    @Test
    void passwordEditor() throws Exception {
        String pw = "n3w pässword";
        JDialog plain = setPassword("Plain", pw);
        waitUntil(() -> !plain.isShowing());
        assertEquals(pw, new String(value("userPassword"), "UTF-8"));

        // scheme, digest, salted
        Object[][] schemes = { { "MD5", "MD5", false }, { "SMD5", "MD5", true }, { "SHA", "SHA-1", false },
                { "SSHA", "SHA-1", true } };
        for (Object[] s : schemes) {
            JDialog pe = setPassword((String) s[0], pw);
            waitUntil(() -> !pe.isShowing());
            String v = new String(value("userPassword"), "UTF-8");
            assertTrue(v.startsWith("{" + s[0] + "}"), v);
            byte[] hash = Base64.getDecoder().decode(v.substring(v.indexOf('}') + 1));
            MessageDigest md = MessageDigest.getInstance((String) s[1]);
            int n = md.getDigestLength();
            md.update(pw.getBytes("UTF-8"));
            if ((Boolean) s[2]) {
                assertEquals(n + 8, hash.length);
                md.update(hash, n, 8);
            }
            assertArrayEquals(md.digest(), Arrays.copyOf(hash, n), v);
        }
        byte[] ssha = value("userPassword");

        // CRYPT is offered but refused, and the value stays
        JDialog crypt = setPassword("CRYPT", pw);
        click(dialog("Password Error"::equals), "OK");
        click(crypt, "Cancel");
        waitUntil(() -> !crypt.isShowing());
        assertArrayEquals(ssha, value("userPassword"));
    }
}
