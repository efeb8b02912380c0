package lv.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import lv.commons.cbutil.CBDialog;
import lv.commons.cbutil.CBPanel;
import lv.gui.ConnectDialog;
import lv.gui.Gn;
import lv.utils.DNUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * Dialog for adding/replacing/removing bookmarks. <br>
 */
public class AddBM extends CBDialog {

   private Viewer viewer = null;
   private JComboBox <String> nameCombo = null;
   JTextField dnField = new JTextField();

   /**
    * Add-bookmark constructor. 
    * 
    * Setup the screen area and display DN that was passed in. <br>
    * 
    * 
    * @param viewer
    * @param dn
    * @param help
    * 
    */
   public AddBM (Viewer viewer, String dn, String help) {
      super(viewer,Gn.BOOKMARK_ADD, help);
      this.viewer = viewer;

      CBPanel namePanel = new CBPanel();
      namePanel.add(new JLabel(Translate.get("Bookmark Name") + ": "));
      namePanel.makeWide();
      nameCombo = StdUtils.makeComboBox(App.bookmarkList);
      nameCombo.setEditable(true);
      namePanel.add(nameCombo);

      nameCombo.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            String bmName = nameCombo.getSelectedItem().toString().trim();
            int index = nameCombo.getSelectedIndex();
            // Only a pick from the list gives an index of 0 or more. Text typed into the editable
            // combo gives -1, so typing never overwrites the DN field.
            if (index >= 0) {
               // user selected a bookmark, so display it
               loadBookmark(bmName);
            }
         }
      });

      namePanel.makeLight();

      // This must follow the creation of nameCombo, because it writes into the combo's editor.
      displayDNBookmark (dn); 

      OK.setToolTipText(Translate.get("Save the bookmark."));
      OK.setText(Translate.get("Save"));
      Cancel.setToolTipText(Translate.get("Click here to exit."));

      // add panel for DN
      CBPanel detailsPanel = new CBPanel();
      detailsPanel.add(new JLabel(Translate.get("DN") + ": "));
      detailsPanel.makeWide();
      detailsPanel.addln(dnField);
      
      // add panes to the container panel
      display.makeWide();
      display.addln(namePanel);
      display.addln(detailsPanel);

      setSize(480, 200);
      StdUtils.center(this, viewer);
      setVisible(true);
   }

   /**
    * Retrieves the DN that is stored in the bookmark. <br>
    * Displays it in the DN field. <br>
    * 
    * @param bmName The bookmark name.
    */
   protected void loadBookmark (String bmName) {
      dnField.setText(App.bookmarkProperties.getProperty(bmName, ""));
   }
   
   /**
    * Display the DN contents in the name combo box and the DN field.
    * 
    * @param dn The DN to display.
    */
   public void displayDNBookmark(String dn) {
      nameCombo.getEditor().setItem(changeDNtoName(dn));
      dnField.setText(dn);
   }
   
   /**
    * Converts the DN to a name for saving. <br>
    * Replace commas and the equals sign(s) with a dash (-).
    * 
    * @param dn The DN to convert.
    * 
    * @return The converted DN.
    */
   private String changeDNtoName (String dn) {
      // Example: "cn=admin,o=lab" becomes "cn-admin-o-lab".
      String s = dn.replace(',', '-');
      return s.replace('=', '-');
   }
   
   /**
    * Processes the OK button. <br>
    * 
    * 
    */
   public void doOK() {

      String name = (String) nameCombo.getSelectedItem();
      String dn = null;
      String es = null;

      // make sure bookmark name is valid  
      if ((es = ConnectDialog.validateName(name)) != null) {
         StdUtils.error(viewer, es + Translate.get(" is not valid in a Bookmark Name. Please correct and resubmit."), Translate.get("Name Invalid"));
         return;
      }

      // make sure the DN is valid
      if ((dn = DNUtils.validateDN(dnField.getText(), false)) == null) {
         StdUtils.error(viewer, dnField.getText() + Translate.get(" is an invalid DN. Please correct and resubmit"), Translate.get("DN Invalid"));
         return;
      }      

      // check for existence of bookmark with supplied name. If exists, confirm replacement.
      if (App.bookmarkProperties.containsKey(name)) {
         if (!StdUtils.confirm(viewer, name + Translate.get(" already exists. Do you want to replace it?"), Translate.get("Bookmark Exists")))
            return;
      }

      // Add the new values.
      App.bookmarkProperties.setProperty(name, dn);
      
      // call routine to update all data for bookmarks.
      updateBookmarks(viewer);

      // inform user of successful save.
      StdUtils.info(viewer, Translate.get("Successfully saved bookmark: ") + name, Translate.get("Save Succeeded"));
      // This is reached only after a successful save. Every failed check returns early and keeps
      // the dialog open.
      super.doOK();
   }

   /**
    * Exit the Add Bookmark dialog.
    */
   public void doCancel() {
      super.doCancel();
   }

   /**
    * Remove the supplied bookmark name from the system.
    * 
    * @param viewer
    * @param   bookmarkName is the name of the bookmark to be deleted.
    */
   public static void deleteBookmark(Viewer viewer, String bookmarkName) {
      // Removing a name that is absent still rewrites the file and refreshes the menu.
      App.bookmarkProperties.remove(bookmarkName);
      updateBookmarks(viewer);
   }

   /**
    * Sets all the bookmark properties into their respective data items. <br>
    * 
    */
   public static void initProperties() {

      // The constructor and updateBookmarks use these fields, so this must run before either.
      App.bookmarkList = new ArrayList <String>();

      App.bookmarkProperties = new Properties();

      if (StdUtils.readPropertyFile(App.userConfigDirectory + "bookmarks.txt", App.bookmarkProperties)) {
         Enumeration <?> en = App.bookmarkProperties.propertyNames();
         while (en.hasMoreElements()) {
            App.bookmarkList.add((String) en.nextElement());
         }
         Collections.sort(App.bookmarkList);
         return;
      }
      // When the file cannot be read, bookmarks start empty and the list stays empty.
      App.bookmarkProperties = new Properties();
   }

   /**
    * Saves the properties for the bookmarks, and reloads all bookmark values. <br>
    * Finally, updates the bookmark list on the Main Menu.
    * 
    * @param viewer The main window of the application.
    */

   public static void updateBookmarks(Viewer viewer) {
      // The file is written first, then the list is rebuilt and sorted from the properties. The
      // menu refresh must come last so it sees the sorted names.
      StdUtils.writePropertyFile(App.userConfigDirectory + "bookmarks.txt", App.bookmarkProperties, "");
      App.bookmarkList.clear();
      Enumeration <?> en = App.bookmarkProperties.propertyNames();
      while (en.hasMoreElements()) {
         App.bookmarkList.add((String) en.nextElement());
      }
      Collections.sort(App.bookmarkList);
      viewer.getMainMenu().updateBookmarkMenu();
   }

}
