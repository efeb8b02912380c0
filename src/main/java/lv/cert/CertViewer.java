/*
 * Builds a modal dialog that describes one X.509 certificate and, in decide mode, records the
 * user's answer. The constructor builds two lists of text lines: details() reads fields through
 * the standard X509Certificate API, and asn1() decodes the raw DER through ASN1Container.
 * textPane() turns each list into a read-only scrolled text area for the two tabs. The button
 * listeners share one piece of state, the accepted flag, and dispose the dialog. Because the
 * dialog blocks in setVisible, isAccepted() is only meaningful after the constructor has returned.
 */
package lv.cert;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import lv.app.App;
import lv.app.Viewer;
import lv.asn1.ASN1Container;
import lv.asn1.An;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBParse;
import lv.commons.cbutil.CBPanel;
import lv.log.Log;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * Modal dialog showing one X.509 certificate: a details tab and an ASN.1 tab. In App.CERT_VIEW
 * mode it only shows the certificate; in App.CERT_DECIDE mode the user accepts or rejects it and
 * the caller reads the answer with isAccepted() once the constructor returns.
 */
public class CertViewer {

  private JDialog dg;
  private CBPanel display;
  private CBButton btnOK, btnReject, btnHelp;
  /**
   * Starts false; only the Accept/OK and Reject listeners write it, on the event thread, before
   * the dialog is disposed.
   */
  private boolean accepted = false;

  private static final int HEIGHT = 500;
  private static final int WIDTH  = 800;

  /**
   * Indexed by the bit position of the keyUsage BIT STRING as returned by getKeyUsage(), from bit
   * 0 digitalSignature to bit 8 decipherOnly.
   */
  private static final String[] KEY_USAGE = { "digitalSignature", "nonRepudiation", "keyEncipherment",
          "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };
  /**
   * Indexed by the GeneralName tag number that getSubjectAlternativeNames() puts first in each
   * entry, from 0 otherName to 8 registeredID.
   */
  private static final String[] SAN_TYPE = { "Other Name", "Email", "DNS", "X.400 Address", "Directory Name",
          "EDI Party Name", "URI", "IP Address", "Registered ID" };

  /**
   * @param viewer the owner window, may be null
   * @param cert   the certificate, may be null (then the dialog says so)
   * @param help   help page shown by the Help button
   * @param mode   App.CERT_VIEW or App.CERT_DECIDE
   */
  public CertViewer(Viewer viewer, X509Certificate cert, final String help, int mode) {
    dg = new JDialog(viewer);
    // Modal, so the constructor returns only after the dialog is closed.
    dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
    if (mode == App.CERT_DECIDE)
      dg.setTitle(Translate.get("Accept Certificate?"));
    else
      dg.setTitle(Translate.get("Certificate Details"));

    display = new CBPanel();
    if (mode == App.CERT_DECIDE)
      display.addln(new JLabel(Translate.get("Check the certificate below. Do you accept it?")));

    // Both tab texts are built before the dialog is shown. details() and asn1() catch their own
    // errors, so the dialog still opens for a certificate that cannot be decoded.
    JTabbedPane tp = new JTabbedPane();
    tp.addTab(Translate.get("Details"), textPane(details(cert)));
    tp.addTab(Translate.get("ASN.1 View"), textPane(asn1(cert)));
    display.makeHeavy();
    display.addln(tp);
    display.makeLight();

    JPanel buttonPanel = new JPanel();
    if (mode == App.CERT_DECIDE) {
      btnOK = new CBButton(Translate.get("Accept"), Translate.get("Accept this certificate."));
      btnReject = new CBButton(Translate.get("Reject"), Translate.get("Reject this certificate."));
      // Reject exists only in decide mode, so btnReject stays null in view mode; the null check
      // before it is added to the panel relies on this.
      btnReject.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          accepted = false;
          dg.dispose();
        }
      });
    }
    else
      btnOK = new CBButton(Translate.get("OK"), Translate.get("Close window."));
    btnOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Accept, or OK in view mode, where the answer is not read.
        accepted = true;
        dg.dispose();
      }
    });
    buttonPanel.add(btnOK);
    if (btnReject != null)
      buttonPanel.add(btnReject);
    // Help is offered only when App.javaEight is set; the page loaded is the help name passed in,
    // appended to the user help directory as a file URL.
    if (App.javaEight) {
      btnHelp = new CBButton(Translate.get("Help"), Translate.get("Click here for Help."));
      btnHelp.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          App.helpViewer.loadURL("file:///" + App.userHelpDirectory + help);
          App.helpViewer.setVisible(true);
        }
      });
      buttonPanel.add(btnHelp);
    }
    display.add(buttonPanel);

    dg.getContentPane().add(display);
    dg.setSize(WIDTH, HEIGHT);
    StdUtils.center(dg, viewer);
    // Closing the window leaves accepted false, i.e. rejected.
    dg.setVisible(true);
  }

  /**
   * @return true when the user pressed Accept (OK in view mode)
   */
  public boolean isAccepted() {
    return accepted;
  }

  private JScrollPane textPane(List<String> lines) {
    JTextArea ta = new JTextArea();
    ta.setEditable(false);
    for (String s : lines)
      ta.append(s + "\n");
    // The appends leave the caret at the end; moving it to 0 makes the text open scrolled to the
    // first line.
    ta.setCaretPosition(0);
    JScrollPane sp = new JScrollPane(ta);
    sp.setPreferredSize(new Dimension(310, 60));
    return sp;
  }

  private List<String> details(X509Certificate cert) {
    List<String> l = new ArrayList<>();
    if (cert == null) {
      l.add(Translate.get("No certificate available."));
      return l;
    }
    try {
      l.add(Translate.get("Subject: ") + cert.getSubjectX500Principal().getName());
      l.add(Translate.get("Issuer: ") + cert.getIssuerX500Principal().getName());
      l.add(Translate.get("Version: ") + cert.getVersion());
      // The serial is shown in decimal and then in hex, e.g. 255 gives "255 (0xff)".
      l.add(Translate.get("Serial Number: ") + cert.getSerialNumber() + " (0x" + cert.getSerialNumber().toString(16) + ")");
      l.add(Translate.get("Valid From: ") + cert.getNotBefore());
      l.add(Translate.get("Valid To: ") + cert.getNotAfter());
      // Expiry is tested first. At exactly notAfter or notBefore neither strict comparison holds,
      // so those moments count as valid.
      Date now = new Date();
      if (now.after(cert.getNotAfter()))
        l.add(Translate.get("Validity: EXPIRED"));
      else if (now.before(cert.getNotBefore()))
        l.add(Translate.get("Validity: NOT YET VALID"));
      else
        l.add(Translate.get("Validity: Valid"));
      l.add(Translate.get("Signature Algorithm: ") + cert.getSigAlgName() + " (" + cert.getSigAlgOID() + ")");
      PublicKey pk = cert.getPublicKey();
      // Key size: RSA uses the modulus bit length, EC the bit length of the curve order, and DSA
      // the bit length of the prime p. Other key types keep 0, and no size is printed.
      int bits = 0;
      if (pk instanceof RSAKey)
        bits = ((RSAKey) pk).getModulus().bitLength();
      else if (pk instanceof ECKey)
        bits = ((ECKey) pk).getParams().getOrder().bitLength();
      else if (pk instanceof DSAKey)
        bits = ((DSAKey) pk).getParams().getP().bitLength();
      l.add(Translate.get("Public Key: ") + pk.getAlgorithm() + (bits > 0 ? " " + bits + " bits" : ""));
      // getBasicConstraints() gives -1 for a non-CA, Integer.MAX_VALUE for a CA with no path
      // length limit, and otherwise the limit itself.
      int bc = cert.getBasicConstraints();
      if (bc == -1)
        l.add(Translate.get("CA: No"));
      else if (bc == Integer.MAX_VALUE)
        l.add(Translate.get("CA: Yes"));
      else
        l.add(Translate.get("CA: Yes, path length ") + bc);
      boolean[] ku = cert.getKeyUsage();
      if (ku != null) {
        StringBuilder sb = new StringBuilder();
        // Bounded by both lengths, since the returned array may be longer than the nine known
        // names. For example, [true, false, true] gives "digitalSignature, keyEncipherment".
        for (int i = 0; i < ku.length && i < KEY_USAGE.length; i++)
          if (ku[i])
            sb.append(sb.length() > 0 ? ", " : "").append(KEY_USAGE[i]);
        l.add(Translate.get("Key Usage: ") + sb);
      }
      List<String> eku = cert.getExtendedKeyUsage();
      if (eku != null) {
        l.add(Translate.get("Extended Key Usage:"));
        for (String oid : eku)
          l.add("  " + An.printNameFromOID(oid));
      }
      // Each entry is a two-element list of an Integer type and a value. The value is a String for
      // most types and a byte[] for encoded ones; a byte[] is printed as lower-case hex.
      Collection<List<?>> san = cert.getSubjectAlternativeNames();
      if (san != null && san.size() > 0) {
        l.add(Translate.get("Subject Alternative Names:"));
        for (List<?> gn : san) {
          int type = (Integer) gn.get(0);
          String label = (type >= 0 && type < SAN_TYPE.length) ? SAN_TYPE[type] : String.valueOf(type);
          Object value = gn.get(1);
          l.add("  " + label + ": " + (value instanceof byte[] ? CBParse.bytes2Hex((byte[]) value).toLowerCase() : value));
        }
      }
      // Both fingerprints hash the complete DER encoding of the certificate, not just its public
      // key.
      byte[] enc = cert.getEncoded();
      l.add(Translate.get("SHA-1 Fingerprint: ") + fingerprint(MessageDigest.getInstance("SHA-1").digest(enc)));
      l.add(Translate.get("SHA-256 Fingerprint: ") + fingerprint(MessageDigest.getInstance("SHA-256").digest(enc)));
    }
    catch (Exception e) {
      // A failure part way through keeps the lines already built and adds one error line after
      // them.
      Log.log.warning("Certificate display error: " + e.getMessage());
      l.add(Translate.get("Certificate decode error: ") + e.getMessage());
    }
    return l;
  }

  /** Upper-case hex, the bytes separated by colons. */
  private static String fingerprint(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++)
      sb.append(i > 0 ? ":" : "").append(CBParse.byte2Hex(b[i]));
    return sb.toString();
  }

  private List<String> asn1(X509Certificate cert) {
    List<String> l = new ArrayList<>();
    // With no certificate this tab stays empty; the details tab carries the "No certificate
    // available." message.
    if (cert == null)
      return l;
    try {
      ASN1Container c = new ASN1Container(3, cert.getEncoded());
      c.asn1Decode();
      l.add(Translate.get("Structure: ") + c.toString());
      // printASN1 lines already end with a line break
      for (String s : c.printASN1())
        l.add(s.endsWith("\n") ? s.substring(0, s.length() - 1) : s);
    }
    catch (Exception e) {
      // Any decode failure adds this line after whatever lines were already collected.
      Log.log.warning("Certificate ASN.1 error: " + e.getMessage());
      l.add(Translate.get("Invalid DER Format - no ASN.1"));
    }
    return l;
  }
}
