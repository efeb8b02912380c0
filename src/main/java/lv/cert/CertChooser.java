/*
 * Shows a modal Swing dialog that lists X.509 certificates in a sortable, read-only table and
 * records which one the user picks. Each constructor fills two parallel lists, certificates and
 * their info records, then calls setupDialog, which builds the table rows from the info list and
 * blocks on setVisible until the dialog is disposed. Selection changes store a model row index.
 * Double-click or OK disposes the dialog, while Cancel or closing the window resets the index to
 * -1. Once the constructor returns, getSelected and getSelectedInfo read both lists at that index.
 */
package lv.cert;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import lv.app.App;
import lv.app.Viewer;
import lv.asn1.ASN1Container;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class CertChooser implements MouseListener,ListSelectionListener,WindowListener {
  private JDialog dialog = null;
  private CBPanel display = null;
  private JScrollPane scrollPane = null;
  /**
   * Dialog size in pixels; the four preferred column widths below add up to WIDTH.
   */
  private final static int HEIGHT = 300, WIDTH = 560;
  private JButton btnOK, btnHelp, btnCancel;

  private String COL_SUBJECT = Translate.get("Subject");
  private String COL_ISSUER = Translate.get("Issuer");
  private String COL_CA = Translate.get("CA");
  private String COL_KEY = Translate.get("KEY");
  private String COL_ALIAS = Translate.get("Alias");
  private String COL_SERIAL = Translate.get("Serial");
  private DefaultTableModel tableModel = null;
  private JTable table = null;
  /**
   * Holds the single table at index 0, which is where valueChanged reads the selected row from.
   */
  private List<JTable> tables = new ArrayList<>();

  /**
   * Model index of the chosen row, shared by all listeners and both getters; -1 means nothing
   * chosen, so the getters return null.
   */
  private int row = -1;
  private List<X509Certificate> x509s = new ArrayList<>();
  private List<X509Info> x509Infos = new ArrayList<>();
  /**
   * Set only by the alias constructor before setupDialog runs, and switches the columns to Alias
   * and KEY instead of Issuer and CA.
   */
  private boolean alias = false;

  /**
   * The certificate array is copied into x509s while the info list is used as given, so a row
   * index picks entries from both at the same position.
   */
  public CertChooser(Viewer viewer,X509Certificate[] certs,List<X509Info> infos,final String help){
    for(X509Certificate cert : certs){
      x509s.add(cert);
    }
    x509Infos = infos;
    setupDialog(viewer,help);
  }

  public CertChooser(Viewer viewer,List<ASN1Container> containers,final String help){
    for(ASN1Container container : containers){
      if(container.getX509Count()>0){
        X509Certificate[] certs = container.getX509s();
        List<X509Info> infos = container.getX509Infos();
        // infos are indexed per container
        int i=0;
        for(X509Certificate certificate : certs){
          x509s.add(certificate);
          x509Infos.add(infos.get(i));
          i++;
        }
      }
    }
    setupDialog(viewer,help);
  } // CertChooser

  public CertChooser(Viewer viewer, X509Info[] aliasInfos,final String help){
    alias = true;
    // Entries without a certificate are left out of both lists, so the two stay aligned.
    int i=0;
    for(X509Info info : aliasInfos){
      if(info.x509Cert!=null){
        x509s.add(info.x509Cert);
        x509Infos.add(aliasInfos[i]);
      }
      i++;
    }
    setupDialog(viewer,help);
  }

  private void setupDialog(Viewer viewer,final String help){
    dialog = new JDialog(viewer);
    dialog.addWindowListener(this);
    dialog.setTitle(Translate.get("Double Click to select the required Certificate"));
    // Because the dialog is modal, setVisible(true) at the end of this method does not return
    // until quit disposes it; only then can the caller read the selection.
    dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);

    display = new CBPanel();
    scrollPane = new JScrollPane();

    btnOK = new CBButton(Translate.get("OK"),Translate.get("Close window and action selected certificate."));
    btnOK.addActionListener( new java.awt.event.ActionListener() { public void actionPerformed(ActionEvent e) { quit(); }});
    btnCancel = new CBButton(Translate.get("Cancel"),Translate.get("Terminate with no certificate selected."));
    // Clearing row before disposing makes both getters return null.
    btnCancel.addActionListener( new java.awt.event.ActionListener() { public void actionPerformed(ActionEvent e) { row=-1; quit(); }});
    JPanel buttonPanel = new JPanel();
    buttonPanel.add(btnOK);
    buttonPanel.add(btnCancel);
    // The Help button is added only when App.javaEight is set; it opens the help viewer on a file
    // URL built from the help directory plus the given page name.
    if(App.javaEight) {
      btnHelp = new CBButton(Translate.get("Help"),Translate.get("Help for Select Cert."));
      buttonPanel.add(btnHelp);
      btnHelp.addActionListener( new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) {
          App.helpViewer.loadURL("file:///" + App.userHelpDirectory + help);
          App.helpViewer.setVisible(true);
        }});
      buttonPanel.add(btnHelp);
    }

    if(alias){
      tableModel = new DefaultTableModel(new String[] { COL_SUBJECT, COL_ALIAS, COL_KEY, COL_SERIAL }, 0);
    } else {
      tableModel = new DefaultTableModel(new String[] { COL_SUBJECT, COL_ISSUER, COL_CA, COL_SERIAL }, 0);
    }
    table = new JTable(tableModel);
    table.setRowSelectionAllowed(true);
    table.setShowGrid(true);

    // Widths 224, 224, 28 and 84 fill the 560-pixel dialog; the narrow third column holds only Yes
    // or No.
    int n = 0;
    TableColumn col = null;
    col = table.getColumnModel().getColumn(n++);
    col.setPreferredWidth(224);
    col = table.getColumnModel().getColumn(n++);
    col.setPreferredWidth(224);
    col = table.getColumnModel().getColumn(n++);
    col.setPreferredWidth( 28);
    col = table.getColumnModel().getColumn(n++);
    col.setPreferredWidth( 84);
    // Without an editor the cells cannot be edited, so a double-click reaches mouseClicked instead
    // of opening a cell for editing.
    table.setDefaultEditor(Object.class, null);
    table.addMouseListener(this);
    table.getSelectionModel().addListSelectionListener(this);

    scrollPane.setViewportView(table);
    // Once sorting is on, view order can differ from model order, which is why valueChanged
    // converts the index.
    table.setAutoCreateRowSorter(true);

    for(X509Info info : x509Infos){
      if(info==null)
        continue;
      // Starting n at 1 fills columns 1 and 2 with alias/key or issuer/CA; subject and serial go
      // straight into columns 0 and 3.
      n=1;
      String[] rowValues = new String[4];
      if(alias){
        rowValues[n++] = info.alias;
        rowValues[n] = "No";
        if(info.key)
          rowValues[n]="Yes";
      }else{
        rowValues[n++] = info.issuer;
        rowValues[n] = "No";
        if(info.ca)
          rowValues[n]="Yes";
      }
      rowValues[0] = info.subject;
      rowValues[3] = info.serial;
      tableModel.addRow(rowValues);
    }
    tables.add(0,table);
    display.makeHeavy();
    display.addln(scrollPane);
    display.makeLight();
    display.add(buttonPanel);

    dialog.getContentPane().add(display);
    dialog.setSize(WIDTH,HEIGHT);
    StdUtils.center(dialog,viewer);
    dialog.setVisible(true);
  }


  /**
   * Closing from the window frame counts as Cancel.
   */
  public void windowClosing(WindowEvent e) {
    row=-1;
   }
  public void windowClosed(WindowEvent e) {
  }
  public void windowDeiconified(WindowEvent e) {
  }
  public void windowIconified(WindowEvent e) {
  }
  public void windowOpened(WindowEvent e) {
  }
  public void windowActivated(WindowEvent e) {
  }
  public void windowDeactivated(WindowEvent e) {
  }

  /**
   * Intermediate events fired while a selection is still being dragged are skipped, so only the
   * final selection is stored.
   */
  public void valueChanged(ListSelectionEvent e) {
    if(e.getValueIsAdjusting())
      return;
    row = table.convertRowIndexToModel(tables.get(0).getSelectedRow());
  }

  public void mouseClicked(MouseEvent e){
    // The first click of a double-click has already selected the row through valueChanged, so
    // quitting here keeps that row as the result.
    if(e.getClickCount()==2){
      quit();
    }
  }
  public void mousePressed(MouseEvent e){}
  public void mouseReleased(MouseEvent e){}
  public void mouseEntered(MouseEvent e){}
  public void mouseExited(MouseEvent e){}

  private void quit(){
    dialog.dispose();
  }

  /**
   * The index refers to x509s, which is kept in step with x509Infos for getSelectedInfo.
   */
  public X509Certificate getSelected(){
    if(row==-1) return null;
    return x509s.get(row);
  }

  public X509Info getSelectedInfo(){
    if(row==-1) return null;
    return x509Infos.get(row);
  }

}
