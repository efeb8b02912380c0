package lv.utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreePath;

import lv.log.Log;
import lv.pods.AVAInfo;
import lv.pods.DNInfo;
import lv.tree.DITNode;

/**
 * Helpers for DN strings and for locating DNs in the DITNode tree. The tree is matched from the
 * top down, each child RDN tested as a suffix of what remains of the DN.
 */
public class DNUtils {
	
	/**
	 * For a DN extract the parent, use validated DN actual characters not lowercased
	 * @param dn must not be lowercased
	 * @return parent DN
	 */
	public static String getParent(String dn) {
		
		// With no comma, comma is -1 and substring(0) returns the whole DN, so a single RDN is its
		// own parent.
		int comma = dn.indexOf(",");
		
		if (comma == 0) {
			return dn;
		}
		return dn.substring(comma+1);
	}

	/**
	 * Check that base DN exists as RDN of DN
	 * @param root DITNode for the root of the tree in which to check for the DN
	 * @param dn String to check
	 * @return true if DN exists otherwise false
	 */
	
	public static boolean baseDNExists(DITNode root,String dn) {
		
    	DITNode child = null;
    	
    	if (root.getChildCount() != 0) {
	    	Enumeration<?> children = root.children();
	    	
	    	while (children.hasMoreElements()) {
	    		child = (DITNode)children.nextElement();
	    		// Only direct children of root are tested, with a case-sensitive exact match.
	    		if (dn.equals(child.getRDN())) {
	    			return true;
	    		}
	    	}
    	}
		return false;
	}
	
	
	
	
	/**
	 * Walks down the tree while the DN still ends with a child's RDN. Example: "cn=a,ou=b,o=c"
	 * with a child "o=c" leaves remainingDN "cn=a,ou=b". node is the last node whose children were
	 * scanned, not the matched child. An empty DN gives node root and remainingDN "".
	 */
	public static DNInfo findBestParent(DITNode root, String dn) {
		 
		DNInfo ds = new DNInfo();
		DITNode child = null;
		DITNode parent = root;
		DITNode previous = root;
		String tdn = dn;
		
		if (! dn.equals("")) {
			while (parent.getChildCount() != 0) {
				Enumeration<?> children = parent.children();
				
				// Record the base DN when a base DN node is passed on the way down
				if (parent.isBaseDN()) {
					ds.baseDN = parent.getRDN();
				}
				previous = parent;
				parent = null;
				while (children.hasMoreElements()) {
					child = (DITNode)children.nextElement();
					
					//  passed DN suffixes, no more to search, irrespective of the value of suffix.isBase()
					if (child.isDummy()) {
						break;
					}
					if (! tdn.endsWith(child.getRDN())) {
						continue;
					}
					
					// Cuts the matched RDN and then its separating comma, so tdn stays a
					// well-formed leading DN.
					tdn = tdn.substring(0,tdn.length()-child.getRDN().length());
					if (tdn.endsWith(",")) {
						tdn = tdn.substring(0,tdn.length()-1);
					}
					parent = child;
					break;
					
				}
				if ((parent == null) || (tdn.equals(""))) {
					break;
				}
			}
		}
		
		ds.remainingDN = tdn;
		ds.node = previous;
		return ds;
	}

	
	/**
	 * Handle aVA or bad DN 
	 * @param dn to validate
	 * @param empty Boolean true if empty DN is valid must not be null
	 * @return valid DN or null
	 */
	
	public static String validateDN(String dn,boolean empty) {
		
		// Returns null for an empty DN unless empty is true.
		if (dn.isEmpty()) {
			if (! empty) {
				return null;
			}
			return dn;
		}
		
		// Rebuilds the DN with spaces trimmed around '+', '=' and ','. Example: " cn = a + sn = b
		// , o = c" becomes "cn=a+sn=b,o=c".
		String[] rdns = splitDNIntoRDNs(dn);
		
		String vdn = "";
		String[] atrdn;
		for (String rdn : rdns) {
			
			rdn = rdn.trim();
			// handle aVAs
			String trdn = rdn;
			if (rdn.indexOf("+") > -1) {
				atrdn = trdn.split("\\+");
				// split drops trailing empty strings, so a trailing '+' ("cn=a+") gives one
				// element and the DN is rejected.
				if (atrdn.length < 2)  {
					return null;
				}
				trdn = atrdn[0].trim();
				for (int i=1; i < atrdn.length; i++) {
					trdn += "+"+atrdn[i].trim();
				}
			}
			atrdn = trdn.split("=");
			// An RDN without '=', an empty RDN from a trailing comma, or "cn=" gives fewer than
			// two parts and the whole DN is rejected.
			if (atrdn.length < 2)  {
				return null;
			}
			
			trdn = atrdn[0].trim();
			for (int i=1; i < atrdn.length; i++) {
				// in case of multiple = signs
				trdn += "="+atrdn[i].trim();
			}
			vdn += trdn+ ",";
			
		}
		
		// Drops the trailing comma. There is always at least one RDN, so vdn is never empty here.
		vdn = vdn.substring(0,vdn.length()-1);
		return vdn;
		
	}
	
	/**
	 * Handle escape characters on split of a DN by ',' by checking for the preceding slash on the comma character
	 * 
	 * Assumes a valid an unvalidated DN 
	 * 
	 * @param dn String representing the DN
	 * @return String[] array of RDNs
	 */

	private static String[] splitDNIntoRDNs(String dn) {
	    // Backslashes are kept in the output. "cn=a\,b,o=c" gives ["cn=a\,b", "o=c"]. The last
	    // segment is added after the loop, so the result is never empty, and a trailing comma
	    // yields a final "".
	    boolean escape = false;
	    int start = 0;
	    List<String> rdns = new ArrayList<String>();
	    int i = 0;
	    for(i=0;i<dn.length();i++) {
	        if(!escape) {
	        	// a backslash escapes the following character
	            if(dn.charAt(i) == '\\'){
	                escape = true;
	            }
	            else if(dn.charAt(i) == ',') {
	                rdns.add(dn.substring(start,i).trim());
	                start = i + 1;
	            }
	        }
	        else {
	            escape = false;
	        }
	    }
	    rdns.add(dn.substring(start,i).trim());
		String[] res = new String[rdns.size()];
		return rdns.toArray(res);
	}
	
	/**
	 * Get  tree node for DN passed, 
	 * 
	 * Assumes a valid an unvalidated DN 
	 * 
	 * @param root top node of the DIT
	 * @param dn the DN to be located
	 * @return DNInfo with node found or null otherwise remaining DN and if a suffix DN was passed
	 */
	
	public static DNInfo getNodeForDN(DITNode root,String dn) {
		 
		// res.suffix becomes true once any child matches. res.node is set only when the whole DN
		// is consumed by tree nodes, otherwise it stays null.
		DNInfo res = new DNInfo();
		String tdn = dn;
		DITNode parent = root;
		DITNode child = null;
		
        while (parent.getChildCount() != 0) {
        	Enumeration<?> children = parent.children();
      	
            parent = null;
        	while (children.hasMoreElements()) {
        		child = (DITNode)children.nextElement();
        		if (child.isDummy() || (! tdn.endsWith(child.getRDN()))) {
        			continue;
        		}
        		
        		tdn = tdn.substring(0,tdn.length()-child.getRDN().length());
        		
        		if (tdn.endsWith(",")) {
        			tdn = tdn.substring(0,tdn.length()-1);
        		}
        		parent = child;
        		res.suffix = true; 
        		break;
        	}

            if (parent == null) {
            	Log.log.finer("Node not found for DN: "+tdn);
            	return res;	
            }
        	
            if (tdn.equals("")) {
                break;
            }
            	
        }
        if (tdn.isEmpty()) {
        	res.node = parent;
        }
        return res;
	}
	
	
	/**
	 * Get  Unvalidated DN for a given TreeNode
	 * 
	 * @param sn DITNode node to start from
	 * @return tdn String representing the DN
	 */
	
	public static String getDNForNode(DITNode sn) {
	
		// Climbs toward the root, appending RDNs so the start node ends up leftmost. The trailing
		// comma is cut only when a base DN node ends the climb.
		String tdn = "";
		DITNode child = sn;
		for (;;) {
			if (child.isRoot()) {
				break;
			}
			tdn += child.getRDN()+",";
			if (child.isBaseDN()) {
				tdn = tdn.substring(0,tdn.length()-1);
				break;
			}
			child = (DITNode)child.getParent();
		}
		
		return tdn;
	}
	
	
	
	/**
	 * Get parent DN for DN on requested search node, Only traverses the tree breadth first ATM
	 * @param basenode DITNode that is node (and parent)
	 * @param dn DN to get parent of
	 * @return parent DN, dn itself if dn is a base DN, or null if basenode has no children
	 */
	public static String getParentDN(DITNode basenode,String dn) {
		
		if (dn.equals("")) {
			return dn;
		}
		// Validation only screens bad input. The values returned below are built from the original
		// dn text.
		String tdn = validateDN(dn,true);
		if (tdn == null) {
			throw(new NullPointerException("Bad DN "+dn));
		}
    	if (basenode.getChildCount() == 0) {
    		return null;
    	}
    	DITNode child = null;
    	Enumeration<?> children = basenode.children();
	    	
    	while (children.hasMoreElements()) {
    		child = (DITNode)children.nextElement();
    		// Case-insensitive, unlike the suffix matching elsewhere. A DN equal to a child RDN of
    		// basenode is returned unchanged.
    		if (child.getRDN().equalsIgnoreCase(dn)) {
    			return dn;	
    		}
    	}
    	int comma = dn.indexOf(",");
    	if (comma == -1) {
    		return dn;
    	}
    	return dn.substring(comma+1);
		
	}
	
	/**
	 * Get  highest significant attribute name/value pair (RDN) for a DN passed,
	 * 
	 * For valid DN only - we create the nodes and the nodes are therefore always validated DNs
	 * 
	 * @param String dn DN to locate
	 * @return String RDN
	 */
	
	public static String getFirstRDN(String dn) {
		
		if (dn.isEmpty()) {
			return dn;
		}
		
		String tdn = validateDN(dn,true);
		if (tdn == null) {
			throw(new NullPointerException());
		}
		// tdn has spaces trimmed, so "cn = a , o=c" gives "cn=a".
		String[] rdna = tdn.split(",");
		return rdna[0];
	}

	/**
	 * Remove directory element of a URL
	 * @param url String to parse
	 * @return  URL less directory or if only a filename as url then the no change
	 */

	public static String removeURL(String url) {
		int pos;
		pos = url.lastIndexOf("/");
		if (pos == -1) {
			return url;
		}
		// "a/b/c.pem" gives "c.pem".
		return url.substring(pos+1);
	}
	/**
	 * Check if DN is in the base DN 
	 * @param dn
	 * @param baseDN
	 * @return true if baseDN occurs within DN
	 */

	public static boolean dnInBase(String dn,String baseDN) {
	
		// Case-sensitive substring test at any position, not only as a trailing suffix.
		if (dn.indexOf(baseDN) == -1) {
			return false;
		}
		return true;
	}

	
	/**
	 * AVAs not allowed in extensions
	 * 
	 * @param rdn
	 * @return AVAInfo attribute name and value
	 */
	
	public static AVAInfo explodeRDN(String rdn) {
		
		AVAInfo res = new AVAInfo();
		String[] sa;
		
		if (rdn.isEmpty()) {
			return res;
		}
		
		sa= rdn.split("=");
		
		// "cn=a" splits into an even count. "cn=a,o=b" splits into 3 parts, so only its first
		// comma-separated RDN is parsed. Malformed input throws NullPointerException.
		if ((sa.length % 2) != 0) {
			int pos = rdn.indexOf(",");
			
			if (pos == -1) {
				throw(new NullPointerException("Bad RDN "+rdn));
			}
			
			String[] tsa = splitDNIntoRDNs(rdn);
			
			sa = tsa[0].split("=");
			if ((sa.length % 2) != 0) {
				throw(new NullPointerException("Bad RDN "+rdn));
			}
			
		}
		// ava keeps the whole input string, even when only its first RDN was parsed.
		res.ava = rdn;
		res.attrName = sa[0];
		res.attrStringValue  = sa[1];
		res.attrValue = sa[1];
		
		return res;
	}
	/**
	 * Parse the first RDN of a DN
	 * 
	 * @param dn
	 * @return AVAInfo attribute name and value
	 */
	
	public static AVAInfo explodeFirstRDN(String dn) {
		return explodeRDN(getFirstRDN(dn));
	}
	
	
	
	/**
	 * Convert a selected Node in a JTree to a DN 
	 * 
	 * Empty RDNs (such as the root node) are skipped
	 * 
	 * @param path selected TreePath() 
	 * @return String DN
	 */
	
	public String getDNForPath(TreePath path) {
		
		if ( path == null) {
			return null;
		}
		
		Object item[] = path.getPath();
		
		DITNode sn = null;
		String dn = "";
		for (int i=0;i<item.length;i++) {
			sn = (DITNode)item[i];
			if (! sn.getRDN().equals("")) {
				dn = ","+sn.getRDN()+dn;
			}
		}
		// Remove the extra comma at the start; a path of empty RDNs gives the empty DN
		if (!dn.isEmpty())
			dn = dn.substring(1);
		Log.log.info("DN = "+dn);
		return dn;
	}
	
	/**
	 * Replace RDN of a DN up to and including position passed
	 * 
	 * @param toDN DN to be modified
	 * @param replaceRDN new RDN to be substituted
	 * @param n pos of RDN in DN to be replaced, counting from the right
	 * @return new DN as String
	 */
	
	public static String replaceRDN(String toDN,String replaceRDN, int n,DITNode sn) {
		
		if (replaceRDN == null) {
			return toDN;
		}
		// n=1 replaces rdna[0]. The array is read from its end back to index 0 to build the
		// result.
		String[] rdna = dnToStringArray(toDN,sn,true);
		
		if (rdna == null) {
			return null;
		}
		
		if (rdna.length < n) {
			Log.log.warning("No. of RDNs in "+toDN+" < " + n);
			return null;
		}
		String mdn = "";
		for (int i=rdna.length-1; i>=0; i--) {
			if (i == n-1 ) {
				mdn += replaceRDN+","; 
			}
			else {
				mdn += rdna[i]+","; 
			}
		}
		
		mdn = mdn.substring(0,mdn.length()-1);
		return mdn;
	}
	/**
	 * Replace DN from position passed
	 * 
	 * Assumed to be validate DN
	 * 
	 * @param toDN DN to be modified
	 * @param fromDN DN to be replaced
	 * @param n pos of RDN in DN to be replaced, counting from the right
	 * @return new DN as String
	 */
	
	public static String transformDN(String toDN,String fromDN,String replaceRDN, int n, DITNode sn,boolean split) {
		
		String[] rdna = dnToStringArray(fromDN, sn, split);
		
		if (rdna == null) {
			return null;
		}
		
		if (rdna.length < n) {
			Log.log.warning("from "+fromDN+" < to " + toDN);
			return null;
		}
		String lrdn = "";
		// <= problem as it will truncate final RDN and set remaining DN to toDN
		for (int i=rdna.length; i > n-1; i--) {
			if ((i == n) && (replaceRDN != null)) {
				lrdn += replaceRDN+","; 
			}
			else {
				lrdn += rdna[i-1]+",";
			}
		}
		return lrdn + toDN;
	}
	
	/**
	 * Get the first RDN we are positioned on, do not assume DN is unvalidated
	 * 
	 * @param dn String to search for
	 * @param sn SearchNode base of search
	 * @return AVAInfo with AVA(s)
	 */
	public static AVAInfo[] getRDNAVAs(String dn, DITNode sn) {
	
		if (dn.isEmpty()) {
			return new AVAInfo[0];
		}
		String[] sa = dnToStringArray(dn,sn,true);
		
		// Uses the last array element, which is the last remaining RDN when tree matching stops
		// short.
		return getRDNAVAs(sa[sa.length-1]);
	}
	
	/**
	 * Get AVA(s) of an RDN
	 * 
	 * @param rdn String to parse of form rdnelement{+rdnelement}
	 * @return AVAInfo[] array of AVAInfo with AVA(s)
	 */

	public static AVAInfo[] getRDNAVAs(String rdn) {
	
		// An empty rdn splits into [""], so the result is a one-element array holding null.
		String[] sa = rdn.trim().split("\\+");
		
		AVAInfo[] ra = new AVAInfo[sa.length];
		
		if (rdn.isEmpty()) {
			return ra;
		}
		for (int i=0;i<sa.length;i++) {
			ra[i] = explodeRDN(sa[i]);
		}	

		return ra;
	}
	
	/**
	 * @param dn
	 * @return number of RDNs in the DN
	 */
	
	public static int firstRDNPos(String dn,DITNode sn,boolean split) {
		
		String[] rdna = dnToStringArray(dn,sn,split) ;
		if (rdna == null) {
			return 0;
		}
		
		return rdna.length;
	}
	/**
	 * @param dn
	 * @return rdn
	 */
	
	public static String[] dnToStringArray(String dn,DITNode sn,boolean split) {
		
		// Order: tree-matched RDNs top-down with their tree case, then the unmatched remainder
		// lowercased, also top-down. Example: "cn=x,ou=y,o=z" with only "o=z" in the tree gives
		// ["o=z","ou=y","cn=x"] when split is true.
		List<String> tdn = new ArrayList<String>();
		DITNode parent = sn;
		DITNode child = null;
		
		String sdn = dn.toLowerCase();

		if (sdn.isEmpty()) {
			tdn.add("");
			return tdn.toArray(new String[0]);
		} 
		
        while (parent.getChildCount() != 0) {
        	Enumeration<?> children = parent.children();
        	
        	while (children.hasMoreElements()) {
        		child = (DITNode)children.nextElement();
        		// Reset per child, so parent is null after the scan unless a child matched, which
        		// ends the descent.
        		parent=null;
        		if (child.isDummy() || (! sdn.endsWith(child.getRDN().toLowerCase()))) {
        			continue;
        		}
        		tdn.add(child.getRDN());
        		
        		sdn = sdn.substring(0,sdn.length()-child.getRDN().length());
        		if (sdn.endsWith(",")) {
        			sdn = sdn.substring(0,sdn.length()-1);
        		}
        		parent = child;
        		break;
        	}

        	if (sdn.equals("") || parent == null) {
                break;
            }
            	
        }
        if (! sdn.equals("")) {
    		if (split) {
    			
    			// The remainder is written bottom-up, so it is added from its end to keep the
    			// array top-down.
    			String[] rem = sdn.split(",");
    			for (int i = rem.length - 1; i >= 0; i--) {
    				tdn.add(rem[i]);
    			}
    		}
    		else {
    			tdn.add(sdn);
    		}
        }
        return tdn.toArray(new String[0]);
	}
	
	/**
	 * Convert unvalidated DN to String array
	 * @param dn
	 * @return DN as String array
	 */
	
	public static String[] dnToStringArray(String dn) {
		

		if (dn.equals("")) {
			String[] ta = {""};
			return ta;
		}
	
		String tdn = validateDN(dn,false);
		
		if (tdn == null) {
			throw(new NullPointerException("dnToStringarray Problem "+dn));
		}
		
		return tdn.split(",");
	
	}

	/**
	 * Convert DN ina given base to String array
	 * 
	 * @param dn DN as String
	 * @return DN as String array
	 */
	
	public static String[] dnToStringArray(String dn,String baseDN) {
		
		String[] dna = null;
		String[] tdna = null;

		if (dn.equals("")) {
			String[] ta = {""};
			return ta;
		}
		
		if ((baseDN == null) || (baseDN.isEmpty())) {
			return dnToStringArray(dn);
		}
		String tBaseDN = validateDN(baseDN,false);
		
		if (tBaseDN == null) {
			throw(new NullPointerException("dnToStringarray baseDN Problem "+baseDN));
		}
		String tdn = validateDN(dn,false);
		if (tdn == null) {
			throw(new NullPointerException("dnToStringarray DN Problem "+dn));
		}
		tdna = tBaseDN.split(",");

		int len = tdna.length-1;
		int i,comma=-1; 
		int k,pos=-1;
		
		// Tries ever shorter suffixes of the base DN, dropping its leftmost RDN each pass. The top
		// RDN alone is never tried. Example: dn "cn=z,o=b,c=x" with base "ou=a,o=b,c=x" matches
		// "o=b,c=x" on the second pass and gives ["cn=z","o=b,c=x"]. If dn equals the suffix, the
		// first element is "".
		String rumpDN = tBaseDN;
		
		for (i=0;i<len;i++) {
			pos = tdn.indexOf(rumpDN);
			
			if (pos != -1) {
				tdna = tdn.substring(0,pos).split(",");
				dna = new String[tdna.length+1];
				for (k=0;k<tdna.length;k++) {
					dna[k] = tdna[k];
				}
				dna[dna.length-1] = rumpDN;
				return dna;
			}
		
			comma = rumpDN.indexOf(",");
			
			if (comma == -1) {
				throw(new NullPointerException("dnToStringarray DN Count "+tBaseDN));
			}
			
			rumpDN = rumpDN.substring(comma+1);
		}
		return tdn.split(",");
	}
	
	
	
	/**
	 * Gets the common base for verifying if given dn is part of the given base dn
	 * 
	 * @param dn DN as String
	 * @param baseDN DN of base as String
	 * @return RDN or DN exception if none
	 */
	
	public static String getCommonBaseDN(String dn,String baseDN) {
		
		String[] tdna = null;

		if ((dn == null) || (dn.equals(""))) {
			throw(new NullPointerException("DN empty or null"));
		}
		
		if ((baseDN == null) || (baseDN.isEmpty())) {
			throw(new NullPointerException("Base DN empty or null"));
		}
		String tBaseDN = validateDN(baseDN,false);
		
		if (tBaseDN == null) {
			throw(new NullPointerException("Common base baseDN Problem "+baseDN));
		}
		String tdn = validateDN(dn,false);
		
		if (tdn == null) {
			throw(new NullPointerException("Common base DN Problem "+dn));
		}
		tdna = tBaseDN.split(",");

		int len = tdna.length-1;
		int i,comma=-1; 
		int pos=-1;
		
		// Same suffix search as dnToStringArray. Returns the longest base suffix found in dn, else
		// dn as passed (unvalidated).
		String rumpDN = tBaseDN;
		
		// Parcel off RDNs of the base DN and see if they match the DN
		for (i=0;i<len;i++) {
			pos = tdn.indexOf(rumpDN);
			
			if (pos != -1) {
			
				return rumpDN;
			}
			comma = rumpDN.indexOf(",");
		
			if (comma == -1) {
				throw(new NullPointerException("dnToStringarray DN Count "+tBaseDN));
			}
			
			rumpDN = rumpDN.substring(comma+1);
		}
		return dn;
	}
	
	/**
	 * update RDN ina DN
	 * used by RDN modifiers
	 * 
	 * @param newrdn String containing new RDN 
	 * @param oldrdn String containing old RDN for attribute value update if newrdn contains new value
	 * otherwise not needed
	 * @param dn String containing DN of original DN being updated by modifier
	 * 
	 * @return DN with the RDN as part of the DN updated
	 */
	
	public static String updateDN(String newrdn, String oldrdn, String dn) {
		
		if (newrdn == null) {
			return null;
		}
		
		// Rules: with no comma, newrdn is prepended to dn. With a null oldrdn, or a single-valued
		// first RDN, the first RDN is replaced. Otherwise, the AVA equal to oldrdn (case-sensitive)
		// is swapped, or null is returned if none matches.
		String odn = dn;
		
		if ((odn == null) || (odn.isEmpty())) {
			return newrdn;
		}
		
		int comma = dn.indexOf(",");
		
		if (comma == -1) {
			return newrdn+","+dn;
		}
		
		String rdn = dn.substring(0, comma);
		odn = dn.substring(comma + 1);
		
		if (oldrdn == null || rdn.indexOf("+") == -1) {
			return newrdn+","+odn;
		}
		
		String[] sa = rdn.split("\\+");
		
		boolean found = false;
		for (int i=0;i<sa.length;i++) {
			
			if (sa[i].equals(oldrdn)) {
				found = true;
				sa[i] = newrdn;
				break;
			}
		}
		
		if (!found) {
			return null;
		}
		
		rdn = "";
		for (int i=0;i<sa.length;i++) {
			rdn += sa[i]+"+";
		}
		
		return rdn.substring(0, rdn.length() - 1)+","+odn;
	}
}
