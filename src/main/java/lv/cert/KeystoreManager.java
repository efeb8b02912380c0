/*
 * A Swing dialog edits one Java keystore file: either the user's trusted CA store or the client
 * certificate store, chosen by the constructor's flag and located through the application
 * properties. The constructor opens the file, trying the default password first and then prompting
 * once, and fills a table from the store's aliases. Its buttons import or delete certificates,
 * import or export private keys, change the password, and create or delete the store file. Edits
 * change only the in-memory KeyStore and set the changed flag, and the file is written on OK or
 * when the user picks the update option on cancel. Static helpers open a client store, choose one
 * key entry, and point the JSSE keyStore system properties at that file or at a single-entry copy
 * of it.
 */
package lv.cert;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import lv.app.App;
import lv.app.Viewer;
import lv.asn1.ASN1Container;
import lv.asn1.An;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBDialog;
import lv.log.Log;
import lv.utils.DNUtils;
import lv.utils.FileUtils;
import lv.utils.SecurityUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class KeystoreManager extends CBDialog implements MouseListener, ListSelectionListener {

  /**
   * Static so that getKeyStoreCerts and the public openKS can show dialogs; each constructor
   * overwrites it, so those helpers use the owner of the most recently built dialog, or null
   * before any dialog exists.
   */
  private static Viewer viewer;
  private CBButton createKS, deleteKS;
  private CBButton viewCert;
  private CBButton addCert, deleteCert;
  private CBButton passwordButton;
  private CBButton importKeyButton, exportKeyButton;

  private KeyStore keystore = null;
  /**
   * Store password, used to open, store and protect key entries; replaced by the prompt in
   * openKeyStore or by changePassword, and reset to the default by deleteKS.
   */
  private char[] pw = "changeit".toCharArray();
  /**
   * Rebuilt by refreshView in the store's alias order, one table model row per element, so a model
   * row index is also an index into this list.
   */
  private final List<X509Info> certList = new ArrayList<X509Info>();

  private JScrollPane sp = null;
  private DefaultTableModel certTM = null;
  private JTable certTab = null;
  /**
   * Path read from the application properties; null means no store is configured yet, and only
   * Create KeyStore is usable.
   */
  protected String ksFile;
  /**
   * Model index of the selected row, or -1 when nothing is selected; read by every per-certificate
   * button.
   */
  private int row = -1;
  private SecurityFile loader = null;

  private final String COL_EXPIRY = Translate.get("Expiry");
  private final String COL_ISSUER = Translate.get("Issuer");
  private final String COL_SUBJECT = Translate.get("Subject");
  private final String COL_KEY = Translate.get("Key");
  private final String COL_CA = Translate.get("CA");
  private final String COL_ALIAS = Translate.get("Alias");
  private static final int WIDTH = 800;
  private static final int HEIGHT = 500;
  private static final int PW_WIDTH = 300;
  private static final int PW_HEIGHT = 320;
  /**
   * Set by every in-memory edit; doOK writes the file only when it is true, and doCancel asks
   * before discarding.
   */
  private boolean changed = false;
  private boolean client = false;

  public KeystoreManager(Viewer owner, boolean client, String helpTopic) {
    super(owner, Translate.get("User Trusted KeyStore Manager"), helpTopic);

    viewer = owner;
    setModalityType(DEFAULT_MODALITY_TYPE);
    if (client) {
      setTitle(Translate.get("Client Keystore Manager"));
      ksFile = App.appProps.getProperty("client.keystore");
    } else {
      ksFile = App.appProps.getProperty("user.cacerts");
    }
    this.client = client;
    display.makeHeavy();

    sp = new JScrollPane();
    // Opens the store before any button exists, so the keystore == null check further down sees
    // the result of this attempt.
    setupCertificateList();
    display.add(sp, 1, 1, 2, 14 / 2);

    display.makeLight();
    display.add(viewCert = new CBButton(Translate.get("View Certificate"), Translate
            .get("View certificate details.")), 3, 1);
    viewCert.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each per-certificate handler returns quietly when no row is selected.
        if (row == -1)
          return;
        X509Info cert = certList.get(row);
        if (cert == null)
          return;
        viewCurrentCert(cert);
      }
    });

    display.add(addCert = new CBButton(Translate.get("Import Certificate"), Translate
            .get("Add a new CA/Intermediate certificate or extract from a PKCS#12 (.p12 or .pfx) structure")), 3, 2);
    addCert.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        importCert();
      }
    });

    display.add(deleteCert = new CBButton(Translate.get("Delete Certificate"),
            Translate.get("Delete an unwanted or out of date certificate")), 3, 3);
    deleteCert.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (row == -1)
          return;
        X509Info cert = certList.get(row);
        if (cert == null)
          return;
        deleteCurrentCert(cert);
      }
    });

    display.add(passwordButton = new CBButton(Translate.get("Change Password"), Translate
            .get("Change the keystore password.")), 3, 4);
    passwordButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        changePassword();
      }
    });
    // The key import and export buttons exist only in client mode; enableButtons tests the same
    // flag before touching them, because otherwise the fields stay null.
    if (client) {
      addCert.setToolTipText(Translate.get("Add a User certificate or a PKCS#12 (.p12 or .pfx) structure"));
      display.add(importKeyButton = new CBButton(Translate.get("Import Private Key"), Translate
              .get("Match a PKCS#8 private key with a certificate")), 3, 5);
      importKeyButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (row == -1)
            return;
          X509Info cert = certList.get(row);
          if (cert == null)
            return;
          importKey(cert);
        }
      });
      display.add(exportKeyButton = new CBButton(Translate.get("Export Private Key"), Translate
              .get("Export the PKCS#8 private key matching a certificate")), 3, 6);
      exportKeyButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (row == -1)
            return;
          X509Info cert = certList.get(row);
          if (cert == null)
            return;
          exportKey(cert);
        }
      });
    }
    buttonPanel.add(createKS = new CBButton(Translate.get("Create KeyStore"), Translate
            .get("Create User's Trusted Keystore.")), 0);
    if (client)
      createKS.setToolTipText(Translate.get("Create Client Certificate Keystore."));
    createKS.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        createKS();
      }
    });

    buttonPanel.add(deleteKS = new CBButton(Translate.get("Delete KeyStore"), Translate
            .get("Delete this keystore.")), 0);
    deleteKS.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        deleteKS();
      }
    });

    // No configured path: every button is disabled except Create KeyStore, which enableButtons
    // never changes.
    if (ksFile == null) {
      enableButtons(false);
    } else {
      // A path is configured, so creating another store is not offered.
      createKS.setEnabled(false);
      // A store that could not be opened (its password prompt cancelled) can only be deleted.
      if (keystore == null) {
        enableButtons(false);
        deleteKS.setEnabled(true);
      }
    }
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    setSize(WIDTH, HEIGHT);
    StdUtils.center(this, owner);
    setVisible(true);
  }

  /**
   * Leaves Create KeyStore alone; callers set it to the opposite state themselves.
   */
  private void enableButtons(boolean state) {
    deleteKS.setEnabled(state);
    viewCert.setEnabled(state);
    addCert.setEnabled(state);
    deleteCert.setEnabled(state);
    passwordButton.setEnabled(state);
    if (client) {
      importKeyButton.setEnabled(state);
      exportKeyButton.setEnabled(state);
    }
  }

  private void changePassword() {
    // The dialog receives the current password so it can check the "old password" field against
    // it.
    PasswordDialog pd = new PasswordDialog(viewer, pw, "keystore-trusted.html");
    if (pd.isOK() && pd.getPassword() != null) {
      // Key entries are protected by the store password, so they take the new one too.
      try {
        // Only entries marked as keys in certList are rewritten; certificate entries carry no
        // password of their own.
        for (X509Info info : certList)
          if (info.key)
            keystore.setKeyEntry(info.alias, keystore.getKey(info.alias, keyPassword(keystore, info.alias, pw)),
                    pd.getPassword(), keystore.getCertificateChain(info.alias));
      } catch (Exception e) {
        StdUtils.errorLog(viewer, Translate.get("Error changing the key password."), e);
        return;
      }
      // The new password is adopted only after every key entry was re-stored, and reaches the file
      // on the next doOK.
      pw = pd.getPassword();
      changed = true;
    }
  }

  /**
   * Lets the user pick a directory and creates an empty store in it, named clientks in client mode
   * and cacerts otherwise.
   */
  private void createKS() {
    File f = null;
    if (client) {
      f = StdUtils.chooseDirectory(viewer, App.appProps.getProperty("cert.dir"), Translate
              .get("Select Directory for Client KeyStore"));
      if (f == null)
        return;
      ksFile = f.toString() + File.separator + "clientks";
    } else {
      f = StdUtils.chooseDirectory(viewer, App.appProps.getProperty("cert.dir"), Translate
              .get("Select Directory for Trusted KeyStore (must have read permission for Java VM)"));
      if (f == null) {
        return;
      }
      ksFile = f.toString() + File.separator + "cacerts";
    }
    // The user may refuse to replace an existing file, which ends the action with nothing changed.
    if (!StdUtils.checkOverWrite(viewer, ksFile))
      return;

    if (!createKeyStore(ksFile))
      return;
    // The property is saved only after the empty file was written, so a failed write leaves the
    // configuration unchanged.
    if (client) {
      App.appProps.setProperty("client.keystore", ksFile);
    } else {
      App.appProps.setProperty("user.cacerts", ksFile);
    }
    enableButtons(true);
    createKS.setEnabled(false);
  }

  /**
   * Deletes the file after a confirmation; if the deletion is declined or fails, nothing else is
   * reset.
   */
  private void deleteKS() {
    if (!StdUtils.deleteFile(viewer, new File(ksFile),
        Translate.get(client ? "Delete Client KeyStore" : "Delete User's Trusted KeyStore"), true))
      return;
    certTM.setRowCount(0);
    row = -1;
    // Cleared so that cancelling afterwards does not offer to write back the store that was just
    // deleted.
    changed = false;
    pw = "changeit".toCharArray();
    if (client) {
      // Removing the property means the next dialog starts with no path and only Create enabled.
      App.appProps.remove("client.keystore");
    } else {
      App.appProps.remove("user.cacerts");
    }
    enableButtons(false);
    createKS.setEnabled(true);
  }

  /**
   * Builds an empty store of the platform default type (load with a null stream) and writes it at
   * once with the current password.
   */
  private boolean createKeyStore(String fn) {
    try {
      keystore = KeyStore.getInstance(KeyStore.getDefaultType());
      keystore.load(null, pw);
      FileOutputStream out = new FileOutputStream(ksFile);
      keystore.store(out, pw);
      out.close();
      return true;
    } catch (Exception e) {
      Log.log.severe("Failed to create User KeyStore: " + ksFile + " " + e.getMessage());
      return false;
    }
  }

  public void valueChanged(ListSelectionEvent e) {
    // Ignores intermediate events while a selection is still being dragged.
    if (e.getValueIsAdjusting())
      return;
    if (certTM.getRowCount() == 0) {
      row = -1;
      return;
    }
    // The table has a row sorter, so the view row is converted to the model row that matches
    // certList.
    row = certTab.convertRowIndexToModel(certTab.getSelectedRow());
  }

  public void mouseClicked(MouseEvent e) {
    // A double click opens the same viewer as the View Certificate button, for the row set by
    // valueChanged.
    if (e.getClickCount() == 2) {
      new CertViewer(viewer, certList.get(row).x509Cert, "cert-details.html", App.CERT_VIEW);
    }
  }

  public void mousePressed(MouseEvent e) {

  }

  public void mouseReleased(MouseEvent e) {

  }

  public void mouseEntered(MouseEvent e) {

  }

  public void mouseExited(MouseEvent e) {

  }

  public void doOK() {
    if (changed) {
      try {
        // On a failed write the method returns with changed still true and the dialog open;
        // doCancel relies on this.
        if (!writeKeyStore())
          return;
      } catch (Exception e) {
        StdUtils.errorLog(viewer, Translate.get("Error Saving KeyStore."), e);
        return;
      }
    }
    changed = false;
    super.doOK();
  }

  public void doCancel() {
    if (changed) {
      // Offered only when there are unsaved edits; without edits cancel closes straight away.
      String[] options = { Translate.get("Update Keystore"), Translate.get("Discard Changes")};
      int opt = JOptionPane.showOptionDialog(this, Translate.get("You have unsaved changes!"), Translate
              .get("Unsaved Changes"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options,
              options[0]);
      // Option 0 is "Update Keystore"; any other answer, including closing the prompt (-1),
      // discards the changes. A failed update leaves the dialog open with its changes.
      if (opt == 0) {
        doOK();
        if (changed)
          return;
      }
    }
    super.doCancel();
  }

  /**
   * For each loaded container that holds exactly one key, decodes the bytes as PKCS#8 and stores
   * them as a key entry under the certificate's alias.
   */
  private void loadKey(List<ASN1Container> lc, X509Info info) {
    KeyFactory factory = null;
    for (ASN1Container c : lc) {
      if (c.getKeyCount() > 0 && c.getKeyCount() == 1) {
        // only containers holding exactly one key are handled
        try {
          // An existing chain for the alias is kept; otherwise the chain becomes just the selected
          // certificate.
          Certificate[] certChain = keystore.getCertificateChain(info.alias);
          byte[] buffer = c.getKey(0).getBytes();
          PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);

          // The key factory is chosen by which algorithm identifier the container holds: RSA, DSA,
          // or one of the two elliptic-curve identifiers, both of which map to EC.
          if (c.oidContained(An.OID_RSA))
            factory = KeyFactory.getInstance("RSA");
          else if (c.oidContained(An.OID_DSA))
            factory = KeyFactory.getInstance("DSA");
          else if (c.oidContained(An.OID_ECC_256))
            factory = KeyFactory.getInstance("EC");
          else if (c.oidContained("1.3.132.0"))// SECG curves
            factory = KeyFactory.getInstance("EC");

          if (factory != null) {
            PrivateKey key = factory.generatePrivate(keySpec);
            if (certChain == null || certChain.length == 0) {
              certChain = new Certificate[1];
              certChain[0] = info.x509Cert;
            }
            // Key entries are protected by the store password.
            keystore.setKeyEntry(info.alias, key, pw, certChain);
            certChain = keystore.getCertificateChain(info.alias);
            refreshView();
            changed = true;
          } else {
            // An unrecognised key type stops the whole loop, so later containers are not tried.
            StdUtils.errorLog(viewer, Translate.get("Unrecognized Key Type - Not imported"), true);
            return;
          }
        } catch (Exception e) {
          // Any decode or store failure is reported and also stops processing the remaining
          // containers.
          StdUtils.errorLog(viewer, "Error importing key file.", e);
          return;
        }
      }
    }
  }

  /**
   * Asks for a key file, checks that it holds at least one key, and hands all its containers to
   * loadKey for the selected certificate's alias.
   */
  protected void importKey(X509Info certItem) {
    if (certItem == null || certItem.alias == null)
      return;
    loader = new SecurityFile(viewer, null, Translate.get("Load Key File"), App.FILE_SUFFIX_KEY);
    if (!loader.isOK())
      return;
    if (loader.getKeyCount() == 0) {
      StdUtils.errorLog(viewer, Translate.get("No key in file: ") + loader.getFileName(), true);
      return;
    }
    loadKey(loader.getContainers(), certItem);
  }

  /**
   * Reads the key with the store password and saves its encoded bytes.
   */
  protected void exportKey(X509Info info) {
    String error = null;
    try {
      if (info == null || info.x509Cert == null)
        return;
      // keyPassword picks the store password or the default one, whichever opens this entry.
      Key myKey = keystore.getKey(info.alias, keyPassword(keystore, info.alias, pw));
      // A null key means the alias is a plain certificate entry, so nothing is saved.
      if (myKey == null)
        return;
      byte[] data = myKey.getEncoded();
      if (data != null) {
        SecurityFile.saveBytes2File(viewer, data, null, Translate.get("Save Private Key"), 16, App.FILE_SUFFIX_KEY_ONLY);
      } else
        error = Translate.get("Unable to access encoded private key data");
    } catch (Exception e) {
      error = Translate.get("Key export fail:" + e.getMessage());
    }
    if (error != null)
      StdUtils.errorLog(viewer, error, true);
  }

  protected void viewCurrentCert(X509Info cert) {
    if (cert == null || cert.x509Cert == null)
      return;
    new CertViewer(viewer, cert.x509Cert, "cert-details.html", App.CERT_VIEW);
  }

  /**
   * Removes the alias after an OK confirmation; showConfirmDialog returns 0 for OK, and any other
   * answer, including closing the prompt, keeps the entry.
   */
  protected void deleteCurrentCert(X509Info certItem) {
    if (certItem == null)
      return;
    int delete = JOptionPane.showConfirmDialog(this,
            Translate.get("Delete certificate: ") + certItem.alias + "?", Translate.get("Confirm Certificate Deletion"),
            JOptionPane.OK_CANCEL_OPTION);
    if (delete != 0)
      return;
    if (keystore == null)
      StdUtils.errorLog(viewer, Translate.get("Internal Error: unable to find Certificate Keystore"));
    else {
      if (pw == null)
        return;
      try {
        keystore.deleteEntry(certItem.alias);
        refreshView();
        changed = true;
      } catch (KeyStoreException e) {
        StdUtils.errorLog(viewer, Translate.get("Error - unable to delete key: ") + certItem.alias
                + Translate.get("from key store "), e);
        // After a failed delete, the certificate is written back under the same alias so the table
        // and store keep an entry for it.
        try {
          keystore.setCertificateEntry(certItem.alias, certItem.x509Cert);
        } catch (Exception e1) {
          Log.log.log(Level.WARNING, "unable to recover key store.", e1);
        }
        return;
      }
    }
  }

  /**
   * Loads a certificate file, lets the user pick and accept one certificate, and adds it as a
   * trusted certificate entry.
   */
  private void importCert() {
    CertChooser cc = null;
    X509Info info = new X509Info();

    String msg = Translate.get("Import Certificate to User's Trusted Keystore");
    if (client)
      msg = Translate.get("Import Certificate to Client Keystore");

    loader = new SecurityFile(viewer, null, msg, App.FILE_SUFFIX_All_SECURITY);
    if (!loader.isOK())
      return;
    if (loader.getX509Count() == 0) {
      StdUtils.errorLog(viewer, Translate.get("No cert in file: ") + loader.getFileName(), true);
      return;
    }
    // With one container, a chooser is shown only if it holds several certificates; with several
    // containers the chooser lists the certificates of all of them.
    if (loader.size() == 1) {
      if (loader.getContainer(0).getX509Count() > 1) {
        cc = new CertChooser(viewer, loader.getContainer(0).getX509s(), loader.getContainer(0).getX509Infos(),
                "cert-import.html#view-multiple-certs");
        info.x509Cert = cc.getSelected();
        if (info.x509Cert == null)
          return;
      } else {
        info.x509Cert = loader.getContainer(0).getX509(0);
      }
      // Each path ends with a viewer in decide mode, and the import continues only if the user
      // accepts the certificate.
      CertViewer cv = new CertViewer(viewer, info.x509Cert, "cert-import.html", App.CERT_DECIDE);
      if (!cv.isAccepted())
        return;
    } else {
      cc = new CertChooser(viewer, loader.getContainers(), "cert-import.html#view-multiple-certs");
      info.x509Cert = cc.getSelected();
      if (info.x509Cert == null)
        return;
      CertViewer cv = new CertViewer(viewer, info.x509Cert, "cert-import.html", App.CERT_DECIDE);
      if (!cv.isAccepted())
        return;
    }
    if (info.x509Cert == null)
      return;
    info.subject = info.x509Cert.getSubjectX500Principal().getName();
    // The alias is the attribute value of the first RDN of the subject name as DNUtils splits it.
    info.alias = DNUtils.explodeFirstRDN(info.subject).attrStringValue;
    try {
      // On an alias clash, fixAlias asks for another name; a null answer cancels the import.
      if (keystore.containsAlias(info.alias)) {
        info.alias = SecurityUtils.fixAlias(viewer, info.alias);
        if (info.alias == null)
          return;
      }
      keystore.setCertificateEntry(info.alias, info.x509Cert);
      // In client mode, a key found in the same file can be bound to the alias just added, by
      // passing the whole file's containers to loadKey.
      if (client && loader.getKeyCount() > 0) {
        if (StdUtils.confirm(viewer, Translate.get("There is a Private Key in this file. Do you want to add it?"),
                Translate.get("Import Key"))) {
          loadKey(loader.getContainers(), info);
        }
      }
      refreshView();
      changed = true;
    } catch (KeyStoreException e) {
      StdUtils.errorLog(viewer, Translate.get("Unable to add cert: ") + info.alias + Translate.get(" from file"), e);
      return;
    }
  }

  /**
   * Rereads every alias from the store and rebuilds the table, so it must run after each change to
   * the store.
   */
  protected void refreshView() {

    certList.clear();
    certList.addAll(getKeyStoreCerts(keystore));
    certTM.setRowCount(0);
    X509Certificate cert;
    String[] ts = new String[4];

    for (X509Info ci : certList) {
      cert = ci.x509Cert;
      // Column 1 is always the expiry date; the meaning of columns 0 and 2 depends on the mode,
      // matching the headers built in setupCertificateListGUI.
      ts[1] = cert.getNotAfter().toString();
      if (client) {
        ts[0] = ci.subject;
        ts[2] = "No";
        if (ci.key)
          ts[2] = "Yes";
      } else {
        ts[0] = ci.issuer;
        // getBasicConstraints returns -1 for a certificate that is not a CA, so any other value
        // shows "Yes" in the CA column.
        int b = cert.getBasicConstraints();
        ts[2] = "Yes";
        if (b == -1)
          ts[2] = "No";
      }
      String alias = ci.alias;
      // Aliases shown as "N/A" are still used as null by the button handlers.
      if (alias == null)
        alias = "N/A";
      ts[3] = alias;
      certTM.addRow(ts);
    }
  }

  /**
   * Column headers are chosen by mode and must stay in the order that refreshView fills its row
   * array.
   */
  protected void setupCertificateListGUI() {
    if (client) {
      certTM = new DefaultTableModel(new String[] { COL_SUBJECT, COL_EXPIRY, COL_KEY, COL_ALIAS }, 0);
    } else
      certTM = new DefaultTableModel(new String[] { COL_ISSUER, COL_EXPIRY, COL_CA, COL_ALIAS }, 0);

    certTab = new JTable(certTM);
    certTab.setRowSelectionAllowed(true);
    certTab.setShowGrid(true);

    TableColumn col = null;
    col = certTab.getColumnModel().getColumn(0);
    col.setPreferredWidth(480);

    col = certTab.getColumnModel().getColumn(1);
    col.setPreferredWidth(200);

    col = certTab.getColumnModel().getColumn(2);
    col.setPreferredWidth(40);

    // Removing the default editor makes every cell read-only.
    certTab.setDefaultEditor(Object.class, null);
    certTab.addMouseListener(this);
    certTab.getSelectionModel().addListSelectionListener(this);
    sp.setViewportView(certTab);
    // Sorting reorders only the view, which is why valueChanged converts indexes back to the
    // model.
    certTab.setAutoCreateRowSorter(true);
  }

  /**
   * The table is built even when the store did not open, because deleteKS and createKS later work
   * on it.
   */
  protected void setupCertificateList() {
    keystore = openKeyStore(ksFile, true);
    setupCertificateListGUI();
    if (keystore != null)
      refreshView();
  }

  /**
   * Modal password change form: it checks the old password against the current one and the two new
   * entries against each other.
   */
  public class PasswordDialog extends CBDialog {
    public JPasswordField old, new1, new2;
    private boolean ok = false;
    /**
     * Holds the current password until OK succeeds, then the new one; getPassword returns
     * whichever is current.
     */
    private char[] pw = null;

    public PasswordDialog(Viewer owner, char[] pw, String help) {
      super(owner, Translate.get("Change the KeyStore Password."), help);
      this.pw = pw;
      setModalityType(DEFAULT_MODALITY_TYPE);
      addln(new JLabel(Translate.get("This screen allows you to enter")));
      addln(new JLabel(Translate.get("a new keystore password")));
      addln(new JLabel(" "));
      addln(new JLabel(Translate.get("Enter the old password")));
      addln(old = new JPasswordField());
      addln(new JLabel(Translate.get("The new Password") + ":"));
      addln(new1 = new JPasswordField());
      addln(new JLabel(Translate.get("Confirm the new Password") + ":"));
      addln(new2 = new JPasswordField());
      setSize(PW_WIDTH, PW_HEIGHT);
      StdUtils.center(this, owner);
      setVisible(true);
    }

    public void doOK() {
      // String.valueOf(char[]) turns both arrays into strings so their contents can be compared
      // with equals.
      String pw1 = String.valueOf(pw);
      String pw2 = String.valueOf(old.getPassword());
      if (!pw1.equals(pw2)) {
        JOptionPane.showMessageDialog(this, Translate.get("The old password is incorrect."), Translate
                .get("Password Error"), JOptionPane.ERROR_MESSAGE);
        return;
      }
      pw1 = String.valueOf(new1.getPassword());
      pw2 = String.valueOf(new2.getPassword());
      if (!pw1.equals(pw2)) {
        JOptionPane.showMessageDialog(this, Translate.get("The new and confirm passwords are not equal."), Translate
                .get("Password Error"), JOptionPane.ERROR_MESSAGE);
        return;
      }
      // Replaced only after both checks passed, and ok is set at the same point, so isOK() true
      // always comes with the new password.
      pw = new1.getPassword();
      ok = true;
      super.doOK();
    }

    public char[] getPassword() {
      return pw;
    }

    public boolean isOK() {
      return ok;
    }
  }

  /**
   * Builds one X509Info per alias, with its certificate, version, issuer, subject and serial
   * number, and a key flag for key entries.
   */
  public static List<X509Info> getKeyStoreCerts(KeyStore keystore) {
    try {
      List<X509Info> cl = new ArrayList<X509Info>();
      Enumeration<String> aliases = keystore.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        X509Info item = new X509Info(alias);
        // For a key entry, getCertificate returns the first certificate of its chain, so key
        // entries appear under their end certificate.
        item.x509Cert = (X509Certificate) keystore.getCertificate(alias);
        item.version = item.x509Cert.getVersion();
        item.issuer = item.x509Cert.getIssuerX500Principal().getName();
        item.subject = item.x509Cert.getSubjectX500Principal().getName();
        item.serial = item.x509Cert.getSerialNumber().toString();
        if (keystore.isKeyEntry(alias))
          item.key = true;
        cl.add(item);
      }
      return cl;
    } catch (Exception e) {
      // Any failure while reading one alias shows an error and makes the whole call return null.
      StdUtils.errorLog(viewer, Translate.get("Error reading certificate from keystore."), e);
    }
    return null;
  }

  /**
   * The first call tries pw as it stands; if that fails it calls itself once with first false,
   * which prompts for a password and does not retry again.
   */
  private KeyStore openKeyStore(String fn, boolean first) {
    if (fn == null)
      return null;
    char[] pass = null;
    String msg = null;
    if (first)
      pass = pw;
    else {
      if (client)
        msg = Translate.get("Enter the password for the Client KeyStore: ");
      else
        msg = Translate.get("Enter the password for the User's Trusted KeyStore: ");
      pass = StdUtils.getPassword(viewer, msg);
      // A cancelled prompt returns null, which the constructor turns into a dialog where only
      // Delete KeyStore is enabled.
      if (pass == null)
        return null;
      pw = pass;
    }
    // If the file opens, the password that worked remains in pw and is used for saving and for key
    // entries.
    KeyStore ks = openKS(pass, fn);
    if (ks == null && first)
      return openKeyStore(fn, false);
    return ks;
  }

  /**
   * Any failure, such as a missing file or a wrong password, is logged and reported as null.
   */
  private static KeyStore openKS(char[] pass, String fn) {
    if (fn == null)
      return null;
    try {
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      FileInputStream fis = new FileInputStream(fn);
      ks.load(fis, pass);
      fis.close();
      return ks;
    } catch (Exception e) {
      Log.log.severe("Failed to open Keystore at " + fn);
    }
    return null;
  }

  /**
   * Tries the default password, then prompts once; a null prompt result ends with null.
   */
  public static KeyStore openKS(String fn, boolean first) {
    char[] pass = null;
    if (first)
      pass = "changeit".toCharArray();
    else {
      pass = StdUtils.getPassword(viewer, Translate.get("Enter the password for the Client KeyStore: "));
    }
    if (pass == null)
      return null;
    KeyStore ks = openKS(pass, fn);
    if (ks == null && first)
      return openKS(fn, false);
    else if (ks == null && !first)
      // no retries
      return null;
    // The password that opened the store is published as the JSSE key store password, and
    // setupClientKS reads it back from there.
    System.setProperty("javax.net.ssl.keyStorePassword", new String(pass));
    return ks;
  }

  /**
   * Counts key entries and all entries; with no key entry it returns null and leaves the system
   * properties untouched.
   */
  public static String setupClientKS(Viewer viewer, String path) {
    if (path == null)
      return null;
    KeyStore ks = openKS(path, true);
    if (ks == null)
      return null;

    List<X509Info> li = getKeyStoreCerts(ks);
    int count = 0, certs = 0;
    String alias = null;
    for (X509Info info : li) {
      if (info.key) {
        alias = info.alias;
        count++;
      } else
        info.x509Cert = null; // for display
      certs++;
    }
    if (count == 0)
      return null;
    if (count == 1) {
      // Exactly one key and one entry in total: the file is used as it is. For example, one key
      // plus two trusted certificates gives count 1 and certs 3, so the code falls through and
      // copies only the key entry.
      if (certs == 1) { // one key - one cert in the file
        System.setProperty("javax.net.ssl.keyStore", path + "T");
        System.setProperty("javax.net.ssl.keyStore", path);
        return path;
      }
    }
    // With several keys the user picks one from a chooser; cancelling returns null.
    if (count > 1) {
      CertChooser cc = new CertChooser(viewer, li.toArray(new X509Info[li.size()]), "alias-select.html");
      X509Info info = cc.getSelectedInfo();
      if (info == null)
        return null;
      alias = info.alias;
    }
    // The copy goes into the directory of the configured client.keystore property, not necessarily
    // the directory of path.
    String fp = FileUtils.getDirectory(App.appProps.getProperty("client.keystore")) + File.separator + "tmpks";
    // The password comes from the system property set by openKS above, so the copy is protected by
    // the same password that opened the source store.
    if (!writeClientKS(fp, ks, alias, System.getProperty("javax.net.ssl.keyStorePassword").toCharArray()))
      return null;
    System.setProperty("javax.net.ssl.keyStore", fp + "T");
    System.setProperty("javax.net.ssl.keyStore", fp);
    return fp;
  }

  /**
   * Copies one entry into a new store protected by pass and writes it to kspath.
   */
  private static boolean writeClientKS(String kspath, KeyStore ks, String alias, char[] pass) {
    KeyStore newKS = null;
    try {
      // The entry is read before the output file is opened, so a read failure writes no file.
      KeyStore.Entry entry = ks.getEntry(alias, new KeyStore.PasswordProtection(keyPassword(ks, alias, pass)));
      newKS = KeyStore.getInstance(KeyStore.getDefaultType());
      newKS.load(null, pass);
      FileOutputStream out = new FileOutputStream(kspath);
      // The copied entry, key or not, is protected with the store password of the new store.
      newKS.setEntry(alias, entry, new KeyStore.PasswordProtection(pass));
      newKS.store(out, pass);
      out.close();
      return true;
    } catch (Exception e) {
      Log.log.warning("Error in keystore: " + e.getMessage());
      return false;
    }
  }

  /**
   * The password of the key entry under alias: the store password, or "changeit" for a key stored
   * before keys took the store password.
   */
  private static char[] keyPassword(KeyStore ks, String alias, char[] pass) throws GeneralSecurityException {
    // Tries the given password by reading the key; only an unrecoverable-key failure selects the
    // default password, and other errors are passed to the caller.
    try {
      ks.getKey(alias, pass);
      return pass;
    } catch (UnrecoverableKeyException e) {
      return "changeit".toCharArray();
    }
  }

  /**
   * Writes the whole in-memory store to ksFile with the current password, returning false after
   * reporting any failure.
   */
  private boolean writeKeyStore() {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(ksFile);
      keystore.store(fos, pw);
      fos.close();
      return true;
    } catch (Exception e) {
      StdUtils.errorLog(viewer, Translate.get("Error saving keystore.") + "\n"
              + Translate.get("(Probably an invalid password)"), e, true);
      // Closes the stream on error so the file handle is released even when store fails part way.
      if (fos != null)
        try {
          fos.close();
        } catch (IOException e1) {
          ;
        }
    }
    return false;
  }
}
