package lv.cert;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.log.Log;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * Show lists of certificates. Java Trust Anchors, Windows Root Certs, Windows Personal Certs.
 */
public class CertsDisplay implements MouseListener,ListSelectionListener {

  private JTabbedPane tp;

  /**
   * One table per tab, stored at the tab's index, so valueChanged can find the table of the
   * visible tab.
   */
  private List<JTable> tpi = new ArrayList<>();

  private DefaultTableModel jtam;
  private JTable            jtaTab;
  private JScrollPane       jta = null;
  private List<X509Certificate> jTa = new ArrayList<>();

  private DefaultTableModel wtam;
  private JTable            wtaTab;
  private JScrollPane       wta = null;
  private List<X509Certificate> wTa = new ArrayList<>();

  private DefaultTableModel wpcm;
  private JTable            wpcTab;
  private JScrollPane       wpc = null;
  private List<X509Certificate> wPc = new ArrayList<>();

  private String COL_EXPIRY = Translate.get("Expiry");
  private String COL_ISSUER = Translate.get("Issuer");
  private String COL_CA     = Translate.get("CA");

  private String COL_ALIAS = Translate.get("Alias");

  /**
   * One certificate list per tab, in tab order. Rows are added to each table in the same order as
   * its list, so a model row index is also the list index.
   */
  private List<List<X509Certificate>> certs = new ArrayList<>();

  private CBButton btnSave;
  private CBButton viewCert;
  private CBButton btnOK;
  private CBButton btnHelp;

  private CBPanel display;

  private Viewer viewer;

  private JDialog dg;

  private final String title = Translate.get("Display Certificates:");

  //window size
  private static final int HEIGHT = 500;
  private static final int WIDTH  = 800;

  /**
   * Model row of the last selection, not the view row, since the tables can be sorted.
   */
  private int row = 0;

  public CertsDisplay(Viewer viewer) {

    this.viewer = viewer;
    dg = new JDialog(viewer);
    dg.setTitle(title);
    // Modal, so setVisible(true) at the end of the constructor blocks until the dialog is
    // disposed.
    dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);

    display = new CBPanel();

    //make a JTabbedPane
    tp = new JTabbedPane();

    //java trust anchors
    jta = new JScrollPane();
    // The index passed must equal the tab's position, because tpi and certs are looked up by
    // tp.getSelectedIndex().
    tp.addTab(javaTrustedCerts(jta,0),jta);

    // The Windows store tabs, at indices 1 and 2, exist only when App.os is 0. Otherwise the
    // dialog has a single tab.
    if (App.os == App.OS_WINDOWS) {
      //windows rootcerts
      wta = new JScrollPane();
      tp.addTab(windowsRootCerts(wta,1),wta);

      //windows personal certs
      wpc = new JScrollPane();
      tp.addTab(windowsPersonalCerts(wpc,2),wpc);
    }

    // Each tab keeps its own selection, so row follows the tab now showing; -1 when it has none.
    tp.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        JTable tt = tpi.get(tp.getSelectedIndex());
        row = tt.getSelectedRow() == -1 ? -1 : tt.convertRowIndexToModel(tt.getSelectedRow());
      }
    });

    display.makeHeavy();
    display.addln(tp);  //add the tabbed pane
    display.makeLight();

    //SAVE CERT
    btnSave = new CBButton(Translate.get("Save Cert"), Translate.get("Save the selected X.509 Certificate to an external file."));
    btnSave.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Uses the row remembered by valueChanged for the tab now showing.
          if (row != -1)
            CertUtils.saveCert(viewer,certs.get(tp.getSelectedIndex()).get(row),null);
        }
      }
    );

    //VIEW CERT
    viewCert = new CBButton(Translate.get("View Cert"), Translate.get("View the selected X.509 certificate."));
    viewCert.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (row != -1)
            new CertViewer(viewer,certs.get(tp.getSelectedIndex()).get(row),"cert-details.html",App.CERT_VIEW);
        }
      }
    );

    //OK
    btnOK = new CBButton(Translate.get("OK"), Translate.get("Click to close window"));
    btnOK.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          quit();
        }
      }
    );

    JPanel buttonPanel = new JPanel();
    buttonPanel.add(btnSave);
    buttonPanel.add(viewCert);
    buttonPanel.add(btnOK);

    //HELP
    if (App.javaEight) {
      btnHelp = new CBButton(Translate.get("Help"),Translate.get("Click here for Help."));
      btnHelp.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "certs-viewer.html");
            App.helpViewer.setVisible(true);
          }
        }
      );

      buttonPanel.add(btnHelp);
    }

    display.add(buttonPanel);

    dg.getContentPane().add(display);
    dg.setSize(WIDTH,HEIGHT);
    StdUtils.center(dg, viewer);
    // All listeners and contents must be in place before this call, since a modal dialog blocks
    // here.
    dg.setVisible(true);
  }

  /**
   * List all currently available Java Trust Anchors.
   * @param sb   The scroll pane container
   * @return     The label to tag the tab
   */
  private String javaTrustedCerts(JScrollPane sb, int i) {

    // Only the Java tab has an Alias column. initTable sizes just the first three columns, which
    // every table has.
    jtam = new DefaultTableModel(new String[]{COL_ISSUER, COL_EXPIRY, COL_CA, COL_ALIAS}, 0);
    jtaTab = new JTable(jtam);
    // add(i, ...) needs i no larger than the list size, so the tabs are built in order 0, 1, 2.
    tpi.add(i,jtaTab);

    initTable(jtam, jtaTab);

    //JTable is put in a JScrollPane.
    sb.setViewportView(jtaTab);

    // Sorting reorders the view only. valueChanged converts back to model rows.
    jtaTab.setAutoCreateRowSorter(true);

    //read the trust anchors, returns total certificates listed
    int count = readJavaKeyStore(jtam,true);

    //save the list of x509 certs
    certs.add(jTa);

    //return the label to tag the tab in the parent
    return Translate.get("Java Trusted Anchors ") + "(" + count + ")";
  }


  /**
   * Read Java trusted anchors.
   * @param tm   The table model
   * @return     The number of certificates added to the list
   */
  private int readJavaKeyStore(DefaultTableModel tm, boolean first) {

    int count = 0;
    // Reusing ts across rows works because addRow copies the values into a new row.
    String[] ts = new String[4];
    char[] pw = null;

    //load keyStore
    if (first) {
      // First try the JDK's default truststore password. Any exception leads to exactly one retry
      // with a password from the user.
      pw = "changeit".toCharArray();
    }
    else {
      pw = StdUtils.getPassword(viewer,Translate.get("Enter the Java Trusted Keystore password:"));
    }
    try {

      FileInputStream is = new FileInputStream(App.javaTrustStore);
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(is, pw);

      // An empty truststore throws here too, so it also ends in the password prompt.
      PKIXParameters params = new PKIXParameters(ks);
      for (Iterator<TrustAnchor> it = params.getTrustAnchors().iterator(); it.hasNext();) {
        TrustAnchor ta = it.next();
        X509Certificate cert = ta.getTrustedCert();
        jTa.add(cert);
        ts[1] = cert.getNotAfter().toString();
        ts[0] = cert.getIssuerX500Principal().toString();
        // -1 means the certificate is not a CA. Any other value is the allowed path length, which
        // shows as "Yes".
        int b = cert.getBasicConstraints();
        ts[2] = "Yes";
        if (b == -1) {
          ts[2] = "No";
        }
        // null when no entry in the store matches this certificate.
        String alias = ks.getCertificateAlias(cert);
        if (alias == null) alias = "N/A";
        ts[3] = alias;
        jtam.addRow(ts);
        count++;
      }

      is.close();

      return count;
    }
    catch (Exception e) {

      //default password failed
      if (first) {
        //try again with a user supplied password
        return readJavaKeyStore(tm,false);
      }
      else {
        Log.log.warning("Error listing java trusted certificates: " + e.getMessage());
      }
      // A failed second attempt gives 0, so the tab reads "(0)".
      return 0;
    }
  }

  /**
   * List all currently available Window Trust Anchors.
   * @param sb   The scroll pane container
   * @return     The label to tag the tab
   */
  private String windowsRootCerts(JScrollPane sb, int i) {

    wtam = new DefaultTableModel(new String[]{COL_ISSUER, COL_EXPIRY, COL_CA}, 0);
    wtaTab = new JTable(wtam);
    tpi.add(i,wtaTab);

    initTable(wtam, wtaTab);

    //JTable is put in a JScrollPane.
    sb.setViewportView(wtaTab);

    wtaTab.setAutoCreateRowSorter(true);

    int count = 0;

    String[] ts = new String[3];

    //read the Windows root certificates
    try {
      // An OS-backed store with no file or password, hence load(null, null).
      KeyStore ks = KeyStore.getInstance("Windows-ROOT");
      ks.load(null, null);

      X509Certificate cert;
      for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
        String alias = en.nextElement();
        // Only trusted-certificate entries are listed. Key entries are skipped.
        if (ks.isCertificateEntry(alias)) {
          cert = (X509Certificate) ks.getCertificate(alias);
          wTa.add(cert);
          ts[1] = cert.getNotAfter().toString();
          ts[0] = cert.getIssuerX500Principal().toString();
          int b = cert.getBasicConstraints();
          ts[2] = "Yes";
          if (b == -1) {
            ts[2] = "No";
          }
          wtam.addRow(ts);
          count++;
        }
      }
    }
    catch (Exception e) {
      // After a failure the list is partial or empty. certs.add below still runs, so tab indices
      // stay aligned.
      Log.log.warning("Error listing Windows-ROOT certificates: " + e.getMessage());
    }

    //save the list of x509 certs
    certs.add(wTa);

    //return the label to tag the tab in the parent
    return Translate.get("Windows Trusted Anchors ") + "(" + count + ")";
  }


    /**
     * List all currently available Windows Personal Certificates.
     * @param sb   The scroll pane container
     * @return     The label to tag the tab
     */
    private String windowsPersonalCerts(JScrollPane sb, int i) {

      wpcm = new DefaultTableModel(new String[]{COL_ISSUER, COL_EXPIRY, COL_CA}, 0);
      wpcTab = new JTable(wpcm);
      tpi.add(i,wpcTab);

      initTable(wpcm, wpcTab);

      //JTable is put in a JScrollPane.
      sb.setViewportView(wpcTab);

      wpcTab.setAutoCreateRowSorter(true);

      int count = 0;

      String[] ts = new String[3];

      //read the Windows personal certificates
      try {
        KeyStore ks = KeyStore.getInstance("Windows-MY");
        ks.load(null, null);

        X509Certificate cert;
        for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
          String alias = en.nextElement();
          // Personal certificates usually come with their private keys, as key entries.
          if (ks.isCertificateEntry(alias) || ks.isKeyEntry(alias)) {
            cert = (X509Certificate) ks.getCertificate(alias);
            wPc.add(cert);
            ts[1] = cert.getNotAfter().toString();
            ts[0] = cert.getIssuerX500Principal().toString();
            int b = cert.getBasicConstraints();
            ts[2] = "Yes";
            if (b == -1) {
              ts[2] = "No";
            }
            wpcm.addRow(ts);
            count++;
          }
        }
      }
      catch (Exception e) {
        Log.log.warning("Error listing Windows-MY certificates: " + e.getMessage());
      }

      //save the list of x509 certs
      certs.add(wPc);

      //return the label to tag the tab in the parent
      return Translate.get("Windows Personal Certificates ") + "(" + count + ")";
    }

  /**
   * Shared setup for all three tables: selection, grid, widths, and the listeners that drive row.
   */
  private void initTable(DefaultTableModel model, JTable table) {

    table.setRowSelectionAllowed(true);
    table.setShowGrid(true);


    //set column widths
    TableColumn col = null;

    col = table.getColumnModel().getColumn(0);
    col.setPreferredWidth(560);

    col = table.getColumnModel().getColumn(1);
    col.setPreferredWidth(200);

    col = table.getColumnModel().getColumn(2);
    col.setPreferredWidth(40);

    //not editable
    table.setDefaultEditor(Object.class, null);

    //listen for double click
    table.addMouseListener(this);

    //listen for selections
    table.getSelectionModel().addListSelectionListener(this);
  }

  /**
   * Remember the model row of the selection in the current tab.
   */
  public void valueChanged(ListSelectionEvent e) {

    // Ignore intermediate events while a selection is still being dragged.
    if (e.getValueIsAdjusting()) return;

    // Looks up the visible tab's table rather than the event source; only that table can be
    // clicked.
    JTable tt = tpi.get(tp.getSelectedIndex());
    row = tt.convertRowIndexToModel(tt.getSelectedRow());
  }


  /**
   * MouseListener.
   */
  public void mouseClicked(MouseEvent e) {

    // The first click has already selected the row, so row points at the double-clicked
    // certificate.
    if (e.getClickCount() == 2) {
      new CertViewer(viewer,certs.get(tp.getSelectedIndex()).get(row),"cert-details.html",App.CERT_VIEW);
    }
  }
  public void mousePressed(MouseEvent e) {}
  public void mouseReleased(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}


  private void quit() {
    dg.dispose();
  }
}
