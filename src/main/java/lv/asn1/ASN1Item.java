package lv.asn1;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lv.commons.cbutil.CBParse;
import lv.log.Log;
import lv.utils.Translate;

/**ASN.1 item.  An object of this class is built from a DER parse
 * result, e.g. by the ASN1Util class when parsing a byte[].
 */
public class ASN1Item {


	/**
	 * m2S maps months 1 to 12 and h2S maps hours 0 to 23 to translated labels; both are filled in
	 * the static block.
	 */
	static private HashMap<Integer,String> m2S= new HashMap<Integer,String>();
	static private HashMap<Integer,String> h2S;

	/**
	 * tag for the data in this object
	 */
	private int tag;
	/**
	 * for context-specific handling, use this when a common tag (like 02 INT) can
	 * appear in both executive and non-executive
	 **/
	private int itemTag=0;
	/**
	 * Shown as hex in displayFormat, while tag drives every type check.
	 */
	private byte otag; //original tag in incoming data

	/**
	 * whether this item is constructed (non primitive) or not
	 */
	private boolean constructed=false;
	private String name;
	/**
	 * container holding the raw bytes of this item
	 */
	private ASN1Container container=null;
	/**
	 * # of bytes in the header
	 */
	private int hdrLength=0;
	/**
	 * # of bytes in the value body
	 */
	private int dataLength=0;
	/**
	 * where this item can be found in the raw data
	 */
	private int offset=0;
	/**
	 * if this item encapsulates other items
	 */
	private boolean encap=false;
	/**
	 * object from actual contents of the item
	 */
	private Object value=null;
	/**
	 * byte array value, used instead of the container bytes when set
	 */
	private byte[] data=null;

	/**
	 * Initializes a ASN1Item from a DER response.
	 * @param res DERRes
	 * @param owner [[ASN1Container]]
	 */
	public ASN1Item(DERRes res, ASN1Container owner) {
		tag=res.tag;
		if(res.name==null)
			name=asn1Name(tag);
		else 
			name=res.name;
		offset=res.thisOffset;
		hdrLength=res.hdrLength;
		dataLength=res.dataLength;
		container=owner;
		value=res.value;
		itemTag=res.itemTag;
		constructed=res.co;
		encap=res.encap;
		otag=res.otag;
	}

	/**
	 * @return says this item encapsulates others.
	 */
	public boolean isEncapsulating() {
		return encap;
	}

	/**
	 * gets the name of the DER type.
	 * @return the name of the DER type.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the header + data (the original DER item)
	 */
	public byte[] getItem() {
		// Always copied from the container, even when setData has set data.
		byte[] value=new byte[hdrLength+dataLength];
		System.arraycopy(container.getBytes(),
				offset,value,0,hdrLength+dataLength);
		return value;
	}

	/**
	 * @return the data value for the item.
	 */
	public byte[] getData() {
		byte[] value=new byte[dataLength];
		// Bytes from setData take precedence, but only dataLength bytes are copied, so data must
		// hold at least that many.
		if(data==null)
			System.arraycopy(container.getBytes(),
					offset+hdrLength,value,0,dataLength);
		else
			System.arraycopy(data,
					0,value,0,dataLength);
		return value;
	}

	/**
	 * @return the length of the data part of the item.
	 */
	public int getDataLength() {
		return dataLength;
	}

	/**
	 * @return the length of header plus data of the item.
	 */
	public int getItemLength() {
		return hdrLength+dataLength;
	}

	/**
	 * @return the header length of the item
	 */
	public int getHdrLength() {
		return hdrLength;
	}

	/**
	 * @return the offset within byte[] where the item can
	 * be found in the raw bytes.
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * @return whether the item is constructed (non-primitive)
	 */
	public boolean isConstructed() {
		return constructed;
	}

	/**
	 * allows passing of an object value instead of a str representation
	 * @param o Object to set
	 */
	public void setValue(Object o) {
		value=o;
	}

	/**
	 * @param bytes set the byte array of this object
	 */
	public void setData(byte[] bytes) {
		// Keeps its own copy, so later changes to the caller's array have no effect here. A null
		// array throws NullPointerException.
		data=new byte[bytes.length];
		System.arraycopy(bytes,0,data,0,bytes.length);
	}

	/**
	 * @return item tag representation (e.g., 00, 01, etc.)
	 */
	public int getItemTag() {
		return itemTag;
	}

	/**
	 * return the Object value if set; if not return the data bytes.
	 * @return value of this item
	 */
	public Object getValue() {
		// Without a decoded value, each call returns a fresh copy of the bytes.
		if(value!=null) 
			return value;
		else
			return getData();
	}

	/**
	 * @return get the value as a string; if not set, based on tag type
	 */
	public String getValueAsString() {
		if(value!=null)
			return value.toString();
		else {
			// bit string or octet string: show the data as hex
			if(tag==3 || tag==4)
				return CBParse.bytes2Hex(getData());
			else
				return "";
		}
	}

	/**
	 * if value has been set to a BigInteger, return it as int, else return 0.
	 * @return the value as int
	 */

	public int getValueAsInt() {
		if(value!=null) {
			// intValue keeps only the low 32 bits of a larger number. A non-BigInteger value
			// returns 0, the same as an unset value.
			if(value instanceof BigInteger)
				return ((BigInteger)value).intValue();
			else return 0;
		}
		else
			return 0;
	}

	/**
	 * @return get the tag value of this ASN.1 type.
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * Return whether passed type is same as this element type
	 * @param tag type as byte/integer representation
	 * @return Whether passed type is same as this element type
	 */
	public boolean equals(int tag) {
		// This overloads equals with an int argument and does not override equals(Object).
		if(tag==this.tag)
			return true;
		return false;
	}

	/**
	 *
	 * @return string representation of item
	 */
	@Override
	public String toString() {
		return "ASN.1 type "+name+" ("+asn1Name(tag)+") ["+tag+"] ";
	}

	public static String asn1Name(int type) {
		// An unknown tag gives "Unknown" rather than null.
		String typeName = An.asn1Types.get(type);
		if(typeName==null) return "Unknown";
		return typeName;
	}


	/**
	 * Returns a formatted string rep.  Complicated because info
	 * can appear in many varied ways...
	 *
	 * @return A formatted version of the contents of the item.
	 */
	public ASN1Print displayFormat() {
		String lengthTypeDesc="";
		String tag=CBParse.byte2Hex(otag);
		lengthTypeDesc=" (tag = "+tag+", length: "
		+hdrLength+" + "+dataLength+" bytes)";
		ASN1Print print=new ASN1Print();
		// Unlike asn1Name, a tag missing from the map shows as "null" here.
		print.description=(An.asn1Types.get(this.tag))+lengthTypeDesc;
		if(encap) {
			print.description+=" [Encapsulates]";
		}

		// OID
		if(this.tag==6) { 
			print.data.add(" "+getOIDName(this));
			return print;
		}

		// context-specific
		if(this.tag==128) {
			// This replaces the description, so the "[Encapsulates]" suffix added above is dropped
			// for tag 128.
			if(constructed)
				print.description="["+itemTag+"] EXPLICIT"+lengthTypeDesc;
					else
						print.description="["+itemTag+"] IMPLICIT"+lengthTypeDesc;
		}


		if(value==null) {
			print.data=formatHex(false);
		}else {
			// UTC time or generalized time
			if(this.tag==23 || this.tag==24) {
				print.data.add(" "+timeToString(value.toString(),this.tag));
			}else {
				print.data.add(" "+value.toString());
			}
		}
		return print;
	}	

	private List<String> formatHex(boolean all) {
		int i;
		String ts="";
		List<String> lines=new ArrayList<String>();
		int start=offset+hdrLength;
		// Long data shows its first and last 16 bytes. With dataLength 40, that is 16 bytes,
		// "skipped 8 bytes", then 16 bytes.
		if(dataLength>32) {
			int skipped=dataLength-32;
			for(i=0;(i<16);i++)
				ts+=" "+CBParse.byte2Hex(container.getBytes()[start+i]);
			lines.add(ts);
			lines.add(" <------ skipped "+skipped+" bytes ------>");

			start=offset+hdrLength+(dataLength-16);
			ts="";
			for(i=0;(i<16);i++)
				ts+=" "+CBParse.byte2Hex(container.getBytes()[start+i]);
			lines.add(ts);
			return lines;
		}

		if(dataLength==0) {
			return lines;
		}

		else {
			for(i=0;i<dataLength;i++) {
				ts+=CBParse.byte2Hex(container.getBytes()[start+i])+" ";
				// Here data is at most 32 bytes, so the only break needed is after the 16th byte.
				if(i==15) {
					lines.add(ts);
					ts="";
				}
			}
			// A line ended by the break after the 16th byte is already added.
			if(i!=16)
				lines.add(ts);
			return lines;
		}
	}

	static {
		m2S.put(1,Translate.get("January"));
		m2S.put(2,Translate.get("February"));
		m2S.put(3,Translate.get("March"));
		m2S.put(4,Translate.get("April"));
		m2S.put(5,Translate.get("May"));
		m2S.put(6,Translate.get("June"));
		m2S.put(7,Translate.get("July"));
		m2S.put(8,Translate.get("August"));
		m2S.put(9,Translate.get("September"));
		m2S.put(10,Translate.get("October"));
		m2S.put(11,Translate.get("November"));
		m2S.put(12,Translate.get("December"));

		h2S=new HashMap<Integer,String>();
		h2S.put(0,Translate.get("00 (12 a.m.)"));
		h2S.put(1,Translate.get("01 (1 a.m.)"));
		h2S.put(2,Translate.get("02 (2 a.m.)"));
		h2S.put(3,Translate.get("03 (3 a.m.)"));
		h2S.put(4,Translate.get("04 (4 a.m.)"));
		h2S.put(5,Translate.get("05 (5 a.m.)"));
		h2S.put(6,Translate.get("06 (6 a.m.)"));
		h2S.put(7,Translate.get("07 (7 a.m.)"));
		h2S.put(8,Translate.get("08 (8 a.m.)"));
		h2S.put(9,Translate.get("09 (9 a.m.)"));
		h2S.put(10,Translate.get("10 (10 a.m.)"));
		h2S.put(11,Translate.get("11 (11 a.m.)"));
		h2S.put(12,Translate.get("12 (12 p.m.)"));
		h2S.put(13,Translate.get("13 (1 p.m.)"));
		h2S.put(14,Translate.get("14 (2 p.m.)"));
		h2S.put(15,Translate.get("15 (3 p.m.)"));
		h2S.put(16,Translate.get("16 (4 p.m.)"));
		h2S.put(17,Translate.get("17 (5 p.m.)"));
		h2S.put(18,Translate.get("18 (6 p.m.)"));
		h2S.put(19,Translate.get("19 (7 p.m.)"));
		h2S.put(20,Translate.get("20 (8 p.m.)"));
		h2S.put(21,Translate.get("21 (9 p.m.)"));
		h2S.put(22,Translate.get("22 (10 p.m.)"));
		h2S.put(23,Translate.get("23 (11 p.m.)"));

	}

	/**
	 * Splits the time into year, month, day, hour, optional minutes and seconds, then adds a zone
	 * suffix: "(UCT)" for Z, otherwise the parsed offset.
	 */
	public static String timeToString(String time,int tag) {
		boolean minus=false;
		boolean zed=false;
		String year="";
		String rtime=null;
		String uct=null;
		// The zone marker is searched as Z first, then +, then -. With none of them the string is
		// rejected.
		int pos=time.indexOf("Z");
		if(pos==-1) {
			pos=time.indexOf("+");
			if(pos==-1) {
				pos=time.indexOf("-");
				if(pos==-1) {
					Log.log.warning("invalid date string = "+time);
					return new String("invalid Date = "+time);
				}
				minus=true;
			}
			rtime=time.substring(0,pos-1);
			uct=time.substring(pos+1,time.length()-1);
		}else {
			zed=true;
			rtime=time.substring(0,(pos-1));
		}

		// UTC time has a two-digit year
		if(tag==23) {
			// A two-digit UTC year is always placed in the 2000s: "99" becomes "2099".
			year="20"+time.substring(0,2);
			rtime=time.substring(2);
		} else {
			year=time.substring(0,4);
			rtime=time.substring(4);
		}
		int len=rtime.length();
		int pi;		
		// Non-digits throw NumberFormatException. A month outside 1 to 12 appears as "null".
		int monthNum=Integer.parseInt(rtime.substring(0,2));
		String month=m2S.get(monthNum);
		String day=rtime.substring(2,4);
		// Drops the leading zero of the day: "05" becomes "5".
		if(day.substring(0,1).equals(("0")))
			day=day.substring(1);
		int hourNum=Integer.parseInt(rtime.substring(4,6));
		String hour=h2S.get(hourNum);
		pi=6;
		String min="";
		// UTC time always reads minutes; generalized time reads minutes and seconds only if at
		// least two characters remain.
		if(tag==23) {
			min=rtime.substring(6,8);
			pi+=2;
		}else {
			if((len-pi)>=2) {
				min=rtime.substring(pi,pi+2);
				pi+=2;
			}
		}
		String secs="";
		if((len-pi)>=2) {
			secs=rtime.substring(pi,pi+2);
			pi+=2;
		}
		String timeText=hour;
		if(!min.isEmpty())
			timeText+=":"+min;
		if(!secs.isEmpty())
			timeText+=":"+secs;
		String result=month+" "+day+", "+year+" "+timeText;
		if(zed)
			result+=" (UCT)";
		else {
			result+=" (Local time) (UCT Offset ";
			int uctHour=Integer.parseInt(uct.substring(0,2));
			String uctTime=h2S.get(uctHour);
			uctTime+=":"+uct.substring(2);
			if(minus)
				result+="-"+uctTime+")";
			else
				result+="+"+uctTime+")";
		}

		return result;
	}


	/**
	 * Takes a byte array and turns it into an ASN1Item.
	 * @param data Byte array
	 * @return ASN1Item item if parsing is successful, else null.
	 */

	public static ASN1Item fromBytes(byte[] data) {
		// On failure, the input hex and the stack trace go to standard output, and null is
		// returned.
		try {
			return ASN1Util.fromByteArray(data);
		}catch(ASN1Exception asn1e) {
			System.out.println(CBParse.bytes2Hex(data));
			asn1e.printStackTrace(System.out);
		}
		return null;
	}

	/**
	 * Generates DER-formatted byte array from self.
	 *
	 * @return byte array, null on error (if any exceptions
	 * are thrown from the util).
	 */

	public byte[] toDERBytes() {
		byte[] buf=null;
		try {
			buf=ASN1Util.toByteArrayDER(this);
		}catch(ASN1Exception e) {
			Log.log.severe("Error in byte[]:"+e.getMessage());
			buf=null;
		}
		return buf;
	}

	public void initByteArray() {
		byte[] buf=null;
		try {
			buf=ASN1Util.toByteArrayDER(this);
			// data now holds the whole DER encoding. On failure it is cleared, so getData reads
			// from the container again.
			setData(buf);

		}catch(ASN1Exception e) {
			Log.log.severe("Error in set bytes:"+e.getMessage());
			data=null;
		}
	}
	/**
	 * @return true if the item has no data bytes
	 */

	public boolean isEmpty() {
		if(this.dataLength==0)
			return true;
		return false;
	}

	/**
	 *
	 * @param item an OID item
	 * @return name, or null if the item is not an OID
	 */
	public static String getOIDName(ASN1Item item) {
		// Only tag 6 is named; the value's string form is passed to An.printNameFromOID.
		if(item.getTag()!=6) return null;
		return An.printNameFromOID(item.getValue().toString());
	}




}
