package lv.asn1;

/**
 * Implements an exception for ASN.1 handling.
 */
public class ASN1Exception extends Exception {
	/**
	 * ASN1Item catches this around ASN1Util calls, then returns null or clears its data.
	 */
	public ASN1Exception() {
		super();
	}

	public ASN1Exception(String msg) {
		super(msg);
	}

}
