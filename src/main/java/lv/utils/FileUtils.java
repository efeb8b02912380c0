package lv.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import lv.asn1.An;
import lv.asn1.PEMRes;
import lv.log.Log;

public class FileUtils {
	
	/**
	 * Get file type from suffix from lookup table
	 * @param suffix
	 * @return file type code, 1 if the suffix is unknown
	 */
	
	public static int suffix2Type(String suffix) {
		// Unknown suffixes map to type 1.
		if (An.suffix2Type.containsKey(suffix)) {
			return An.suffix2Type.get(suffix);
		}
		return(1);
	}
	
	/**
	 * Get path of file passed
	 * @param path of file
	 * @return path name
	 */
	
	public static String getDirectory(String path) {
		
		// With no separator, the path comes back unchanged.
		int pos = path.lastIndexOf(File.separator);
		if (pos == -1) {
			return path;
		}
		return path.substring(0,pos);
	}
	
	/**
	 * Read binary file from disk
	 * @param f file
	 * @return file as a byte array or null if error or empty file
	 */
	
	public static byte[] readBinaryFile(File f) {

		byte[] bytes = null;
		
		try {
			FileInputStream in = new FileInputStream(f);
			
			// A single read call into a buffer sized from the file length. Empty files and I/O
			// errors both return null.
			int length = (int) f.length();
			if (length > 0) {
				bytes = new byte[length];
				in.read(bytes);
			}
			
			in.close();
		} catch (IOException e) {
			Log.log.warning("Error opening file "+f.getName()+" "+e.getMessage());
		}
		
		return bytes;
	}
	
	/**
	 * See if a file is a DER byte stream or an ASCII file, try and eliminate binary PEM
	 * @param f
	 * @return Type of file as 1 for DER, 2 for Base64 ASCII or 0 for Exception or empty file
	 */
	
	public static int pemOrDER(File f) {

		byte[] data;
		int type = 2;
		
		try {
			FileInputStream in = new FileInputStream(f);
			
			int size = (int) f.length();
			
			if (size == 0) {
				type = 0;
			}
			else {
				// Only the first 1024 bytes are read and checked.
				if (size > 1024) {
					size = 1024;
				}
				data = new byte[size];
				in.read(data);
				in.close();
				
				// only the first 1024 bytes are checked for non-text characters

				for (int i = 0; i < data.length; i++) {
					byte b = data[i];
					// Java bytes are signed, so values 128 to 255 are negative and caught by b <
					// 9. Tab, LF and CR count as text.
					if ((b < 9) || (b > 126)) {
						type = 1;
					}
				}
			}
			in.close();
		} catch (Exception e) {
			type = 0;
		}
		
		return type;
	}
	
	/**
	 * Get suffix of file passed 
	 * @param f
	 * @return String with file suffix
	 */
	
	public static String getFileSuffix(File f) {
		
		String ts = "";
		int pos = f.getName().lastIndexOf(".");
		
		// pos > 0 means a name like ".pem" has no suffix. "a.b.pem" gives "pem".
		if (pos > 0) {
			ts = f.getName().substring(pos+1);
		}
		return ts;
	}
	
	/**
	 * Get the types of PEMs in a PEM file
	 * @param f
	 * @return An object with a vector of PEM types, text and start lines
	 * @throws IOException when file can't be opened or read
	 */
	
	public static PEMRes getPEMType(File f) throws IOException {
	
		PEMRes res = new PEMRes();
		String line;
		int lineno =0;
		
		BufferedReader br = new BufferedReader(new FileReader(f));
		
		while ((line = br.readLine()) != null) {
			lineno++;
			if (! line.contains("-----BEGIN ")) {
				if (line.contains("-----END ")) {
					res.end.add(lineno);
				}
				continue;
			}
			
			// For "-----BEGIN CERTIFICATE-----", beginPos+6 skips "BEGIN " and dashPos is the
			// first closing dash, so key is "CERTIFICATE". A -1 dashPos means there is no closing
			// dash.
			int beginPos = line.indexOf("BEGIN");
			int dashPos = line.indexOf('-',beginPos);
			
			if (dashPos <= 0) {
				Log.log.warning("Invalid PEM "+line+" file "+f.getName());
				res.ok = false;
				break;
			}

			String key = line.substring(beginPos+6,dashPos);
			if (An.pem2Type.containsKey(key)) {
				res.pemType.add(An.pem2Type.get(key));
			}
			else {
				// Headers missing from the lookup get type 0. Start and end line numbers are
				// 1-based.
				res.pemType.add(0);
			}
			res.pemText.add(key);
			res.start.add(lineno);
		}
		br.close();
		return res;
	}
	
	/**
	 * Read a given file as binary, stripping off the PEM text
	 * @param f
	 * @param start start position
	 * @param end end position
	 * @return decoded PEM content or null if the end line is not reached
	 * @throws IOException
	 */
	
	public static byte[] readPEMBytes(File f, int start,int end) throws IOException {
		
		int lineno =0;
		boolean ok = false;
		
		BufferedReader br = new BufferedReader(new FileReader(f));
		StringBuilder s = new StringBuilder();
		String line = null;
		
		while ((line = br.readLine()) != null) {
			lineno++;
			
			// Keeps only lines strictly between start and end. Start 3 and end 7 give lines 4 to
			// 6, trimmed and joined without separators.
			if ((lineno >= start+1) && (lineno < end)) {
				s.append(line.trim());
			}
			else if (lineno == end) {
				ok = true;
				break;
			}
		}
		
		br.close();
		
		if (! ok) {
			return null;
		}
		
		return Base64.stringToBinary(s.toString());
	}
	
	/**
	 * Read a given file as text
	 * @param f
	 * @return String with file contents
	 * @throws IOException
	 */
	
	public static String readFile(File f) throws IOException {
		
		BufferedReader br = new BufferedReader(new FileReader(f));
		
		StringBuilder s = new StringBuilder();
		
		String line = null;
		
		while ((line = br.readLine()) != null) {
			
			// Every line, including the last, ends with "\n", whatever terminator the file used.
			s.append(line+"\n");
		}
		
		br.close();
		return s.toString();
	}
	
	/**
	 * Write given binary data as a PEM file with header and footer
	 * @param f File 
	 * @param hdr String to use in PEM headers and footers
	 * @param b byte[] of binary data
	 * @return boolean true if ok otherwise false
	 */
	public static boolean writePEMFile(File f,String hdr, byte[] b) {
		
		boolean ok = true;
		try {
			// FileWriter truncates an existing file, so any old content is replaced.
			f.createNewFile();
			FileWriter fw = new FileWriter(f);
			BufferedWriter bw = new BufferedWriter(fw);
		
			// hdr is trimmed in both lines so the header and footer labels match.
			bw.write("-----BEGIN "+hdr.trim()+"-----"+"\n");
			bw.write(Base64.binaryToString(b, 64, ""));
			bw.write("\n"+"-----END "+hdr.trim()+"-----\n");
			bw.close();

		} catch (Exception e) {
			Log.log.warning("Can't write file: "+f.toString()+" "+e.getMessage());
			ok = false;
		}
		
		return ok;
	}
}
