/*
 * Builds and runs the connection window: a tab of saved profiles in a sorted list, a Quick Connect
 * form, and child windows that create, edit, copy, rename and delete profiles. Each form widget
 * carries an Integer under the client property "key"; saveDialog walks a dialog's widget tree,
 * turns every tagged widget into a Properties entry, and validateProfile then checks that object
 * and prompts the user to fix bad values. A valid object either goes to connectProfile, which
 * hands it to ServerConnect, or to updateProfile, which stores it in App.profileList and writes a
 * ".profile" file. Instance flags such as savePW, userPass, rootPass, olcPass, rootDSE and
 * configDIT, and the shared text field references, are set while panels are built and changed by
 * listeners. validateProfile reads those flags, so it only gives correct answers for the panel
 * that was built most recently.
 */
package lv.gui;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import lv.app.App;
import lv.app.LDAPviewer;
import lv.app.Viewer;
import lv.connect.ServerConnect;
import lv.log.Log;
import lv.pods.ComboInfo;
import lv.pods.CredentialInfo;
import lv.utils.Base64;
import lv.utils.ConnectUtils;
import lv.utils.DNUtils;
import lv.utils.StdUtils;
import lv.utils.SwingUtils;
import lv.utils.Translate;

/****************************************************************************
The ConnectDialog class displays a list of all connection profiles. Panels
enable the creation and editing of these profiles. Connections are made
through this window, where connection details can be added to the Main
viewer window.
All the fields from the Connection File are displayed, validated and
saved.
@see lv.connect.ServerConnect
*/

public class ConnectDialog
{
   /**
    * Mode codes passed as t or type to connectionPanel and the tab builders. QUICK_CONNECT leaves
    * out the name and More DITs tabs, forces password entry on, and makes validateProfile return
    * before the rootDSE and secondary DIT checks. EDIT_PROFILE and RENAME_PROFILE build the same
    * tabs; NEW_PROFILE only changes the starting name.
    */
   private final int EDIT_PROFILE    = 0;
   private final int RENAME_PROFILE  = 1;
   private final int NEW_PROFILE     = 2;
   private final int QUICK_CONNECT   = 3;

   /**
    * Pixel sizes for the null layouts used throughout; every widget is placed with setBounds, so
    * changing one size can make neighbours overlap.
    */
   private final int WINDOW_WIDTH    = 550;
   private final int WINDOW_HEIGHT   = 350;
   private final int CONTROL_GAP     = 5;
   private final int TAB_HEIGHT      = 25;

   /**
    * EDIT_PANEL_HEIGHT is 230 + 25 + 5 = 260, and the edit window adds 65 for its button row and
    * frame, giving 325.
    */
   private final int EDIT_PANEL_HEIGHT = 230 + TAB_HEIGHT + CONTROL_GAP;
   private final int EDIT_WINDOW_HEIGHT = EDIT_PANEL_HEIGHT + 65;

   private final int BUTTON_HEIGHT   = 30;
   private final int BUTTON_WIDTH    = 150;
   private final int BUTTON_WIDE     = 85;
   private final int BUTTON_TOP      = 10;
   private final int VERTICAL_GAP    = 10;
   private final int BUTTON_GAP      = 10;
   private final int LIST_TOP        = 10;
   private final int LIST_LEFT       = 50;

   private final int PANEL_MIDDLE    = 100;
   private final int PANEL_WIDTH     = 540;
   private final int CONNECTION_PANEL_HEIGHT = 285;

   private final int TEXT_WIDTH      = 200;
   private final int TEXT_WIDTH_LONG = 300;
   private final int TEXT_WIDTH_SHORT = 50;
   private final int TEXT_WIDTH_PROTOCOL = 80;
   private final int TEXT_HEIGHT     = 23;

   private final int LABEL_WIDTH     = 80;
   private final int LABEL_WIDTH_SHORT = 50;
   private final int LABEL_WIDTH_VSHORT = 30;
   private final int LABEL_WIDTH_LONG = 100;
   private final int LABEL_WIDTH_VLONG = 120;

   private final int LDAP_OPTIONS_HEIGHT = 120;
   private final int OTHER_OPTIONS_HEIGHT = 100;
   /**
    * The panel heights follow LDAP_OPTIONS_HEIGHT (120): rootDSE 100, secondary DIT 130,
    * connection 110, security 110. moreDITs and connectDetails stack each panel directly under the
    * previous one using these heights.
    */
   private final int ROOTDSE_SECURITY_HEIGHT = LDAP_OPTIONS_HEIGHT - 20;
   private final int CONFIG_SECURITY_HEIGHT = LDAP_OPTIONS_HEIGHT + 10;
   private final int LDAP_CONNECTION_HEIGHT = LDAP_OPTIONS_HEIGHT - 10;
   private final int LDAP_SECURITY_HEIGHT = LDAP_OPTIONS_HEIGHT - 10;

   /**
    * Profile list box: 350 - 115 = 235 high and 550 - 200 = 350 wide.
    */
   private final int LIST_HEIGHT     = WINDOW_HEIGHT - 115;
   private final int LIST_WIDTH      = WINDOW_WIDTH - 200 ;

   /**
    * The column of profile buttons starts 10 pixels right of the list: 50 + 350 + 10 = 410.
    */
   private final int BUTTON_LEFT     = LIST_LEFT + LIST_WIDTH + 10;
   private JButton connect;
   private JButton cancel;
   private JButton help;

   private Border border;

   /**
    * View onto pList; only one name can be selected, and the Connect, Edit, Copy, Delete and
    * Rename actions all read that selection.
    */
   private JList<String> cl;
   private JScrollPane scrollBox;
   /**
    * The tab pane of connection fields. connectionPanel replaces it on every call, so after an
    * edit window opens it refers to that window's tabs, not the Quick Connect tabs.
    */
   private JTabbedPane qctp;
   private Properties targetConnection;
   /**
    * dg is the main connection window; edg is the edit window that is open now, and
    * promptUserError uses edg as the parent of its prompts.
    */
   private JDialog dg;
   private JDialog edg;
   private JPanel bp, p1, p2;
   private JTabbedPane btp;
   private JPanel panelDSE;
   private JPanel panelSecondary;

   private Viewer viewer;
   /**
    * Name of the profile being edited or renamed. New and Copy set it to "", which makes
    * updateProfile treat the save as a new name and skip deleting an old list entry, cache entry
    * or file.
    */
   private String savedName = "";
   private DefaultListModel<String> pList;

   private JTextField dsmlText;
   private JLabel dsmlLabel;
   /**
    * State shared by the listeners and validateProfile. userPass, rootPass and olcPass record
    * whether the selected access type for the user, rootDSE and secondary DIT needs a DN and
    * password. savePW records whether passwords are kept in the profile.
    */
   private boolean userPass = false;
   private boolean rootPass = false;
   private boolean olcPass = false;
   private boolean savePW = false;
   /**
    * useTLS and useLdaps together decide whether the TLS radio row is shown: either one alone
    * keeps it visible, and it is hidden only when both are false.
    */
   private boolean useTLS = false;
   private boolean useLdaps = false;
   private boolean rootDSE = false;
   private boolean configDIT = false;

   /**
    * References to the credential and TLS widgets of the panel built most recently. The listeners
    * created in connectOptions use the rootDSE and secondary fields, which moreDITs assigns later
    * in the same connectionPanel call.
    */
   private JTextField userDNText;
   private JPasswordField userPwText;
   private JComboBox<String> rootTypeCombo;
   private JTextField rootUserDNText;
   private JPasswordField rootPwText;
   private JComboBox<String> configTypeCombo;
   private JTextField configDNText;
   private JTextField configUserDNText;
   private JPasswordField configPwText;
   private JTextField ldapPort;
   private JLabel tlsLabel = null;
   private JRadioButton rbCheck;
   private JRadioButton rbAny;
   private JRadioButton rbUser;
   private JRadioButton rbKS;

   /**
    * Holds the connection made most recently; each connectProfile call replaces it.
    */
   private static ServerConnect serverConn;

/*****************************************************************************
 */
public ConnectDialog(final Viewer browser)
{
   // The viewer is the parent for the main dialog, the warning boxes and the password prompts.
   viewer = browser;
   border = BorderFactory.createLineBorder(Color.BLUE);
}  // end ConnectDialog()

/*****************************************************************************
 */
public void connectDialog(final List<Properties> connList)
{
   // A new window is built on every call, so the list and the forms always reflect App.profileList
   // and App.appProps as they are at that moment.
   dg = new JDialog(viewer);
   setEyeCandy(dg, Translate.get("LDAP/DSML Connection"), WINDOW_WIDTH, WINDOW_HEIGHT);

   bp = new JPanel();
   dg.getContentPane().add(bp);
   // basePanel has to run first: it creates btp and the Connect button, whose listener reads btp
   // and cl.
   btp = basePanel(bp);

   p1 = new JPanel();
   setupProfileList(p1, connList);
   p2 = new JPanel();
   // Quick Connect receives no profile, so each field starts from the application defaults in
   // App.appProps.
   connectionPanel(p2, null, QUICK_CONNECT);

   // The Profiles tab has to be added first. The Connect listener treats tab index 0 as Profiles
   // and any other index as Quick Connect.
   btp.addTab(Translate.get("Profiles"), p1);
   btp.addTab(Translate.get("Quick Connect"), p2);
   StdUtils.center(dg, viewer);
   dg.setVisible(true);
}  // end connectDialog()

/*****************************************************************************
 */
private JTabbedPane basePanel(JPanel panel)
{
   // With a null layout, every child must get explicit bounds or it stays invisible at size zero.
   panel.setLayout(null);
   JTabbedPane tp = new JTabbedPane();
   panel.add(tp);
   Insets insets = tp.getInsets();
   tp.setBounds(insets.left, insets.top, WINDOW_WIDTH, CONNECTION_PANEL_HEIGHT);

   // The button row sits just under the tab pane; Connect starts at 410 - 45 = 365 pixels from the
   // left edge.
   int vo = CONNECTION_PANEL_HEIGHT + insets.top;
   int ho = BUTTON_LEFT - 45 + insets.left;	// space out
   connect = new JButton(Translate.get("Connect"));
   connect.setToolTipText(Translate.get("Connect using the currently selected profile."));
   panel.add(connect);
   connect.setBounds(ho, vo, BUTTON_WIDE, BUTTON_HEIGHT);
   connect.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         // Check whether the Profile or Quick Connect tab has been selected on the BasePanel.
         Properties tp = null;
         // The list selection is read before the tab is checked, but it is only used when the
         // Profiles tab is active.
         String ts = cl.getSelectedValue();
         int i = btp.getSelectedIndex();
         // Quick Connect path: the fields of the whole dg window are collected. A false result
         // from saveDialog means a number failed validInteger; its warning has already been shown,
         // so the window stays open for a correction.
         if(i != 0)	// Quick Connect selected
         {
            tp = new Properties();
            if(!saveDialog(viewer, dg, tp))
    	       return;
            // When validation gives up, the window is closed without connecting; the prompts
            // inside validateProfile have already told the user why.
            if(!validateProfile(tp, QUICK_CONNECT))
            {
               dg.dispose();
               return;
            }
         }
         else
         {
            // Check for no profile selected.
            if(ts == null)
    	       return;
            // A saved profile is looked up by its displayed name; saved profiles are connected
            // without running validateProfile again.
            tp = ConnectUtils.findProfile(ts);
         }
         // The dialog is disposed before connecting, so the connection work and any error box
         // appear without the dialog in front of them.
         dg.dispose();
         connectProfile(tp);
      }  // end actionPerformed()
   });		// end connect.addActionListener()

   // Cancel sits right of Connect at 365 + 85 + 5 = 455.
   ho += BUTTON_WIDE + CONTROL_GAP;
   cancel = new JButton(Translate.get("Cancel"));
   cancel.setToolTipText(Translate.get("Exit the Connect Dialog without making a connection."));
   panel.add(cancel);
   cancel.setBounds(ho, vo, BUTTON_WIDE, BUTTON_HEIGHT);
   cancel.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         dg.dispose();
      }
   });
   // Help is only offered when App.javaEight is set. It goes left of Connect at 410 - 45 - 85 - 5
   // = 275 and opens the bundled help page in App.helpViewer.
   if(App.javaEight)
   {
      help = new JButton(Translate.get("Help"));
      help.setToolTipText(Translate.get("Help for Connect Dialog window."));
      panel.add(help);
      ho = BUTTON_LEFT - 45 - BUTTON_WIDE - CONTROL_GAP + insets.left;
      help.setBounds(ho, vo, BUTTON_WIDE, BUTTON_HEIGHT);
      help.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "connection-dialog.html");
            App.helpViewer.setVisible(true);
         }
      });
   }
   return tp;
}		// end basePanel()

/*****************************************************************************
 * The setupProfileList() method displays the profile list and related buttons.
 */
private void setupProfileList(final JPanel panel, final List<Properties> list)
{
   // Null layout again: the list and the buttons are placed with setBounds, measured from the
   // panel insets.
   panel.setLayout(null);
   Insets insets = panel.getInsets();
   int vo = BUTTON_TOP + insets.top;
   int ho = BUTTON_LEFT + insets.left;

   pList = new DefaultListModel<String>();
   scrollBox = new JScrollPane();
   cl = new JList<String>(pList);
   scrollBox.setViewportView(cl);
   cl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
   // The client property key tags the list. saveDialog only looks for combo boxes, text fields,
   // check boxes and radio buttons, so the list is never read as a profile field.
   cl.putClientProperty("key", Gn.LIST_PROFILE_NAMES);
   // Changing the font makes it larger for this window only.
   cl.setFont(cl.getFont().deriveFont((float)14.0));
   cl.setBorder(border);
   scrollBox.setBounds(LIST_LEFT + insets.left, LIST_TOP + insets.top, LIST_WIDTH, LIST_HEIGHT);
   panel.add(scrollBox);

   // New: the edit window starts with the name "change-name". validateName rejects that name, so
   // the user has to choose a real one before the profile is saved.
   JButton b1 = new JButton(Translate.get("New"));
   b1.setToolTipText(Translate.get("Creates a new connection profile."));
   b1.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e) 
      {
         savedName = "";
         // The window is assigned to edg before it is shown; the Save and Cancel listeners and
         // promptUserError all depend on that field.
         edg = displayEditWindow(dg, null, NEW_PROFILE);
         StdUtils.center(edg, dg);
         edg.setVisible(true);
      }		// end actionPerformed()
   });

   JButton b2 = new JButton(Translate.get("Edit"));
   b2.setToolTipText(Translate.get("Edit selected profile."));
   b2.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e) 
      {
         // Edit remembers the original name in savedName. On save, updateProfile can then drop the
         // old entry and file if the name changes.
         String ts = null;
         // Check for no profile selected.
         if((ts = cl.getSelectedValue()) == null)
    	    return;
         savedName = ts;
         Properties tp = ConnectUtils.findProfile(ts);
         edg = displayEditWindow(dg, tp, EDIT_PROFILE);
         // Index 1 is Connection Details, because in edit mode index 0 is the Profile Name tab.
         qctp.setSelectedIndex(1);
         StdUtils.center(edg, dg);
         edg.setVisible(true);
      }		// end actionPerformed()
   });

   JButton b3 = new JButton(Translate.get("Copy"));
   b3.setToolTipText(Translate.get("Copies selected profile to profilename-copy."));
   b3.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e) 
      {
    	// A copy is always a new name, so savedName is cleared.
    	savedName = "";
    	String ts = null;
    	boolean ok = false;
    	int i;

              // Check for no profile selected.
         if((ts = cl.getSelectedValue()) == null)
            return;
         Properties tp = ConnectUtils.findProfile(ts);
         // The selected profile is copied entry by entry into a new Properties object, so changing
         // the copy does not change the cached original.
         Properties np = new Properties();
         np.putAll(tp);
         // For example, "prodserver" becomes "prodserver-copy". When that name clashes or is
         // invalid, the user is prompted with the proposed name; cancelling returns "", which
         // validateName rejects, so a cancel uses up one retry.
         ts += "-copy";
         for(i=0;i<App.USER_PROMPT_RETRIES;i++)
         {
            String err = null;
            if((err = validateName(ts)) != null)
            {
               ts = promptUserError(ts, err + Translate.get(" is not allowed in Profile Name. Please correct and resubmit."));
            }
            else if(checkNameClash(ts))
            {
               ts = promptUserError(ts, Translate.get("There is already a copy of this name. Please select an alternative name for this copy."));
            }
            else
            {
               ok = true;
               break;
            }
         }
         // After App.USER_PROMPT_RETRIES failed attempts, nothing is added or written.
         if(!ok)
            return;
         // The copy gets the name it ended with, then goes into the cache, the sorted list model
         // and a file named after it.
         np.setProperty("name", ts);
         App.profileList.add(np);
         addListBox(ts, pList);
         StdUtils.writePropertyFile(App.userProfileDirectory + ts + ".profile",
    	    np, "# Profile properties for " + ts);
      }
   });

   JButton b4 = new JButton(Translate.get("Delete"));
   b4.setToolTipText(Translate.get("Deletes selected profile."));
   b4.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         String ts = null;
         // Check for no profile selected.
         if((ts = cl.getSelectedValue()) == null)
            return;
         // Deletion needs a Yes answer. It then removes the name from the list model, the cached
         // profile list, the viewer's recent connections and the profile file, in that order.
         if(JOptionPane.showConfirmDialog(edg, Translate.get("Delete Profile ") + ts + "?", Translate.get("Delete Profile"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
         deleteListBox(ts, pList);
         deleteProfile(ts);
         ConnectUtils.deleteRecent(viewer, ts);
         deleteProfileFile(ts);
      }	    // End actionPerformed()
   });

   JButton b5 = new JButton(Translate.get("Rename"));
   b5.setToolTipText(Translate.get("Rename the selected profile."));
   b5.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e) 
      {
         String ts = null;
         // Check for no profile selected.
         if((ts = cl.getSelectedValue()) == null)
    	    return;
         // Rename uses the same edit window with the name tab first. updateProfile finds the
         // change by comparing the new name with savedName.
         savedName = ts;
         Properties tp = ConnectUtils.findProfile(ts);
         edg = displayEditWindow(dg, tp, RENAME_PROFILE);
         StdUtils.center(edg, dg);
         edg.setVisible(true);
      }		// end actionPerformed()
   });
   panel.add(b1);
   panel.add(b2);
   panel.add(b3);
   panel.add(b4);
   panel.add(b5);
   // Set buttons after all the buttons have been allocated.
   b1.setBounds(ho, vo, BUTTON_WIDE, BUTTON_HEIGHT);
   vo += BUTTON_HEIGHT + BUTTON_GAP;
   b2.setBounds(ho, vo, BUTTON_WIDE, BUTTON_HEIGHT);
   vo += BUTTON_HEIGHT + BUTTON_GAP;
   b3.setBounds(ho, vo, BUTTON_WIDE, BUTTON_HEIGHT);
   vo += BUTTON_HEIGHT + BUTTON_GAP;
   b4.setBounds(ho, vo, BUTTON_WIDE, BUTTON_HEIGHT);
   vo += BUTTON_HEIGHT + BUTTON_GAP;
   b5.setBounds(ho, vo, BUTTON_WIDE, BUTTON_HEIGHT);
   // The names are copied into an array and sorted in natural String order before the model is
   // filled. Every profile is expected to have a "name" property, because Arrays.sort throws on a
   // null element.
   if(list.size() != 0)
   {
      String[] na = new String[list.size()];
      for(int i=0; i<list.size(); i++)
      {
    	 Properties props = list.get(i);
         na[i] = props.getProperty("name");
      }
      Arrays.sort(na);
      for(int i=0; i<list.size(); i++)
      {
         pList.addElement(na[i]);
      }
   }
   else
   {
      // There is no profile list
      b2.setEnabled(false);
      b3.setEnabled(false);
      b4.setEnabled(false);
      b5.setEnabled(false);
      // New enables them with the first profile.
      pList.addListDataListener(new ListDataListener()
      {
         public void intervalAdded(ListDataEvent e)
         {
            b2.setEnabled(true);
            b3.setEnabled(true);
            b4.setEnabled(true);
            b5.setEnabled(true);
         }
         public void intervalRemoved(ListDataEvent e) {}
         public void contentsChanged(ListDataEvent e) {}
      });
   }
}  // end setupProfileList()

/*****************************************************************************
*/
private void connectionPanel(final JPanel panel, final Properties p, final int t)
{
   // A fresh tab pane for every call; the field qctp is replaced, which the Edit button relies on
   // when it selects a tab.
   qctp = new JTabbedPane();
   panel.add(qctp);
   panel.setLayout(null);

   Insets insets = panel.getInsets();
   qctp.setBounds(insets.left, insets.top, WINDOW_WIDTH, EDIT_PANEL_HEIGHT);

   // A null p means there is no profile to load, so every builder keeps the application defaults.
   targetConnection = p;
   String name = "";
   if(p != null)
      name = p.getProperty("name");
   else if(t == NEW_PROFILE)
      name = "change-name";
   // savePW is reset to the application default before any builder runs, so a previous window
   // cannot leave its value behind. connectDetails and connectOptions may change it again.
   setupDefaultBooleans();
   // Tab order is Profile Name (not in Quick Connect), Connection Details, Options, then More DITs
   // (not in Quick Connect). connectOptions has to run before moreDITs, because moreDITs reads the
   // rootDSE and configDIT flags it sets.
   if(t != QUICK_CONNECT)
      namePanel(qctp, name);
   connectDetails(qctp, targetConnection, t);
   connectOptions(qctp, targetConnection, t);
   if(t != QUICK_CONNECT)
      moreDITs(qctp, targetConnection, t);
}		// end connectionPanel()

/*****************************************************************************
*/
private void namePanel(final JTabbedPane qctp, final String name)
{
   // A single field in the middle of the tab, 100 pixels down; its key is the one saveDialog maps
   // to "name".
   JPanel p1 = new JPanel();
   p1.setLayout(null);
   Insets insets = qctp.getInsets();
   int vo = PANEL_MIDDLE + insets.top;
   int ho = insets.left;
   JLabel l = new JLabel(Translate.get("Profile Name:"), JLabel.RIGHT);
   p1.add(l);
   l.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   ho += LABEL_WIDTH_LONG;
   JTextField t1 = new JTextField(name);
   p1.add(t1);
   t1.setBounds(ho, vo, TEXT_WIDTH, TEXT_HEIGHT);
   t1.putClientProperty("key", Gn.TEXT_PROFILE_NAME);
   qctp.addTab(Translate.get("Profile Name"), p1);
}		// end namePanel();

/*****************************************************************************
 * Details specific to the connection, such as host name, should be put in 
 * this panel.
 */
private void connectDetails(final JTabbedPane qctp, final Properties tcp,
   final int type)
{
   JPanel p1 = new JPanel();
   p1.setLayout(null);
   Insets insets = qctp.getInsets();

   // Quick Connect always turns saving on, so the password field can be typed into; no password is
   // stored for later there.
   if(type == QUICK_CONNECT)
      savePW = true;

   // LDAP connection details and options.
   JPanel p2 = new JPanel();
   p2.setLayout(null);
   // LDAP Details panel at the top of the tab; every row inside it moves down by one text height
   // plus one gap.
   int vo = insets.top + CONTROL_GAP;
   int ho = insets.left;
   p2.setBounds(ho, vo, PANEL_WIDTH, LDAP_CONNECTION_HEIGHT);
   p2.setBorder(BorderFactory.createTitledBorder(Translate.get("LDAP Details")));
   p1.add(p2);

   vo += CONTROL_GAP * 2;
   JLabel l1 = new JLabel(Translate.get("Host:"), JLabel.RIGHT);
   p2.add(l1);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   JTextField t1 = new JTextField();
   ho += LABEL_WIDTH;
   p2.add(t1);
   // The host field is placed at the label width plus the inset, directly right of its label.
   t1.setBounds(LABEL_WIDTH + insets.left, vo, TEXT_WIDTH, TEXT_HEIGHT);
   t1.putClientProperty("key", Gn.TEXT_HOST);

   ho += TEXT_WIDTH + CONTROL_GAP;
   l1 = new JLabel(Translate.get("Port:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH_SHORT, TEXT_HEIGHT);
   p2.add(l1);
   ho += LABEL_WIDTH_SHORT;
   // The port field starts from the application default and is kept in a field so the protocol
   // listener can compare it with 636.
   ldapPort = setupLDAPPort();
   ldapPort.setBounds(ho, vo, LABEL_WIDTH_SHORT, TEXT_HEIGHT);
   p2.add(ldapPort);

   ho += LABEL_WIDTH_SHORT;
   ho += CONTROL_GAP;
   l1 = new JLabel(Translate.get("Protocol:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH_SHORT, TEXT_HEIGHT);
   p2.add(l1);
   ho += LABEL_WIDTH_SHORT;
   JComboBox<String> cb1 = ldapProtocol();
   cb1.setBounds(ho, vo, TEXT_WIDTH_PROTOCOL, TEXT_HEIGHT);
   // Runs every time a protocol is chosen, including when a profile is loaded with
   // setSelectedIndex. The DSML service row is shown only for DSMLv2.
   cb1.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         @SuppressWarnings("unchecked")
         JComboBox<String> item = (JComboBox<String>)e.getSource();
         String ts = (String)item.getSelectedItem();
         if(ts.equalsIgnoreCase("DSMLv2"))
         {
            dsmlLabel.setVisible(true);
            dsmlText.setVisible(true);
         }
         else
         {
            dsmlLabel.setVisible(false);
            dsmlText.setVisible(false);
         }
         // The warning about a port other than 636 needs App.ldapsPrompt and a visible edit
         // window. It therefore does not appear while a profile is being loaded, when edg is not
         // yet shown, or in Quick Connect unless an edit window is open.
         if(ts.equalsIgnoreCase("LDAPSv3")
            && App.ldapsPrompt
            && edg != null
            && edg.isVisible()
            && !ldapPort.getText().equals("636"))
         {
            JOptionPane.showMessageDialog(viewer, ldapPort.getText()
               + Translate.get(" is not the default port for LDAPSv3 and you may want to change it."),
               Translate.get("LDAPSv3 Protocol"), JOptionPane.WARNING_MESSAGE);
         }
         // LDAPSv3 shows the TLS radio row. Choosing another protocol hides it only if the access
         // type does not also need TLS, which useTLS records.
         if(ts.equalsIgnoreCase("LDAPSv3"))
         {
            useLdaps = true;
            if(!useTLS)
            {
               tlsLabel.setVisible(true);
               rbCheck.setVisible(true);
               rbAny.setVisible(true);
               rbUser.setVisible(true);
               rbKS.setVisible(true);
            }
         }
         else
         {
            useLdaps = false;
            if(!useTLS)
            {
               tlsLabel.setVisible(false);
               rbCheck.setVisible(false);
               rbAny.setVisible(false);
               rbUser.setVisible(false);
               rbKS.setVisible(false);
            }
         }
      }
   });
   p2.add(cb1);

   vo += (CONTROL_GAP + TEXT_HEIGHT);
   ho = 0;
   l1 = new JLabel("Base DN:", JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   ho += LABEL_WIDTH;
   p2.add(l1);
   JTextField t3 = new JTextField();
   t3.setBounds(ho, vo, TEXT_WIDTH_LONG, TEXT_HEIGHT);
   t3.putClientProperty("key", Gn.TEXT_BASEDN);
   p2.add(t3);
   // When Discover DITs is checked, validateProfile clears the base DN, whatever the user typed
   // into it.
   JCheckBox ch3 = new JCheckBox(Translate.get("Discover DITs"));
   ho += TEXT_WIDTH_LONG + CONTROL_GAP;
   ch3.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   ch3.putClientProperty("key", Gn.CHECK_DISCOVER_DITS);
   ch3.setToolTipText(Translate.get("If checked all DITs at the Host URL will be displayed, if rootDSE access requires security add Security Details"));
   p2.add(ch3);

   vo += CONTROL_GAP + TEXT_HEIGHT;
   ho = 0;
   dsmlLabel = new JLabel("DSML Service:", JLabel.RIGHT);
   dsmlLabel.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   ho += LABEL_WIDTH;
   p2.add(dsmlLabel);
   dsmlText = new JTextField();
   dsmlText.setBounds(ho, vo, TEXT_WIDTH_LONG, TEXT_HEIGHT);
   dsmlText.putClientProperty("key", Gn.TEXT_DSML);
   p2.add(dsmlText);
   // App.appProps must have a "protocol" entry; the DSML row starts hidden unless the default is
   // DSMLv2.
   String proto = App.appProps.getProperty("protocol");
   if(!proto.equalsIgnoreCase("DSMLv2"))
   {
      dsmlLabel.setVisible(false);
      dsmlText.setVisible(false);
   }

   JPanel p3 = new JPanel();
   p3.setLayout(null);
   // The Security Details panel sits under the LDAP Details panel: top inset + 110 + 5 + 5.
   vo = insets.top + LDAP_CONNECTION_HEIGHT + CONTROL_GAP + CONTROL_GAP;
   ho = insets.left;
   p3.setBounds(ho, vo, PANEL_WIDTH, LDAP_SECURITY_HEIGHT);
   p3.setBorder(BorderFactory.createTitledBorder(Translate.get("Security Details")));
   p1.add(p3);

   // The vertical position starts again inside the new panel, 15 pixels below its top inset.
   vo = insets.top + CONTROL_GAP * 3;
   l1 = new JLabel(Translate.get("Access type:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   p3.add(l1);
   ho += LABEL_WIDTH;
   // The combo box starts on the default access type; userPass takes the flag that
   // setupSecurityTypeCombo computed for that default.
   ComboInfo cp = setupSecurityTypeCombo();
   JComboBox<String> cb2 = cp.cb;
   userPass = cp.passReq;
   // These are final locals so the listener below can enable and disable them; they are then
   // published as userDNText and userPwText.
   final JTextField dnText = new JTextField();
   final JPasswordField pwText = new JPasswordField();
   cb2.setBounds(ho, vo, TEXT_WIDTH, TEXT_HEIGHT);
   // Runs on every access type change. It recomputes userPass from the "user+" marker and enables
   // the DN field to match. The password field is enabled only while passwords are saved, or
   // always in Quick Connect.
   cb2.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         @SuppressWarnings("unchecked")
         JComboBox<String> tcb = (JComboBox<String>)e.getSource();
         userPass = credentialsRequired(tcb);
         if(userPass)
         {
            dnText.setEnabled(true);
            if(savePW || type == QUICK_CONNECT)
               pwText.setEnabled(true);
            else
               pwText.setEnabled(false);
         }
         else
         {
			dnText.setEnabled(false);
			pwText.setEnabled(false);
         }
         // A type containing "tls+" turns on useTLS and shows the TLS row. Without it the row is
         // hidden only if LDAPS is not selected either.
         CredentialInfo res = getSecurityDetails((String)tcb.getSelectedItem());
         if(res.sslReq)
         {
            useTLS = true;
            tlsLabel.setVisible(true);
            rbCheck.setVisible(true);
            rbAny.setVisible(true);
            rbUser.setVisible(true);
            rbKS.setVisible(true);
         }
         else
         {
            useTLS = false;
            if(!useLdaps)
            {
               tlsLabel.setVisible(false);
               rbCheck.setVisible(false);
               rbAny.setVisible(false);
               rbUser.setVisible(false);
               rbKS.setVisible(false);
            }
         }
      }		// end actionPerformed()
   });			// end cb2.addActionListener()
   p3.add(cb2);
   ho += TEXT_WIDTH + CONTROL_GAP;
   JCheckBox ch2 = new JCheckBox(Translate.get("Read Only"));
   p3.add(ch2);
   ch2.setBounds(ho, vo, TEXT_WIDTH, TEXT_HEIGHT);
   ch2.putClientProperty("key", Gn.CHECK_READ_ONLY);
   ch2.setToolTipText(Translate.get("If set this will inhibit any edits or changes to the DIT"));
   // Read Only starts checked unless the "readonly" default is "false", ignoring case.
   String ds = App.appProps.getProperty("readonly");
   ch2.setSelected(true);
   if(ds.equalsIgnoreCase("false"))
      ch2.setSelected(false);

   vo += CONTROL_GAP + TEXT_HEIGHT;
   ho = insets.left;
   l1 = new JLabel(Translate.get("User DN:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   p3.add(l1);
   ho += LABEL_WIDTH;
   userDNText = dnText;
   p3.add(userDNText);
   userDNText.setBounds(ho, vo, TEXT_WIDTH_LONG, TEXT_HEIGHT);
   userDNText.putClientProperty("key", Gn.TEXT_USERDN);
   ho += TEXT_WIDTH_LONG + CONTROL_GAP;
   JCheckBox ch1 = new JCheckBox(Translate.get("Append Base DN"));
   p3.add(ch1);
   ch1.setBounds(ho, vo, TEXT_WIDTH, TEXT_HEIGHT);
   ch1.putClientProperty("key", Gn.CHECK_APPEND);

   vo += CONTROL_GAP + TEXT_HEIGHT;
   ho = insets.left;
   l1 = new JLabel(Translate.get("Password:"), JLabel.RIGHT);
   p3.add(l1);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   ho += LABEL_WIDTH;
   userPwText = pwText;
   p3.add(userPwText);
   userPwText.setBounds(ho, vo, TEXT_WIDTH, TEXT_HEIGHT);
   userPwText.putClientProperty("key", Gn.TEXT_PASSWORD);
   ho += TEXT_WIDTH + CONTROL_GAP;
   // The TLS choices share one ButtonGroup, so at most one can be selected. The row is hidden
   // until the protocol or access type needs TLS.
   tlsLabel = new JLabel(Translate.get("TLS:"), JLabel.RIGHT);
   tlsLabel.setBounds(ho, vo, LABEL_WIDTH_VSHORT, TEXT_HEIGHT);
   p3.add(tlsLabel);
   ho += LABEL_WIDTH_VSHORT + CONTROL_GAP;
   rbCheck = new JRadioButton("Check");
   rbCheck.setBounds(ho, vo, LABEL_WIDTH_SHORT + CONTROL_GAP, TEXT_HEIGHT);
   rbCheck.putClientProperty("key", Gn.RADIO_TLS_CHECK);
   p3.add(rbCheck);
   ho += LABEL_WIDTH_SHORT + CONTROL_GAP;
   rbAny = new JRadioButton("Any");
   rbAny.setBounds(ho, vo, LABEL_WIDTH_SHORT, TEXT_HEIGHT);
   rbAny.putClientProperty("key", Gn.RADIO_TLS_ANY);
   p3.add(rbAny);
   ho += LABEL_WIDTH_SHORT + CONTROL_GAP;
   rbUser = new JRadioButton("User");
   rbUser.setBounds(ho, vo, LABEL_WIDTH_SHORT, TEXT_HEIGHT);
   rbUser.putClientProperty("key", Gn.RADIO_TLS_USER);
   p3.add(rbUser);
   ho += LABEL_WIDTH_SHORT + CONTROL_GAP;
   rbKS = new JRadioButton("KS");
   rbKS.setBounds(ho, vo, LABEL_WIDTH_SHORT, TEXT_HEIGHT);
   rbKS.putClientProperty("key", Gn.RADIO_TLS_KS);
   p3.add(rbKS);
   ButtonGroup g1 = new ButtonGroup();
   g1.add(rbCheck);
   g1.add(rbAny);
   g1.add(rbUser);
   g1.add(rbKS);
   tlsLabel.setVisible(false);
   rbCheck.setVisible(false);
   rbAny.setVisible(false);
   rbUser.setVisible(false);
   rbKS.setVisible(false);
   // The default picks Check, Any or User. Any other value, KS included, falls back to User; a
   // profile value loaded below can select KS.
   String rs = App.appProps.getProperty("tls.type");
   if(rs.equalsIgnoreCase("Check"))
      rbCheck.setSelected(true);
   else if(rs.equalsIgnoreCase("Any"))
      rbAny.setSelected(true);
   else if(rs.equalsIgnoreCase("User"))
      rbUser.setSelected(true);
   else
      rbUser.setSelected(true);
   // Initial enabling: no credentials means DN and password are both disabled; not saving
   // passwords disables only the password.
   if(!userPass)
   {
      userPwText.setEnabled(false);
      userDNText.setEnabled(false);
   }
   if(!savePW)
   {
      userPwText.setEnabled(false);
   }

   // Loading a profile. Every property read here with no fallback (host, port, protocol, append,
   // security, savepw) must be present, or the string calls on null will throw.
   if(tcp != null)
   {
      t1.setText(tcp.getProperty("host"));
      ldapPort.setText(tcp.getProperty("port"));
      String t = tcp.getProperty("protocol");
      for(int i = 0;i < App.ldapProtocol.length;i++)
      {
         if(t.equalsIgnoreCase(App.ldapProtocol[i]))
         {
            // Selecting the protocol fires the protocol listener, which sets the DSML and TLS
            // visibility; useLdaps is then set explicitly afterwards.
            cb1.setSelectedIndex(i);
            break;
         }
      }
      useLdaps = t.equalsIgnoreCase("LDAPSv3");
      if(t.equalsIgnoreCase("DSMLv2"))
      {
         dsmlLabel.setVisible(true);
         dsmlText.setVisible(true);
      }
      else
      {
          dsmlLabel.setVisible(false);
          dsmlText.setVisible(false);
      }
      t3.setText(tcp.getProperty("basedn"));
      t = tcp.getProperty("append");
      ch1.setSelected(true);
      if(t.equalsIgnoreCase("false"))
         ch1.setSelected(false);
      t = tcp.getProperty("discover", "false");
      ch3.setSelected(true);
      if(t.equalsIgnoreCase("false"))
         ch3.setSelected(false);
      t = tcp.getProperty("readonly", "false");
      ch2.setSelected(true);
      if(t.equalsIgnoreCase("false"))
         ch2.setSelected(false);
      t = tcp.getProperty("tls.type");
      if(t != null)
      {
         if(t.equalsIgnoreCase("Check"))
            rbCheck.setSelected(true);
         else if(t.equalsIgnoreCase("Any"))
            rbAny.setSelected(true);
         else if(t.equalsIgnoreCase("User"))
            rbUser.setSelected(true);
         else
            rbKS.setSelected(true);
      }
      // Selecting the access type fires its listener while savePW still holds the default; the
      // lines after this loop reapply the enable state using the profile's own savepw.
      t = tcp.getProperty("security");
      for(int i = 0;i < App.securityFwd.length;i++)
      {
         if(t.equalsIgnoreCase(App.securityFwd[i]))
         {
            cb2.setSelectedIndex(i);
            break;
         }
      }
      // Hides the TLS row when neither the access type nor the protocol needs it, undoing anything
      // the listener calls left showing.
      if(t.toLowerCase().indexOf("tls+") == -1 && !useLdaps)
      {
         useTLS = false;
         tlsLabel.setVisible(false);
         rbCheck.setVisible(false);
         rbAny.setVisible(false);
         rbUser.setVisible(false);
         rbKS.setVisible(false);
      }
      userPass = t.toLowerCase().indexOf("user+") > -1;
      savePW = tcp.getProperty("savepw").equalsIgnoreCase("TRUE");
      userDNText.setText(tcp.getProperty("userdn"));
      try
      {
         // The stored password is Base64 text decoded as UTF-8. A missing or malformed value is
         // logged and the field is left empty instead of stopping the load.
         userPwText.setText(new String(Base64.decode(tcp.getProperty("password")), "UTF-8"));
      }
      catch(Exception e)
      {
         Log.log.warning("Error in User Password from Profile " + e.getMessage());
         userPwText.setText("");
      }
      // Final state: no credentials disables both fields; otherwise the DN is enabled and the
      // password follows savePW.
      if(!userPass)
      {
         userDNText.setEnabled(false);
         userPwText.setEnabled(false);
      }
      else
      {
         userDNText.setEnabled(true);
         if(!savePW)
            userPwText.setEnabled(false);
         else
            userPwText.setEnabled(true);
      }
   }
   qctp.addTab(Translate.get("Connection Details"), p1);
}	// end connectDetails()

/*****************************************************************************
 * Options specific to the connection, e.g. referrals, should be put in
 * this panel.
 */
private void connectOptions(final JTabbedPane qctp, final Properties tcp,
   final int type)
{
   JPanel p1 = new JPanel();
   p1.setLayout(null);

   String ts = null;
   JPanel p2 = new JPanel();
   // The insets come from the new inner panel, not from the tab pane as in connectDetails.
   Insets insets = p2.getInsets();
   int vo = insets.top + CONTROL_GAP;
   int ho = insets.left;
   p2.setLayout(null);
   p1.add(p2);
   p2.setBounds(ho, vo, PANEL_WIDTH, LDAP_OPTIONS_HEIGHT);
   p2.setBorder(BorderFactory.createTitledBorder(Translate.get("LDAP Options")));
   vo += CONTROL_GAP * 2;
   JLabel l1 = new JLabel(Translate.get("Referrals:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   p2.add(l1);
   JRadioButton b1 = new JRadioButton(Translate.get("Ignore"));
   ho += LABEL_WIDTH_LONG + CONTROL_GAP;
   b1.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   b1.putClientProperty("key", Gn.RADIO_REF_IGNORE);
   p2.add(b1);
   ho += LABEL_WIDTH_LONG + CONTROL_GAP;
   JRadioButton b2 = new JRadioButton(Translate.get("Follow"));
   b2.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   b2.putClientProperty("key", Gn.RADIO_REF_FOLLOW);
   p2.add(b2);
   ButtonGroup g1 = new ButtonGroup();
   g1.add(b1);
   g1.add(b2);
   // Referral default: "Follow" (ignoring case) selects Follow; anything else selects Ignore.
   String rs = App.appProps.getProperty("referral");
   if(rs.equalsIgnoreCase("Follow"))
      b2.setSelected(true);
   else
      b1.setSelected(true);

   // Each option row moves down 2 × 5 + 23 = 33 pixels.
   vo += CONTROL_GAP * 2 + TEXT_HEIGHT;
   ho = insets.left;
   l1 = new JLabel(Translate.get("Deref. Alias:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   p2.add(l1);
   JRadioButton b3 = new JRadioButton(Translate.get("Always"));
   ho += LABEL_WIDTH_LONG + CONTROL_GAP;
   b3.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   b3.putClientProperty("key", Gn.RADIO_DEREF_ALWAYS);
   p2.add(b3);
   ho += LABEL_WIDTH_LONG + CONTROL_GAP;
   JRadioButton b4 = new JRadioButton(Translate.get("Never"));
   b4.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   b4.putClientProperty("key", Gn.RADIO_DEREF_NEVER);
   p2.add(b4);
   ho += LABEL_WIDTH_LONG + CONTROL_GAP;
   JRadioButton b5 = new JRadioButton(Translate.get("Searching"));
   b5.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   b5.putClientProperty("key", Gn.RADIO_DEREF_SEARCHING);
   p2.add(b5);
   ho += LABEL_WIDTH_LONG + CONTROL_GAP;
   JRadioButton b6 = new JRadioButton(Translate.get("Finding"));
   b6.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   b6.putClientProperty("key", Gn.RADIO_DEREF_FINDING);
   p2.add(b6);
   ButtonGroup g2 = new ButtonGroup();
   g2.add(b3);
   g2.add(b4);
   g2.add(b5);
   g2.add(b6);
   // The alias default is matched in order; an unrecognised value selects Finding.
   String da = App.appProps.getProperty("alias");
   if(da.equalsIgnoreCase("Always"))
      b3.setSelected(true);
   else if(da.equalsIgnoreCase("Never"))
      b4.setSelected(true);
   else if(da.equalsIgnoreCase("Searching"))
      b5.setSelected(true);
   else
      b6.setSelected(true);
   vo += CONTROL_GAP * 2 + TEXT_HEIGHT;
   ho = insets.left;
   l1 = new JLabel(Translate.get("Timeout:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   p2.add(l1);

   ho += LABEL_WIDTH_LONG + CONTROL_GAP;
   JTextField t1 = new JTextField();
   t1.setBounds(ho, vo, LABEL_WIDTH_SHORT, TEXT_HEIGHT);
   t1.putClientProperty("key", Gn.TEXT_TIMEOUT);
   p2.add(t1);

   ho += LABEL_WIDTH_SHORT + CONTROL_GAP;
   l1 = new JLabel(Translate.get("Pagesize:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   p2.add(l1);
   ho += LABEL_WIDTH + CONTROL_GAP;
   JTextField t2 = new JTextField();
   t2.setBounds(ho, vo, LABEL_WIDTH_SHORT, TEXT_HEIGHT);
   t2.putClientProperty("key", Gn.TEXT_PAGESIZE);
   p2.add(t2);
   // Timeout and page size start from the defaults. saveDialog later limits them to 0–100 and
   // 0–65535.
   t1.setText(App.appProps.getProperty("timeout"));
   t1.setToolTipText(Translate.get("Time in seconds to wait for LDAP operation to complete, 0 = unlimited"));
   t2.setText(App.appProps.getProperty("pagesize"));
   t2.setToolTipText(Translate.get("Max. size of LDAP response allowed in bytes, 0 = unlimited"));

   JPanel p3 = new JPanel();
   insets = p3.getInsets();
   // Other Options sits under LDAP Options: top inset + 120 + 5.
   vo = insets.top + LDAP_OPTIONS_HEIGHT + CONTROL_GAP;
   ho = insets.left;
   p3.setLayout(null);
   p1.add(p3);
   p3.setBounds(ho, vo, PANEL_WIDTH, OTHER_OPTIONS_HEIGHT);
   p3.setBorder(BorderFactory.createTitledBorder(Translate.get("Other Options")));
   // The check box is always created, and savePassword(true) raises savePW when the default is
   // "true". The box is only added to the panel outside Quick Connect, so a Quick Connect object
   // never has a "savepw" entry.
   JCheckBox ch2 = savePassword(true);
   vo = insets.top + CONTROL_GAP * 4;
   if(type != QUICK_CONNECT)
   {
      l1 = new JLabel(Translate.get("Passwords:"), JLabel.RIGHT);
      l1.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
      p3.add(l1);
      ho += LABEL_WIDTH_LONG + CONTROL_GAP;
      ch2.setBounds(ho, vo, LABEL_WIDTH_VLONG, TEXT_HEIGHT);
      // Checking the box enables each password field whose access type needs credentials.
      // Unchecking it disables the user password, plus the rootDSE and secondary passwords when
      // those sections are on.
      ch2.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            JCheckBox tch = (JCheckBox)e.getSource();
            if(tch.isSelected())
            {
    	        savePW = true;
                if(userPass)
                   userPwText.setEnabled(true);
                if(rootPass)
                   rootPwText.setEnabled(true);
                if(olcPass)
                   configPwText.setEnabled(true);
            }
            else
            {
               savePW = false;
               if(userPass)
                  userPwText.setEnabled(false);
               if(rootDSE)
                  rootPwText.setEnabled(false);
               if(configDIT)
                  configPwText.setEnabled(false);
            }
         }		// end actionPerformed
      });		// end ch2.addActionListener
      p3.add(ch2);
      // savePW and the check box are set again from the default so the two agree before any
      // profile values are applied below.
      savePW = App.appProps.getProperty("savepw", "FALSE").equalsIgnoreCase("TRUE");
      if(!savePW)
      {
         ch2.setSelected(false);
         userPwText.setEnabled(false);
      }
      else
      {
         ch2.setSelected(true);
         userPwText.setEnabled(true);
      }
      ho += LABEL_WIDTH_VLONG + CONTROL_GAP;
   }
   // In Quick Connect the attribute selector moves to the start of the row, because no password
   // label or check box comes before it.
   l1 = new JLabel(Translate.get("Attribute Types:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   p3.add(l1);
   ho += LABEL_WIDTH_LONG + CONTROL_GAP;
   JComboBox<String> cb1 = setupAttributesCombo();
   cb1.setBounds(ho, vo, TEXT_WIDTH, TEXT_HEIGHT);
   cb1.putClientProperty("key", Gn.COMBO_ATTRIBUTES);
   p3.add(cb1);

   vo += CONTROL_GAP + TEXT_HEIGHT;
   ho = insets.left;
   l1 = new JLabel(Translate.get("Sort Tree:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   p3.add(l1);
   ho += LABEL_WIDTH_LONG + CONTROL_GAP;
   JRadioButton b7 = new JRadioButton(Translate.get("None"));
   b7.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   b7.putClientProperty("key", Gn.RADIO_SORT_NONE);
   p3.add(b7);
   ho += LABEL_WIDTH_LONG + CONTROL_GAP;
   JRadioButton b8 = new JRadioButton(Translate.get("Ascend"));
   b8.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   b8.putClientProperty("key", Gn.RADIO_SORT_ASCEND);
   p3.add(b8);
   ho += LABEL_WIDTH_LONG + CONTROL_GAP;
   JRadioButton b9 = new JRadioButton(Translate.get("Descend"));
   b9.setBounds(ho, vo, LABEL_WIDTH_LONG, TEXT_HEIGHT);
   b9.putClientProperty("key", Gn.RADIO_SORT_DESCEND);
   p3.add(b9);
   ButtonGroup g3 = new ButtonGroup();
   g3.add(b7);
   g3.add(b8);
   g3.add(b9);
   // Tree sort default: None, Ascend, or anything else as Descend.
   String dsort = App.appProps.getProperty("treesort");
   if(dsort.equalsIgnoreCase("None"))
      b7.setSelected(true);
   else if(dsort.equalsIgnoreCase("Ascend"))
      b8.setSelected(true);
   else
      b9.setSelected(true);

   // Both check boxes are created every time but only added outside Quick Connect. saveDialog
   // therefore emits "rootdse" and "configdit" only for profiles.
   JCheckBox ch3 = setupDSE();
   JCheckBox ch4 = setupConfig();
   if(type != QUICK_CONNECT)
   {
      vo += TEXT_HEIGHT;
      ho = insets.left + LABEL_WIDTH_LONG + CONTROL_GAP;
      ch3.setBounds(ho, vo, LABEL_WIDTH_VLONG, TEXT_HEIGHT);
      p3.add(ch3);
      // Turning rootDSE on enables its access type. The DN follows rootPass and the password also
      // needs savePW. Turning it off disables all three and clears rootDSE, which validateProfile
      // uses to skip those checks.
      ch3.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            JCheckBox tch = (JCheckBox)e.getSource();
            if(tch.isSelected())
            {
               rootDSE = true;
               rootTypeCombo.setEnabled(true);
               if(rootPass)
               {
        	      rootUserDNText.setEnabled(true);
        	      if(savePW)
        	         rootPwText.setEnabled(true);
        	      else
        	         rootPwText.setEnabled(false);
               }
               else
               {
            	  rootUserDNText.setEnabled(false);
            	  rootPwText.setEnabled(false);
               }
            }
            else
            {
               rootDSE = false;
               rootTypeCombo.setEnabled(false);
               rootUserDNText.setEnabled(false);
               rootPwText.setEnabled(false);
            }
         }		// end actionPerformed()
      });		// End ch3.addActionListener()
      ho += LABEL_WIDTH_VLONG + CONTROL_GAP;
      ch4.setBounds(ho, vo, LABEL_WIDTH_VLONG, TEXT_HEIGHT);
      p3.add(ch4);
      // Same rule for the secondary DIT, which also enables its DN field; configDIT gates the
      // secondary checks in validateProfile.
      ch4.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            JCheckBox tch = (JCheckBox)e.getSource();
            if(tch.isSelected())
            {
               configDIT = true;
               configDNText.setEnabled(true);
               configTypeCombo.setEnabled(true);
               if(olcPass)
               {
        	      configUserDNText.setEnabled(true);
        	      if(savePW)
        	         configPwText.setEnabled(true);
        	      else
        	         configPwText.setEnabled(false);
               }
               else
               {
            	  configUserDNText.setEnabled(false);
            	  configPwText.setEnabled(false);
               }
            }
            else
            {
               configDIT = false;
               configDNText.setEnabled(false);
               configTypeCombo.setEnabled(false);
               configUserDNText.setEnabled(false);
               configPwText.setEnabled(false);
            }
         }		// end actionPerformed()
      });		// end ch4.addActionListener()
      // These lines only raise rootDSE and configDIT from the defaults. A false default leaves
      // whatever value the flags already had; a loaded profile sets them explicitly below.
      ts = App.appProps.getProperty("rootdse", "FALSE");
      if(ts.equalsIgnoreCase("TRUE"))
         rootDSE = true;
      ts = App.appProps.getProperty("configdit", "FALSE");
      if(ts.equalsIgnoreCase("TRUE"))
         configDIT = true;
   }

   if(tcp != null)
   {
      // A profile's referral "Ignore" selects Ignore; any other value selects Follow.
      ts = tcp.getProperty("referral");
      if(ts.equalsIgnoreCase("Ignore"))
         b1.setSelected(true);
      else
         b2.setSelected(true);
      ts = tcp.getProperty("dereference");
      if(ts.equalsIgnoreCase("Always"))
         b3.setSelected(true);
      else if(ts.equalsIgnoreCase("Never"))
         b4.setSelected(true);
      else if(ts.equalsIgnoreCase("Searching"))
         b5.setSelected(true);
      else
         b6.setSelected(true);
      t1.setText(tcp.getProperty("timeout"));
      t2.setText(tcp.getProperty("pagesize"));
      // The savepw value from the profile overrides the default for the check box and for the user
      // password's enabled state.
      savePW = tcp.getProperty("savepw").equalsIgnoreCase("TRUE");
      ch2.setSelected(false);
      if(savePW)
         ch2.setSelected(true);
      if(userPass)
      {
         if(savePW)
            userPwText.setEnabled(true);
         else
            userPwText.setEnabled(false);
      }
      // App.returnAttrs is added to the end of the attribute choices so a profile that stores a
      // custom attribute list can have it selected.
      if(App.returnAttrs.size() > 0)
      {
         for(String s : App.returnAttrs)
         {
    	    cb1.addItem(s);
         }
      }
      // Stored values are raw attribute lists. "* +", "*" and "+" are turned back into their
      // labels, for example "*" into "All-User (*)", then matched against the items ignoring case;
      // with no match the default stays selected.
      ts = tcp.getProperty("attributes", App.appProps.getProperty("attributes"));
      if(ts.equals("* +"))
         ts = "All-Attrs (* +)";
      else if(ts.equals("*"))
         ts = "All-User (*)";
      else if(ts.equals("+"))
         ts = "All-Ops (+)";
      for(int i = 0;i < cb1.getItemCount();i++)
      {
         if(cb1.getItemAt(i).equalsIgnoreCase(ts))
         {
            cb1.setSelectedIndex(i);
            break;
         }
      }
      ts = tcp.getProperty("treesort", App.appProps.getProperty("treesort"));
      if(ts.equalsIgnoreCase("None"))
         b7.setSelected(true);
      else if(ts.equalsIgnoreCase("Ascend"))
         b8.setSelected(true);
      else
         b9.setSelected(true);
      // Outside Quick Connect, the profile's rootdse and configdit values, or the defaults when
      // missing, set both the check boxes and the flags that moreDITs reads next.
      if(type != QUICK_CONNECT)
      {
         rootDSE = false;
         ts = tcp.getProperty("rootdse", App.appProps.getProperty("rootdse"));
         if(ts.equalsIgnoreCase("TRUE"))
         {
            ch3.setSelected(true);
            rootDSE = true;
         }
         else
         {
            ch3.setSelected(false);
            rootDSE = false;
         }
         configDIT = false;
         ts = tcp.getProperty("configdit", App.appProps.getProperty("configdit"));
         if(ts.equalsIgnoreCase("TRUE"))
         {
            ch4.setSelected(true);
            configDIT = true;
         }
         else
         {
            ch4.setSelected(false);
            configDIT = false;
         }
      }
   }
   qctp.addTab(Translate.get("Options"), p1);
}	// end connectOptions()

/*****************************************************************************
 * The rootDSE and secondary DIT security settings are put in this panel.
 */
private void moreDITs(final JTabbedPane qctp, final Properties tcp,
   final int type)
{
   JPanel p1 = new JPanel();
   p1.setLayout(null);

   // The rootDSE panel sits at the top of the tab; its three widgets are stored in fields so the
   // listeners in connectOptions can reach them.
   panelDSE = new JPanel();
   Insets insets = panelDSE.getInsets();
   int vo = insets.top + CONTROL_GAP;
   int ho = insets.left;
   panelDSE.setLayout(null);
   p1.add(panelDSE);
   panelDSE.setBounds(ho, vo, PANEL_WIDTH, ROOTDSE_SECURITY_HEIGHT);
   panelDSE.setBorder(BorderFactory.createTitledBorder(Translate.get("rootDSE Security")));

   vo += CONTROL_GAP * 2;
   JLabel l1 = new JLabel(Translate.get("Access type:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   panelDSE.add(l1);
   ho += LABEL_WIDTH;
   // The combo box starts on the default type and rootPass on that default's credential flag. The
   // listener below recomputes rootPass on every change.
   ComboInfo cp = setupSecurityTypeCombo();
   rootTypeCombo = cp.cb;
   rootPass = cp.passReq;
   rootTypeCombo.setBounds(ho, vo, LABEL_WIDTH_LONG * 2, TEXT_HEIGHT);
   rootTypeCombo.putClientProperty("key", Gn.COMBO_ROOT_SECURITY);
   panelDSE.add(rootTypeCombo);
   rootTypeCombo.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         @SuppressWarnings("unchecked")
         JComboBox<String> tcb = (JComboBox<String>)e.getSource();
         rootPass = credentialsRequired(tcb);
         if(rootPass)
         {
             rootUserDNText.setEnabled(true);
             if(savePW)
                rootPwText.setEnabled(true);
             else
                rootPwText.setEnabled(false);
          }
          else
          {
             rootUserDNText.setEnabled(false);
             rootPwText.setEnabled(false);
          }
      }  // end actionPerformed()
   });
   // Starting state: the access type needs rootDSE on; the DN also needs rootPass; the password
   // also needs savePW.
   if(!rootDSE) rootTypeCombo.setEnabled(false);

   vo += CONTROL_GAP + TEXT_HEIGHT;
   ho = insets.left;
   l1 = new JLabel(Translate.get("User DN:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   panelDSE.add(l1);
   ho += LABEL_WIDTH;
   rootUserDNText = new JTextField();
   panelDSE.add(rootUserDNText);
   rootUserDNText.setBounds(ho, vo, TEXT_WIDTH_LONG, TEXT_HEIGHT);
   rootUserDNText.putClientProperty("key", Gn.TEXT_ROOT_USERDN);
   if(!rootDSE) rootUserDNText.setEnabled(false);
   else if(!rootPass) rootUserDNText.setEnabled(false);

   vo += CONTROL_GAP + TEXT_HEIGHT;
   ho = insets.left;
   l1 = new JLabel(Translate.get("Password:"), JLabel.RIGHT);
   panelDSE.add(l1);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   ho += LABEL_WIDTH;
   rootPwText = new JPasswordField();
   panelDSE.add(rootPwText);
   rootPwText.setBounds(ho, vo, TEXT_WIDTH, TEXT_HEIGHT);
   rootPwText.putClientProperty("key", Gn.TEXT_ROOT_PASSWORD);
   if(!rootDSE) rootPwText.setEnabled(false);
   else if(!rootPass) rootPwText.setEnabled(false);
   else if(!savePW) rootPwText.setEnabled(false);

   panelSecondary = new JPanel();
   insets = panelSecondary.getInsets();
   // The secondary panel sits under the rootDSE panel: top inset + 100 + 5.
   vo = insets.top + ROOTDSE_SECURITY_HEIGHT + CONTROL_GAP;
   ho = insets.left;
   panelSecondary.setLayout(null);
   p1.add(panelSecondary);
   panelSecondary.setBounds(ho, vo, PANEL_WIDTH, CONFIG_SECURITY_HEIGHT);
   panelSecondary.setBorder(BorderFactory.createTitledBorder(Translate.get("Secondary DIT Configuration")));

   // Rows inside the secondary panel start 15 pixels down with no inset added.
   vo = CONTROL_GAP * 3;
   ho = insets.left;
   l1 = new JLabel(Translate.get("Secondary DN:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   panelSecondary.add(l1);
   ho += LABEL_WIDTH;
   configDNText = new JTextField();
   panelSecondary.add(configDNText);
   configDNText.setBounds(ho, vo, TEXT_WIDTH_LONG, TEXT_HEIGHT);
   configDNText.putClientProperty("key", Gn.TEXT_CONFIG_DN);
   if(!configDIT) configDNText.setEnabled(false);

   vo += CONTROL_GAP + TEXT_HEIGHT;
   ho = insets.left;
   l1 = new JLabel(Translate.get("Access Type:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   panelSecondary.add(l1);
   ho += LABEL_WIDTH;
   cp = setupSecurityTypeCombo();
   configTypeCombo = cp.cb;
   olcPass = cp.passReq;
   configTypeCombo.setBounds(ho, vo, LABEL_WIDTH_LONG * 2, TEXT_HEIGHT);
   configTypeCombo.putClientProperty("key", Gn.COMBO_CONFIG_SECURITY);
   panelSecondary.add(configTypeCombo);
   // Recomputes olcPass from the chosen type. The DN is enabled with it, and the password only
   // while savePW is also set.
   configTypeCombo.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         @SuppressWarnings("unchecked")
         JComboBox<String> tcb = (JComboBox<String>)e.getSource();
         olcPass = credentialsRequired(tcb);
         if(olcPass)
         {
	         configUserDNText.setEnabled(true);
	         if(savePW)
	            configPwText.setEnabled(true);
	         else
	            configPwText.setEnabled(false);
         }
         else
         {
             configUserDNText.setEnabled(false);
             configPwText.setEnabled(false);
         }
      }  // end actionPerformed()
   });	  // end configTypeCombo
   if(!configDIT) configTypeCombo.setEnabled(false);

   vo += CONTROL_GAP + TEXT_HEIGHT;
   ho = insets.left;
   l1 = new JLabel(Translate.get("User DN:"), JLabel.RIGHT);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   panelSecondary.add(l1);
   ho += LABEL_WIDTH;
   configUserDNText = new JTextField();
   panelSecondary.add(configUserDNText);
   configUserDNText.setBounds(ho, vo, TEXT_WIDTH_LONG, TEXT_HEIGHT);
   configUserDNText.putClientProperty("key", Gn.TEXT_CONFIG_USERDN);
   if(!configDIT) configUserDNText.setEnabled(false);
   else if(!olcPass) configUserDNText.setEnabled(false);

   vo += CONTROL_GAP + TEXT_HEIGHT;
   ho = insets.left;
   l1 = new JLabel(Translate.get("Password:"), JLabel.RIGHT);
   panelSecondary.add(l1);
   l1.setBounds(ho, vo, LABEL_WIDTH, TEXT_HEIGHT);
   ho += LABEL_WIDTH;
   configPwText = new JPasswordField();
   panelSecondary.add(configPwText);
   configPwText.setBounds(ho, vo, TEXT_WIDTH, TEXT_HEIGHT);
   configPwText.putClientProperty("key", Gn.TEXT_CONFIG_PASSWORD);
   if(!configDIT) configPwText.setEnabled(false);
   else if(!olcPass) configPwText.setEnabled(false);
   else if(!savePW) configPwText.setEnabled(false);
   // Stored values are only loaded for the sections that are switched on. A profile with rootdse
   // false keeps its root fields blank in the window even if they hold values.
   if(tcp != null)
   {
      if(rootDSE)
      {
         // A missing root.security falls back to the default security type. Selecting the index
         // fires the listener, and rootPass is then read again from the actual selection.
         String ts = tcp.getProperty("root.security", App.appProps.getProperty("security"));
         for(int i=0;i<App.securityFwd.length;i++)
         {
            if(ts.equalsIgnoreCase(App.securityFwd[i]))
            {
               rootTypeCombo.setSelectedIndex(i);
               break;
            }
         }
         rootPass = credentialsRequired(rootTypeCombo);
         ts = tcp.getProperty("root.userdn");
         if(ts != null)
            rootUserDNText.setText(ts);
         else
            rootUserDNText.setText("");
         if(!rootPass) rootUserDNText.setEnabled(false);
         else rootUserDNText.setEnabled(true);
         try
         {
            // The stored root password is Base64 text decoded as UTF-8; a missing value leaves the
            // field empty.
            ts = tcp.getProperty("root.password");
            if(ts != null)
               rootPwText.setText(new String(Base64.decode(ts), "UTF-8"));
            else
               rootPwText.setText("");
         }
         catch(Exception e)
         {
            Log.log.warning("Invalid OLC Password from Profile");
            configPwText.setText("");
         }
         // Final root password state: enabled only when the type needs credentials and passwords
         // are saved.
         if(!rootPass) rootPwText.setEnabled(false);
         else if(!savePW) rootPwText.setEnabled(false);
         else rootPwText.setEnabled(true);
      }
      if(configDIT)
      {
         // The secondary DN, security type, user DN and password load the same way as the rootDSE
         // fields, with olcPass recomputed from the combo box.
         String ts = tcp.getProperty("config.dn");
         if(ts != null)
            configDNText.setText(ts);
         else
            configDNText.setText("");
         ts = tcp.getProperty("config.security", App.appProps.getProperty("security"));
         for(int i=0;i<App.securityFwd.length;i++)
         {
            if(ts.equalsIgnoreCase(App.securityFwd[i]))
            {
               configTypeCombo.setSelectedIndex(i);
               break;
            }
         }
         olcPass = credentialsRequired(configTypeCombo);
         ts = tcp.getProperty("config.userdn");
         if(ts != null)
            configUserDNText.setText(ts);
         else
            configUserDNText.setText("");
         if(!olcPass) configUserDNText.setEnabled(false);
         else configUserDNText.setEnabled(true);
         try
         {
            ts = tcp.getProperty("config.password");
            if(ts != null)
               configPwText.setText(new String(Base64.decode(ts), "UTF-8"));
            else
               configPwText.setText("");
         }
         catch(Exception e)
         {
            Log.log.warning("Invalid OLC Password from Profile");
            configPwText.setText("");
         }
         if(!olcPass) configPwText.setEnabled(false);
         else if(!savePW) configPwText.setEnabled(false);
         else configPwText.setEnabled(true);
      }
   }
   qctp.addTab(Translate.get("More DITs"), p1);
}	// end moreDITs()

/*****************************************************************************
 * Set up the state of this Checkbox.
 */
public JCheckBox savePassword(boolean u)
{
   // Builds the save passwords box, checked when the "savepw" default is "true". Only when u is
   // true does it also set savePW, which makes the box usable outside this dialog without changing
   // the flag.
   JCheckBox ch2 = new JCheckBox(Translate.get("Save in Profile"));
   ch2.putClientProperty("key",  Gn.CHECK_SAVE);
   String dp = App.appProps.getProperty("savepw");
   if(dp.equalsIgnoreCase("true"))
   {
      ch2.setSelected(true);
      if(u)
         savePW = true;
   }
   ch2.setToolTipText(Translate.get("If checked, passwords are saved (in base64) in profile. If unchecked, user is prompted for a password on connection"));
   return ch2;
}  // end savePassword()

/*****************************************************************************
 * This is the setup for the "show secondary" checkbox.
 */
public static JCheckBox setupConfig()
{
   // Static builder: the box is checked when the "configdit" default is "true". App.appProps must
   // have that entry.
   JCheckBox ch2 = new JCheckBox(Translate.get("Show Secondary"));
   ch2.putClientProperty("key",  Gn.CHECK_CONFIG_DIT);
   String dp = App.appProps.getProperty("configdit");
   if(dp.equalsIgnoreCase("true"))
      ch2.setSelected(true);
   ch2.setToolTipText(Translate.get("Check for and display the configuration DIT if it exists"));
   return ch2;
}  // end setupConfig()

/*****************************************************************************
 * This is the setup for the "show rootDSE" checkbox.
 */
public static JCheckBox setupDSE()
{
   // Static builder: the box is checked when the "rootdse" default is "true"; the "rootdse" entry
   // must exist.
   JCheckBox ch2 = new JCheckBox(Translate.get("Show rootDSE"));
   ch2.putClientProperty("key", Gn.CHECK_ROOTDSE);
   String dp = App.appProps.getProperty("rootdse");
   if(dp.equalsIgnoreCase("true"))
      ch2.setSelected(true);
   ch2.setToolTipText(Translate.get("Display the rootDSE for any non empty baseDN"));
   return ch2;
}  // end setupDSE()

/*****************************************************************************
 * This is the setup for the combo box that sets the attributes for
 * LDAP searches.
 */
public static JComboBox<String> setupAttributesCombo()
{
   // Picks by position in App.attribFwd: index 0 for a "*" default, 1 for "+", and 2 for anything
   // else.
   JComboBox<String> cb1 = new JComboBox<String>(App.attribFwd);
   cb1.setToolTipText(Translate.get("Default Attributes to be returned, individual searches can override this setting"));
   String dattr = App.appProps.getProperty("attributes");
   if(dattr.equalsIgnoreCase("*"))
      cb1.setSelectedIndex(0);
   else if(dattr.equalsIgnoreCase("+"))
      cb1.setSelectedIndex(1);
   else
      cb1.setSelectedIndex(2);
   return cb1;
}  // end setupAttributesCombo()

/*****************************************************************************
 * This is the setup for the port number.
 */
public static JTextField setupLDAPPort()
{
   // Static builders that prefill a tagged text field from the defaults; the tag decides which
   // property saveDialog writes.
   JTextField t2 = new JTextField();
   t2.putClientProperty("key", Gn.TEXT_PORT);
   t2.setText(App.appProps.getProperty("port"));
   return t2;
}  // end setupLDAPPort()

/***************************************************************************
 * This is the setup for the timeout time.
 */
public static JTextField setupLDAPTimeout()
{
   JTextField t2 = new JTextField();
   t2.putClientProperty("key", Gn.TEXT_TIMEOUT);
   t2.setText(App.appProps.getProperty("timeout"));
   return t2;
}  // end setupLDAPTimeout()

/***************************************************************************
 * This is the setup for the page size in bytes.
 */
public static JTextField setupLDAPPagesize()
{
   JTextField t2 = new JTextField();
   t2.putClientProperty("key", Gn.TEXT_PAGESIZE);
   t2.setText(App.appProps.getProperty("pagesize"));
   return t2;
}  // end setupLDAPPagesize()

/*****************************************************************************
 */
public static JComboBox<String> ldapProtocol()
{
   // Type of LDAP connection to the Server.
   JComboBox<String> cb1 = new JComboBox<String>(App.ldapProtocol);
   cb1.putClientProperty("key", Gn.COMBO_PROTOCOL);
   String df = App.appProps.getProperty("protocol");
   for(int i=0;i<App.ldapProtocol.length;i++)
   {
      if(df.equals(App.ldapProtocol[i]))
      {
         cb1.setSelectedIndex(i);
         break;
      }
   }
   return cb1;
}  // end ldapProtocol()

/*****************************************************************************
 * This method sets up the default combo box for security access types.
 * Both userPass return value and setup are saved.
 */
public static ComboInfo setupSecurityTypeCombo()
{
   // Type of LDAP connection to the Server.
   ComboInfo cp = new ComboInfo();
   cp.cb = new JComboBox<String>(App.securityFwd);
   cp.cb.putClientProperty("key", Gn.COMBO_ACCESS);
   String ds = App.appProps.getProperty("security");
   for(int i=0;i<App.securityFwd.length;i++)
   {
      if(ds.equals(App.securityFwd[i]))
      {
 	     cp.cb.setSelectedIndex(i);
 	     break;
      }
   }
   if(ds.equalsIgnoreCase("user+"))
      cp.passReq = true;
   return cp;
}		// end setupSecurityTypeCombo()

/*****************************************************************************
The displayEditWindow() method on ConnectDialog is the GUI for editing
and creating profiles.
 */
private JDialog displayEditWindow(final JDialog dig, final Properties tcp,
   final int t)
{
   // The edit window is a child of dig, so it sits above the connection window.
   JDialog tmp = new JDialog(dig);

   String tn = null;
   if(tcp == null)
      tn = Translate.get("New Profile");
   else
      tn = tcp.getProperty("name");
   setEyeCandy(tmp, Translate.get("Connection Profile") + " [" + tn + "]",
      WINDOW_WIDTH, EDIT_WINDOW_HEIGHT);

   JPanel tp = new JPanel();
   tmp.getContentPane().add(tp);
   tp.setLayout(null);
   Insets insets = tp.getInsets();
   int ho = insets.left;
   int vo = insets.top;
   tp.setBounds(ho, vo, WINDOW_WIDTH, EDIT_PANEL_HEIGHT);
   // The buttons go below the 260-pixel form. With Help: Help at 205 + 70 = 275, Save at 365,
   // Cancel at 455. Without Help, Save starts at 205 + 160 = 365, so Save and Cancel keep the same
   // places either way.
   vo += EDIT_PANEL_HEIGHT;
   if(App.javaEight)
   {
      ho = BUTTON_LEFT/2 + 70 + insets.left;
      help = new JButton(Translate.get("Help"));
      help.setToolTipText(Translate.get("Help for Connection Profile."));
      tp.add(help);
      help.setBounds(ho, vo, BUTTON_WIDE, BUTTON_HEIGHT);
      ho += BUTTON_WIDE + CONTROL_GAP;
      help.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
    	    App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "connection-dialog.html#new");
            App.helpViewer.setVisible(true);
         }
      });
   }
   else ho = BUTTON_LEFT/2 + 160 + insets.left;

   JButton savebtn = new JButton(Translate.get("Save"));
   savebtn.setToolTipText(Translate.get("Saves the current profile and exits the window."));
   savebtn.setBounds(ho, vo, BUTTON_WIDE, BUTTON_HEIGHT);
   ho += BUTTON_WIDE + CONTROL_GAP;
   tp.add(savebtn);
   // Save reads every tagged widget in edg. A false result from saveDialog keeps the window open
   // after a range warning. A failed validateProfile closes it without saving. Otherwise
   // updateProfile stores the result and the recent list is renamed from savedName.
   savebtn.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e)	// Get the dialog inputs
      {
         Properties tp = new Properties();
         if(saveDialog(viewer, edg, tp))
         {
            if(!validateProfile(tp, EDIT_PROFILE))
            {
               edg.dispose();
               return;
            }
    	    updateProfile(tp);
            ConnectUtils.renameRecent(viewer, savedName, tp.getProperty("name"));
            edg.dispose();
         }
      }
   });

   JButton cancel = new JButton(Translate.get("Cancel"));
   cancel.setToolTipText(Translate.get("Exits the window without saving any changes."));
   cancel.setBounds(ho, vo, BUTTON_WIDE, BUTTON_HEIGHT);
   tp.add(cancel);
   cancel.addActionListener(new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         edg.dispose();
      }
   });
   // The form is built after the buttons. This call also points the shared field references and
   // flags at this window's widgets.
   connectionPanel(tp, tcp, t);
   tmp.add(tp);
   return tmp;
}		// end displayEditWindow()

/*****************************************************************************
 * This sets all the common parameters of EyeCandy.
 */
public static void setEyeCandy(final JDialog d, final String s, final int w,
   final int h)
{
   // Sets the title, application icon and fixed size; resizing is disabled because every child is
   // placed with absolute bounds.
   d.setTitle(s);
   d.setIconImage(LDAPviewer.getImageIcon("LV32.png").getImage());
   d.setSize(w, h);
   d.setResizable(false);
}  // end setEyeCandy()

/*****************************************************************************
Get the values of the contents of the Edit window and save in
a Properties File. This will become the connection parameters when
connecting.
*/
public static boolean saveDialog(final Viewer viewer, final JDialog d,
   final Properties tp)
{
   // Stays true unless a numeric field fails validInteger. Each failing field shows its own
   // warning and leaves its property unset, and reading continues with the remaining fields.
   boolean result = true;

   // Every descendant of the four widget types in d must carry an Integer "key"; a missing key
   // makes the unboxing throw. An unknown key is logged and skipped.
   @SuppressWarnings("unchecked")
   List<JComboBox> cb = SwingUtils.getDescendantsOfType(JComboBox.class, d);
   for(JComboBox<String> tcb : cb)
   {
      int ti = (Integer)tcb.getClientProperty("key");
      switch(ti)
      {
         case Gn.COMBO_PROTOCOL:
            tp.setProperty("protocol", (String)tcb.getSelectedItem());
            break;

         case Gn.COMBO_ACCESS:
            tp.setProperty("security", (String)tcb.getSelectedItem());
            break;

         case Gn.COMBO_ATTRIBUTES:
         {
            // The attribute labels are turned back into raw lists, for example "All-Attrs (* +)"
            // into "* +"; custom entries from App.returnAttrs are stored as shown.
            String ts = (String)tcb.getSelectedItem();
            if(ts.equals("All-Attrs (* +)"))
               ts = "* +";
            else if(ts.equals("All-User (*)"))
               ts = "*";
            else if(ts.equals("All-Ops (+)"))
               ts = "+";
            tp.setProperty("attributes", ts);
            break;
         }

         // Keys such as COMBO_LAF, COMBO_LOG and COMBO_VIEWS are never given to widgets built in
         // this class; they are mapped in the same way when such widgets are in d.
         case Gn.COMBO_LAF:
            tp.setProperty("gui", (String)tcb.getSelectedItem());
            break;

         case Gn.COMBO_LOG:
            tp.setProperty("loglevel", (String)tcb.getSelectedItem());
            break;

         case Gn.COMBO_ROOT_SECURITY:
            tp.setProperty("root.security", (String)tcb.getSelectedItem());
            break;

         case Gn.COMBO_CONFIG_SECURITY:
            tp.setProperty("config.security", (String)tcb.getSelectedItem());
            break;

         case Gn.COMBO_VIEWS:
            tp.setProperty("views", ((String)tcb.getSelectedItem()).toLowerCase());
            break;

         default:
            Log.log.warning("Bad combo box ID=" + ti);
            break;
      }
   }

   @SuppressWarnings("unchecked")
   List<JTextField> tf = SwingUtils.getDescendantsOfType(JTextField.class, d);
   String ts = null;
   for(JTextField tcb : tf)
   {
      int ti = (Integer)tcb.getClientProperty("key");
      switch(ti)
      {
         // The DSML service URL is written only from an enabled field; a disabled one stores "".
         case Gn.TEXT_DSML:
            if(tcb.isEnabled())
               tp.setProperty("dsml", tcb.getText());
            else
               tp.setProperty("dsml", "");
            break;

         case Gn.TEXT_PROFILE_NAME:
            tp.setProperty("name", tcb.getText());
            break;

         case Gn.TEXT_HOST:
            tp.setProperty("host", tcb.getText());
            break;

         case Gn.TEXT_BASEDN:
            tp.setProperty("basedn", tcb.getText());
            break;

         case Gn.TEXT_USERDN:
            tp.setProperty("userdn", tcb.getText());
            break;

         // The user password is encoded with the Base64 helper before it is stored. A disabled
         // field, meaning passwords are not saved or the type needs no credentials, stores "".
         case Gn.TEXT_PASSWORD: {
            JPasswordField pw = (JPasswordField)tcb;
            String tpw = new String(pw.getPassword());
            if(tcb.isEnabled())
            {
               tp.setProperty("password", Base64.binaryToString(tpw.getBytes(), 200, ""));     
            }
            else
               tp.setProperty("password", "");
            }
            break;

         // The port must parse to 0–65535; "70000" gives a range warning and "abc" a not-numeric
         // one. The break inside the if only leaves the switch.
         case Gn.TEXT_PORT:
            ts = tcb.getText();
            if(!validInteger(viewer, ts, 0, 65535, "Port"))
            {
               result = false;
               break;
            }
            tp.setProperty("port", ts);
            break;

         // Timeout limit is 0–100, page size 0–65535, and the recent count 3–10.
         case Gn.TEXT_TIMEOUT:
            ts = tcb.getText();
            if(!validInteger(viewer, ts, 0, 100, "Timeout"))
            {
               result = false;
               break;
            }
            tp.setProperty("timeout", ts);
            break;

         case Gn.TEXT_PAGESIZE:
            ts = tcb.getText();
            if(!validInteger(viewer, ts, 0, 65535, "Pagsize"))
            {
               result = false;
               break;
            }
            tp.setProperty("pagesize", ts);
            break;

         case Gn.TEXT_RECENT:
            ts = tcb.getText();
            if(!validInteger(viewer, ts, 3, 10, "Recent"))
            {
               result = false;
               break;
            }
            tp.setProperty("recent", tcb.getText());
            break;

         case Gn.TEXT_ROOT_USERDN:
            tp.setProperty("root.userdn", tcb.getText());
            break;

         // The rootDSE and secondary passwords are encoded when their fields are enabled,
         // otherwise stored as "".
         case Gn.TEXT_ROOT_PASSWORD:
            if(tcb.isEnabled())
            {
               tp.setProperty("root.password", 
                  Base64.binaryToString(tcb.getText().getBytes(), 200, ""));
            }
            else
               tp.setProperty("root.password", "");
            break;

         case Gn.TEXT_CONFIG_USERDN:
            tp.setProperty("config.userdn", tcb.getText());
            break;

         case Gn.TEXT_CONFIG_PASSWORD:
            if(tcb.isEnabled())
            {
               tp.setProperty("config.password", 
                  Base64.binaryToString(tcb.getText().getBytes(), 200, ""));
            }
            else
               tp.setProperty("config.password", "");
            break;

         case Gn.TEXT_CONFIG_DN:
            tp.setProperty("config.dn", tcb.getText());
            break;

         default:
            Log.log.warning("Bad text field ID=" + ti);
            break;
      }
   }

   @SuppressWarnings("unchecked")
   List<JCheckBox> ch = SwingUtils.getDescendantsOfType(JCheckBox.class, d);
   for(JCheckBox tcb : ch)
   {
      int ti = (Integer)tcb.getClientProperty("key");
      switch(ti)
      {
         // Each check box becomes the string "true" or "false" under its property name.
         case Gn.CHECK_ROOTDSE:
            tp.setProperty("rootdse", tcb.isSelected() ? "true" : "false");
            break;

         case Gn.CHECK_APPEND:
            tp.setProperty("append", tcb.isSelected() ? "true" : "false");
            break;

         case Gn.CHECK_SAVE:
            tp.setProperty("savepw", tcb.isSelected() ? "true" : "false");
            break;

         case Gn.CHECK_READ_ONLY:
            tp.setProperty("readonly", tcb.isSelected() ? "true" : "false");
            break;
                    
         case Gn.CHECK_CONFIG_DIT:
            tp.setProperty("configdit", tcb.isSelected() ? "true" : "false");
            break;

         case Gn.CHECK_ERROR_PROMPT:
            tp.setProperty("prompt", tcb.isSelected() ? "true" : "false");
            break;

         case Gn.CHECK_DISCOVER_DITS:
            tp.setProperty("discover", tcb.isSelected() ? "true" : "false");
            break;

         case Gn.CHECK_PORT_PROMPT:
            tp.setProperty("ldaps.port", tcb.isSelected() ? "true" : "false");
            break;

         case Gn.CHECK_TLS_TRACE:
            tp.setProperty("tls.trace", tcb.isSelected() ? "true" : "false");
            break;

       	 case Gn.CHECK_LOG_FILE:
            tp.setProperty("log.file", tcb.isSelected() ? "true" : "false");
            break;

         default:
            Log.log.warning("Bad check box ID=" + ti);
            break;
      }
   }

   @SuppressWarnings("unchecked")
   List<JRadioButton> rb = SwingUtils.getDescendantsOfType(JRadioButton.class, d);
   // Every radio group starts as "", and each button only writes its value when selected. A group
   // with nothing selected leaves its property out of tp.
   String tref = "";
   String tderef = "";
   String tsort = "";
   String tls = "";
   for(JRadioButton tcb : rb)
   {
      int ti = (Integer)tcb.getClientProperty("key");
      switch(ti)
      {
         case Gn.RADIO_REF_IGNORE:
            if(tcb.isSelected())
               tref = "Ignore";
            break;

         case Gn.RADIO_REF_FOLLOW:
            if(tcb.isSelected())
               tref = "Follow";
            break;

         case Gn.RADIO_DEREF_ALWAYS:
            if(tcb.isSelected())
               tderef = "Always";
            break;

         case Gn.RADIO_DEREF_NEVER:
            if(tcb.isSelected())
               tderef = "Never";
            break;

         case Gn.RADIO_DEREF_SEARCHING:
            if(tcb.isSelected())
               tderef = "Searching";
            break;

         case Gn.RADIO_DEREF_FINDING:
            if(tcb.isSelected())
               tderef = "Finding";
            break;

         case Gn.RADIO_SORT_NONE:
            if(tcb.isSelected())
               tsort = "None";
            break;

         case Gn.RADIO_SORT_ASCEND:
            if(tcb.isSelected())
               tsort = "Ascend";
            break;

         case Gn.RADIO_SORT_DESCEND:
            if(tcb.isSelected())
               tsort = "Descend";
            break;

         case Gn.RADIO_TLS_CHECK:
            if(tcb.isSelected())
               tls = "Check";
            break;

         case Gn.RADIO_TLS_ANY:
            if(tcb.isSelected())
               tls = "Any";
            break;

         case Gn.RADIO_TLS_USER:
            if(tcb.isSelected())
               tls = "User";
            break;

         case Gn.RADIO_TLS_KS:
            if(tcb.isSelected())
               tls = "KS";
            break;

         default:
            Log.log.warning("Bad radio button ID=" + ti);
            break;
      }
   }

   if(!tderef.equals(""))
      tp.setProperty("dereference", tderef);
   if(!tsort.equals(""))
      tp.setProperty("treesort", tsort);
   if(!tref.equals(""))
      tp.setProperty("referral", tref);
   if(!tls.isEmpty())
      tp.setProperty("tls.type", tls);
   return result;
}	// end saveDialog()

/*****************************************************************************
 */
private static boolean validInteger(final Viewer viewer, final String s,
   final int low, final int high, final String text)
{
   // Returns true only for an integer inside [low, high], bounds included. Anything
   // Integer.parseInt rejects, such as an empty string or "12a", gets the not-numeric warning.
   final String header = Translate.get("Error in Parameter");
   int i;

   try
   {
      i = Integer.parseInt(s);
      if((i < low) || (i > high))
      {
         JOptionPane.showMessageDialog(viewer, text + Translate.get(" must be in range ")
            + low + " - " + high + "." + Translate.get("Correct and resubmit."), header,
             JOptionPane.WARNING_MESSAGE);
         return false;
      }
   }
   catch(Exception e)
   {
      JOptionPane.showMessageDialog(viewer, text + Translate.get(" is not numeric. Correct and resubmit."),
         header, JOptionPane.WARNING_MESSAGE);
      return false;
   }
   return true;
}  // end validInteger()

/*****************************************************************************
The updateProfile() method validates the new name and then updates the profile
list box, saves the profile value and writes the profile file to file system.
*/
private void updateProfile(Properties p)
{
   // The first loop makes sure the name is valid. The second, which runs only for a new profile or
   // a real rename, also rejects names already in App.profileList.
   String st = p.getProperty("name");
   int i;
   Boolean ok = false;
   String ts = null;
   for(i=0;i<App.USER_PROMPT_RETRIES;i++)
   {
      if((ts = validateName(st)) == null)
      {
         ok = true;
         break;
      }
      st = promptUserError(st, ts + Translate.get(" is not allowed in Profile Name. Please correct and resubmit."));
   }
   if(!ok)
      return;

   // The rename test ignores case. Renaming "prodserver" to "ProdServer" skips the clash check and
   // list refresh, and only rewrites the cache entry and the file.
   if((savedName.equals("")) || (!savedName.equalsIgnoreCase(st)))
   {
      ok = false;
      for(i=0;i<App.USER_PROMPT_RETRIES;i++)
      {
         if((ts = validateName(st)) != null)
         {
            st = promptUserError(st, Translate.get(ts + " is not allowed in Profile Name. Please correct and resubmit."));
         }
         else if(checkNameClash(st))
         {
            st = promptUserError(st, Translate.get("Duplicate Profile Name. Please correct and click OK."));
         }
         else
         {
            ok = true;
            break;
         }
      }
      if(!ok)
         return;
      // For a new name: the final name is stored in p, the old list entry is replaced by the new
      // one in sorted order, and the old file is deleted so no stale copy remains.
      p.setProperty("name", st);
      deleteListBox(savedName, pList);
      addListBox(st, pList);
      deleteProfileFile(savedName);
   }
   // The old cache entry is removed, a no-op for a new profile because savedName is "", and p is
   // added. The file is then written under the final name.
   deleteProfile(savedName);
   addProfile(p);

   StdUtils.writePropertyFile(App.userProfileDirectory + st + ".profile",
      p, "# Connection Profile for " + st);
}		// end updateProfile()

/*****************************************************************************
This tests to see if a profile with the same name exists.
*/
private boolean checkNameClash(final String s)
{
   // Compares names ignoring case over every cached profile; each profile must have a name.
   for(Properties tp : App.profileList)
   {
      if(tp.getProperty("name").equalsIgnoreCase(s))
         return true;
   }
   return false;
}  // end checkNameClash()

/*****************************************************************************
This deletes a profile file. This enables the profile to be re-written
later.
*/
private void deleteProfileFile(final String s)
{
   // An empty name, as for a new or copied profile, deletes nothing.
   if(s.isEmpty())
      return;
   File f = new File(App.userProfileDirectory + s + ".profile");
   StdUtils.deleteFile(viewer, f , null, false);
}  // end deleteProfileFile()

/*****************************************************************************
Add a name to the profile list in sorted order.
*/
private void addListBox(final String s, final DefaultListModel<String> d)
{
   // Appends the name, sorts the whole array and refills the model. Sorting is case-sensitive, so
   // "Zeta" comes before "alpha". The refill fires intervalAdded, which the empty-list listener
   // uses.
   if(s.equals(""))
      return;
   int size = d.getSize();
   int i;
   String[] na = new String[size + 1];
   for(i=0;i<size;i++)
      na[i] = d.getElementAt(i);
   na[i] = s;
   Arrays.sort(na);
   d.clear();
   for(i=0;i<size+1;i++)
      d.addElement(na[i]);
}	// end addListBox()

/*****************************************************************************
Delete a profile name from the profile list.
*/
private static void deleteListBox(final String s, final DefaultListModel<String> d)
{
   // Removes only the first entry that matches ignoring case; "" is ignored.
   if(s.equals("")) return;
   for(int i=0;i<d.size();i++)
   {
      if(s.equalsIgnoreCase(d.get(i)))
      {
         d.remove(i);
         break;
      }
   }
}		// end deleteListBox()

/*****************************************************************************
Add a profile to the profile list in cache.
*/
private void addProfile(final Properties p)
{
   App.profileList.add(p);
}	// end addProfile()

/*****************************************************************************
Delete a profile from the profile list in cache.
*/
private void deleteProfile(final String s)
{
   // Removes the first cached profile whose name matches ignoring case; "" does nothing.
   if(s.equals(""))
      return;
   int i;
   for(i=0;i<App.profileList.size();i++)
   {
      Properties p = App.profileList.get(i);
      if(s.equalsIgnoreCase(p.getProperty("name")))
      {
         App.profileList.remove(i);
         break;
      }
   }
}		// end deleteProfile()

/*****************************************************************************
This validates the name according to the following rules:
	1. No spaces allowed
	2. No periods or commas allowed
	3. At least 5 but not more than 50 characters
	4. No name of "change-name" from dummy text.
Note that only one name error per iteration will be displayed. Remaining
errors are shown on subsequent submits.
*/
public static String validateName(final String s)
{
   // The checks run in a fixed order and return the first failure only. "my prod.srv" reports
   // Space, not Dot. Lengths of 5 to 50 characters pass, so "abcd" fails. The returned label is
   // put in front of the callers' "is not allowed" message.
   if(s.isEmpty())
      return Translate.get("Empty Name");
   if(s.equalsIgnoreCase("change-name"))
      return Translate.get("Using Dummy Name");
   if(s.contains(" "))
      return Translate.get("Space");
   if(s.contains("."))
      return Translate.get("Dot");
   if(s.contains(","))
      return  Translate.get("Comma");
   if((s.length() < 5) || (s.length() > 50))
      return Translate.get("Name > 50 characters");
   return null;
}  // end validateName()

/*****************************************************************************
*/
public String promptUserError(final String es, final String msg)
{
   // Uses the current edit window as the parent of the prompt.
   return promptUserError(es, msg, edg);
}  // end promptUserError()

/*****************************************************************************
*/
public String promptUserError(final String es, final String msg, final JDialog d)
{
   // The input box is prefilled with the rejected value. Cancel or an empty answer both return "",
   // which the callers' next validation rejects.
   String ts = (String)JOptionPane.showInputDialog(d, msg, Translate.get("Error"),
      JOptionPane.WARNING_MESSAGE, null, null, es);
   if((ts == null) || (ts.length() == 0))
      return "";
   return ts;
}  // end promptUserError()

/*****************************************************************************
 * This sets the boolean for save passwords from the application default.
 */
private void setupDefaultBooleans()
{
   // Any value other than "FALSE" (ignoring case) means passwords are saved; a missing entry
   // counts as FALSE.
   String ts = App.appProps.getProperty("savepw", "FALSE");
   savePW = true;
   if(ts.equalsIgnoreCase("FALSE"))
       savePW = false;
}		// end setupDefaultBooleans()

/*****************************************************************************
 * The profile is validated according to the following:
 * 1. In the "Discover DITs" is set, the baseDN must be empty. Otherwise the
 *    baseDN must be present (and a valid DN?)
 * 1. If userPass credentials are required then userDN is compulsory and it must
 *    be valid format.
 * 2. If the password was selected with saving the password, then this field
 *    must not be blank.
 */
private boolean validateProfile(final Properties p, final int type)
{
   // The "discover" entry comes from the Discover DITs box, which both profile and Quick Connect
   // forms contain. Unsaved profile passwords are cleared first so they never reach the file.
   String vs = p.getProperty("discover");
   if(!savePW && type != QUICK_CONNECT)
      p.setProperty("password", "");
   // Discover mode clears the base DN and checks the user DN only when the access type needs
   // credentials.
   if(vs.equalsIgnoreCase("TRUE"))
   {
      // For discover DITs, always set the baseDN to "".
      p.setProperty("basedn", "");
      if(userPass)
      {
         vs = p.getProperty("userdn");
         vs = validateUserDN(vs, Translate.get("Credentials required but userDN is not valid, please correct and resubmit."), false);
         if(vs == null) return false;
         p.setProperty("userdn", vs);
         // When passwords are saved but the field was empty, the user is asked for one; cancelling
         // fails validation. The answer is encoded like the form's password.
         if(savePW)
         {
            vs = p.getProperty("password");
            if(vs.equals(""))
            {
               char[] tc = StdUtils.getPassword(viewer, Translate.get("Discover DIT: Credentials required but empty password, please enter:"));
               if(tc == null)
                  return false;
               p.setProperty("password", Base64.binaryToString(String.valueOf(tc).getBytes(), 200, ""));
            }
         }
         // Quick Connect stops here once the user credentials pass, so the rootDSE and secondary
         // sections are not checked.
         if(type == QUICK_CONNECT) return true;
      }
   }
   else
   {
      // The base DN is checked with space set to true, while every user DN uses false; each
      // accepted value replaces the entered one.
      String ts = p.getProperty("basedn");
      vs = validateUserDN(ts, Translate.get("The baseDN value is invalid, please correct and resubmit."), true);
      if(vs == null) return false;
      p.setProperty("basedn", vs);
      if(userPass)
      {
         ts = p.getProperty("userdn");
         vs = validateUserDN(ts, Translate.get("Credentials required but userDN is not valid, please correct."), false);
         if(vs == null) return false;
         p.setProperty("userdn", vs);
         if(savePW)
         {
            vs = p.getProperty("password");
            if(vs.equals(""))
            {
               char[] tc = StdUtils.getPassword(viewer, Translate.get("Credentials required but empty password, please enter:"));
               if(tc == null)
                  return false;
               p.setProperty("password", Base64.binaryToString(String.valueOf(tc).getBytes(), 200, ""));
            }
         }
         if(type == QUICK_CONNECT) return true;
      }
   }
   if(!savePW)
   {
      p.setProperty("root.password", "");
      p.setProperty("root.password", "");
   }
   // The rootDSE DN is checked only when that section is on and its type needs credentials; an
   // empty saved password brings up a prompt, and cancelling fails validation.
   if(rootDSE && rootPass)
   {
      vs = p.getProperty("root.userdn");
      vs = validateUserDN(vs, Translate.get("rootDSE: Credentials required but userDN is not valid, please correct and resubmit."), false);
      if(vs == null) return false;
      p.setProperty("root.userdn", vs);
      if(savePW)
      {
         vs = p.getProperty("root.password");
         if(vs.equals(""))
         {
            char[] tc = StdUtils.getPassword(viewer, Translate.get("rootDSE: Credentials required but empty password, please enter:"));
            if(tc == null)
               return false;
            p.setProperty("root.password", String.valueOf(tc));
         }
      }
   }
   if(configDIT)
   {
      // The secondary DN is always checked when that section is on; the user DN and password only
      // when its type needs credentials.
      vs = p.getProperty("config.dn");
      vs = validateUserDN(vs, Translate.get("OLC DIT: OLC DN is not valid, please correct and resubmit."), false);
      p.setProperty("config.dn", vs);
      if(vs == null) return false;
      if(olcPass)
      {
         vs = p.getProperty("config.userdn");
         vs = validateUserDN(vs, Translate.get("OLC DIT: Credentials required but userDN is not valid, please correct and resubmit."), false);
         if(vs == null) return false;
         p.setProperty("config.userdn", vs);
         if(savePW)
         {
            vs = p.getProperty("config.password");
            if(vs.equals(""))
            {
               char[] tc = StdUtils.getPassword(viewer, Translate.get("OLC DIT: Credentials required but empty password, please enter:"));
               // Cancelling the secondary password prompt leaves it empty and does not fail
               // validation.
               if(tc != null)
                  p.setProperty("config.password", String.valueOf(tc));
            }
         }
      }
   }
   return true;
}  // end validateProfile()

/*****************************************************************************
 */
private static boolean credentialsRequired(final JComboBox<String> cb)
{
   // True when the selected access type contains "user+" in any case; the selected item must not
   // be null.
   String ts = (String)cb.getSelectedItem();
   if(ts.toLowerCase().indexOf("user+") > -1) return true;
   return false;
}  // end credentialsRequired()

/*****************************************************************************
 * This gets the credentials requirements from a security access type string.
 */
public static CredentialInfo getSecurityDetails(final String s)
{
   // Each marker is found independently as a lower-case substring, so one access type string can
   // need several things, for example both a password ("user+") and TLS ("tls+").
   CredentialInfo b = new CredentialInfo();
   String ts = s.toLowerCase();
   if(ts.indexOf("user+") > -1)
      b.passReq = true;
   if(ts.indexOf("tls+") > -1)
      b.sslReq = true;
   if(ts.indexOf("client+") > -1)
      b.clientReq = true;
   if(ts.indexOf("gssapi") > -1)
      b.gssapiReq = true;
   return b;
}  // end getSecurityDetails()

/*****************************************************************************
 * Rather than trusting the user to get it right, we make him/her fix it here;
 * warning dialogs don't cut it.
 */
private String validateUserDN(final String target, final String errormsg,
   final boolean space)
{
   // Each pass checks the value, prompts if it is bad, then checks the answer. DNUtils.validateDN
   // returns the value to store on success and null otherwise. After App.USER_PROMPT_RETRIES
   // prompts with no valid answer the result is null, which every caller treats as a failed
   // validation.
   String ts = target;
   String vs = null;
   for(int i=0;i<App.USER_PROMPT_RETRIES;i++)
   {
      vs = DNUtils.validateDN(ts, space);
      if(vs != null) break;
      ts = promptUserError(ts, errormsg);
      vs = DNUtils.validateDN(ts, space);
      if(vs != null) break;
   }
   return vs;
}  // end validateUserDN()

/*****************************************************************************
 * Search the string array for a match to the parameter and return the
 * position. If none found return 0.
 */
public static int getSelection(final String[] pa, final String uc)
{
   // Returns the index of the first match ignoring case, or 0 when nothing matches, so a miss
   // looks the same as a match on the first entry.
   for(int i=0;i<pa.length;i++)
   {
      if(uc.equalsIgnoreCase(pa[i]))
         return i;
   }
   return 0;
}  // end getSelection()

/*****************************************************************************
 * Set up a connection from a profile.
 */
public void connectProfile(final Properties p)
{
   // A new ServerConnect is made for each attempt and kept in the static field. If setupConnection
   // rejects the properties, its message is logged and shown and connect is never called.
   serverConn = new ServerConnect(viewer);
   if(!serverConn.setupConnection(p))
   {
      StdUtils.errorLog(viewer, serverConn.getMessage(), true);
      return;
   }
   serverConn.connect();
}  // end connectProfile()

}
