package lv.asn1;

import java.util.ArrayList;
import java.util.List;

/**
 *ASN.1 Print – used by ASN.1 classes to format output
 * into BER fields for printing.
 */


public class ASN1Print{

//This is the description for the BER
	    public String description="";
	
// If raw hex dump, the data
	    public List<String> data= new ArrayList<String>();

	    /**
	     * displayFormat never sets tag or container, so they keep these defaults.
	     */
	    public int tag=26;
	    
	    public int container=1;

}
