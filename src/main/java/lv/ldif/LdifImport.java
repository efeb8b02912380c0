/*
 * Imports an LDIF file into the directory tree in two background passes behind a small progress
 * dialog. Pass one scans the file for "dn:" lines, validates each DN and records it under the
 * physical line where it starts. Pass two reopens the file, visits those lines in ascending order,
 * reads the current entry from the tree, parses the record that follows and applies it as an add,
 * modify, delete or rename through DITTree. The ReadLDIF worker's done() chains pass two after
 * pass one, and both passes share the reader lnr, the line-to-DN map, the operation counters and
 * the error list that the closing dialog reports.
 */
package lv.ldif;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import lv.app.App;
import lv.app.Viewer;
import lv.broker.DataQuery;
import lv.ldap.Attr;
import lv.ldap.Entry;
import lv.log.Log;
import lv.pods.AVAInfo;
import lv.pods.EntryInfo;
import lv.pods.Msg;
import lv.pods.TwoLists;
import lv.tree.DITEnum;
import lv.tree.DITTree;
import lv.utils.Base64;
import lv.utils.DNUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class LdifImport {

	/**
	 * Runs one pass of the import off the Swing thread: with read false it only enumerates DNs,
	 * with read true it applies them. One instance serves a single pass, so pass two always gets a
	 * new worker.
	 */
	private class ReadLDIF extends SwingWorker<Integer, Integer> {

		/**
		 * Toggles between 0 and 1 so that progress is published on every second DN.
		 */
		private int count = 0;

		/**
		 * Number of DNs handled in this pass, published as the progress value.
		 */
		private int counter = 0;

		private boolean read = false;

		private ReadLDIF(boolean read) {
			counter = 0;
			count = 0;
			this.read = read;
		}

		@Override
		protected Integer doInBackground() {
			// Stored in the shared field as well as returned, so done() can report it even when
			// get() throws.
			entryCount = readLdif(read);
			return entryCount;
		}

		@Override
		protected void done() {
			// Runs at the end of each pass, pass one included, before the outcome is known.
			viewer.stopLdifOperation(new Msg(Translate.get("Reading LDIF terminated")), App.LDIF_IMPORT);
			Msg msg = new Msg();
			try {
				// get() rethrows what doInBackground threw and throws on cancellation, so a
				// cancelled pass always lands in the catch below.
				entryCount = get();
				// After pass one, pass two starts only when at least one DN was recorded, else the
				// progress box is closed. It needs a fresh reader because pass one consumed the
				// stream.
				if (!readPass) {
					if (entryCount > 0) {
						lnr = getLdifStreamReader();
						viewer.startLdifImport(entryCount);
						readPass = true;
						rl = new ReadLDIF(readPass);
						setPropertyListener(rl);
						pb.setIndeterminate(false);
						pb.setMaximum(entryCount);
						label.setText("Importing " + entryCount + " Entries");
						rl.execute();
					} else
						dg.dispose();
				} else {
					showLdifResults();
					lnr.close();
					dg.dispose();
					msg.msg = "LDIF Import terminated from file " + lfn;
					viewer.stopLdifOperation(msg, App.LDIF_IMPORT);
					try {
						lnr.close();
					} catch (Exception e) {
						Log.log.warning("LDIF Inport close fail cause: " + e.getMessage());
					}
				}
			} catch (Exception e) {
				Log.log.info("Error on LDIF Import cause: " + e.getMessage());
				msg.color = Color.RED;
				// Set by the Cancel button; it decides only the wording of the message.
				if (cancelled)
					msg.msg = "LDIF Import from " + lfn + " cancelled after " + entryCount + " entries updated";
				else
					msg.msg = "LDIF Import from " + lfn + " failed after " + entryCount + " entries updated";
				JOptionPane.showMessageDialog(viewer, msg.msg, "LDIF Export", JOptionPane.ERROR_MESSAGE);
				dg.dispose();
				viewer.stopLdifOperation(msg, App.LDIF_IMPORT);
				try {
					lnr.close();
				} catch (Exception e1) {
					Log.log.warning("LDIF Import close fail cause: " + e1.getMessage());
				}
			}
		}

		/**
		 * Returns the number of recorded DNs in both passes, also after an exception, which is
		 * logged here rather than passed on. Pass two needs the lines list built by pass one and a
		 * reader that has not yet passed the first recorded line.
		 */
		private int readLdif(boolean read) {
			DataQuery result = null;
			Entry oldEntry = null;
			String dn = null;
			String s, prefix;

			try {
				if (!read) {
					while ((s = lnr.readLine()) != null) {
						// A "dn:" line needs at least four characters, so shorter lines cannot
						// start a record.
						if (s.length() < 4)
							continue;
						// The first three characters are lowercased, so "DN:" and "Dn:" are
						// accepted as well.
						prefix = s.substring(0, 3).toLowerCase();
						if (prefix.startsWith("dn:")) {
							dn = s.substring(3).trim();
							dn = DNUtils.validateDN(dn, false);
							if (dn == null) {
								Log.log.warning("Entry Ignored Invalid DN " + s + " at line " + lnr.getLineNumber());
								errors++;
								continue;
							}
							// The key is the physical line on which the logical DN line starts, so
							// two records with the same DN get separate keys and are both applied.
							lineToDn.put(lnr.getLineNumber(), dn);
							counter++;
							// Progress is published on every second DN: count goes 0, 1, then
							// resets, so the listener sees counter values 2, 4, 6 and so on. The
							// count passes 100, the limit of setProgress, so it is posted as a
							// "progress" event of its own.
							if (count++ == 1) {
								count = 0;
								firePropertyChange("progress", null, counter);
							}
						}
					}
					// HashMap keys come back in no set order; sorting restores file order, which
					// pass two needs because its reader only moves forward.
					lines = new ArrayList<Integer>(lineToDn.keySet());
					Collections.sort(lines);
					return lineToDn.size();
				}

				for (int line : lines) {
					dn = lineToDn.get(line);
					// Any failed read, not only a missing entry, counts the DN as new and raises
					// adds before the changetype is known.
					result = tree.entryRead(dn);
					if (result.hasException()) {
						oldEntry = null;
						adds++;
					} else {
						oldEntry = result.resultEntry();
					}
					counter++;
					if (count++ == 1) {
						count = 0;
						firePropertyChange("progress", null, counter);
					}
					EntryInfo e = nextLdifEntry(oldEntry, line, dn);
					if (e == null)
						continue;
					// A modrdn entry comes back at its new DN, and the subtree is moved there.
					if (e.entry != null && !dn.equals(e.entry.getDN())) {
						moveTree(dn, e.entry);
						continue;
					}
					// Reached for add, modify and delete records; for a delete e.entry is null.
					result = tree.entryModify(oldEntry, e.entry);
					if (result.hasException()) {
						handleError("Failed Modify at " + result.requestDN() + " :" + result.getException().getMessage(), LDIF_ERROR);
					}
				}
			} catch (Exception e) {
				StdUtils.errorLog(viewer, Translate.get("An error occured while processing the LDIF file") + " -" + lfn + ":" + lnr.getLineNumber(), e);
			}
			return lineToDn.size();
		}

	}

	private FileReader fr = null;

	private String lfn = null;

	private DITTree tree = null;
	private Viewer viewer = null;
	/**
	 * Physical line of each valid "dn:" line mapped to the validated DN; filled in pass one and
	 * only read afterwards.
	 */
	private HashMap<Integer, String> lineToDn = new HashMap<Integer, String>();
	private List<Integer> lines;
	/**
	 * Also overwritten by the progress listener, so mid-pass it holds the last published counter,
	 * not the total.
	 */
	private int entryCount = 0;
	private int adds = 0;
	private int dels = 0;
	private int mods = 0;
	private int moddns = 0;
	private int errors = 0;
	private int warnings = 0;
	/**
	 * Text of every problem passed to handleError, shown in the final dialog.
	 */
	private List<String> errorList = new ArrayList<String>();
	LdifStreamReader lnr = null;
	private JProgressBar pb = null;
	private JLabel label = null;
	private JDialog dg = null;
	private ReadLDIF rl = null;
	/**
	 * False during the enumeration pass, true once done() has started the apply pass.
	 */
	private boolean readPass = false;
	private static final int NO_OF_OPS = 1;
	private boolean cancelled = false;
	/**
	 * Record kinds chosen from the changetype line.
	 */
	private static final int ADD = 0;
	private static final int MODIFY = 1;
	private static final int DELETE = 2;
	private static final int MODRDN = 3;
	/**
	 * State of a modify record between an "add:", "replace:" or "delete:" line and the closing
	 * "-".
	 */
	private static final int NOTHING = 0;
	private static final int ADDING = 1;
	private static final int REPLACING = 2;
	private static final int DELETING = 3;
	private static final int IGNORING = 4;
	private static final int LDIF_WARNING = 0;
	private static final int LDIF_ERROR = 1;

	/**
	 * Construction opens the file, or asks for one when fn is null, and starts pass one at once.
	 */
	public LdifImport(DITTree myTree, Viewer owner, String fn) {

		viewer = owner;
		tree = myTree;
		loadFileAndStartImport(fn);
	}

	/**
	 * Returns null when the record is skipped, after counting the reason through handleError where
	 * there is one. Example: "dn: cn=a,o=x", "changetype: modify", "replace: mail", "mail: b@x",
	 * "-" gives items 0 to 4; item 1 is the changetype, so attribute lines start at index 2.
	 */
	private EntryInfo nextLdifEntry(Entry oldEntry, int line, String dn) {
		EntryInfo retval = new EntryInfo();
		AVAInfo ava;
		int type = ADD;
		int start = 2;

		TwoLists e = readLdifEntry(line);
		if (e == null)
			return null;
		if (e.item.size() < 2) {
			handleError("Invalid LDIF entry starting at line number: " + line, LDIF_ERROR);
			return null;
		}
		// Item 0 is the dn line itself, so item 1 is either the changetype or the first attribute.
		ava = parseLdifLine(e.item.get(1), e.itemNo.get(1));
		if (ava.ava == null)
			return null;
		// The name was lowercased by parseLdifLine, while the value is compared ignoring case.
		if (ava.attrName.equals("changetype")) {
			if (ava.attrStringValue.equalsIgnoreCase("add"))
				type = ADD;
			else if (ava.attrStringValue.equalsIgnoreCase("modify")) {
				type = MODIFY;
				mods++;
			} else if (ava.attrStringValue.equalsIgnoreCase("delete")) {
				type = DELETE;
				dels++;
			} else if (ava.attrStringValue.equalsIgnoreCase("modrdn") || ava.attrStringValue.equalsIgnoreCase("moddn")) {
				type = MODRDN;
				moddns++;
			} else {
				handleError("Invalid changetype " + ava.attrStringValue + " at " + e.itemNo.get(1) + " entry ignored", LDIF_ERROR);
				return null;
			}
		} else {
			// Without a changetype line the record is an add, and item 1 is already an attribute.
			type = ADD;
			start = 1;
		}
		// Delete needs only an existing entry. It returns an EntryInfo whose entry is never set,
		// which the import deletes.
		if (type == DELETE) {
			if (oldEntry == null) {
				handleError("ERROR: Trying to delete non-existant entry: " + dn, LDIF_ERROR);
				return null;
			}
			return retval;
		}
		// Modify and rename need the entry to exist; add goes ahead whether it exists or not.
		if ((oldEntry == null) && (type != ADD)) {
			handleError("Invalid Operation " + getString(type) + " for DN " + dn, LDIF_ERROR);
			return null;
		}

		// we now have dn, and possibly the entry so get data;

		if ((type == ADD) || (type == MODIFY)) {
			retval = buildEntry(e.item, e.itemNo, start, dn, oldEntry, type);
		} else {
			retval = buildRenamedEntry(e.item, e.itemNo, dn, oldEntry);
		}
		return retval;
	}

	/**
	 * The entry of a modrdn or moddn record at its new DN: newrdn below newsuperior, or below the
	 * old parent. The values of the new RDN are added, and with deleteoldrdn 1 those of the old
	 * RDN are removed first.
	 */
	private EntryInfo buildRenamedEntry(List<String> s, List<Integer> sNo, String dn, Entry oldEntry) {
		EntryInfo retval = new EntryInfo();
		String newRDN = null;
		// With no comma the DN is a single RDN and the entry stays at the top.
		String newSuperior = dn.contains(",") ? DNUtils.getParent(dn) : "";
		boolean deleteOldRDN = false;
		// Index 0 is the dn line and index 1 the changetype, so the rename fields start at 2.
		// Example: for "cn=a,ou=p,o=x" with newrdn "cn=b" and deleteoldrdn 1, value "a" is removed
		// from cn, "b" is added and the DN becomes "cn=b,ou=p,o=x".
		for (int i = 2; i < s.size(); i++) {
			AVAInfo ava = parseLdifLine(s.get(i), sNo.get(i));
			if (ava.ava == null)
				continue;
			if (ava.attrName.equals(App.NEWRDN))
				newRDN = ava.attrStringValue;
			else if (ava.attrName.equals(App.DELETEOLDRDN))
				deleteOldRDN = ava.attrStringValue.equals("1");
			else if (ava.attrName.equals(App.NEWSUPERIOR))
				newSuperior = ava.attrStringValue;
		}
		if (newRDN == null) {
			handleError("ERROR: No newrdn for DN " + dn + ", entry ignored", LDIF_ERROR);
			return null;
		}
		Entry en = new Entry(oldEntry);
		if (deleteOldRDN) {
			for (AVAInfo old : DNUtils.getRDNAVAs(DNUtils.getFirstRDN(dn))) {
				if (en.get(old.attrName) != null)
					en.get(old.attrName).remove(old.attrValue);
			}
		}
		for (AVAInfo ava : DNUtils.getRDNAVAs(newRDN))
			en.add(ava.attrName, ava.attrValue);
		en.setDN(newSuperior.isEmpty() ? newRDN : newRDN + "," + newSuperior);
		retval.entry = en;
		return retval;
	}

	/**
	 * Moves the subtree at dn the way the tree renames: the renamed entry, then every entry below
	 * it, is written at its new DN, and the old subtree is deleted once every write has worked.
	 */
	private void moveTree(String dn, Entry renamed) throws InvalidNameException {
		// The forward list starts with dn itself, which gets the renamed entry; the entries after
		// it are read and rewritten below the new DN.
		DITEnum de = new DITEnum(tree, dn);
		List<String> dns = de.forwardList();
		if (dns.isEmpty()) {
			handleError("Failed to list the entries below " + dn + " for modrdn", LDIF_ERROR);
			return;
		}
		for (int i = 0; i < dns.size(); i++) {
			Entry en = renamed;
			if (i > 0) {
				DataQuery rq = tree.entryRead(dns.get(i));
				if (rq.hasException()) {
					handleError("Failed Read at " + dns.get(i) + " :" + rq.getException().getMessage(), LDIF_ERROR);
					return;
				}
				// The RDNs below dn are put below the new DN.
				LdapName newDN = new LdapName(renamed.getDN());
				// getSuffix keeps the RDNs below the old base. Example: dn "ou=p,o=x" has size 2,
				// so "cn=c,ou=p,o=x" keeps "cn=c" and becomes "cn=c,ou=q,o=x" when renamed to
				// "ou=q,o=x".
				newDN.addAll(new LdapName(dns.get(i)).getSuffix(new LdapName(dn).size()));
				en = rq.resultEntry();
				en.setDN(newDN.toString());
			}
			// Passing null as the old entry writes each entry at its new DN as a new one.
			DataQuery rq = tree.entryModify(null, en);
			if (rq.hasException()) {
				handleError("Failed Modify at " + rq.requestDN() + " :" + rq.getException().getMessage(), LDIF_ERROR);
				return;
			}
		}
		// Reached only after every write has worked; an earlier return leaves the old subtree in
		// place beside whatever was already written.
		tree.cutTree(de.reverseList(), tree, false);
	}

	/**
	 * Starts from an entry with only the DN for an add, or from oldEntry for a modify, and applies
	 * the lines from index i onwards.
	 */
	private EntryInfo buildEntry(List<String> s, List<Integer> sNo, int i, String dn, Entry oldEntry, int type) {
		EntryInfo retval = new EntryInfo();
		Entry en = null;
		List<String> newNames = new ArrayList<String>();

		if (type == ADD) {
			en = new Entry(dn);
		} else {
			en = new Entry(oldEntry);
		}
		int op = NOTHING;
		Attr atr = null;
		String atrname = "";
		String s1 = "";

		for (int i1 = i; i1 < s.size(); i1++) {
			s1 = s.get(i1);
			AVAInfo ava = parseLdifLine(s1, sNo.get(i1));
			if (ava.ava == null)
				continue;
			if (type == MODIFY) {
				// "add:" selects the attribute whose following value lines are appended; a missing
				// attribute is created with a warning.
				if (ava.attrName.equalsIgnoreCase("add")) {
					atrname = ava.attrStringValue;
					atr = en.get(atrname);
					if (atr == null) {
						handleError("WARNING: add for non existant attribute - creating :" + atrname + " at line " + sNo.get(i1), LDIF_WARNING);
						atr = new Attr(atrname);
						en.put(atr);
					}
					op = ADDING;
				} else if (ava.attrName.equalsIgnoreCase("replace")) {
					atrname = ava.attrStringValue;
					atr = en.get(atrname);
					if (atr == null) {
						handleError("ERROR: Ignoring replace for non existant attribute:" + atrname + " at line " + sNo.get(i1), LDIF_ERROR);
						op = IGNORING;
					} else
						op = REPLACING;
				} else if (ava.attrName.equalsIgnoreCase("delete")) {
					atrname = ava.attrStringValue;
					atr = en.get(atrname);
					if (atr == null) {
						handleError("ERROR: Ignoring delete for non existant attribute:" + atrname + " at line " + sNo.get(i1), LDIF_ERROR);
						op = IGNORING;
					} else {
						en.remove(atr.getName());
						op = DELETING;
					}
				} else if (ava.attrName.equals("-")) {
					op = NOTHING;
				} else if (op == IGNORING && atrname.equalsIgnoreCase(ava.attrName)) {
					continue;
				} else if (atrname.equalsIgnoreCase(ava.attrName)) {
					if (op == REPLACING) {
						if (!newNames.contains(atr.getName())) {
							atr = new Attr(atr.getName(), convertLdifValue(ava.attrStringValue));
							en.put(atr);
							newNames.add(atr.getName());
						} else
							atr.addValue(convertLdifValue(ava.attrStringValue));
					} else if (op == DELETING) {
						en.put(atr);
						atr.remove(convertLdifValue(ava.attrStringValue));
					} else
						atr.add(convertLdifValue(ava.attrStringValue));
				} else {
					// A value line outside any add, replace or delete group adds its value,
					// creating the attribute if needed.
					atr = en.get(ava.attrName);
					if (atr == null) {
						atrname = ava.attrName;
						atr = new Attr(atrname, convertLdifValue(ava.attrStringValue));
						en.put(atr);
					} else {
						atr.add(convertLdifValue(ava.attrStringValue));
					}
				}
			} else {
				// A new attribute starts whenever the name is new to the entry; any other line
				// of a name adds a further value.
				if (!atrname.equalsIgnoreCase(ava.attrName)) {
					atrname = ava.attrName;
					atr = en.get(atrname);
					if (atr == null) {
						atr = new Attr(atrname, convertLdifValue(ava.attrStringValue));
						en.put(atr);
					} else
						atr.add(convertLdifValue(ava.attrStringValue));

				} else {
					atr.add(convertLdifValue(ava.attrStringValue));
				}
			}
		}
		retval.entry = en;
		return retval;
	}

	/**
	 * Takes the text after the first colon. "< url" is read as a file and ":: data" arrives as ":
	 * data", decoded as base64; both skip the marker and the character after it.
	 */
	private Object convertLdifValue(String attrStringValue) {
		if (attrStringValue.startsWith("<")) // file URL
		return readLdifFile(attrStringValue);
		else if (attrStringValue.startsWith(":")) // base64
		return Base64.stringToBinary(attrStringValue.substring(2));
		else
			return attrStringValue.trim();

	}

	/**
	 * Returns the file's bytes, or null when the file is missing, empty or cannot be read, each
	 * case counted as an error.
	 */
	private byte[] readLdifFile(String name) {
		byte[] data = null;

		try {
			URI uri = new URI(name.substring(2));
			File f = new File(uri);
			if (!f.exists()) {
				handleError("File does not exist - ignoring " + name + " " + f.toString(), LDIF_ERROR);
				return null;
			}
			FileInputStream fs = new FileInputStream(f);
			// The length taken from the file sizes the buffer, which a single read call fills.
			int len = (int) f.length();
			if (len > 0) {
				data = new byte[len];
				fs.read(data);
			} else {
				handleError("File empty - ignoring " + name, LDIF_ERROR);
			}
			fs.close();
		} catch (Exception e) {
			handleError("File error - ignoring " + name + " " + e.getMessage(), LDIF_ERROR);
		}
		return data;
	}

	/**
	 * Gives the text of a record kind for error messages.
	 */
	private String getString(int type) {
		switch (type) {
		case ADD:
			return "add";
		case MODIFY:
			return "modify";
		case DELETE:
			return "delete";
		case MODRDN:
			return "modrdn";
		}
		Log.log.warning("invalid Type in LDIF: " + type);
		return "Invalid LDIF TYPE";

	}

	/**
	 * A returned AVAInfo whose ava is still null means the line is skipped: an empty line
	 * silently, a line with no colon that does not start with "-" with an error.
	 */
	private AVAInfo parseLdifLine(String s, int ln) {

		int pos;
		AVAInfo ava = new AVAInfo();

		if (s.isEmpty())
			return ava;
		pos = s.indexOf(":");
		if (pos > -1) {
			// Splits at the first colon only. Example: "Mail: A@x " gives name "mail" and value
			// "A@x".
			ava.attrName = s.substring(0, pos).toLowerCase();
			ava.attrStringValue = s.substring(pos + 1).trim();
			ava.ava = "";
		} else {
			// Only a line without a colon can be the "-" separator of a modify group.
			if (s.charAt(0) == '-') {
				ava.attrName = "-";
				ava.ava = "";
			} else {
				handleError("ERROR: Invalid LDIF Line " + s + " at " + ln, LDIF_ERROR);
			}
		}
		return ava;
	}

	/**
	 * Collects the logical lines of the record that starts at line, skipping "#" comment lines and
	 * stopping at an empty line or at the end of the file. If the reader is already at or past
	 * line, s stays null and an empty list comes back, which the caller reports as an invalid
	 * entry.
	 */
	private TwoLists readLdifEntry(int line) {
		TwoLists le = new TwoLists();
		String s = null;

		try {
			// getLineNumber gives the physical line where the last logical line began, so the loop
			// ends with s holding the dn line.
			while (lnr.getLineNumber() < line) {
				s = lnr.readLine();
				if (s == null) {
					handleError("Unexpected File end in LDIF at " + lnr.getLineNumber(), LDIF_ERROR);
					return le;
				}
			}
			while ((s != null) && (!s.isEmpty())) {
				if (s.startsWith("#")) {
					s = lnr.readLine();
					continue;
				}
				le.item.add(s);
				le.itemNo.add(lnr.getLineNumber());
				s = lnr.readLine();
			}
		} catch (Exception e) {
			handleError("ERROR: reading line " + line + " " + e.getMessage(), LDIF_ERROR);
		}
		return le;
	}

	/**
	 * Closes the current FileReader and opens the file anew, so fr must already be open; each pass
	 * reads from the first line.
	 */
	private LdifStreamReader getLdifStreamReader() throws NamingException {
		LdifStreamReader sr = null;

		try {
			fr.close();
			fr = new FileReader(lfn);
			sr = new LdifStreamReader(fr);
		} catch (IOException e) {
			throw new NamingException(Translate.get("Unexpected problem - Unable to read the LDIF file") + ": " + e.getMessage());
		}
		return sr;
	}

	/**
	 * Every problem is logged, listed and counted as either an error or a warning.
	 */
	private void handleError(String string, int type) {

		if (type == LDIF_ERROR)
			errors++;
		else
			warnings++;
		errorList.add(string);
		Log.log.warning(string);
	}

	/**
	 * Invalid DNs in pass one raise errors without adding text to the list. The dialog is an error
	 * box when any error was counted, otherwise a warning or a plain summary.
	 */
	private void showLdifResults() {
		if ((errors > 0) || (warnings > 0)) {
			JTextArea text = new JTextArea("The following problems were found in LDIF " + lfn + ".\n");
			String msg = "";
			for (String s : errorList) {
				text.append(s + "\n");
			}
			text.append("Operations= " + entryCount + ", Entries Added= " + adds + ", Entries Deleted= " + dels + ", "
					+ "Entries Modified= " + mods + ", ModifyDN/RDN= " + moddns);
			if (errors > 0) {
				msg = Translate.get("Errors found in LDIF: ") + lfn;
				JOptionPane.showMessageDialog(viewer, text, msg, JOptionPane.ERROR_MESSAGE);
			} else {
				msg = Translate.get("Warnings found in LDIF: ") + lfn;
				JOptionPane.showMessageDialog(viewer, text, msg, JOptionPane.WARNING_MESSAGE);
			}
		} else {

			String msg = "No errors in LDIF Import:  Operations= " + entryCount + ", Entries Added= " + adds + ", Entries Deleted= " + dels + ", Entries Modified= "
					+ mods + ", ModifyDN/RDN= " + moddns;
			JOptionPane.showMessageDialog(viewer, msg, Translate.get("LDIF Operation - No errors"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Returns false when the chooser is cancelled or any step throws; true means only that pass
	 * one was started, since the import goes on in the background.
	 */
	public boolean loadFileAndStartImport(String fn) {
		try {
			if (fn == null) {
				// The directory of the chosen file is stored under ldif.dir and offered first the
				// next time.
				File f = StdUtils.chooseFile(viewer, App.appProps.getProperty("ldif.dir"), Translate.get("Select LDIF Import File"), App.FILE_SUFFIX_LDIF,
						true);
				if (f == null)
					return false;
				fr = new FileReader(f);
				lfn = f.toString();
				App.appProps.put("ldif.dir", f.getParent());
			} else {
				fr = new FileReader(fn);
				lfn = fn;
			}
			startImport(fr);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * SwingWorker delivers these events on the Swing thread, so updating the label here is
	 * allowed.
	 */
	private void setPropertyListener(ReadLDIF rl2) {
		PropertyChangeListener propChange = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("progress".equals(evt.getPropertyName())) {
					entryCount = (Integer) evt.getNewValue();

					label.setText("Read " + entryCount + " Entries");

				}
			}

		};
		rl2.addPropertyChangeListener(propChange);

	}

	/**
	 * Opens the first reader, shows the dialog and starts pass one; done() starts pass two later.
	 */
	private void startImport(FileReader fr2) {

		viewer.startLdifOperation(Translate.get("Reading LDIF from ") + lfn, App.LDIF_IMPORT);
		try {
			lnr = getLdifStreamReader();
			dg = new JDialog(viewer, Translate.get("LDIF Import"));
			JPanel p = new JPanel();
			JButton btn = new JButton(Translate.get("Cancel"));
			// rl is replaced when pass two starts, so Cancel always targets the pass that is
			// running.
			btn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					rl.cancel(true);
					cancelled = true;
				}
			});
			pb = new JProgressBar();
			label = new JLabel(Translate.get("Enumerating LDIF Entries...."));
			pb.setIndeterminate(true);
			p.add(label);
			p.add(pb);
			p.add(btn);
			dg.add(p);
			dg.pack();
			dg.setSize(200, 110);
			dg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			StdUtils.center(dg, viewer);
			dg.setVisible(true);
			// readPass is still false here, so this worker runs the enumeration pass.
			rl = new ReadLDIF(readPass);
			setPropertyListener(rl);
			rl.execute();
		} catch (Exception e) {
			StdUtils.errorLog(viewer, Translate.get("There were one or more errors reading the LDIF file") + "\n" + Translate.get("(See the log for more details)"), e,
					true);
			viewer.stopLdifOperation(new Msg(Translate.get(null)), App.LDIF_IMPORT);
		}

	}
}
