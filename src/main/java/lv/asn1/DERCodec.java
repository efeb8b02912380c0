package lv.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * DER codec under ASN1Container: decodes one tag-length-value item at a time into a DERRes, and
 * encodes an ASN1Item back to DER. Walking into constructed items is left to the callers.
 */
public class DERCodec {

	/**
	 * Decodes the item that starts at offset 0.
	 */
	public static DERRes decodeItem(byte[] b) throws ASN1Exception {
		return decodeItem(b, 0);
	}

	/**
	 * Decodes the header of the item at start and, for a primitive universal item, its value.
	 * The tag is 128 for every context-specific item (the tag number goes to itemTag), otherwise
	 * the identifier octet itself, so a SEQUENCE is 48 and a SET 49. Throws when the header or
	 * the content runs past the end of b, for the high tag number form and for the indefinite
	 * length form, which DER does not allow.
	 */
	public static DERRes decodeItem(byte[] b, int start) throws ASN1Exception {
		if (b == null || start < 0 || start + 2 > b.length)
			throw new ASN1Exception("DER header truncated at offset " + start);
		DERRes res = new DERRes();
		res.thisOffset = start;
		int id = b[start] & 0xFF;
		res.otag = b[start];
		res.co = (id & 0x20) != 0;
		if ((id & 0x1F) == 0x1F)
			throw new ASN1Exception("High tag number form not supported at offset " + start);
		// class bits 10 = context-specific
		if ((id & 0xC0) == 0x80) {
			res.tag = 128;
			res.itemTag = id & 0x1F;
		}
		else
			res.tag = id;

		int pos = start + 1;
		int len = b[pos++] & 0xFF;
		if (len == 0x80)
			throw new ASN1Exception("Indefinite length (not DER) at offset " + start);
		if (len > 0x80) {
			// long form: the low bits give the number of length octets
			int n = len & 0x7F;
			if (n > 4 || pos + n > b.length)
				throw new ASN1Exception("Invalid DER length at offset " + start);
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (b[pos++] & 0xFF);
			if (len < 0)
				throw new ASN1Exception("Invalid DER length at offset " + start);
		}
		res.hdrLength = pos - start;
		res.dataLength = len;
		if ((long) pos + len > b.length)
			throw new ASN1Exception("DER length " + len + " exceeds the data at offset " + start);
		res.nextOffset = pos + len;
		if (!res.co && res.tag != 128)
			res.value = decodeValue(res.tag, b, pos, len);
		return res;
	}

	/**
	 * Value of a primitive universal item; null for the types shown as hex (BIT STRING, OCTET
	 * STRING, NULL and unknown types).
	 */
	private static Object decodeValue(int tag, byte[] b, int off, int len) throws ASN1Exception {
		switch (tag) {
			case 1 : // BOOLEAN
				return len > 0 ? Boolean.valueOf(b[off] != 0) : null;
			case 2 : // INTEGER
			case 10 : // ENUMERATED
				if (len == 0)
					return null;
				byte[] ib = new byte[len];
				System.arraycopy(b, off, ib, 0, len);
				return new BigInteger(ib);
			case 6 :
				return decodeOID(b, off, len);
			case 12 : // UTF8String
				return new String(b, off, len, StandardCharsets.UTF_8);
			case 18 : // NumericString
			case 19 : // PrintableString
			case 20 : // T61String
			case 22 : // IA5String
			case 23 : // UTCTime, kept as text
			case 24 : // GeneralizedTime, kept as text
			case 26 : // VisibleString
				return new String(b, off, len, StandardCharsets.ISO_8859_1);
			case 28 : // UniversalString
				return new String(b, off, len, Charset.forName("UTF-32BE"));
			case 30 : // BMPString
				return new String(b, off, len, StandardCharsets.UTF_16BE);
			default :
				return null;
		}
	}

	/**
	 * Dotted form of an OBJECT IDENTIFIER; the first sub-identifier holds the first two arcs.
	 */
	private static String decodeOID(byte[] b, int off, int len) throws ASN1Exception {
		if (len == 0)
			throw new ASN1Exception("Empty OBJECT IDENTIFIER at offset " + off);
		StringBuilder sb = new StringBuilder();
		BigInteger v = BigInteger.ZERO;
		boolean first = true;
		int c = 0;
		for (int i = off; i < off + len; i++) {
			c = b[i] & 0xFF;
			v = v.shiftLeft(7).or(BigInteger.valueOf(c & 0x7F));
			if ((c & 0x80) == 0) {
				if (first) {
					int arc = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
					sb.append(arc).append('.').append(v.subtract(BigInteger.valueOf(arc * 40)));
					first = false;
				}
				else
					sb.append('.').append(v);
				v = BigInteger.ZERO;
			}
		}
		// the last octet must end a sub-identifier
		if ((c & 0x80) != 0)
			throw new ASN1Exception("Truncated OBJECT IDENTIFIER at offset " + off);
		return sb.toString();
	}

	/**
	 * DER encoding of an item: identifier, length and the item's content octets.
	 */
	public static byte[] encode(ASN1Item item) throws ASN1Exception {
		int tag = item.getTag();
		int id;
		if (tag == 128)
			id = 0x80 | (item.isConstructed() ? 0x20 : 0) | item.getItemTag();
		else
			id = tag;
		if (id < 0 || id > 0xFF || (id & 0x1F) == 0x1F)
			throw new ASN1Exception("Cannot encode tag " + tag);
		byte[] data = item.getData();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 6);
		out.write(id);
		writeLength(out, data.length);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	/**
	 * The container already holds its DER bytes; an empty array when it has none.
	 */
	public static byte[] encode(ASN1Container c) {
		byte[] b = c.getBytes();
		if (b == null)
			return new byte[0];
		return b;
	}

	private static void writeLength(ByteArrayOutputStream out, int len) {
		if (len < 0x80) {
			out.write(len);
			return;
		}
		int n = 0;
		for (int t = len; t != 0; t >>>= 8)
			n++;
		out.write(0x80 | n);
		for (int i = n - 1; i >= 0; i--)
			out.write((len >>> (8 * i)) & 0xFF);
	}
}
