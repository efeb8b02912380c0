package lv.commons.cbutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class CBUtilTest {

    @Test
    void hexIsShownInGroupsOf32BytesPerLineAndParsedBack() {
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (0xF0 + i);
        // CertEditor and SecurityViewer: 4-byte groups, lines of at most 74 characters
        String shown = CBParse.bytes2HexSplit(data, 4, 74, true);
        String[] lines = shown.split("\n");
        assertEquals(2, lines.length);
        assertEquals(8, lines[0].split(" ").length);
        assertEquals("F0F1F2F3 F4F5F6F7", lines[0].substring(0, 17));
        assertEquals("10111213 14151617\n", shown.substring(shown.lastIndexOf('\n', shown.length() - 2) + 1));
        // BinaryEditor saves what the user typed: either case, line breaks and spaces allowed
        assertArrayEquals(data, CBParse.hex2bytes(shown.toLowerCase()));
        assertEquals("0A", CBParse.byte2Hex((byte) 10));
        assertThrows(IllegalArgumentException.class, () -> CBParse.hex2bytes("0G"));
    }

    @Test
    void textIsEscapedForHtmlAndReplacedWithoutLoopingOnItsOwnResult() {
        // ViewObject shows LDIF lines in HTML
        assertEquals("a&lt;b&gt; &amp;lt; &quot;c&quot;", CBParse.toHTML("a<b> &lt; \"c\""));
        // LdifExport marks each line break of a value with '>'
        StringBuffer buf = new StringBuffer("one\ntwo\n\nthree");
        CBParse.replaceAllBufferString(buf, "\n", "\n>");
        assertEquals("one\n>two\n>\n>three", buf.toString());
    }

    @Test
    void arraysCompareByValueRegardlessOfOrderCountingDuplicates() {
        // Entry compares attribute values, binary ones included; TableEntryEditor compares object classes
        Object[] a = { "x".getBytes(), "top", "top" };
        assertTrue(CBArray.isUnorderedEqual(a, new Object[] { "top", "x".getBytes(), "top" }));
        assertFalse(CBArray.isUnorderedEqual(a, new Object[] { "top", "x".getBytes(), "x".getBytes() }));
        assertArrayEquals(new Object[] { "person" }, CBArray.difference(new Object[] { "top", "person" }, new Object[] { "top" }));
        assertEquals(0, CBArray.difference(new Object[] { "top" }, new Object[] { "top", "person" }).length);
    }

    @Test
    void panelCursorMovesRightAndNewLinesStartBelowEverythingPlaced() {
        // As OCPicker lays out its two-row class lists and the buttons below them
        CBPanel p = new CBPanel();
        JLabel a = new JLabel(), b = new JLabel(), c = new JLabel(), tall = new JLabel(), d = new JLabel(), e = new JLabel();
        p.add(a);
        p.addln(b);
        p.add(tall, 0, 1, 1, 3);
        p.add(c);
        p.newLine();
        p.addWide(d, 2);
        p.addLine(e);
        GridBagLayout l = (GridBagLayout) p.getLayout();
        assertCell(l.getConstraints(a), 0, 0, 1);
        assertCell(l.getConstraints(b), 1, 0, GridBagConstraints.REMAINDER);
        assertCell(l.getConstraints(c), 1, 1, 1);
        assertCell(l.getConstraints(d), 0, 4, 2);
        assertCell(l.getConstraints(e), 2, 4, GridBagConstraints.REMAINDER);
    }

    private static void assertCell(GridBagConstraints g, int x, int y, int width) {
        assertEquals(x + "," + y + "," + width, g.gridx + "," + g.gridy + "," + g.gridwidth);
    }
}
