package lv.cert;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import lv.app.App;
import lv.app.Viewer;
import lv.asn1.ASN1Container;
import lv.asn1.ASN1Print;
import lv.asn1.An;
import lv.asn1.PEMRes;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.commons.cbutil.CBParse;
import lv.jndi.Algorithms;
import lv.log.Log;
import lv.utils.DNUtils;
import lv.utils.FileUtils;
import lv.utils.SecurityUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * A security file viewer for certificates, keys etc. Results are displayed in
 * four tabs: info, PEM, hex and ASN.1.
 * 
 * The info tab shows information about the file, e.g. suffix, PEM or DER, number
 * of PEM labels and a summary of each decoded element.
 * 
 * Certificates found in a loaded file can be viewed or imported into the Java
 * trusted keystore. A file with the 'zzz' suffix is treated as an algorithm file
 * and listed in the info tab.
 * 
 * The ASN.1 decoding is done by ASN1Container, one container per element read.
 */
public class SecurityViewer {
	// Main panel
	private JTextArea hexField;
	private JTextArea asn1Field;
	private JTextArea infoField;
	private JTextArea pemField;
	// This is the list of displayed result fields;
	private List<JTextArea> views = new ArrayList<JTextArea>();

	private CBButton btnLoad;
	private CBButton viewCert;
	private CBButton allCerts;
	private CBButton importCert;
	private CBButton print;
	private CBButton btnOK;
	private CBButton btnHelp;
	private CBPanel display;

	// Viewer is passed in and the dialog is centered in the viewer.
	private Viewer viewer;
	private JDialog dg;
	private final String title = Translate.get("Security File Viewer: ");
	private static final int HEIGHT = 800;
	private static final int WIDTH = 500;

	// File format: 1 = DER, 2 = PEM
	private int format = 0;
	// File suffix
	private String suffix = "";
	// Read PEM results
	private PEMRes pemRes = null;
	// File read information
	private File f = null;

	// A counter of X509 types read.
	private int x509Count = 0;

	// Tabs - always display
	private static final int INFO = 0;
	private static final int PEM = 1;
	private static final int HEX = 2;
	private static final int ASN1 = 3;

	// Mapping the tab indices to titles
	private static HashMap<Integer, String> titles = new HashMap<Integer, String>();
	
	static {
		titles.put(INFO, Translate.get("Info View"));
		titles.put(PEM, Translate.get("PEM View"));
		titles.put(HEX, Translate.get("HEX View"));
		titles.put(ASN1, Translate.get("ASN.1 View"));
	}
	
	// Contains one byte array per PEM section. If the original file is not PEM
	// then the bytes contains the entire file.
	private List<byte []> bytes = new ArrayList<byte []>();
	// Contains one container per 'label' section found - this may be a DER encoded or PEM encoded
	private List<ASN1Container> containers = new ArrayList<ASN1Container>();

	/**
	 * Start the dialog. See class description for more.
	 */
	public SecurityViewer(Viewer viewer, String file) {
		this.viewer = viewer;
		dg = new JDialog(viewer);
		dg.setTitle(title + "Empty");
		// The default modality type blocks on setVisible, so this constructor returns only after
		// the dialog is closed.
		dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);

		display = new CBPanel();
		JTabbedPane tp = new JTabbedPane();

		// info panel
		infoField = new JTextArea();
		infoField.setEditable(false);
		JScrollPane sp0 = new JScrollPane(infoField);
		sp0.setPreferredSize(new Dimension(310, 60));
		// The list index must equal the tab index, because Print looks up the area with
		// tp.getSelectedIndex(); keep these adds in INFO, PEM, HEX, ASN1 order.
		views.add(INFO, infoField);

		// pem panel
		pemField = new JTextArea();
		pemField.setEditable(false);
		JScrollPane sp1 = new JScrollPane(pemField);
		sp1.setPreferredSize(new Dimension(310, 60));
		sp1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		views.add(PEM, pemField);

		// hex value of file
		hexField = new JTextArea();
		hexField.setEditable(false);
		JScrollPane sp2 = new JScrollPane(hexField);
		sp2.setPreferredSize(new Dimension(310, 60));
		sp2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		views.add(HEX, hexField);

		// asn.1 panel
		asn1Field = new JTextArea();
		asn1Field.setEditable(false);
		JScrollPane sp3 = new JScrollPane(asn1Field);
		sp3.setPreferredSize(new Dimension(310, 60));
		views.add(ASN1, asn1Field);

		display.makeHeavy();
		display.addln(tp);
		display.makeLight();

		// Tabs are added in the same order as the INFO..ASN1 constants, which also key the titles
		// map used for the print header.
		tp.addTab(Translate.get("Info View"), sp0);
		tp.addTab(Translate.get("PEM View"), sp1);
		tp.addTab(Translate.get("HEX View"), sp2);
		tp.addTab(Translate.get("ASN.1 View"), sp3);

		// Buttons
		// Allow the user to chose a file to load
		btnLoad = new CBButton(Translate.get("Load"), Translate.get("Load an external file."));
		btnLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				load(null);
			}
		});
		
		// The user can choose one or more certificates to view
		viewCert = new CBButton(Translate.get("View Cert"), Translate.get("View this certificate."));
		viewCert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// If no certs, just return 
				if (bytes.size() == 0)
					return;
				
				X509Certificate cert = null;
				// Several elements means several PEM sections, so the user picks from every
				// container; a single element is checked directly.
				if (bytes.size() > 1) {
					cert = chooseCert();
					if (cert == null)
						return;
					// Display this cert
					new CertViewer(viewer, cert, "cert-details.html", App.CERT_VIEW);
					return;
				} else {
					// Has just one byte array
					switch (containers.get(0).getType()) {
					case 2:
					case 3:
						viewCert(containers.get(0));
						break;
					default:
						break;
					}
				}
			}
		});
		
		// Display installed JVM certificates 
		allCerts = new CBButton(Translate.get("All Certs"), Translate.get("View all system certificates."));
		allCerts.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new CertsDisplay(viewer);
			}
		});
		
		// The user can choose one or more certificates to import
		importCert = new CBButton(Translate.get("Import Cert"), Translate.get("Import Cert to Java Trusted Keystore."));
		importCert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				X509Certificate cert = null;
				// If no certs, just return 
				if (bytes.size() == 0)
					return;
				
				if (bytes.size() > 1) {
					cert = chooseCert();
					if (cert == null)
						return;
				} else {
					// Only one cert - get it
					switch (containers.get(0).getType()) {
					case 2:
					case 3:
						cert = getCert(containers.get(0));
						break;
					default:
						break;
					}
				}
				// Nothing to import
				if (cert == null)
					return;
				// Import and return
				importCert(cert, true);
			}
		});
		
		// Print a selected tab
		print = new CBButton(Translate.get("Print"), Translate.get("Print currently selected view"));
		print.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if (f == null)
						return;
					JTextArea ta = views.get((tp.getSelectedIndex()));
					String hdr = titles.get(tp.getSelectedIndex()) + " " + f.getName();
					// The view is printed at 8 points and set to 12 points afterwards.
					ta.setFont(ta.getFont().deriveFont(8f));
					// The header is the tab title plus the file name; MessageFormat fills {0} in
					// the footer with the page number.
					ta.print(new MessageFormat(hdr), new MessageFormat(Translate.get("Page ") + "{0}"));
					ta.setFont(ta.getFont().deriveFont(12f));
				} catch (Exception ex) {
					Log.log.warning("Printer error");
				}
			}
		});
		
		btnOK = new CBButton(Translate.get("OK"), Translate.get("Close window."));
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				quit();
			}
		});
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(btnLoad);
		buttonPanel.add(viewCert);
		buttonPanel.add(allCerts);
		buttonPanel.add(importCert);
		buttonPanel.add(print);
		buttonPanel.add(btnOK);
		
		// The Help button is only created when App.javaEight is set.
		if (App.javaEight) {
			btnHelp = new CBButton(Translate.get("Help"), Translate.get("Click here for Help."));
			buttonPanel.add(btnHelp);
			btnHelp.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "cert-import.html");
					App.helpViewer.setVisible(true);
				}
			});
			buttonPanel.add(btnHelp);
		}
		// Add the button panel
		display.add(buttonPanel);

		dg.getContentPane().add(display);
		// With WIDTH 500 and HEIGHT 800 the dialog is 800 wide and 500 high.
		dg.setSize(WIDTH + 300, HEIGHT - 300);
		hexField.setText("");
		// Cert actions stay disabled until a load finds at least one X.509 certificate.
		setButtons(false);
		// If a file is given, then load
		if (file != null)
			load(file);
		StdUtils.center(dg, viewer);
		dg.setVisible(true);
	}

	/**
	 * With first set, the fixed password is tried after the user confirms. Any failure except a
	 * missing keystore file retries once with first false, which prompts for the password. A null
	 * password from the prompt ends the import.
	 */
	private void importCert(X509Certificate cert, boolean first) {
		String ksName = null;
		KeyStore ks = null;
		char[] pw = null;
		if (first) {
			// Try the default keystore password first
			pw = "changeit".toCharArray();
			if (!StdUtils.confirm(viewer, Translate.get(
					"This operation requires Administrator privileges. Click Help on the main window for more information. Proceed?"),
					Translate.get("Admin Privileges Required")))
				return;
		} else {
			pw = StdUtils.getPassword(viewer, Translate.get("Enter the Java (JCE) Trusted Keystore password:"));
			if (pw == null)
				return;
		}
		try {
			// The trusted keystore file is loaded and then rewritten in place, so the process
			// needs write access to it.
			ksName = App.javaTrustStore;
			FileInputStream is = new FileInputStream(ksName);
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(is, pw);
			is.close();
			// Get first subject RDN as the alias name
			String alias = DNUtils.explodeFirstRDN(cert.getSubjectX500Principal().getName()).attrStringValue;
			// A clashing alias goes through SecurityUtils.fixAlias; a null result stops before
			// anything is written.
			if (ks.containsAlias(alias)) {
				// Check for overwrite
				alias = SecurityUtils.fixAlias(viewer, alias);
				if (alias == null)
					return;
			}
			ks.setCertificateEntry(alias, cert);
			// The whole keystore, the loaded entries plus the new one, is written back over the
			// same file.
			FileOutputStream out = new FileOutputStream(ksName);
			ks.store(out, pw);
			out.close();
			pw = null;
			StdUtils.info(viewer, Translate.get("Succssful import of certificate with alias: ") + alias,
					Translate.get("Import Cert to Java Trusted Keystore"));
		} catch (FileNotFoundException ex) {
			// Keystore file not found
			Log.log.warning("Error java trusted keystore: " + ex.getMessage());
		} catch (Exception e) {
			// Only the first attempt recurses, so there is at most one retry.
			if (first) {
				// Try again, asking for the password
				importCert(cert, false);
				return;
			}
			Log.log.warning("Error accesing java trusted keystore: " + e.getMessage());
			return;
		}
	}

	/**
	 * Results, hex and ASN.1 views, title, counter and buttons are reset first, so a failed load
	 * leaves those views empty. A null name opens a chooser and saves its directory under
	 * cert.dir.
	 */
	protected void load(String fn) {
		// Zero results
		bytes.clear();
		containers.clear();
		// Zero fields
		hexField.setText("");
		asn1Field.setText("");
		dg.setTitle(title + Translate.get(" (Empty)"));
		x509Count = 0;
		setButtons(false);
		int length = 0;
		ASN1Print res = null;
		if (fn == null) {
			f = StdUtils.chooseFile(viewer, App.appProps.getProperty("cert.dir"),
					Translate.get("Load Security File"), App.FILE_SUFFIX_All_SECURITY, true);
			if (f == null)
				return;
			// Save directory for next load
			App.appProps.setProperty("cert.dir", f.getParent());
		} else {
			// Load the given file
			f = new File(fn);
		}
		suffix = FileUtils.getFileSuffix(f);
		// If an algorithm file, just do this and quit
		if (suffix.equalsIgnoreCase("zzz")) {
			// Algorithm file - listed in the info field
			new Algorithms(infoField);
			print.setEnabled(true);
			return;
		}
		
		// Check PEM
		format = FileUtils.pemOrDER(f);
		if (format == 1) {
			pemField.setText(Translate.get("Not PEM file"));
			// Now load the raw bytes
			bytes.add(FileUtils.readBinaryFile(f));
			if (bytes.get(0) == null) {
				dg.setTitle(title + f.getName() + Translate.get(" [Read Failure]"));
				hexField.setText(Translate.get("Selected File read failure"));
				return;
			}
			dg.setTitle(title + f.getName() + " [Size " + bytes.get(0).length + " bytes]");
		} else if (format == 2) {
			dg.setTitle(title + f.getName() + " [PEM " + f.length() + " bytes]");
			try {
				pemField.setText(FileUtils.readFile(f));
				pemField.setCaretPosition(0);
				pemRes = FileUtils.getPEMType(f);
				// Check for valid pem format, if not valid, return
				if (!pemRes.ok) {
					Log.log.warning("PEM format error " + f.getName());
					infoField.setText("File " + f.getName() + Translate.get(" PEM format error"));
					return;
				}
				// Read the binary contents of each PEM section
				int i = 0;
				// start and end are parallel lists, so the i-th section spans start[i] to end[i]
				// and becomes bytes[i], in file order.
				for (int start : pemRes.start) {
					int end = pemRes.end.get(i);
					bytes.add(FileUtils.readPEMBytes(f, start, end));
					i++;
				}
			} catch (Exception e) {
				Log.log.warning("Fail reading file " + f.getName());
				infoField.setText("File " + f.getName() + Translate.get(" failed to read"));
				return;
			}
		} else {
			String msg = "File " + f.getName() + Translate.get("failed to read or zero length");
			Log.log.warning(msg);
			infoField.setText(msg);
			return;
		}
		// Have read all bytes, now deal with each set of bytes
		int i = 0;
		// i counts every element, null ones included, so pemRes.pemType.get(i) stays paired with
		// the same section.
		for (byte [] b: bytes) {
			if (b != null) {
				length = b.length;
				String lb = "";
				String cr = "";
				if (length > 0) {
					hexField.append(cr + An.numst[i + 1] + lb + Translate.get(" Element [Size ") + length + " bytes]\n");
					asn1Field.append(An.numst[i + 1] + lb + Translate.get(" Structure [Size ") + length + " bytes]\n");
					// Always load the hex values as continuous bytes, not as PEM text.
					hexField.append(CBParse.bytes2HexSplit(b, 4, 74, true));
					hexField.setCaretPosition(0);
					// Now do asn1 decoding for the human readable contents
					if (format == 2) {
						// PEM elements pass their label type as the analysis hint; DER elements
						// always pass 1.
						res = asn1Decode(b, format, pemRes.pemType.get(i));
					} else {
						res = asn1Decode(b, format, 1);
					}
					cr = "\n";
				} else {
					hexField.setText(lb + Translate.get("Selected Element is empty"));
					asn1Field.setText(lb + Translate.get("Selected Structue is empty"));
				}
				lb = "\n";
			}
			i++;
		}
		// Print the summary of all containers
		addSummary(res);
		
		if (x509Count > 0)
			setButtons(true);
		// Print is enabled after any successful read, even when no certificate was found.
		print.setEnabled(true);
		infoField.setCaretPosition(0);
	}

	/**
	 * The info text is replaced, not appended, and each container's info lines follow its PEM
	 * label.
	 */
	private void addSummary(ASN1Print res) {
		// Print a header with the summary of results
		String s = "none";
		if (!suffix.isEmpty())
			s = suffix;
		infoField.setText(Translate.get("Suffix (extension): ") + s + "\n");
		// Print top summary		
		if (format == 1) {
			infoField.append(Translate.get("Type: DER") + "\n");
		} else {
			infoField.append(Translate.get("Type: PEM") + "\n");
			int no = pemRes.pemText.size();
			infoField.append(Translate.get("Number of PEM labels = ") + no + "\n");
		}		
		// Print a summary for certain components
		int i = 0;
		for (ASN1Container c: containers) {
			// may not be PEM
			List<String> sl = c.getInfo();
			if (format == 2) {
				String ts = pemRes.pemText.get(i);
				String test = An.type2Pem.get(pemRes.pemType.get(i));
				// A label matching the known name for its type, ignoring case, is printed alone;
				// otherwise the known name follows in brackets.
				if (!test.equalsIgnoreCase(ts)) {
					test = " (" + test + ")";
				} else {
					test = "";
				}
				infoField.append(An.numst[i+1] + " = " + ts + test + "\n");
			}
			for (String ts: sl) {
				infoField.append(ts + "\n");
			}	
			i++;
		}
	}

	private void viewCert(ASN1Container c) {
		X509Certificate cert = getCert(c);
		if (cert != null)
			new CertViewer(viewer, cert, "cert-details.html", App.CERT_VIEW);
	}

	/**
	 * Returns null when the container holds no X.509 certificate. With more than one, the chooser
	 * lists all loaded containers, not just this one.
	 */
	private X509Certificate getCert(ASN1Container c) {
		X509Certificate cert = null;
		int count = c.getX509Count();
		if(count == 0) // Not an ASN1 container holding certs.
			return cert;
		if (count > 1) {
			// Multiple certs
			cert = chooseCert();
		} else {
			// One cert
			cert = c.getX509(0);
		}
		return cert;
	}

	// Called on Quit
	private void quit() {
		dg.dispose();
	}

	// Decodes one element using a new ASN1Container each time.
	private ASN1Print asn1Decode(byte [] b, int type, int hint) {
		if (b == null)
			return null;
		// A fresh container per element, kept in the list before decoding so the summary and the
		// chooser see it.
		ASN1Container c = new ASN1Container(1, b);
		// Keep the container for the summary and cert selection
		containers.add(c);			
		// First do the asn1 decoding phase
		c.asn1Decode();
		// Now do the semantic decoding phase, e.g. keys, certificates, hashes, etc
		ASN1Print res = c.analyzeASN1(viewer, type, hint, "  ");
		// sum x509 counters
		x509Count += c.getX509Count();
		// Get the 'human' representation of this object from the container
		List<String> pl = c.printASN1();
		asn1Field.append(Translate.get("Structure: ") + c.toString() + "\n");
		for (String ts : pl) {
			asn1Field.append(ts);
		}
		asn1Field.setCaretPosition(0);
		return res;
	}

	/**
	 * Allow or disallow actions
	 * 
	 * @param b true to enable the buttons
	 */
	private void setButtons(boolean b) {
		importCert.setEnabled(b);
		viewCert.setEnabled(b);
		print.setEnabled(b);
		importCert.setEnabled(b);
	}

	/**
	 * Callers treat a null result as no selection and do nothing.
	 */
	private X509Certificate chooseCert() {
		CertChooser cc = new CertChooser(viewer, containers, "cert-import.html#view-multiple-certs");
		return cc.getSelected();
	}
}
