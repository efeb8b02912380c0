package lv.editors;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import lv.app.App;
import lv.app.Viewer;
import lv.asn1.ASN1Container;
import lv.cert.CertUtils;
import lv.cert.CertViewer;
import lv.cert.CertsDisplay;
import lv.cert.SecurityFile;
import lv.commons.cbutil.CBAction;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.commons.cbutil.CBParse;
import lv.ldap.Attr;
import lv.pods.EditorInfo;
import lv.table.TableAttribute;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 *<p> Subject: CertEditor.java </p>
 *<p> Description: A CertEditor specialization class for binary attributes: <br>
*/

public class CertEditor implements BinaryEditors, Editors {

    private JTextArea hexField, asn1Field;
    private CBButton btnLoad, btnSave, btnDelete, viewCert, allCerts,
    btnReset, btnOK, btnCancel, btnHelp;
    private CBPanel display;
    private byte[] bytes;
    private Viewer viewer;
    private JDialog dg;
    private TableAttribute av = null;
    private boolean viewOnly = false;
    private Attr attr = null;
    private String attrName = null;  //short name  like "userCert"
    private int index  = 0; //in case this is multi value
    private byte[] value = null; //will be returned via getvalue when used in dialog
    private final String title = Translate.get("Certificate Editor: ");

    private final int PKCS12 = 12;
    private final int X509 = 3;
	private static final int HEIGHT = 800, WIDTH = 500;

    private int certContainer = PKCS12;
    private SecurityFile secFile = null;
    private int fileFilter = App.FILE_SUFFIX_ALL;
    private int containerFormat = 3;  //X.509 certificate, the type SecurityFile gives a certificate file

	/**
	 * User calls this to set the Viewer window for the editor.
	 * @params viewer
	 */
	public void setViewer(Viewer viewer)   {
		this.viewer = viewer;
	}

	/**
	 * User should call this to register the attributes objectIDs with the editor.
	 * @return : an EditorInfo object.
	 */
	public EditorInfo registerObjects() {
		EditorInfo ed = new EditorInfo();
		ed.editorType = EditorInfo.EDITOR_ATTRIBUTE;
		ed.editorSubType = EditorInfo.EDITOR_SPECIFIC;
		ed.objectIDs = new String[] {"1.3.6.1.4.1.1466.115.121.1.8", "1.3.6.1.4.1.1466.115.121.1.10", "userPKCS12"};
		return ed;
	}


	/**
	 * Edits a binary attribute given as a plain Attr.
	 * The table or panel class caller will set the display and
	 * get the value.
	 *@param Attr
     * @param String name
     * @param int index
	 */
	public void editAttribute(Attr attr, String name, int index) {
		this.attr = attr;
		this.attrName = name;
        analyzeName();
        this.index = index;
        // Clears the result of any earlier edit, so getValue returns null if the dialog is closed
        // without OK or Cancel.
        this.value = null;
        av = null;
		editStart();
	}

  //===============================================
  /**
   * Edits the value held by a TableAttribute.
   *@param tableAttribute
   */
  public void editAttribute(TableAttribute av) {
      this.av = av;
      attrName = av.getName();
      analyzeName();
      attr = av.attr;
      editStart();
  }

	//===============================================
	@SuppressWarnings("serial")
	private void editStart() {
		dg = new JDialog(viewer);
		dg.setTitle(title + attrName);
		// The dialog is modal, so setVisible at the end of editStart blocks until quit disposes
		// it, and editStart returns only after the user is done.
		dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		display = new CBPanel();
       	hexField = new JTextArea();
       	hexField.setEditable(false);
       	hexField.setLineWrap(true);

        JTabbedPane tp = new JTabbedPane();
        JScrollPane sp1 = new JScrollPane(hexField);
        sp1.setPreferredSize(new Dimension(310, 60));
        sp1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        asn1Field = new JTextArea();
        asn1Field.setEditable(false);
        JScrollPane sp2 = new JScrollPane(asn1Field);
        sp2.setPreferredSize(new Dimension(310, 60));
        sp2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		display.makeHeavy();
		display.addln(tp);
		display.makeLight();
        tp.addTab(Translate.get("Hex View"), sp1);
        tp.addTab(Translate.get("ASN.1 View"), sp2);

		btnLoad = new CBButton(Translate.get("Load"), Translate.get("Load an external file."));
		 btnLoad.addActionListener (new ActionListener() {
            public void actionPerformed ( ActionEvent e ) {
            	load();
            }
        });

		 btnSave = new CBButton(Translate.get("Save"), Translate.get("Save the data to an external file."));
		 btnSave.addActionListener (new ActionListener() {
            public void actionPerformed ( ActionEvent e ) {
            	save();
            }
        });

		 btnDelete = new CBButton(Translate.get("Delete"), Translate.get("Delete this attribute's content."));
		 btnDelete.addActionListener (new ActionListener() {
            public void actionPerformed ( ActionEvent e ) {
            	// Deleting only empties the working copy; OK then stores null through setValue.
            	bytes = null;
                displayData();
            }
        });

        viewCert = new CBButton(Translate.get("View Cert"), Translate.get("View this certificate."));
		 viewCert.addActionListener (new ActionListener() {
            public void actionPerformed ( ActionEvent e ) {
                if (bytes == null) return;
                switch(certContainer) {
                case PKCS12: 
                    readPKCS12(bytes, true);
                    break;
                default:
                    // A value that is not a certificate opens no viewer; its ASN.1 view tells why.
                    X509Certificate cert = CertUtils.loadX509Certificate(bytes);
                    if (cert != null) new CertViewer(viewer, cert, "cert-details.html", App.CERT_VIEW);
                }
            }
        });

        allCerts = new CBButton(Translate.get("All Certs"), Translate.get("View all system certificates."));
       allCerts.addActionListener (new ActionListener() {
           public void actionPerformed ( ActionEvent e ) {
             new CertsDisplay(viewer);
           }
       });

		 btnReset = new CBButton(Translate.get("Reset"), Translate.get("Reset to Original Value"));
		 btnReset.addActionListener (new ActionListener() {
            public void actionPerformed ( ActionEvent e ) {
            	// Reset reads the value again from av or attr, dropping any loaded file.
            	bytes = getValueToBeEdited();
                displayData();
            }
        });

        btnOK = new CBButton(Translate.get("OK"), Translate.get("Save changes to the attribute (must update server to be effective)."));
		 btnOK.addActionListener (new ActionListener() {
            public void actionPerformed ( ActionEvent e ) {
                saveValue();
            }
        });

        btnCancel = new CBButton(Translate.get("Cancel"), Translate.get("Exit without making changes."));
		 btnCancel.addActionListener (new ActionListener() {
            public void actionPerformed ( ActionEvent e ) {
                // Cancel still goes through setValue, with the bytes of the word "cancel", which the
                // table's cell editor takes as a cancel and answers by resetting the value.
                bytes = App.BINARY_CANCEL.getBytes();
                saveValue();
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(btnLoad);
        buttonPanel.add(btnSave);
        buttonPanel.add(btnDelete);
        buttonPanel.add(viewCert);
        buttonPanel.add(allCerts);
        buttonPanel.add(btnReset);
        buttonPanel.add(btnOK);
        buttonPanel.add(btnCancel);
        if (App.javaEight) {
            btnHelp = new CBButton(Translate.get("Help"), Translate.get("Help for Certificate Editor."));
            buttonPanel.add(btnHelp);

            btnHelp.addActionListener (new ActionListener() {
                public void actionPerformed ( ActionEvent e ) {
                    App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "editor-certs.html");
                    App.helpViewer.setVisible(true);
                }
            });
            buttonPanel.add(btnHelp);
        }
        display.add(buttonPanel);

        display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "enter");
        display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");

        display.getActionMap().put("enter", new MyAction(KeyEvent.VK_ENTER));
        display.getActionMap().put("escape", new MyAction(KeyEvent.VK_ESCAPE));

		dg.getContentPane().add(display);
		// With the constants this gives an 800 by 500 dialog.
		dg.setSize(WIDTH + 300, HEIGHT - 300);
		// The value is read and shown only after every component exists, because displayData
		// writes to dg, hexField and asn1Field.
		bytes = getValueToBeEdited();
		displayData();
		StdUtils.center(dg, viewer);  //center on main app window
		dg.setVisible(true);
		// A view-only mode set before this edit lasts until its dialog closes.
		viewOnly = false;
	}

  //===========================================================
  private class MyAction extends CBAction {
    public MyAction(int key) {
        super(key);
    }
    public void actionPerformed(ActionEvent e) {
        // Only Escape closes the dialog; Enter is bound to the same action but does nothing.
        if (getKey() == KeyEvent.VK_ESCAPE)
            quit();
        }
    }
  //===========================================================

    private void analyzeName() {
        // userPKCS12 gets the PKCS#12 file filter and container format, other names the defaults 0
        // and 3; the viewer shares one instance, so each edit sets them again.
        if (attrName.equalsIgnoreCase("UserPKCS12")) {
           fileFilter = App.FILE_SUFFIX_PKCS12;
           containerFormat = 2;
        }
        else {
           fileFilter = App.FILE_SUFFIX_ALL;
           containerFormat = 3;
        }
    }

	/**
	 * A TableAttribute takes precedence; the plain Attr is read at index only when av is null.
	 * Returns null when neither is set.
	 */
	private byte[] getValueToBeEdited() {
    	byte[] b = null;
    	if (av != null) {
    		//called in GUI mode -> will change TableAttribute value upon changes
    		b =av.getValue();
    	} else if (attr != null) {
    		b = attr.getValue(index);
    	}
    	return b;
    }

    /**
     * Allows passing the value once called editAttribute(av) via the attribute or via TableAttribute
     * A failover in case no TableAttribute is passed.
     * @param value
     */
    public void setValue(byte[] bytes) {
        // In view-only mode the edited value is dropped and nothing is written.
        if (viewOnly) return;
        if (av != null)
            av.setValue(bytes);
        else
            this.value = bytes;
    }

  //==========================================================
    public byte[] getValue() {
       if (av != null)
           return av.getValue();
       else
           return this.value;
    }

	protected void load() {
		secFile = new SecurityFile(viewer, null, null, fileFilter);
		if (!secFile.isOK()) return;
		int size = secFile.size();
		// Exactly one container must be in the file, and its type must equal containerFormat (2
		// for userPKCS12, otherwise 3).
		if (size == 0 || size > 1 || (size == 1 && secFile.getContainer(0).getType() != containerFormat)) { //format not match
			JOptionPane.showMessageDialog(viewer,
			Translate.get("The selected file is not valid for this attribute. Use Certificate Menu -> View Security File to check format."),
			Translate.get("Not Valid Format"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		bytes = secFile.getBytes(0);
		// Remembers the folder of the loaded file under cert.dir.
		App.appProps.setProperty("cert.dir", secFile.getParent());
        displayData();
	}

	private void displayData () {
		if (bytes != null) {
			setButtons(true);
            // View Cert opens userPKCS12 as PKCS12 and any other value as an X.509 certificate.
            if(attrName.equalsIgnoreCase("userPKCS12")) {
                certContainer = PKCS12;
            } else {
                certContainer = X509;
            }
			dg.setTitle(title + attrName + " [" + Translate.get("Size") + " " + bytes.length + " " + Translate.get("bytes") + "]");
			hexField.setText(CBParse.bytes2HexSplit(bytes, 4, 74, true));
            hexField.setCaretPosition(0);
			// The ASN.1 view uses the same container format that load checks against.
			asn1Decode(containerFormat);

		} else {
			setButtons(false);
			dg.setTitle(title + attrName + " (" + Translate.get("empty") + ")");
			
			hexField.setText("");
            asn1Field.setText("");
            hexField.setCaretPosition(0);
		}
	}

	private void saveValue() {
		setValue(bytes);
		quit();
	}
	
	protected void save() {
		if (bytes == null) return;
		SecurityFile.saveBytes2File(viewer, bytes, null, null, 3, App.FILE_SUFFIX_CERT);
	}

	public void setButtons(boolean enabled) {
		btnDelete.setEnabled(enabled);
		viewCert.setEnabled(enabled);
		btnSave.setEnabled(enabled);
	}

    //==================================================================================
    private void readPKCS12(byte[] bytes, boolean first) {
        X509Certificate cert = null;
        // The first attempt uses an empty password so unprotected files open without a prompt. A
        // null from the password dialog means the user gave up.
        char[] pw = "".toCharArray();  //first try with an empty password
        if (!first) {
            pw = StdUtils.getPassword(viewer, Translate.get("This structure requires a password to view, please enter it now:"));
            if (pw == null) return;
        }
        try {
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            p12.load(bis, pw);
            // Shows the first alias that holds a certificate; entries without one return null and
            // are skipped. If there is none, no viewer opens.
            Enumeration<String> e = p12.aliases();
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                cert = (X509Certificate)p12.getCertificate(alias);
                if (cert != null) break;
            }
            if (cert != null) new CertViewer(viewer, cert, "cert-details.html", App.CERT_VIEW);
        } catch (Exception e) {
            // Any failure on the first attempt retries once with a prompted password. The second
            // call has first set to false, so the recursion never goes deeper than one level.
            if (first) readPKCS12(bytes, false);
            else StdUtils.errorLog(viewer, "p12 cert error cause: ", e, true);
        }
    }

    /**
     * Closes the CertEditor dialog.
     */
    public void quit() {
        dg.dispose();
    }
    
    /**
	 *User calls this to put the editor in view or edit mode,
	 *default is edit mode.
     * @param viewOnly true for view mode
	 */
	public void viewOnly (boolean viewOnly)  {
		this.viewOnly = viewOnly;
	}

    //=====================================================
    private void asn1Decode(int type) {
        // Decoding errors are shown in the ASN.1 tab instead of being thrown, so a malformed value
        // still opens in the hex view.
        if (bytes == null) return;
        ASN1Container tlc = new ASN1Container(type, bytes);
        try {
            tlc.asn1Decode();
	        List<String> pl = tlc.printASN1();
	        asn1Field.setText(Translate.get("Container: " + tlc.toString() + "\n"));
	        for (String ts : pl)
	            asn1Field.append(ts);
            asn1Field.setCaretPosition(0);
        } catch (Exception e) {
            asn1Field.setText("Invalid Cert: " + e.getMessage());
        }
    }

}
