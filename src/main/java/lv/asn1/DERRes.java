package lv.asn1;

/**
 * Header fields of one decoded DER object; ASN1Sequence copies thisOffset, hdrLength, dataLength
 * and co from it.
 */
public class DERRes {
	/**
	 * Object offset (within file)
	 */
	public int thisOffset;
	/**
	 * Object position next to this (where to continue reading next object if it
	 * is empty)
	 */
	public int nextOffset = 0;
	/**
	 * Length of object header. Header consists of [class,tag] and length bytes.
	 * Length of a header can vary for longer objects.
	 */
	public int hdrLength = 0;
	/**
	 * Length of a data contained within current object (without header).
	 */
	public int dataLength = 0;
	public int tag = 0;
	public byte otag = 0;
	public int itemTag = 0;
	/**
	 * constructed flag
	 */
	public boolean co = false;
	/**
	 * Extracted value
	 */
	public Object value = null;
	/**
	 * encoded container data
	 */
	public byte[] data = null;
	/**
	 * additional information
	 */
	public String name = null;
	public boolean encap = false;
}
