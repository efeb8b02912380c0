package lv.commons.cbutil;

/**
 * Static text helpers: hex conversion, HTML escaping and in-place replacement in a buffer.
 */
public final class CBParse {

	private static final String HEX = "0123456789ABCDEF";

	private CBParse() {
	}

	/**
	 * One byte as two upper-case hex digits, e.g. (byte)0xA0 gives "A0".
	 * @param b the byte
	 * @return two hex digits
	 */
	public static String byte2Hex(byte b) {
		return "" + HEX.charAt((b >> 4) & 0xF) + HEX.charAt(b & 0xF);
	}

	/**
	 * Bytes as one run of upper-case hex digits, two per byte, without separators.
	 * @param data the bytes, may be null
	 * @return the hex text, "" for null
	 */
	public static String bytes2Hex(byte[] data) {
		if (data == null)
			return "";
		return bytes2Hex(data, 0, data.length);
	}

	private static String bytes2Hex(byte[] data, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++)
			sb.append(byte2Hex(data[i]));
		return sb.toString();
	}

	/**
	 * Bytes as hex for display: groups of <code>group</code> bytes separated by a space, with a
	 * line break before a group that would make the line longer than <code>width</code>
	 * characters. For example 4 and 74 give 8 groups (32 bytes) per line.
	 * @param data the bytes, may be null
	 * @param group bytes per group
	 * @param width the longest line, in characters
	 * @param lineEnd whether the last line also ends with a line break
	 * @return the hex text
	 */
	public static String bytes2HexSplit(byte[] data, int group, int width, boolean lineEnd) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder();
		int lineLength = 0;
		for (int i = 0; i < data.length; i += group) {
			String hex = bytes2Hex(data, i, Math.min(i + group, data.length));
			if (lineLength > 0 && lineLength + 1 + hex.length() > width) {
				sb.append("\n");
				lineLength = 0;
			}
			if (lineLength > 0) {
				sb.append(" ");
				lineLength++;
			}
			sb.append(hex);
			lineLength += hex.length();
		}
		if (lineEnd && sb.length() > 0)
			sb.append("\n");
		return sb.toString();
	}

	/**
	 * Parses hex text back into bytes, two digits per byte in either case. White space (such as
	 * line breaks the user typed) is skipped.
	 * @param hex the hex text
	 * @return the bytes
	 * @throws IllegalArgumentException if the text has an odd number of digits or a character
	 *         that is not a hex digit
	 */
	public static byte[] hex2bytes(String hex) {
		String s = hex.replaceAll("\\s", "");
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("Odd number of hex digits: " + s.length());
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (hexDigit(s.charAt(2 * i)) << 4 | hexDigit(s.charAt(2 * i + 1)));
		return data;
	}

	private static int hexDigit(char c) {
		int d = HEX.indexOf(Character.toUpperCase(c));
		if (d < 0)
			throw new IllegalArgumentException("Not a hex digit: " + c);
		return d;
	}

	/**
	 * Replaces every occurrence of find in buf with repl. The search goes on after each
	 * replacement, so a replacement that contains find is not replaced again.
	 * @param buf the buffer, changed in place
	 * @param find the text to replace
	 * @param repl the replacement
	 */
	public static void replaceAllBufferString(StringBuffer buf, String find, String repl) {
		int pos = buf.indexOf(find);
		while (pos != -1) {
			buf.replace(pos, pos + find.length(), repl);
			pos = buf.indexOf(find, pos + repl.length());
		}
	}

	/**
	 * Escapes text for use inside HTML: &amp;, &lt;, &gt; and &quot; become entities.
	 * @param s the text
	 * @return the escaped text
	 */
	public static String toHTML(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
