package lv.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.jupiter.api.Test;

class Base64Test {

    private static final byte[] DATA = new byte[200];
    static {
        new Random(7).nextBytes(DATA);
    }

    @Test
    void ldifFoldingKeepsEveryLineWithin76AndDecodesBack() {
        // As LdifExport writes "userCertificate:: " + value: the first line already holds 18 characters
        String attr = "userCertificate";
        String folded = Base64.binaryToString(DATA, attr.length() + 3, 76, " ");
        String[] lines = (attr + ":: " + folded).split("\n");
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i].length() <= 76, lines[i]);
            assertEquals(i > 0, lines[i].startsWith(" "), lines[i]);
        }
        // Unfolding (drop the line break and the one leading space) gives the plain encoding
        assertEquals(java.util.Base64.getEncoder().encodeToString(DATA), folded.replace("\n ", ""));
        assertArrayEquals(DATA, Base64.stringToBinary(folded));
    }

    @Test
    void pemBodyHas64CharacterLinesAndDecodesBack() {
        String body = Base64.binaryToString(DATA, 64, "");
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length - 1; i++)
            assertEquals(64, lines[i].length());
        assertTrue(lines[lines.length - 1].length() <= 64);
        assertArrayEquals(DATA, Base64.decode(body.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void decodingTellsBase64TextFromOtherData() {
        // ASN1Util keeps the raw bytes of DER data, which is not Base64 text
        byte[] der = { 0x30, (byte) 0x82, 0x01, 0x0a, 0x02, 0x01, 0x00 };
        assertNull(Base64.decode(der));
        assertArrayEquals(der, Base64.decode(Base64.encode(der)));
        // A profile saved without a password holds "", which must read back as an empty password
        assertEquals(0, Base64.decode("").length);
        assertArrayEquals("secret".getBytes(), Base64.decode(Base64.binaryToString("secret".getBytes(), 200, "")));
        assertNull(Base64.stringToBinary("not base64!"));
    }
}
