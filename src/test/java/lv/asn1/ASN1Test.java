/*
 * Checks FileUtils' PEM scanning and the An tables against ASN1Container and SecurityFile, using
 * real data. That data is a certificate taken from the JVM's default trust store and a newly
 * generated RSA private key. The files are written under a JUnit temporary directory, so nothing
 * is left outside it.
 */
package lv.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lv.cert.SecurityFile;
import lv.utils.FileUtils;

/** The rules under the security file viewers: PEM scanning and the PEM type tables. */
class ASN1Test {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    private static byte[] hex(String s) {
        // Spaces are stripped first, so byte strings can be written in spaced pairs.
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    private static String pem(String label, byte[] der) {
        // The MIME encoder wraps the Base64 body at 64 characters with \n separators, which is the
        // usual PEM body layout.
        return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + label + "-----\n";
    }

    /** A certificate of the JVM's trust store. */
    private static X509Certificate anyCertificate() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        // Takes the first accepted issuer of the first trust manager, so it needs a non-empty
        // default trust store.
        return ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()[0];
    }

    private static byte[] rsaKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        // getEncoded gives the PKCS#8 DER form of the private key.
        return g.generateKeyPair().getPrivate().getEncoded();
    }

    @Test
    void scansPEMBlocks() throws Exception {
        byte[] cert = anyCertificate().getEncoded(), key = rsaKey();
        File f = dir.resolve("bundle.pem").toFile();
        // A plain text line comes before the first block, and the third block has a label that is
        // not in the tables; the asserts expect type 0 for it.
        Files.writeString(f.toPath(), "Bag attributes\n" + pem("CERTIFICATE", cert) + pem("PRIVATE KEY", key)
                + pem("SOMETHING ELSE", hex("05 00")));
        PEMRes r = FileUtils.getPEMType(f);
        assertTrue(r.ok);
        assertEquals(List.of(4, 1, 0), r.pemType);
        assertEquals(List.of("CERTIFICATE", "PRIVATE KEY", "SOMETHING ELSE"), r.pemText);
        assertEquals(3, r.end.size());
        // The scan records where each block begins and ends. readPEMBytes decodes such a range
        // back to the exact DER bytes that were written.
        assertEquals(2, r.start.get(0));
        assertArrayEquals(cert, FileUtils.readPEMBytes(f, r.start.get(0), r.end.get(0)));
        assertArrayEquals(key, FileUtils.readPEMBytes(f, r.start.get(1), r.end.get(1)));
        // As the asserts show, pemOrDER gives 2 for a PEM file, 1 for raw DER and 0 for an empty
        // file.
        assertEquals(2, FileUtils.pemOrDER(f));

        File der = dir.resolve("cert.der").toFile(), empty = dir.resolve("empty.pem").toFile();
        Files.write(der.toPath(), cert);
        Files.write(empty.toPath(), new byte[0]);
        assertEquals(1, FileUtils.pemOrDER(der));
        assertEquals(0, FileUtils.pemOrDER(empty));

        File broken = dir.resolve("broken.pem").toFile();
        // The BEGIN line lacks its closing dashes, so the scan must report the file as not ok.
        Files.writeString(broken.toPath(), "-----BEGIN CERTIFICATE\nMAA=\n-----END CERTIFICATE-----\n");
        assertFalse(FileUtils.getPEMType(broken).ok);
        // a security file reports it as not loaded
        assertFalse(new SecurityFile(null, broken.getPath(), null, 9).isOK());
    }

    @Test
    void pemTypesAgreeWithTheContainers() throws Exception {
        // every known label gives a named container type, and its canonical label gives it back
        for (Map.Entry<String, Integer> e : An.pem2Type.entrySet()) {
            // Each table type is tried on the same small DER sequence. The result must be a named
            // container type above 1, and mapping the type to its label and back must give the
            // same type.
            ASN1Container c = new ASN1Container(1, hex("30 03 02 01 00"));
            c.analyzeASN1(null, 2, e.getValue(), "");
            assertTrue(c.getType() > 1, e.getKey());
            assertNotEquals("Unknown", An.containerName[c.getType()], e.getKey());
            assertEquals(e.getValue(), An.pem2Type.get(An.type2Pem.get(e.getValue())), e.getKey());
        }

        // what the program saves as PEM (certificates as type 3, exported keys as type 16) loads
        // back as the same container, with its certificate or key found
        byte[] cert = anyCertificate().getEncoded(), key = rsaKey();
        String certFile = dir.resolve("saved.pem").toString(), keyFile = dir.resolve("saved.key").toString();
        // Saves the certificate and the key as PEM, then loads each back through SecurityFile to
        // check its container type and its contents.
        assertTrue(SecurityFile.saveBytes2File(null, cert, certFile, null, 3, 10));
        assertTrue(SecurityFile.saveBytes2File(null, key, keyFile, null, 16, 13));
        SecurityFile sc = new SecurityFile(null, certFile, null, 9), sk = new SecurityFile(null, keyFile, null, 11);
        assertEquals(3, sc.getContainer(0).getType());
        // X509Certificate equality compares the encoded forms, so this checks that the saved bytes
        // came back unchanged.
        assertEquals(anyCertificate(), sc.getContainer(0).getX509(0));
        assertEquals(16, sk.getContainer(0).getType());
        assertEquals(1, sk.getKeyCount());
    }
}
