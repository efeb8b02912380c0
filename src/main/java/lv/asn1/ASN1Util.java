/*
 * Converts between raw bytes and ASN.1 objects, accepting Base64 or raw DER input and producing
 * DER bytes or Base64 text.
 */
package lv.asn1;

import java.io.Serializable;

import lv.utils.Base64;

public class ASN1Util implements Serializable {
	public static ASN1Item fromByteArray(byte[] content) throws ASN1Exception {

		if (content == null || content.length == 0)
			return null;

		byte[] b;
		byte[] b64 = Base64.decode(content);
		// A null result from Base64.decode means the input is treated as raw DER.
		if (b64 != null) {
			b = b64;
		} else {
			b = content;
		}

		return new ASN1Item(DERCodec.decodeItem(b), null);
	}

	public static byte[] toByteArrayDER(ASN1Item o) throws ASN1Exception {

		if (o.getData() == null) {
			byte[] data = DERCodec.encode(o);
			// Caches the encoding on the item, so later calls return the same array.
			o.setData(data);
			return data;
		} else
			return o.getData();
	}

	public static byte[] toByteArrayPEM(ASN1Container o) {
		if (o.getBytes() == null) {
			byte[] data = DERCodec.encode(o);
			return Base64.encode(data);
		} else
			return Base64.encode(o.getBytes());
	}

}
