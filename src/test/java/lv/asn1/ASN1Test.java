package lv.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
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

/** The rules under the security file viewers: DER decoding, PEM scanning and the PEM type tables. */
class ASN1Test {

    @TempDir
    Path dir;

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    private static String pem(String label, byte[] der) {
        return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + label + "-----\n";
    }

    /** A certificate of the JVM's trust store. */
    private static X509Certificate anyCertificate() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        return ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()[0];
    }

    private static byte[] rsaKey() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair().getPrivate().getEncoded();
    }

    @Test
    void decodesHeadersTagsAndValues() throws Exception {
        // SEQUENCE { INTEGER 300, OID rsaEncryption, [0] { UTF8String "é" }, [1] IMPLICIT 05,
        // BOOLEAN TRUE, BMPString "A", OID 2.999.3 }
        byte[] b = hex("30 24 02 02 01 2C 06 09 2A 86 48 86 F7 0D 01 01 01 A0 04 0C 02 C3 A9 81 01 05"
                + " 01 01 FF 1E 02 00 41 06 03 88 37 03");
        DERRes seq = DERCodec.decodeItem(b, 0);
        assertTrue(seq.tag == 48 && seq.co && seq.hdrLength == 2 && seq.dataLength == 0x24 && seq.nextOffset == b.length);
        DERRes i = DERCodec.decodeItem(b, 2), cs = DERCodec.decodeItem(b, 17), implicit = DERCodec.decodeItem(b, 23);
        assertEquals(BigInteger.valueOf(300), i.value);
        assertEquals("1.2.840.113549.1.1.1", DERCodec.decodeItem(b, i.nextOffset).value);
        assertTrue(cs.tag == 128 && cs.itemTag == 0 && cs.co);
        assertTrue(implicit.tag == 128 && implicit.itemTag == 1 && !implicit.co);
        assertEquals("é", DERCodec.decodeItem(b, 19).value);
        assertEquals(Boolean.TRUE, DERCodec.decodeItem(b, 26).value);
        assertEquals("A", DERCodec.decodeItem(b, 29).value);
        assertEquals("2.999.3", DERCodec.decodeItem(b, 33).value);

        // long form lengths, one and two octets
        DERRes os = DERCodec.decodeItem(hex("04 82 01 2C" + "00".repeat(300)), 0);
        assertTrue(os.hdrLength == 4 && os.dataLength == 300);
        assertEquals(3, DERCodec.decodeItem(hex("04 81 80" + "00".repeat(128)), 0).hdrLength);

        // the container walks into SEQUENCE and [0] and prints the OID with its name
        ASN1Container c = new ASN1Container(1, b);
        c.asn1Decode();
        assertEquals(List.of("1.2.840.113549.1.1.1", "2.999.3"), c.getOIDs());
        String printed = String.join("", c.printASN1());
        assertTrue(printed.contains("rsaEncryption (1.2.840.113549.1.1.1)"), printed);
        assertTrue(printed.contains("[0] EXPLICIT"), printed);
        assertTrue(printed.contains("UTF8String"), printed);
    }

    @Test
    void rejectsWhatIsNotDER() {
        assertThrows(ASN1Exception.class, () -> DERCodec.decodeItem(hex("30"), 0));             // no length
        assertThrows(ASN1Exception.class, () -> DERCodec.decodeItem(hex("30 05 02 01 00"), 0)); // content past the end
        assertThrows(ASN1Exception.class, () -> DERCodec.decodeItem(hex("30 80 00 00"), 0));    // indefinite length (BER)
        assertThrows(ASN1Exception.class, () -> DERCodec.decodeItem(hex("1F 81 01 00"), 0));    // high tag number form
        assertThrows(ASN1Exception.class, () -> DERCodec.decodeItem(hex("04 85 00 00 00 00 01 00"), 0));
        assertThrows(ASN1Exception.class, () -> DERCodec.decodeItem(hex("04 82 01"), 0));       // length octets missing
        assertThrows(ASN1Exception.class, () -> DERCodec.decodeItem(hex("06 02 2A 86"), 0));    // OID ends mid-arc
        assertThrows(ASN1Exception.class, () -> DERCodec.decodeItem(hex("06 00"), 0));

        // text, or DER cut short inside a nested item, makes the container invalid for the viewers
        for (byte[] b : new byte[][] { "not DER at all".getBytes(), hex("30 06 30 04 02 05 00 00") }) {
            ASN1Container c = new ASN1Container(1, b);
            c.asn1Decode();
            assertEquals(0, c.getType());
            assertEquals("Invalid DER Format - no ASN.1", c.printASN1().get(0));
            assertEquals("Invalid DER Format", c.analyzeASN1(null, 1, 1, " ").description);
        }
    }

    @Test
    void scansPEMBlocks() throws Exception {
        byte[] cert = anyCertificate().getEncoded(), key = rsaKey();
        File f = dir.resolve("bundle.pem").toFile();
        Files.writeString(f.toPath(), "Bag attributes\n" + pem("CERTIFICATE", cert) + pem("PRIVATE KEY", key)
                + pem("SOMETHING ELSE", hex("05 00")));
        PEMRes r = FileUtils.getPEMType(f);
        assertTrue(r.ok);
        assertEquals(List.of(4, 1, 0), r.pemType);
        assertEquals(List.of("CERTIFICATE", "PRIVATE KEY", "SOMETHING ELSE"), r.pemText);
        assertEquals(3, r.end.size());
        assertEquals(2, r.start.get(0));
        assertArrayEquals(cert, FileUtils.readPEMBytes(f, r.start.get(0), r.end.get(0)));
        assertArrayEquals(key, FileUtils.readPEMBytes(f, r.start.get(1), r.end.get(1)));
        assertEquals(2, FileUtils.pemOrDER(f));

        File der = dir.resolve("cert.der").toFile(), empty = dir.resolve("empty.pem").toFile();
        Files.write(der.toPath(), cert);
        Files.write(empty.toPath(), new byte[0]);
        assertEquals(1, FileUtils.pemOrDER(der));
        assertEquals(0, FileUtils.pemOrDER(empty));

        File broken = dir.resolve("broken.pem").toFile();
        Files.writeString(broken.toPath(), "-----BEGIN CERTIFICATE\nMAA=\n-----END CERTIFICATE-----\n");
        assertFalse(FileUtils.getPEMType(broken).ok);
        // a security file reports it as not loaded
        assertFalse(new SecurityFile(null, broken.getPath(), null, 9).isOK());
    }

    @Test
    void pemTypesAgreeWithTheContainers() throws Exception {
        assertNotNull(An.type2Pem.get(0));
        // every known label gives a named container type, and its canonical label gives it back
        for (Map.Entry<String, Integer> e : An.pem2Type.entrySet()) {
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
        assertTrue(SecurityFile.saveBytes2File(null, cert, certFile, null, 3, 10));
        assertTrue(SecurityFile.saveBytes2File(null, key, keyFile, null, 16, 13));
        SecurityFile sc = new SecurityFile(null, certFile, null, 9), sk = new SecurityFile(null, keyFile, null, 11);
        assertEquals(3, sc.getContainer(0).getType());
        assertEquals(anyCertificate(), sc.getContainer(0).getX509(0));
        assertEquals(16, sk.getContainer(0).getType());
        assertEquals(1, sk.getKeyCount());
    }
}
