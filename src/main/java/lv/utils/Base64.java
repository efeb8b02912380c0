package lv.utils;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (standard alphabet, padded) for LDIF values, PEM bodies, password digests and stored
 * passwords, with the line folding that LDIF and PEM need. Decoding returns null for text that is
 * not Base64.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Decodes Base64 text given as bytes. White space is skipped; any other character outside
	 * the Base64 alphabet makes the input count as not Base64.
	 * @param data the text as bytes
	 * @return the decoded bytes, or null if data is not Base64 text or decodes to nothing
	 */
	public static byte[] decode(byte[] data) {
		if (data == null)
			return null;
		byte[] b = stringToBinary(new String(data, StandardCharsets.ISO_8859_1));
		if (b == null || b.length == 0)
			return null;
		return b;
	}

	/**
	 * Decodes Base64 text. White space is skipped.
	 * @param s the text
	 * @return the decoded bytes (empty for ""), or null if s is null or not Base64 text
	 */
	public static byte[] decode(String s) {
		if (s == null)
			return null;
		return stringToBinary(s);
	}

	/**
	 * Encodes bytes as Base64 text, on one line.
	 * @param data the bytes
	 * @return the Base64 text as US-ASCII bytes
	 */
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * Encodes bytes as Base64 text folded into lines of at most lineLength characters.
	 * @param data the bytes
	 * @param lineLength the longest line
	 * @param contPrefix the text that starts every line after the first
	 * @return the folded text, without a final line break; "" for null
	 */
	public static String binaryToString(byte[] data, int lineLength, String contPrefix) {
		return binaryToString(data, 0, lineLength, contPrefix);
	}

	/**
	 * Encodes bytes as Base64 text folded into lines of at most lineLength characters. The
	 * first line already holds firstLineOffset characters (such as "attr:: " in LDIF), so it
	 * takes that many fewer. Every further line is a line break, contPrefix, then the text.
	 * @param data the bytes
	 * @param firstLineOffset characters already on the first line
	 * @param lineLength the longest line
	 * @param contPrefix the text that starts every line after the first
	 * @return the folded text, without a final line break; "" for null
	 */
	public static String binaryToString(byte[] data, int firstLineOffset, int lineLength, String contPrefix) {
		if (data == null)
			return "";
		String s = java.util.Base64.getEncoder().encodeToString(data);
		int first = Math.max(1, lineLength - firstLineOffset);
		if (s.length() <= first)
			return s;
		int rest = Math.max(1, lineLength - contPrefix.length());
		StringBuilder sb = new StringBuilder(s.substring(0, first));
		for (int pos = first; pos < s.length(); pos += rest) {
			sb.append("\n").append(contPrefix).append(s, pos, Math.min(pos + rest, s.length()));
		}
		return sb.toString();
	}

	/**
	 * Decodes Base64 text, skipping white space and line breaks (as in LDIF and PEM).
	 * @param s the text
	 * @return the decoded bytes, or null if s is not Base64 text
	 */
	public static byte[] stringToBinary(String s) {
		try {
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
