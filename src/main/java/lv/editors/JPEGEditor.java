/*
 * Edits one JPEG-syntax binary value in a modal dialog, working on the byte array in bytes. Either
 * editAttribute overload records where the value comes from and calls editStart, which builds the
 * dialog, loads the current value, and blocks until quit() disposes it. Load, Reset and Delete
 * change only bytes and redraw through updateState. OK and Cancel pass bytes to setValue, which
 * forwards to the TableAttribute when one was given and otherwise keeps the bytes for getValue.
 */
package lv.editors;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.help.Hn;
import lv.jndi.Jn;
import lv.ldap.Attr;
import lv.log.Log;
import lv.pods.EditorInfo;
import lv.table.TableAttribute;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * Editor for values of the JPEG syntax, such as jpegPhoto: shows the picture and loads it from or
 * saves it to a file. The last folder used is kept in the image.dir setting.
 */
public class JPEGEditor implements BinaryEditors, Editors
{
   private JButton    btnReset, btnDelete, btnLoad, btnSave, btnOK, btnCancel, btnHelp;
   private JLabel     label;
   private Viewer     viewer;
   private JDialog    dg;        // the editor dialog
   private CBPanel    display;

   /**
    * When av is set, reads and writes go through it and attr and index are not consulted; attr at
    * index is the source only when av is null.
    */
   private TableAttribute av = null;  // the ldap attribute being viewed/edited
   private boolean    viewOnly = false;    // view attribute
   private Attr       attr = null;
   private String     attrName = null;
   private int        index = 0;
   /**
    * Working copy shown in the dialog; null or zero length counts as no picture.
    */
   private byte[]     bytes = null;


   @Override
   public void setViewer(Viewer viewer)
   {
      this.viewer = viewer;
   }

   @Override
   public EditorInfo registerObjects()
   {
      EditorInfo ed = new EditorInfo();

      ed.editorType = EditorInfo.EDITOR_ATTRIBUTE;
      ed.editorSubType = EditorInfo.EDITOR_SPECIFIC;
      ed.objectIDs = new String[] {Jn.SYNTAX_JPEG};
      return ed;
   }

   // called with an Attr object
   @Override
   public void editAttribute(Attr attr, String name, int index)
   {
      this.attr = attr;
      this.attrName = name;
      this.index = index;
      this.bytes = null;

      // Clearing av makes getValueToBeEdited read attr at index and makes setValue keep the result
      // in bytes.
      this.av = null;
      this.viewOnly = false;
      editStart();
   }

   // called with a TableAttribute object
   @Override
   public void editAttribute(TableAttribute av)
   {
      // index is left as it was, because the TableAttribute path reads the value through av, not
      // through attr.
      this.av = av;
      attrName = av.getName();
      attr = av.attr;
      viewOnly = false;
      editStart();
   }

   private void editStart()
   {
      // The dialog is modal, so the final setVisible blocks until quit() disposes it.
      dg = new JDialog(viewer);
      dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);

      display = new CBPanel();
      label = new JLabel();
      label.setHorizontalAlignment(SwingConstants.CENTER);
      label.setOpaque(true);
      label.setBackground(Color.white);

      btnLoad = new CBButton(Translate.get("Load"), Translate.get("Load an external JPEG file."));
      btnLoad.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              load();
          }
      });
      btnSave = new CBButton(Translate.get("Save"), Translate.get("Save the picture to an external file."));
      btnSave.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              save();
          }
      });
      btnReset = new CBButton(Translate.get("Reset"), Translate.get("Reset to the original edit state."));
      btnReset.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              // av.reset must come first so that getValueToBeEdited, which reads through av,
              // returns the restored value.
              if (av != null)
                 av.reset();
              bytes = getValueToBeEdited();
              updateState();
          }
      });
      btnDelete = new CBButton(Translate.get("Delete"), Translate.get("Delete the attribute value."));
      btnDelete.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              // Only clears the working value. Nothing is written until OK.
              bytes = null;
              updateState();
          }
      });
      btnOK = new CBButton(Translate.get("OK"), Translate.get("Update the attribute with the current picture."));
      btnOK.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              // With av set the value goes to av; otherwise bytes already holds it. In view-only
              // mode setValue stores nothing.
              setValue(bytes);
              quit();
          }
      });
      btnCancel = new CBButton(Translate.get("Cancel"), Translate.get("Dismiss the editor without making changes."));
      btnCancel.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              // The cancel marker replaces the working value, so without av, getValue returns the
              // marker after the dialog closes, even in view-only mode.
              bytes = App.BINARY_CANCEL.getBytes();
              setValue(bytes);  // mark the value as cancelled before quit()
              quit();
          }
      });
      // btnHelp is created only under this flag, and the same flag guards adding it to the panel
      // below.
      if (App.javaEight)
      {
         btnHelp = new CBButton(Translate.get("Help"), Translate.get("Help for the JPEG Editor."));
         btnHelp.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               App.helpViewer.loadURL("file:///" + App.userHelpDirectory + Hn.EDIT_JPEG);
               App.helpViewer.setVisible(true);
            }
         });
      }

      display.makeHeavy();
      display.addln(new JScrollPane(label));
      display.makeLight();
      JPanel buttonPanelTop = new JPanel();
      JPanel buttonPanelBottom = new JPanel();
      buttonPanelTop.add(btnLoad);
      buttonPanelTop.add(btnSave);
      buttonPanelTop.add(btnReset);
      buttonPanelTop.add(btnDelete);

      buttonPanelBottom.add(btnOK);
      buttonPanelBottom.add(btnCancel);
      if (App.javaEight)
         buttonPanelBottom.add(btnHelp);
      display.addln(buttonPanelTop);
      display.addln(buttonPanelBottom);

      dg.getContentPane().add(display);

      // Must follow button creation, because updateState enables and disables them.
      bytes = getValueToBeEdited();
      updateState();

      // A fixed 420 by 480 dialog, centred over the viewer window.
      dg.setSize(420, 480);
      StdUtils.center(dg, viewer);
      dg.setVisible(true);
   }

   // Set the unformatted byte array value.
   @Override
   public void setValue(byte[] b)
   {
      // In view-only mode neither av nor bytes is changed.
      if (viewOnly)
         return;
      if (av != null)
         av.setValue(b);  // just treat as update to Attr
      else
         bytes = b;
   }

   protected void load()
   {
      // The chooser opens in the folder last used for images; that folder is stored back only
      // after a file is chosen.
      File file = StdUtils.chooseFile(viewer, App.appProps.getProperty(App.LV_IMAGE_DIR), Translate.get("Select JPEG File"), App.FILE_SUFFIX_JPEG, true);
      if (file == null)
         return;
      App.appProps.setProperty(App.LV_IMAGE_DIR, file.getParent());

      try
      {
         FileInputStream input = new FileInputStream(file);
         // The byte array is sized from the file's length, and the whole file is read into it.
         int length = (int) file.length();
         // An empty file leaves the current value unchanged.
         if (length > 0)
         {
            bytes = new byte[length];
            input.read(bytes);
            updateState();
         }
         input.close();
      }
      catch (IOException e)
      {
         Log.log.warning("Error reading the file " + file.getPath() + " : " + e.getMessage());
      }
   }

   private void save()
   {
      File f = StdUtils.chooseFile(viewer, App.appProps.getProperty(App.LV_IMAGE_DIR), Translate.get("Save JPEG File"), App.FILE_SUFFIX_JPEG, false);
      if (f == null)
         return;
      App.appProps.setProperty(App.LV_IMAGE_DIR, f.getParent());
      try (FileOutputStream output = new FileOutputStream(f))
      {
         // Save is enabled only while bytes is non-empty, so the file gets exactly the current
         // working value.
         output.write(bytes);
      }
      catch (IOException e)
      {
         StdUtils.errorLog(viewer, Translate.get("Error writing to the file") + ": " + e);
      }
   }

   /**
    * Shows the picture, or a note when there is none or it cannot be decoded, and enables Save and
    * Delete only for a non-empty value. The title shows the size in bytes.
    */
   private void updateState()
   {
      if (bytes != null && bytes.length != 0)
      {
         // An ImageIcon built from undecodable data reports a width of -1, so a positive width
         // shows that the bytes decoded as a picture.
         ImageIcon icon = new ImageIcon(bytes);
         if (icon.getIconWidth() > 0)
         {
            label.setIcon(icon);
            label.setText(null);
         }
         else
         {
            label.setIcon(null);
            label.setText(Translate.get("The value is not a picture that can be shown."));
         }
         btnSave.setEnabled(true);
         btnDelete.setEnabled(true);
         // For a 5120-byte value of jpegPhoto the title reads "JPEG Editor: jpegPhoto (5120)".
         dg.setTitle(Translate.get("JPEG Editor: ") + attrName + " (" + bytes.length + ")");
      }
      else
      {
         label.setIcon(null);
         label.setText(Translate.get("No picture"));
         btnSave.setEnabled(false);
         btnDelete.setEnabled(false);
         dg.setTitle(Translate.get("JPEG Editor: ") + attrName + " (" + Translate.get("empty") + ")");
      }
   }

   /**
    * get the current attribute value
    */
   private byte[] getValueToBeEdited()
   {
      // The TableAttribute takes precedence. Without either source the editor starts empty.
      if (av != null)
         return av.getValue();
      else if (attr != null)
         return attr.getValue(index);
      return null;
   }

   /**
    * get the current attribute value
    */
   @Override
   public byte[] getValue()
   {
      // Once OK or Cancel has passed the value to av, av holds the result; without av the result
      // is the working bytes.
      if (av != null)
        return av.getValue();
      return bytes;
   }

   private void quit()
   {
      // Disposing the modal dialog ends the blocking setVisible call in editStart.
      dg.dispose();
   }

   @Override
   public void viewOnly(boolean viewOnly)
   {
      this.viewOnly = viewOnly;
   }
}
