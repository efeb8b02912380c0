/*
 * Decodes a DER byte array into a tree of ASN.1 items, then classifies it and reports on PKCS#12,
 * X.509, PKCS#10 and key structures. asn1Decode walks the bytes through DERCodec and builds nested
 * sequences. printASN1 renders them as an indented listing, and analyzeASN1 picks a container type
 * from a PEM hint, the OIDs found, or the tag pattern of the first items. The analysis methods
 * append readable lines to the shared info list and collect certificates and key containers in
 * certs, x509s and keys. Encrypted PKCS#12 bags are decrypted by password-based encryption, each
 * result decoded as a nested ASN1Container, and a type of 0 marks input that failed to decode.
 */
package lv.asn1;

import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import lv.app.Viewer;
import lv.cert.CertUtils;
import lv.cert.CryptoInfo;
import lv.cert.X509Info;
import lv.ldap.Name;
import lv.log.Log;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class ASN1Container extends ASN1Sequence {

	/**
	 * Pattern codes built by findPattern from the leading tags: SEQ is tag 48, OID tag 6, INT tag
	 * 2, and CS a constructed tag 128; analyzeASN1 maps them to container types.
	 */
	private static final int UNKNOWN = 0;
	private static final int SEQ_SEQ = 2;
	private static final int SEQ_OID = 3;
	private static final int SEQ_INT = 4;
	private static final int SEQ_SEQ_CS = 5;
	private static final int SEQ_INT_SEQ = 6;
	private static final int SEQ_SEQ_INT = 7;
	/**
	 * Reached only at the fourth item; findPattern upgrades it to SEQ_SEQ_INT_SEQ_OID when the
	 * fifth item is an OID.
	 */
	private static final int SEQ_SEQ_INT_SEQ = 8; // + next OID
	private static final int SEQ_SEQ_INT_SEQ_OID = 9;
	private static final int SEQ_INT_INT = 10;
	private static final int SEQ_SEQ_OID = 11;
	private static final int SEQ_INT_INT_INT = 12;
	
	/**
	 * Whole DER encoding; decodeAll reads every item from this array at offsets relative to its
	 * start.
	 */
	private byte[]				bytes;
	/**
	 * Flat list in addItem order; findPattern inspects only its first five entries.
	 */
	private List<ASN1Item>		asn1Items = new ArrayList<ASN1Item>();
	/**
	 * OIDs seen by addItem plus those merged from decrypted bags, searched by substring in
	 * oidContained.
	 */
	private List<String>		oids = new ArrayList<String>();
	private Viewer				viewer = null;
	private List<X509Info>		x509s = new ArrayList<X509Info>();
	private List<X509Certificate> certs = new ArrayList<X509Certificate>();
	private List<ASN1Sequence>	keys = new ArrayList<ASN1Sequence>();
	/**
	 * Stays null until the first prompt in getCryptoContent; once set, later bags of this
	 * container try it first before prompting again.
	 */
	private char[]				pwd = null;
	private boolean				asn1Decoded = false;
	private List<String>		info = new ArrayList<String>();

  public ASN1Container(int type,byte[] bytes) {
	super(type,bytes.length,0,0,true);
	this.type = type;
	this.bytes = bytes;
  }
  
  public byte[] getBytes() { return bytes; }

  public List<String> getOIDs() { return oids; }
  
  public List<ASN1Item> getAllItems() { return asn1Items; }
  
  /**
   * An OID item (tag 6) must carry a String value, or the cast throws.
   */
  public void addItem(ASN1Item item) {
	asn1Items.add(item);
	if (item.getTag() == 6)
	  oids.add((String)item.getValue());    
  }
  
  /**
   * decodeAll decrements before each level, so with 99 at most 98 nesting levels are walked.
   */
  public void asn1Decode() { asn1Decode(99); }
  
  public void asn1Decode(int level) {
	// Type 0 means the bytes were rejected, so nothing is decoded and asn1Decoded stays false.
	if (type == 0)
	  return;
    updateContainer(this);
    decodeAll(this,level);
	asn1Decoded = true;
  }

  /**
   * Reads items one after another between the data offset and end of seq, adds each to seq and
   * recurses into any sub-sequence that add returns; any exception marks the whole container
   * invalid.
   */
  private void decodeAll(ASN1Sequence seq,int l) {
    int level = l;
    if (--level <= 0)
      return;
    DERRes res;
    // Set after a constructed tag 128, so the OCTET STRING that follows is marked encapsulating
    // and only its header is skipped; for [0] { OCTET STRING { SEQUENCE } } the inner SEQUENCE is
    // read next at this level.
    boolean CSConstruct = false;
	int  start = seq.getDataOffset();
	int  end = start + seq.getDataLength();
    try {
      while (start < end) {
        // A single leftover byte cannot hold a tag and a length, so this level stops here.
        if (end - start == 1) {
		  Log.log.warning("DER off by one S = " + start + " E = " + end);
          return;
        }
		// A null result ends this level but keeps the items already added.
		res = DERCodec.decodeItem(bytes,start);
        if (res == null) {
	      Log.log.warning("Error in DER decode");
          return;
        }
        if (res.tag == 4) {
          if (CSConstruct) {
            res.encap = true;
            start += res.hdrLength;
            CSConstruct = false;
          }
          else
            start += res.dataLength + res.hdrLength;
        }        
        else if (res.tag == 128 && res.co) {
	      start += res.hdrLength;
          CSConstruct = true;
        }
        else {
	      // Constructed items are skipped whole here; their children are reached through the
	      // recursive call on the sequence returned by add.
	      start += res.dataLength + res.hdrLength;
          CSConstruct = false;
        }
		ASN1Sequence tseq = seq.add(res);
		if (tseq != null)
    	  decodeAll(tseq,level);
      }
    }
    catch (Exception e) {
	  // Type 0 makes printASN1 and analyzeASN1 report invalid DER.
	  type = 0;
    }
  }

  public List<String> printASN1() {
	List<String> pl = new ArrayList<String>();
	if (type == 0) {
	  pl.add(Translate.get("Invalid DER Format - no ASN.1"));
	  return pl;
	}
	if (!asn1Decoded)
	  asn1Decode();
	recursePrint(this,"",pl);
	return pl;
  }

  /**
   * Each line carries a right-aligned offset, padding for depth and the item description. A
   * SEQUENCE, SET or tag 128 is preceded by a spacer line, and the last two spaces of its padding
   * become " |", so padding "  " turns into " |" for it and the siblings after it.
   */
  private void recursePrint(ASN1Sequence s,String padString,List<String> pl) {
    String padding = padString;
    int i = 0;
    padding += "  ";
    // cs and csc track a constructed [0] that decodeAll flattened: padding keeps two extra spaces
    // while csc, the bytes still to cover, stays above zero.
    boolean cs = false;
	int csc = 0;
    String po = "    ";
    for(ASN1Item item: s) {
      ASN1Print ip = item.displayFormat();
	  int tag = item.getTag();
      int offset = item.getOffset();
      String tpo = Integer.toString(offset);
      if (tag == 48 || tag == 49
		  || tag == 128) {
        pl.add(po + padding + '\n');
        padding = padding.substring(0,padding.length()-2);
        padding += " |";
	  }
      // The offset is right-aligned in four columns, so 37 prints as "  37"; longer offsets print
      // in full.
      String ts = po.substring(0,Math.max(0,4-tpo.length())) + tpo + padding + ip.description;
	  // No value prints the description alone; one value under five characters prints inline as
	  // {value = ...}; longer or several values go on their own lines below.
	  if (ip.data.size() == 0) {
		ts += "\n";
		pl.add(ts);
	  }
	  else if (ip.data.size() == 1) {
		String tt = ip.data.get(0);
		if (tt.length() < 5) {
		  ts += " {value = " + ip.data.get(0) + "}\n";
		  pl.add(ts);
		}
		else {
		  ts += "\n";
		  pl.add(ts);
		  pl.add(po + padding + tt + "\n");
		}
	  }
	  else {
		ts += "\n";
		pl.add(ts);
	    for(String tt: ip.data) {
		  pl.add(po + padding + tt + "\n");
		}
	  }
      if (cs) {
        // An encapsulating OCTET STRING resets the counter to its own data length, so the extra
        // indent spans exactly its flattened content.
        if (tag == 4 && item.isEncapsulating()) {
          csc = item.getDataLength();
        }
		else if (tag != 48 || tag == 49) {
		  // The item's full length is subtracted; with csc 20 and items of 12 and 8 bytes it
		  // reaches 0 after the second, and the indent is dropped.
		  csc -= item.getItemLength();
		  if (csc <= 0) {
		    padding = padding.substring(0,padding.length()-2);
			cs = false;
		  }
        }
      }
      // A constructed [0] opens the extra indent for the next csc bytes.
      if (tag == 128 && item.isConstructed()) {
        padding += "  ";
        cs = true;
		csc = item.getDataLength();
      }
      // After a nested block is printed its length also counts against csc.
      if (s.getSeq(i) != null) {
		recursePrint(s.getSeq(i),padding,pl);
        if (cs) {
          csc -= item.getItemLength();
          if (csc <= 0) {
		    padding = padding.substring(0,padding.length()-2);
			cs = false;
  	      }
        }
      }
      i++;
    }
  }
  
  /**
   * The parameter type differs from the field this.type: 2 means a PEM hint selects the container,
   * otherwise a PKCS#12 OID forces type 2 and a plain type 1 is guessed from findPattern. The
   * returned ASN1Print shares the info list itself.
   */
  public ASN1Print analyzeASN1(Viewer viewer,int type,int hint,String padding) {
	ASN1Print p = new ASN1Print();
	if (this.type == 0) {
	  String msg = Translate.get("Invalid DER Format");
	  p.description = msg;
	  p.container = this.type;
	  info.add(msg);
	  return p;
	}
	if (!asn1Decoded)
	  asn1Decode();

	this.viewer = viewer;
	int code = findPattern();

	if (type == 2) {
	  setType(pemType2Container(hint));
	}
	else if (oidContained("1.2.840.113549.1.12"))
	  setType(2);
	else if (getType() == 1) {
	  switch (code) {
		case SEQ_OID :
		case SEQ_INT_SEQ :
		  // SEQ_OID and SEQ_INT_SEQ become type 2 if a PKCS#7 OID occurs anywhere, otherwise a key
		  // of type 9.
		  if (oidContained("1.2.840.113549.1.7"))
		    setType(2);
		  else
			setType(9);
		  guessed = true;
		  break;
		case SEQ_SEQ_CS :
		case SEQ_SEQ_INT_SEQ_OID :
		  setType(3);
		  guessed = true;
		  break;
		case SEQ_SEQ_INT_SEQ :
		  setType(10);
		  guessed = true;
		  break;
		case SEQ_INT_INT :
		  setType(17);
		  guessed = true;
		  break;
		case SEQ_SEQ_OID :
		  setType(9);
		  guessed = true;
		  break;
		case SEQ_INT_INT_INT :
		  setType(16);
		  guessed = true;
		  break;
	  }
	}

	info.add(Translate.get(padding + "Structure: ") + toString());
	switch (getType()) {
	  case 1 :
		break;
	  case 2 :
		pkcs12Analysis(padding);
		break;
	  case 3 :
	    // The whole buffer is loaded as a single certificate, which becomes entry 0.
	    certs.add(CertUtils.loadX509Certificate(bytes));
		x509s.add(x509Analysis(certs.get(0),padding));
	    break;
      case 9 :
		{
		  keys.add(this);
   	      // SEQ_OID has the algorithm OID as the second item; SEQ_INT_SEQ has an integer version
   	      // there, printed plus one, so 0 prints as v1.
   	      if (code == SEQ_OID) {
		    String oid = ASN1Item.getOIDName(asn1Items.get(1));
		    info.add(padding + "Encrypted using: " + oid);
		  }
		  else if (code == SEQ_INT_SEQ) {
		    int v = asn1Items.get(1).getValueAsInt();
		    info.add(padding + "Unencrypted v" + (v+1));
			if (asn1Items.size() >= 4 && asn1Items.get(3).getTag() == 6)
		      info.add(padding + "Key Type: " + ASN1Item.getOIDName(asn1Items.get(3)));
	 	  }
		}
	    break;
	  case 10 :
		pkcs10Analysis(padding);
	    break;
      case 16 :
	  case 17 :
		keyAnalysis(padding);
		break;
	  default :
	    Log.log.warning("Missed type = " + getType());
		break;
	}
	p.container = getType();
	p.data = info;
	return p;
  }
  
  /**
   * Expects version INTEGER, the authenticated safe at child 1 and optional MAC data at child 2,
   * then dispatches each content entry by its OID; an exception adds one error line but keeps
   * earlier lines.
   */
  private void pkcs12Analysis(String padding) {
	try {
	  ASN1Item item,ti;
	  ASN1Sequence ns = getSeq(0),ts,ks;
	  if (ns == null)
		return;
	  item = ns.getASN1Item(0);
	  if (item.getTag() == 2) {
	    info.add(padding + "Version: " + item.getValue().toString());
	    if (ns.size() == 3 && ns.getASN1Item(2).getTag() == 48) {
		  info.add(padding + "AuthenticatedSafe: Password Integrity");
		  ts = ns.getSeq(2);
		  // Recursive descent through first-child sequences reaches the digest algorithm OID
		  // inside the MAC data.
		  ts = topSeqOrSet(ts,true);
		  ti = ts.getASN1Item(0);
		  if (ti.getTag() == 6)
		    info.add(padding + "MAC DigestInfo: " + ASN1Item.getOIDName(ti));
		}
	    else
		  info.add(padding + "AuthenticatedSafe: Signed (Public Key Integrity)");
		if (ns.size() >= 2 && ns.getASN1Item(1).getTag() == 48) {
		  ns = ns.getSeq(1);
		  int i = 0,k;
		  String oid;
		  ASN1Sequence is;
		  // i and k count every item, not only sequences, because getSeq takes the position of the
		  // item.
		  for (ASN1Item ii: ns) {
			if (ii.getTag() == 48) {
			  is = ns.getSeq(i);
			  k = 0;
			  for (ASN1Item ki: is) {
				ks = is.getSeq(k);
				if (ks != null && ks.getASN1Item(0).getTag() == 6) {
				  oid = ks.getASN1Item(0).getValueAsString();
  		          info.add(padding + An.getNameFromOID(oid));
				  if (oid.equals("1.2.840.113549.1.7.1"))
					pkcs7Data(ks,padding);
				  else if (oid.equals("1.2.840.113549.1.7.6"))
					pkcs7Encrypted(ks,padding);
				  else { Log.log.warning("Unsupported OID = " + oid); }
		 	    }
				k++;
			  }
			}
			i++;
		  }
		}
	  }
	}
	catch (Exception e) {
	  Log.log.severe("PKCS#12 Decode error: " + e.getMessage());
	  info.add(padding + Translate.get("PKCS#12 Decode error."));
	}
  }
  
  /**
   * Fills X509Info and adds readable lines; an exception adds an error line and returns the fields
   * set so far.
   */
  private X509Info x509Analysis(X509Certificate cert,String padding) {
	X509Info x = new X509Info();
	try {
      x.version = cert.getVersion();
      x.serial = cert.getSerialNumber().toString();
      x.subject = cert.getSubjectX500Principal().getName();
      x.issuer = cert.getIssuerX500Principal().getName();
	  // getBasicConstraints returns -1 for a certificate that is not a CA.
	  x.ca = cert.getBasicConstraints() == -1 ? false : true;
	  info.add(padding + " X.509 v" + x.version);
	  info.add(padding + " Serial Number: " + x.serial);
	  info.add(padding + " Subject: " + x.subject);
	  info.add(padding + " Issuer: " + x.issuer);
      // Each entry is a list of name type and value, printed through toString.
      Collection<List<?>> san = cert.getSubjectAlternativeNames();
	  if (san != null && san.size() > 0) {
		info.add(padding + "SubjectAltName (SAN)");
	    String s;
        for (Object o: san) {
		  s = o.toString();
		  info.add(padding + " " + s);
        }
	  }
	  if (x.ca)
		info.add(padding + " CA: Yes");
 	  else
		info.add(padding + " CA: No");
	  Set<String> exts;
	  if (x.version == 3) {
		// The critical and non-critical extension OIDs are merged so both kinds are listed by
		// name.
		exts = cert.getCriticalExtensionOIDs();
		if (exts == null)
		  exts = cert.getNonCriticalExtensionOIDs();
		else
		  exts.addAll(cert.getNonCriticalExtensionOIDs());
        info.add(padding + "V3 Extensions:");
		if (exts != null && exts.size() > 0) {
	      for(String oid: exts)
  	        info.add(padding + " " + An.asn1OidToName.get(oid));
		}
		else
          info.add(padding + " None");
		}
      }
      catch (Exception e) {
	    Log.log.severe("X.509 Decode error: " + e.getMessage());
	    info.add(padding + Translate.get("X.509 Decode error."));
	  }
    return x;
  }
  
  /**
   * topSeqOrSet without recursion enters the request info, whose first SEQUENCE after the version
   * INTEGER is the subject Name.
   */
  private void pkcs10Analysis(String padding) {
    ASN1Sequence ts = getSeq(0);
	ts = topSeqOrSet(ts,false);
    for(ASN1Item item: ts) {
      if (item.getTag() == 48) {
        Name ns = new Name(item);
        info.add(padding + "Subject: " + ns.toString());
		break;
      }
    }
  }
  
  /**
   * The key type is reported only when exactly one OID was seen.
   */
  private void keyAnalysis(String padding) {
    if (oids.size() == 1)
      info.add(padding + "Type: " + An.getNameFromOID(oids.get(0)));
	keys.add(this);
  }

  /**
   * Enters each SEQUENCE child, reports bag OIDs and attribute sets, and hands a shrouded key bag
   * to shroudedKeyBag; k tracks the item position for getSeq.
   */
  private void pkcs7Data(ASN1Sequence s,String padding) {
	ASN1Sequence ns;
	int i = 0,ttag,k;	
    for (ASN1Item item : s) {
      if (item.getTag() == 48) {
        ns = s.getSeq(i);
        ns = topSeqOrSet(ns,false);
		k = 0;
        for(ASN1Item ti: ns) {
          ttag = ti.getTag();
          if (ttag == 6) {
            String oid = ti.getValueAsString();
            info.add(padding + "PKCS#12 Bag: " + An.printNameFromOID(oid));
            if (oid.equals("1.2.840.113549.1.12.10.1.2"))
              shroudedKeyBag(ns,padding);
          }
          else if (ttag == 49) {
            info.add(padding + "PKCS#12 Attributes:");
            getAttributes(ns.getSeq(k),padding);
          }
		  k++;
        }
      }
      i++;
    }  
  }
  
  /**
   * getCryptoInfo reads the algorithm, salt and iteration count; each OCTET STRING is decrypted,
   * and the result's OIDs and container are kept so oidContained and getKey see them.
   */
  private void shroudedKeyBag(ASN1Sequence s,String padding) {
    ASN1Container c = null;
    info.add(padding + "  " + Translate.get("(Encrypted Private Key)"));
		  
    ASN1Sequence ns = firstSeqOrSet(s,false);
	CryptoInfo ci = getCryptoInfo(ns,true,padding);
    
    for(ASN1Item ni: ns) {
      if (ni.getTag() == 4) {
        c = pkcs12BagDecrypt(padding,ni.getData(),ci);
        // A bag that cannot be decrypted is skipped, so the remaining bags are still reported.
        if (c == null)
          continue;
        oids.addAll(c.getOIDs());
	    keys.add(c);
  	  }
    }
  }  
  
  /**
   * Each attribute is a SEQUENCE of an OID and a SET of values, each value printed on its own
   * line.
   */
  private void getAttributes(ASN1Sequence s,String padding) {
	ASN1Sequence ts;
	int i = 0;
    for (ASN1Item item: s) {
      ts = s.getSeq(i);
      ts = topSeqOrSet(ts,true);
      if (ts.size() > 0 && ts.getASN1Item(0).getTag() == 6) {
        info.add(padding + An.printNameFromOID(ts.getASN1Item(0).getValueAsString()));
        if (ts.size() >= 2 && ts.getASN1Item(1).getTag() == 49) {
          ts = ts.getSeq(1);
          for(ASN1Item ti: ts) {
		    info.add(padding + " " + ti.getValueAsString());
	      }
	    }
      }
      i++;
    }
  }  
  
  /**
   * The content type must be the PKCS#7 data OID, followed by the algorithm SEQUENCE and a [0]
   * with the encrypted bytes; any other tag stops the whole method. Certificates found by
   * pkcs12BagDecrypt go into this container's lists.
   */
  private void pkcs7Encrypted(ASN1Sequence s,String padding) {
    String oid = "";
	byte[] b = null;
    ASN1Container c;
	int k;
	CryptoInfo ci = null;
	
	int i = 0;
    for (ASN1Item item: s) {
      if (item.getTag() == 48) {
        ASN1Sequence ns = s.getSeq(i);
        ns = firstSeqOrSet(ns,false);
		k = 0;
        for(ASN1Item ki: ns) {
		  if (k == 0) {
            if (ki.getTag() != 6)
              return;
            oid = ki.getValueAsString();
            if (!oid.equals("1.2.840.113549.1.7.1"))
              return;
          }
          else if (ki.getTag() == 48) {
            ci = getCryptoInfo(ns,true,padding);
          }
          else if (ki.getTag() == 128)
            b = ki.getData();
          else
            return;
		  k++;
        }
		if (b == null)
          return;

		c = pkcs12BagDecrypt(padding,b,ci);
		if (c != null)
		  oids.addAll(c.getOIDs());
	  }
	  i++;
	}
  }

  /**
   * If the first item is not an OID, the CryptoInfo comes back without oid, salt or iterations set
   * here, and pkcs12BagDecrypt then gives up.
   */
  private CryptoInfo getCryptoInfo(ASN1Sequence s,boolean print,String padding) {
	CryptoInfo ci = new CryptoInfo();
	ASN1Sequence ks = firstSeqOrSet(s,false);
	if (ks.getASN1Item(0).getTag() != 6)
	  return ci;
	ci.oid = ks.getASN1Item(0).getValueAsString();
	ci.rfcAlgorithm = An.printNameFromOID(ci.oid);
	ks = firstSeqOrSet(ks,false);
	for(ASN1Item mi: ks) {
	  if (mi.getTag() == 4)
		ci.salt = mi.getData();
      else if (mi.getTag() == 2)
    	ci.iterations = mi.getValueAsInt();
	}
	if (print)
      info.add(padding + Translate.get("Algorithm: ") + ci.rfcAlgorithm);
	return ci;
  }
  
  /**
   * Steps into the first child when it is a SET, or a SEQUENCE with sub-sequences; with recurse it
   * keeps descending. s must hold at least one item.
   */
  private ASN1Sequence topSeqOrSet(ASN1Sequence s,boolean recurse) {
    int ttag;
    ASN1Sequence ns = null;
	ttag = s.getASN1Item(0).getTag();
	if ((s.seqSize() > 0 && ttag == 48)
	  || ttag == 49) {
      ns = s.getSeq(0);
	  if (recurse)
		ns = topSeqOrSet(ns,recurse);
	}
	else
  	  ns = s;
	return ns;
  }
  
  /**
   * Unlike topSeqOrSet, it takes the first SEQUENCE or SET at any position and returns s itself if
   * there is none.
   */
  private ASN1Sequence firstSeqOrSet(ASN1Sequence s,boolean recurse) {
    int tag = 0;
    int i = 0;
	ASN1Sequence ns = null;
    for (ASN1Item item: s) {
      tag = item.getTag();
      if (tag == 48 || tag == 49) {
        ns = s.getSeq(i);
		if (recurse)
		  ns = firstSeqOrSet(ns,recurse);
        return ns;
      }
      i++;
    }
    return s;
  }
  
  /**
   * Maps the OID to a JCE PBE name, falling back to the "OID." form, decrypts, and decodes the
   * plaintext as a new container; bag OIDs, contents, certificates and attributes are reported
   * along the way.
   */
  private ASN1Container pkcs12BagDecrypt(String padding,byte[] b,
		CryptoInfo ci) 
  {
	if (ci.salt == null)
	  return null;
	byte[] db = null;
	ASN1Container c = null;
	int kt,tag;
	ASN1Sequence ns,is = null;
	String toid = null;
	if (An.oid2PBEName.containsKey(ci.oid))
	  ci.jceAlgorithm = An.oid2PBEName.get(ci.oid);
	else
	  ci.jceAlgorithm = "OID." + ci.oid;
	// first try without a password, then ask the user for one
	db = getCryptoContent(b,ci,true);
	// Success requires the plaintext to start with byte 48, a SEQUENCE; a null result or the
	// one-byte error array fails this check and triggers the prompt.
	if (db == null || db[0] != 48) {
	  db = getCryptoContent(b,ci,false);
	  if (db == null || db[0] != 48)
		return null;
	}

	// A nested container of type 1 whose own type drops to 0 when decoding fails.
	c = new ASN1Container(1,db);
	c.asn1Decode();
	if (c.getType() == 0)
	  return null;
	ns = topSeqOrSet(c,true);
	int i = 0;
	for(ASN1Item ii: ns) {
	  tag = ii.getTag();
	  if (tag == 6) {
		toid = ii.getValueAsString();
  	    info.add(padding+ "PKCS#12 Bag: " + An.printNameFromOID(toid));
 	  }
	  else if (tag == 48) {
		is = ns.getSeq(i);
	    for(ASN1Item ki: is) {
		  kt = ki.getTag();
		  if (kt == 6) {
			toid = ki.getValueAsString();
			info.add(padding + "PKCS#12 Bag Content: "
			   + An.printNameFromOID(toid));	
		  }
		  else if (kt == 48) {
  		    // toid is the content OID from the previous item of the same SEQUENCE.
  		    if (toid.equals(An.OID_CERT_X509)) {
			  X509Certificate x509 = CertUtils.loadX509Certificate(ki.getItem());
			  certs.add(x509);
			  x509s.add(x509Analysis(x509,padding));
		    }
		    else
			  info.add(padding + "SDSI Certificate");
		  }
        }
	  }
	  else if (tag == 49) {
		info.add(padding + "PKCS#12 Attributes:");
        getAttributes(ns.getSeq(i),padding);
	  }
	  i++;
	}
	return c;
  }
  
  /**
   * With first false the user is prompted and the answer stored in pwd. BadPaddingException leaves
   * db null, other errors return one byte; the caller treats both as failure.
   */
  private byte[] getCryptoContent(byte[] b,CryptoInfo ci,boolean first) {
	byte[] db = null;
	if (!first)
      pwd = StdUtils.getPassword(viewer,Translate.get("This PKCS#12 bag requires a password, please enter it now:"));
	PBEParameterSpec pbeParams = new PBEParameterSpec(ci.salt,ci.iterations);
	PBEKeySpec keySpec = new PBEKeySpec(pwd);
	try {
	  SecretKeyFactory kf = SecretKeyFactory.getInstance(ci.jceAlgorithm);
	  SecretKey pbekey = kf.generateSecret(keySpec);
	  Cipher dec = Cipher.getInstance(ci.jceAlgorithm);
	  dec.init(Cipher.DECRYPT_MODE,pbekey,pbeParams);
	  db = dec.doFinal(b);
 	}
	catch (NoSuchAlgorithmException e) {
	  Log.log.warning("Invalid PBE type: " + ci.jceAlgorithm);
	  db = new byte[1];
	}
	catch (BadPaddingException e) { }
	catch (Exception e) {
	  Log.log.warning("Invalid Decrypt: " + e.getMessage());
	  db = new byte[1];
	}
	return db;
  }
  
  /**
   * Hints 1 to 9 map to container types, with 3 and 8 both giving 14; any other hint logs a
   * warning and keeps 1.
   */
  private int pemType2Container(int pem) {
	int type = 1;
	switch (pem) {
	  case 1 :
		type = 16;
		break;
	  case 2 :
		type = 18;
		break;
      case 3 :
		type = 14;
		break;
      case 4 :
		type = 3;
		break;
	  case 5 :
		type = 12;
		break;
	  case 6 :
		type = 4;
		break;
	  case 7 :
		type = 11;
		break;
	  case 8 :
		type = 14;
		break;
	  case 9 :
		type = 10;
		break;
	  default :
	    Log.log.warning("PEM type unknown = " + pem);
	}
	return type;
  }
  
  /**
   * Refines the code at each of the first five items and stops at the first decisive or unmatched
   * tag. Tags 48, 48, 2, 48, 6 give SEQ_SEQ_INT_SEQ_OID; 48, 2, 2, 2 give SEQ_INT_INT_INT; a first
   * tag other than 48 leaves UNKNOWN.
   */
  private int findPattern() {
	int tag,code = UNKNOWN;
	int i = 0;
	tag = 0;
	boolean stop = false;
	for (ASN1Item item: asn1Items) {
	  tag = item.getTag();
	  switch (i) {
		case 0 :
		  if (tag != 48)
			stop = true;
		  break;
		case 1 :
		  if (tag == 48)
		    code = SEQ_SEQ;
		  else if (tag == 6) {
			code = SEQ_OID;
			stop = true;
		  }
		  else if (tag == 2)
			code = SEQ_INT;
		  else
			stop = true;
		  break;
		case 2 :
		  switch (code) {
			case SEQ_SEQ :
			  if (tag == 128) {
				code = SEQ_SEQ_CS;
				stop = true;
			  }
			  else if (tag == 2)
				code = SEQ_SEQ_INT;
			  else if (tag == 6) {
				code = SEQ_SEQ_OID;
				stop = true;
			  }
			  else
 			    stop = true;
			  break;
			case SEQ_INT :
			  if (tag == 48) {
				code = SEQ_INT_SEQ;
				stop = true;
			  }
			  else if (tag == 2)
				code = SEQ_INT_INT;
			  else
 				stop = true;
			  break;
		    default :
   		  	  stop = true;
			  break;
		  }
		  break;
		case 3 :
		  switch (code) {
		    case SEQ_SEQ_INT :
			  if (tag == 48)
				code = SEQ_SEQ_INT_SEQ;
			  else
   			    stop = true;
			  break;
		    case SEQ_INT_INT :
			  if (tag == 2)
				code = SEQ_INT_INT_INT;
			  stop = true;
			  break;
		    default :
   			  stop = true;
			  break;
		  }
		  break;
		case 4 :
		  if (code == SEQ_SEQ_INT_SEQ && tag == 6)
			code = SEQ_SEQ_INT_SEQ_OID;
		  stop = true;
		  break;
		default :
		  stop = true;
	  }
	  if (stop)
  		break;
	  i++;
	}
	return code;
  }
  
  /**
   * Substring matching, so a prefix such as the PKCS#12 arc matches every OID under it.
   */
  public boolean oidContained(String oid) {
    for(String o: oids) {
      if (o.contains(oid))
        return true;
    }
    return false;
  }
  
  public int getX509Count() { return certs.size(); }
  public X509Info getX509Info(int x) { return x509s.get(x); }
  public X509Certificate getX509(int x) { return certs.get(x); }
  
  public X509Certificate[] getX509s() { 
	X509Certificate[] ca = new X509Certificate[certs.size()];
	int i = 0;
	for (X509Certificate cert: certs)
	  ca[i++] = cert;
	return ca;
  }
  
  public List<X509Info> getX509Infos() { return x509s; }
  public List<String> getInfo() { return info; }
  public List<ASN1Item> getASN1Items() { return asn1Items; }
  
  public int getKeyCount() { return keys.size(); }
  public ASN1Container getKey(int x) { 
	// The stored entry's getItem bytes are wrapped in a fresh, undecoded container of type 9.
	return new ASN1Container(9,keys.get(x).getItem());
  }
  
}
