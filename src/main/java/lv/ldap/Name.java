package lv.ldap;

import java.util.Objects;
import java.util.Vector;

import lv.asn1.ASN1Container;
import lv.asn1.ASN1Item;
import lv.asn1.ASN1Sequence;
import lv.asn1.An;
import lv.log.Log;
import lv.pods.AVAInfo;
import lv.utils.DNUtils;

public class Name
{
  private String country       = null;
  private String state         = null;
  private String locality      = null;
  private String org           = null;
  private Vector<String> orgUnit = new Vector<String>();
  private String cn            = null;
  private String emailAdd      = null;
  private String nameString    = null;
 
  private ASN1Item nameItem    = null;

  /**
   * The DN is kept verbatim as the string form; nameItem stays null, so toByteArrayDER returns
   * null.
   */
  public Name(String dn)
  {
    nameString = dn;
    if (!analyzeDN(dn))
       throw new IllegalArgumentException("invalid parameters " + dn); 
  }

  /**
   * Only nameString is built from the encoding; the attribute fields stay null and orgUnit stays
   * empty.
   */
  public Name(ASN1Item name)
  {
    nameItem     = name;
    
    ASN1Container sequence = new ASN1Container(15, name.getData());
    try 
    {
      // Must be "" before recursing because recurseName appends to it and tests isEmpty; if
      // decoding fails it keeps whatever was built so far.
      nameString = "";
      sequence.asn1Decode();     
      recurseName(sequence);
    }
    catch (Exception e) 
    {
      Log.log.warning(e.getMessage());
    }
  }
  
  
  //* Analyse the DN and fill all components; false if an attribute is unknown.
  private boolean analyzeDN(String dn)
  {
    // True only while every attribute is recognised. Repeated attributes overwrite earlier ones,
    // except OU, which accumulates in order.
    boolean parsed = true;
    AVAInfo[] avas = DNUtils.getRDNAVAs(dn);
    
    for(AVAInfo ava : avas)
    {           
      if (ava.attrName.equalsIgnoreCase("C")) 
         country = ava.attrStringValue;          
      else if(ava.attrName.equalsIgnoreCase("S") )
         state = ava.attrStringValue;
      else if(ava.attrName.equalsIgnoreCase("L") )
         locality = ava.attrStringValue;       
      else if(ava.attrName.equalsIgnoreCase("O") )
         org = ava.attrStringValue;     
      else if(ava.attrName.equalsIgnoreCase("OU") )
         orgUnit.add(ava.attrStringValue);       
      else if(ava.attrName.equalsIgnoreCase("CN") )
         cn = ava.attrStringValue;       
      else if(ava.attrName.equalsIgnoreCase("E") )
         emailAdd = ava.attrStringValue;       
      else if(ava.attrName.equalsIgnoreCase("EM") )
         emailAdd = ava.attrStringValue;       
      else if(ava.attrName.equalsIgnoreCase("Email") )
         emailAdd = ava.attrStringValue;     
      else if(ava.attrName.equalsIgnoreCase("EmailAddress") )
         emailAdd = ava.attrStringValue;      
      else if(ava.attrName.equalsIgnoreCase("mail") )
         emailAdd = ava.attrStringValue;    
      else 
      {
         // Stops at the first unknown attribute; fields set before it keep their values.
         parsed = false;
         break;
      }
    }
    return parsed;
  }
  
 
  public byte[] toByteArrayDER()
  {
     if(nameItem == null)
        return null;
     return this.nameItem.getData();
  }
 
  /**
   * Return the country
   * @return the country
   */
  public String country()
  {
     return country;
  } 
   
  /**
   * Return the state or province name.
   * @return the state name
   */
  public String stateOrProvince()
  {
     return state;
  }
   
  /**
   * Return the city or location.
   * @return the city or location.
   */
  public String locality()
  {
     return locality;
  }
  
  /**
   * Return the name of the organization
   * @return the organization name
   */
  public String organization()
  {
     return org;
  }
  
  /**
   * Return the first organizational unit name.
   * @return the first organizational unit name
   */
  public String organizationalUnit()
  {
    if(this.orgUnit.size()>=1)
      return this.orgUnit.elementAt(0);
    else
      return null;
  }
  
  /**
   * Return all organizational unit names.
   * @return the vector of strings containing the names of all organizational
   *  units
   */
  public Vector<String> organizationalUnits()
  {
      // Returns the internal vector itself, so changes to it alter this Name.
      return this.orgUnit;
  }

  /**
   * Return the common name contained in this Name, or the string form of
   * this Name if the common name is missing or blank.
   * @return the common name or the string form of this Name
   */
  public String commonName()
  {
     if((cn == null)|| (cn.trim().length() == 0))
           return this.toString();
     else 
          return cn;
  }
  
  public String emailAddress()
  {
     return emailAdd;
  }
 
  public void set(Name name)
  {
     country = name.country;
     state = name.state;
     locality = name.locality;       
     org = name.org;     
     // The orgUnit vector is shared with the source, not copied. nameString is not taken over, so
     // toString keeps this object's old string.
     orgUnit = name.orgUnit;       
     cn = name.cn;       
     emailAdd = name.emailAdd;       
     nameItem = name.nameItem;
  }
 
  
  //* Two names are equal if the country, the locality, the state, the common 
  //* name, the organization, the email address and the organization units are 
  //* the same.
   
  @Override
  public boolean equals(Object obj)
  {
    
    if (!(obj instanceof Name))
       return false;
    
    Name n = (Name) obj;
    
    if (!Objects.equals(country, n.country()))
        return false;
 
    if (!Objects.equals(locality, n.locality()))
        return false;
 
    if (!Objects.equals(state, n.stateOrProvince()))
        return false;
 
    if (!Objects.equals(cn, n.cn))
        return false;
 
    if (!Objects.equals(org, n.organization()))
        return false;
 
    if (!Objects.equals(emailAdd, n.emailAddress()))
        return false;
 
    if (!Objects.equals(orgUnit, n.organizationalUnits()))
        return false;
 
    
    return true;
  }
  
  
  /**
   * Returns if this Name and the Values of this Name are valid. 
   * 
   * @return true: if this Name is valid; false: otherwise.
   */
  public boolean valid()
  {
    // The email address is ignored here; a name holding only an email is invalid.
    if(this.country == null && this.state == null && this.locality == null && 
       this.org == null && this.orgUnit.size() == 0 && this.cn == null)
      return false;
    else
      return true;              
  }
  
  /**
   * Returns the String Representation of this Name
   * @return the String Representation of this Name
   */
  @Override
  public String toString() 
  {
    return nameString; 
  }
  
  /**
   *  This Method fills the String nameString with the information of the 
   *  given sequence
   *  @param sequence ASN1Sequence that includes the data of the names and values
   */
  private void recurseName(ASN1Sequence sequence)
  {
   int i = 0;
   String key = null;
   
   // i counts items in step with the iterator so getSeq(i) refers to the current item; it must be
   // incremented for every item.
   for (ASN1Item item : sequence) 
   { 
     int tag = item.getTag();
     if( (sequence.getSeq(i) != null)) 
    {        
       ASN1Sequence sq1 = sequence.getSeq(i);
       // 48 = SEQUENCE, 49 = SET
       if ((tag == 48) || (tag == 49))
       {
           recurseName(sq1);
       }
    }
    else if ( tag == 6) // OBJECT IDENTIFIER
    { 
       // Entries are separated by commas, giving e.g. "CN=Test,O=Example" from an OID followed by
       // its string value.
       if(!this.nameString.isEmpty())
       {
         this.nameString = this.nameString + ","; 
       }
          
       key = (String) item.getValue();
       // The OID text is replaced by its attribute name as looked up by An.getNameFromOID.
       key = An.getNameFromOID(key);
       
       this.nameString = nameString + key;
    }  
    else if ( (tag == 19) || (tag == 12) || (tag == 22)) // PrintableString, UTF8String or IA5String
      this.nameString = this.nameString + "=" + item.getValue();
    else
      Log.log.warning("Unsupported Type in Name = " + tag);
    i++;
   } 
  }
}
