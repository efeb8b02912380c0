package lv.asn1;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of scanning a PEM text file (FileUtils.getPEMType): one entry per "-----BEGIN " line in
 * pemType, pemText and start, and one entry per "-----END " line in end. Line numbers are 1-based.
 */
public class PEMRes {
	/**
	 * PEM type of each block, from An.pem2Type, or 0 for an unknown label
	 */
	public List<Integer> pemType = new ArrayList<Integer>();
	/**
	 * Label of each block, e.g. "CERTIFICATE"
	 */
	public List<String> pemText = new ArrayList<String>();
	/**
	 * Line number of each BEGIN line
	 */
	public List<Integer> start = new ArrayList<Integer>();
	/**
	 * Line number of each END line
	 */
	public List<Integer> end = new ArrayList<Integer>();
	/**
	 * False when a BEGIN line has no closing dash
	 */
	public boolean ok = true;
}
