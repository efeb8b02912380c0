/*
 * Exports directory entries as LDIF text to a file the user picks, either just the selected entry
 * or that entry and its whole subtree. The dialog's doOK checks the optional rename DN, then
 * startLdifExport writes the version header and the base entry. For a tree export it opens a
 * progress dialog and runs SaveTree on a SwingWorker thread, which walks the children depth first
 * and writes each through writeLdifEntry. The shared FileWriter, the counters and the cancelled
 * flag link the background walk, the progress listener and done(), which reports the outcome and
 * closes the file. The static ldifEncode methods turn each attribute value into plain, Base64 or
 * XML LDIF lines, folded at 76 columns.
 */
package lv.ldif;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;

import javax.naming.directory.SearchResult;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import lv.app.App;
import lv.app.Viewer;
import lv.broker.DataQuery;
import lv.commons.cbutil.CBDialog;
import lv.commons.cbutil.CBParse;
import lv.ldap.Attr;
import lv.ldap.Entry;
import lv.log.Log;
import lv.pods.Msg;
import lv.tree.DITTree;
import lv.utils.Base64;
import lv.utils.DNUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * The LDIF Export dialog.
 * 
 */
public class LdifExport extends CBDialog {

	private JTextArea rootDN;
	private JTextArea newRootDN;
	private DITTree tree;
	/**
	 * Background walk of the subtree below one DN, whose result is the number of entries written.
	 * entryCount starts at the count already written by the caller, so the base entry is included.
	 */
	private class SaveTree extends SwingWorker<Integer, Integer>{
		private String dn;
		private int count = 0;
		private int entryCount = 0;

		private SaveTree(String myDn, int total) {
			dn = myDn;
			entryCount = total;	
		}

		@Override
		protected Integer doInBackground() {
			if (recurseTree(dn)) {
				// A positive total means success; a failure returns the count negated, which
				// done() tells apart by its sign.
				return entryCount; // Message...
			} else {
				return -entryCount;
			}
		}
		/**
		 * Runs on the event thread once the walk ends. When the worker was cancelled, get() throws
		 * CancellationException, so a cancel is reported by the catch branch using counter, the
		 * last count posted by a progress event.
		 */
		protected void done() {
			Msg msg = new Msg(); // Return message
			// No further processing
			try {
				int i = get();
				if (i > 0) {
					msg.msg = Translate.get("LDIF Export from ") +baseDN
					+ "\n"+Translate.get(" to ") +lfn
					+"\n"+Translate.get(" Entries = ")+i;
					JOptionPane.showMessageDialog
					(viewer, msg.msg, Translate.get("LDIF Export"),
							JOptionPane.INFORMATION_MESSAGE);
				} else {
					msg.color = Color.RED;
					if (cancelled) {
						// -i turns the negated count from doInBackground back into the number of
						// entries written.
						msg.msg = "LDIF Export from " +baseDN+" to "+lfn
						+" cancelled after "+(-i)+" entries written";
					} else {
						msg.msg = "LDIF Export from " +baseDN+" to "+lfn
						+" failed after "+(-i)+" entries written";
					}
					JOptionPane.showMessageDialog
					(viewer, msg.msg, "LDIF Export",
							JOptionPane.ERROR_MESSAGE);
				}
				dg.dispose();
				viewer.stopLdifOperation(msg, App.LDIF_EXPORT);
				try {saveFile.close();} 
				catch (Exception e){
					Log.log.warning("LDIF Export close fail cause: "+e.getMessage());
				}
				closeDown();
			}
			catch (Exception e) {
				Log.log.info("Error on LDIF Export cause: "+e.getMessage());
				msg.color = Color.RED;
				if (cancelled) {
					msg.msg = "LDIF Export from " +baseDN+" to "+lfn
					+" cancelled after "+counter+" entries written";
				} else {
					msg.msg = "LDIF Export from " +baseDN+" to "+lfn
					+" failed after "+counter+" entries written";
				}
				JOptionPane.showMessageDialog
				(viewer, msg.msg, "LDIF Export",
						JOptionPane.ERROR_MESSAGE);
				dg.dispose();
				viewer.stopLdifOperation(msg, App.LDIF_EXPORT);
				try {saveFile.close();} 
				catch (Exception ex){
					Log.log.warning("LDIF Export close fail cause: "+ex.getMessage());
				}
				closeDown();
			}
		}
		/**
		 * Lists the children of dn, and for each one reads the full entry, writes it, then
		 * recurses into it before the next sibling, so parents always come before their children
		 * in the file. Any list, read or write failure, or a cancel, returns false, and each level
		 * above stops at once.
		 */
		private boolean recurseTree(String dn) {
			if (isCancelled()) {
				return false;
			}
			SearchResult sr;
			DataQuery rq = tree.entryList(dn);
			if (rq.hasException()) {
				Log.log.info("List failed at "+dn+" cause: "+rq.getException().getMessage());
				return false;
			}
			String tdn;
			Iterator<SearchResult> iterator = rq.iterator();
			while (iterator.hasNext()) {
				sr = iterator.next();
				tdn = sr.getNameInNamespace();
				DataQuery trq = tree.entryRead(tdn);
				if (trq.hasException()) {
					Log.log.info("Read Entry at "+tdn+" failed with cause: "+trq.getException().getMessage());
					return false;
				}
				if (!writeLdifEntry(trq.resultEntry())) {
					return false;
				}
				entryCount++;
				// Post-increment means progress is posted on every fourth entry, which limits the
				// number of UI updates. The count passes 100, the limit of setProgress, so it is
				// posted as a "progress" event of its own.
				if (count++==3) {
					count = 0; // Limit # messages
					firePropertyChange("progress", null, entryCount);
				}
				if (!recurseTree(tdn)) {
					return false;
				}
			}
			return true;
		}

	}

	/**
	 * Compared with App.LDIF_ENTRY and App.LDIF_TREE to pick a single-entry or a subtree export.
	 */
	private int ldifType = 0;
	private String baseDN = null;
	/**
	 * Null when the rename DN equals baseDN; otherwise the suffix that replaces baseDN in every
	 * exported DN.
	 */
	private String changedBaseDN = null;
	/**
	 * Shared by the starting code, the background walk and done(); each entry is flushed as soon
	 * as it is written.
	 */
	private FileWriter saveFile = null;
	private File baseFile = null;
	private String lfn = null;
	private static final String cr = "\n";
	private Viewer viewer;
	private int HEIGHT = 120;
	private int WIDTH = 550;
	
	private JDialog dg = null;
	private JProgressBar pb = null;
    private JLabel l = null;
    private SaveTree st = null;
    /**
     * Entries written so far: 1 after the base entry, then updated from progress events.
     */
    private int counter = 0;
	private final int NO_OF_OPS = 3;
	/**
	 * Set by the progress dialog's Cancel button so that done() can report a cancel rather than a
	 * failure.
	 */
	private boolean cancelled = false;
	/**
	 * Widest LDIF line; longer values are continued on lines that start with a space.
	 */
	private static final int LDIF_LINE_LENGTH = 76;
	
	/**
	 * The constructor requires the entries base DN	 
	 * @param dn The base DN for the export
	 * @param myTree The tree the entries are read from
	 * @param myViewer The main Viewer instance
	 * @param myLdifType The type of the LDIF Export
	 */
	public LdifExport(String dn, DITTree myTree, Viewer myViewer, int myLdifType) {
		super(myViewer, Translate.get("LDIF Export"), "ldif-export.html");
		viewer = myViewer;
		baseDN = dn;
		ldifType = myLdifType;
		OK.setToolTipText(Translate.get("Start the LDIF export"));
		Cancel.setToolTipText(Translate.get("Cancel without performing an LDIF export"));
		Help.setToolTipText(Translate.get("Display help about LDIF exporting"));
		tree = myTree;
		display.add(new JLabel(Translate.get("Selected DN")),0,0);
		display.makeHeavy();
		// Both text areas start out holding baseDN; only the second is editable, and a change to
		// it renames the exported DNs.
		rootDN = new JTextArea(baseDN);
		rootDN.setLineWrap(true);
		rootDN.setEditable(false);
		display.add(new JScrollPane(rootDN,JScrollPane.VERTICAL_SCROLLBAR_NEVER, 
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),1,0);
		display.makeLight();
		display.add(new JLabel(Translate.get("Rename DN")),0,1);
		display.makeHeavy();
		newRootDN = new JTextArea(baseDN);
		newRootDN.setLineWrap(true);
		display.add(new JScrollPane(newRootDN,JScrollPane.VERTICAL_SCROLLBAR_NEVER, 
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),1,1);
		display.makeLight();
		setSize(WIDTH, HEIGHT);
		if (myLdifType == App.LDIF_TREE) {
			setTitle(Translate.get("Export DIT from Selected Entry"));
		} else {
			setTitle(Translate.get("Export Selected Entry"));
		}
		StdUtils.center(this, myViewer);
		setVisible(true);
	}

	/**
	 * Validates the rename DN, asks for the target file and starts the export.
	 */
	public void doOK() {
		// Check edit fields here!!
		if (!checkRootDN()) {
			return;
		}
		// Hidden before the file chooser opens so the dialog does not stay on screen over it.
		setVisible(false);
		File f = StdUtils.chooseFile(viewer, App.appProps.getProperty("ldif.dir"), "Save LDIF", App.FILE_SUFFIX_LDIF, false);
		if (f == null) {
			return; // User cancelled the select
		}
		lfn = f.toString();
		// Remembers the chosen folder so the next export opens in it.
		App.appProps.put("ldif.dir", f.getParent());
		startLdifExport(f);
	}
	
	private boolean checkRootDN() {
		String newRoot = newRootDN.getText().trim();
		// validateDN returns null for a DN it rejects; a match ignoring case counts as no rename.
		if (DNUtils.validateDN(newRoot, true) == null) {
			JOptionPane.showMessageDialog
			(this, Translate.get("Please enter a valid 'Rename DN'."),
					Translate.get("New Root DN"), JOptionPane.WARNING_MESSAGE);
			return false;
		} else if (baseDN.equalsIgnoreCase(newRoot)) {
			changedBaseDN = null;
		} else {
			changedBaseDN = newRoot;
		}
		return true;
	}

	protected void startLdifExport(File file) {
		baseFile = file;
		viewer.startLdifOperation(Translate.get("Starting LDIF export, depending on selection this could take a while."), App.LDIF_EXPORT);
		try {
			saveFile = new FileWriter(baseFile);
			String msg = "# LDIF saved from "+baseDN+" on "+new Date().toString();
			// Every export file starts with the version line and a comment naming the base DN and
			// the time.
			saveFile.write("version: 1"+cr+cr+msg+cr+cr);
			DataQuery rq = tree.entryRead(baseDN);
			if (rq.hasException()) {
				StdUtils.errorLog
				(viewer, Translate.get("LDIF Abandoned: Failed to read ") + baseDN, rq.getException(), true);
				viewer.stopLdifOperation(null, App.LDIF_EXPORT);
				saveFile.close();
				return;
			}
			// The base entry is written here, outside SaveTree, which only lists and writes
			// entries below it.
			if (!writeLdifEntry(rq.resultEntry()))
				throw new IOException(Translate.get("Failed to write ") + baseDN);
			counter++;
			if(ldifType == App.LDIF_ENTRY) {
				// Only a single entry saved
				viewer.stopLdifOperation(new Msg(Translate.get("LDIF written for Entry ")
						+baseDN+" to "+lfn), App.LDIF_EXPORT);
				saveFile.close();
				return;
			}
			saveLdifTree(); // Get ready to save complete tree...
			
		} catch (Exception e) {
			Log.log.warning("Error during LDIF Export: "+e.getMessage());
			viewer.stopLdifOperation(new Msg(Translate.get("LDIF Export to ") + lfn + Translate.get(" failed: ")
					+ e.getMessage(), Color.RED), App.LDIF_EXPORT);
			closeDown();
		}
	}

	private void saveLdifTree() {
		dg = new JDialog(viewer, Translate.get("LDIF Export"));
		JPanel p = new JPanel();
		JButton btn = new JButton(Translate.get("Cancel"));
		btn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// cancel(true) interrupts the worker; recurseTree also checks isCancelled before
				// each listing, so the walk stops at the next level.
				st.cancel(true);
				cancelled = true;
			}
		});
		pb = new JProgressBar();
		l = new JLabel(Translate.get("Exported 1 Entry")); // Just for the init
		pb.setIndeterminate(true);
		p.add(l);
		p.add(pb);
		p.add(btn);
		dg.add(p);
		dg.pack();
		dg.setSize(200, 110);
		dg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		StdUtils.center(dg, viewer);
		dg.setVisible(true);
		
		// Passing counter (1, the base entry) makes the final count include the base entry.
		st = new SaveTree(baseDN, counter);
		st.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("progress".equals(evt.getPropertyName())) {
					// The listener runs on the event thread, so counter and the label are safe to
					// update here.
					counter = (Integer)evt.getNewValue();
		            l.setText("Exported "+counter+" Entries");
				}
			}
		});
		st.execute();
		
	}
	
	/**
	 * Closes the file, ignoring close errors, and disposes of this dialog.
	 */
	private void closeDown() {
		try {
			if (saveFile != null) {
				saveFile.close();
			}
			Log.log.info("Closed LDIF file");
		} catch (IOException ex) {}
		dispose();
	}

	private boolean writeLdifEntry(Entry entry) {
		// Object classes are added to the entry before it is converted to LDIF text.
		entry.addAllObjectClasses();
		String ldifData;
		if (changedBaseDN != null) {
			String dn = entry.getDN();
			// Replaces the trailing baseDN with the new root by length; e.g. baseDN "o=a" and
			// entry "cn=x,o=a" renamed to "o=b" give "cn=x,o=b". This relies on every exported DN
			// ending with baseDN.
			dn = dn.substring(0, (dn.length()-baseDN.length()))+changedBaseDN;
			entry.setDN(dn);
		}
		ldifData = ldifExportEntry(entry);
		if (ldifData != null) {
			try {
				saveFile.write(ldifData);
				saveFile.flush();
			} catch (Exception e) {
				Log.log.severe("Terminating LDIF Export cause: "+e.getMessage());
				return false;
			}
		}
		return true; // continue...
	}

	/**
	 * Returns the data for a single entry in LDIF format
	 * 
	 * @param entry the entry to convert.
	 */
	private String ldifExportEntry(Entry entry) {
		String ldif = "dn: " + entry.getDN() + cr;
		for (Attr attr : entry) {
			String name = attr.getName();
			// Attributes that are not modifiable are left out of the export.
			if (!attr.isModifiable()) {
				continue;
			}
			for (Object o : attr) {
				// Each value gets its own "name: value" line; a blank line after the attributes
				// ends the record.
				ldif += ldifEncode(name, o)+cr;
			}
		}
		ldif += cr;
		return ldif;
	}
	
	/**
	 * Returns a string representation of the given object in LDIF notation
	 * 
	 * @param attr the attribute name.
	 * @param value the object to encode
	 *
	 * @return String value
	 */
	public static String ldifEncode(String attr, Object value) {
		// The attribute name's length is passed as the column offset, so that line folding counts
		// the name.
		String val = ldifEncode(value, attr.length());
		if (val != null && val.length() != 0) {
			return (attr + val);
		}
		return "";
	}

	private static String ldifEncode(Object o, int offset ) {
		boolean base64Encode = false;
		boolean xmlEncode = false;

		// Arrays other than strings are taken as binary and always Base64 encoded; an array that
		// is not byte[] logs a warning and gives null, which the public ldifEncode turns into "".
		if (!(o instanceof String) && o.getClass().isArray()) {
			try {
				byte[] b = (byte[]) o;
				return ":: " + Base64.binaryToString(b, offset + 3, LDIF_LINE_LENGTH, " ");
			} catch(ClassCastException e ) {
				Log.log.warning("unable to cast array to byte array.");
				return null;
			}
		}

		String s = o.toString();
		int len = s.length();

		// An empty value becomes "name: " with nothing after it.
		if (len == 0) {
			Log.log.warning("Empty string in ");
			return ": ";
		}
		char startChar = s.charAt(0);
		// A value starting with a newline, carriage return, space or colon cannot be written as
		// plain text, so it is Base64 encoded.
		if ( "\n\r :".indexOf(startChar) != -1) {
			base64Encode = true;
		} else if (startChar == '<') {
			// Should check it is an UTF-8/UTF-16 XML document ...  else Base64
			if (s.startsWith("<?xml ")) {
				xmlEncode = true;
			} else {
				base64Encode = true;
			}
		} else {
OK:			{
				// Any character outside printable ASCII forces Base64
				char [] test = new char[len];
				s.getChars(0, len, test, 0);
				for (int i = 0; i < len; i++ ) {
					// Tabs, control characters and anything above '~' (all non-ASCII text) force
					// Base64.
					if (test[i] > '~' || test[i] < ' ') {
						base64Encode = true;
						break OK;
					}
				}
			}
		}
		// A trailing space would be lost in plain text, so it also forces Base64.
		if (s.charAt(s.length() -1) == ' ') {
			base64Encode = true;
		}

		if (base64Encode) {
			return ":: " + translateToLdifBase64(s, offset + 3);
		}
		else if (xmlEncode) {
			return ": " +translateToLdifXML(s);
		}
		else {
			// Folding example: offset 2 ("cn") and a 100-character value give a first piece of 74
			// characters (ptr 74, len2 26); the remaining 26 fit, so they follow on one line after
			// a leading space.
			if (offset + s.length() > LDIF_LINE_LENGTH) {
				int len2 = s.length() - (LDIF_LINE_LENGTH-offset);
				int ptr = LDIF_LINE_LENGTH-offset;
				String ts = s.substring(0,ptr) + cr;
				while (len2 > 0) {
					if (len2 > 75) {
						// Each full continuation line is a space plus 75 characters, which makes
						// 76 columns.
						ts = ts + " " + s.substring(ptr, ptr+LDIF_LINE_LENGTH-1) + cr;
						len2 -= 75;
						ptr += 75;
					} else {
						// less than a line left ...
						ts = ts + " " +  s.substring(ptr);
						len2 = 0;
					}
				}
				s = ts;
			}
		}
		return ": " + s;
	}

	private static String translateToLdifBase64(String s, int offset ) {
		String ts = null;
		try {
			// The value is Base64 encoded from its UTF-8 bytes; if UTF-8 were not available it
			// would fall back to the platform's default charset.
			ts = Base64.binaryToString(s.getBytes("UTF8"), offset+3, LDIF_LINE_LENGTH, " ");
		} catch (UnsupportedEncodingException e) {
			Log.log.log(Level.WARNING, "error utf8 encoding strings...", e);
			ts = Base64.binaryToString(s.getBytes(), offset+3, LDIF_LINE_LENGTH, " ");
		}
		return ts;
	}

	private static String translateToLdifXML(String s) {
		// Writes the value under a ";transfer-rxer>" option on a new line, with a ">" put after
		// every carriage return and newline in it.
		StringBuffer xml = new StringBuffer(";transfer-rxer>:").append(cr).append(s);

		if (s.indexOf("\r") != -1) {
			CBParse.replaceAllBufferString(xml, "\r", "\r>");
		}
		if (s.indexOf("\n") != -1) {
			CBParse.replaceAllBufferString(xml, "\n", "\n>");
		}
		return xml.toString();
	}
}
