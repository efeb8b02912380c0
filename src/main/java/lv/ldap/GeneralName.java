package lv.ldap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import lv.asn1.ASN1Exception;
import lv.asn1.ASN1Item;
import lv.asn1.DERCodec;
import lv.asn1.DERRes;
import lv.commons.cbutil.CBParse;
import lv.log.Log;

/**
 * This class is a representation of the X.509 GeneralName structure.
 */
public class GeneralName
{
  private int        gnType = -1;           //* The type of this general name
  private String     generalName = null;    //* Information without ASN.1 tag
  private Name       name = null;           //* Contained Name Object (only if type = 4)   
  
  /**
   * Filled once by the static block with the labels for types 0..8 and only read afterwards.
   */
  private static Hashtable<Integer,String>  idName = new Hashtable<>();
  
  static
  {  
    idName.put(0, "Other Name: ");
    idName.put(1 , "RFC822 (Email) Name: ");
    idName.put(2 , "DNS Name: ");
    idName.put(3 , "X.400 Address: ");
    idName.put(4 , "Directory Name: ");
    idName.put(5 , "EDI Party Name: ");
    idName.put(6 , "URI: ");
    idName.put(7 , "IP Address: ");
    idName.put(8 , "OID: ");
  }
  
  /**
   * Constructor that initialize the GeneralName with the given string and
   * the given type. If type is negative an Exception will be thrown.
   * 
   * @param gnStr String that represents the generalName
   * @param type int that represents the type of the GeneralName
   * @throws ASN1Exception 
   */
  public GeneralName(String gnStr, int type)
          throws ASN1Exception
  {
    // Only negative types are rejected; values above 8 are stored unchanged.
    if (type < 0)
      throw new ASN1Exception("Wrong type");
    
    gnType = type;
    
    // A DirectoryName string is parsed as a DN; Name throws IllegalArgumentException on an unknown
    // attribute.
    if (type == 4) //* type 4 = DirectoryName
      name = new Name(gnStr);
    else
      generalName = gnStr;
}
  
  
  /**
   * Constructor that initializes the General Name with the information of the 
   * given ASN1Item.
   * 
   * @param generalName ASN1Item that contains General Name ASN.1 Values
   */
  public GeneralName(ASN1Item generalName)
  {
    // Only items whose tag is 128 are decoded; any other item leaves the type at -1 and both
    // fields null, so toString returns null.
    if (generalName.getTag() != 128)
      return;
    
    int gnTp = generalName.getItemTag();
    
    // Tags outside 0..8 are shifted down by 0x20, e.g. an item tag of 0x24 gives type 4.
    if (gnTp >= 0 && gnTp <= 8)
        gnType = gnTp;
    else
        gnType = gnTp-0x20;      
    // The branches below test the type after the shift.
    gnTp = gnType;
    
    if(gnTp == 0) //Warning current DecodeType doesn't support type 0 (optional).
    {
          // Unsupported types store a placeholder text so that toString still returns a readable,
          // non-null value.
          this.generalName = "OtherName - not implemented";
          Log.log.warning("OtherName - not Implemented");
    }
    else if(gnTp == 1)
        this.generalName = new String(generalName.getData());
    else if(gnTp == 2)
        this.generalName = new String(generalName.getData());
    else if(gnTp == 3) //Warning current DecodeType doesn't support type 3 (optional).
    {
      this.generalName = "X400Address - not implemented";
      Log.log.warning("X400Address - not Implemented");
    }
    else if(gnTp == 4)
    {     
        // For a directory name only the Name object is kept; generalName stays null and toString
        // delegates to it.
        this.name = new Name(generalName);
    }
    else if(gnTp == 5) //Warning current DecodeType doesn't support type 5 (optional).
    {
      this.generalName = "EDI Party Name - not implemented";
      Log.log.warning("EDIName - not Implemented");
    }
    else if(gnTp == 6)
        this.generalName = new String(generalName.getData());
    else if(gnTp == 7)
    {
      // Four octets (IPv4) or sixteen (IPv6); other lengths, such as an address with its mask,
      // are shown in hex.
      try
      {
        this.generalName = InetAddress.getByAddress(generalName.getData()).getHostAddress();
      }
      catch(UnknownHostException e)
      {
        this.generalName = CBParse.bytes2Hex(generalName.getData());
      }
    }
    else if(gnTp == 8)
    {
      if (generalName.getTag() != 0x04)
        return;

      byte[] oid_byte = null;
      try
      {
        oid_byte = generalName.getData();
        DERRes derr = DERCodec.decodeItem(oid_byte);
        this.generalName = derr.value.toString();
      }
      catch(Exception e) 
      {
        // If decoding fails, generalName stays null and the failure is only logged.
        Log.log.warning("GN OID : " + e.getMessage());
      }
    }
    else
      Log.log.warning("Invalid GeneralName type = " + gnTp);
  }
  
  
  /**
   * This method returns the assigned name to a type. In case of no associated 
   * name 'null' will be returned (if wrong input data) 
   * 
   * @param type int the type of the name that is wanted 
   * @return String with the corresponding name
   */
  public String getName(int type)
  {
    // Returns null for any type outside 0..8; each label ends with ": ".
    return idName.get(type);
  }
  
  @Override
  public String toString()
  {
    if(gnType == 4)
      return name.toString();
    else
      return generalName;
  }

  /**
   * Gets the Type of the general Name.
   * @return example valid Types: 
   *         (0: otherName, 1: RFC822Name, 2: DNS Name, ... , 7: IP, 8: Registered OID)  
   */
  public int getType()
  {
    return gnType;
  }

  /**
   * Gets the contained Name object. Only valid if the Type equals 4.
   * 
   * @return the contained Name object.
   */
  public Name getName()
  {
    return name;
  }
}
