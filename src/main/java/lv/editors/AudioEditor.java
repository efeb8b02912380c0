/*
 * Views or edits one binary audio attribute value in a modal Swing dialog and plays it through
 * JavaFX media. An editAttribute call stores either an Attr with a value index or a
 * TableAttribute, then editStart builds the dialog, reads the current value into the working bytes
 * field and enables buttons through updateState. Play, load, save, delete and reset all act on
 * those bytes; playback first writes them to a temporary file that JavaFX reads. resetPlayer
 * discards the player and that file whenever the bytes change or the dialog closes. OK passes the
 * bytes to setValue(byte[]) and Cancel passes App.BINARY_CANCEL; a TableAttribute receives them,
 * otherwise they stay in bytes.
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

import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.ldap.Attr;
import lv.log.Log;
import lv.pods.EditorInfo;
import lv.table.TableAttribute;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class AudioEditor implements BinaryEditors, Editors
{   
   private JButton    btnPlay, btnPause, btnReset, btnDelete, btnInfo, btnLoad, btnSave, btnOK, btnCancel, btnHelp; 
   private JLabel     label;
   /**
    * Temporary copy of the bytes for JavaFX to read; null means it must be written again before
    * the next play.
    */
   private File       file;
   private Media      media = null;   
   private MediaPlayer player = null;  
   /**
    * Static because Platform.startup may run only once per JVM, so every editor instance shares
    * this flag.
    */
   private static boolean fxStarted = false;   // the JavaFX toolkit is started once, before the first player
   /**
    * True between a pause and the following restart; audioPause uses it to choose between play and
    * pause.
    */
   private boolean    paused = false;
   private Viewer     viewer;
   private JDialog    dg;        // the editor dialog
   private CBPanel     display;
   
   private TableAttribute av = null;  // the ldap attribute being viewed/edited
   private boolean    viewOnly = false;    // view attribute
   private Attr       attr = null;
   private String     attrName = null;
   /**
    * Value index into attr; used only when av is null.
    */
   private int        index = 0;
   /**
    * Working copy of the value; null or empty disables play, pause, save and delete.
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
      ed.objectIDs = new String[] {"1.3.6.1.4.1.1466.115.121.1.4"};
      return ed;    
   }
   
   // called with an Attr object
   @Override
   public void editAttribute(Attr attr, String name, int index)
   {
      this.attr = attr;
      this.attrName = name;
      this.index = index;
      // Cleared here so editStart reloads the value fresh from attr at this index.
      this.bytes = null;
      
      // With av null, reads come from attr.getValue(index) and setValue stores into bytes instead
      // of writing anywhere.
      this.av = null;
      this.viewOnly = false;
      editStart();
   }
   
   // called with a TableAttribute object
   @Override
   public void editAttribute(TableAttribute av) 
   {
      // index is left unchanged here because av takes precedence over attr in every read and
      // write.
      this.av = av;
      attrName = av.getName();
      attr = av.attr;
      viewOnly = false;
      editStart();
   }
   
   private void editStart()
   {
      resetPlayer();   // nothing of the previous value is played
      dg = new JDialog(viewer);
      // Modal, so setVisible at the end of editStart blocks until quit disposes the dialog.
      dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);

      display = new CBPanel();
      label = new JLabel(new ImageIcon(App.activeThemeImagesDirectory+"audio.gif"));
      label.setOpaque(true);
      label.setBackground(Color.white);
      
      btnPlay = new CBButton(Translate.get("Play"), Translate.get("Play the audio."));
      btnPlay.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              audioPlay();
          }
      });
   // pause works as a toggle for the pause/restart button.
      btnPause = new CBButton(Translate.get("Pause"), Translate.get("Pause the audio."));
      btnPause.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              audioPause();
          }
      });
      btnReset = new CBButton(Translate.get("Reset"), Translate.get("Reset to the original edit state."));
      btnReset.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              // av.reset restores the TableAttribute's original value, which is then re-read into
              // bytes; without av the value is re-read from attr at index.
              resetPlayer();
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
              resetPlayer();
              // A null value disables play and save; OK would then pass null to setValue.
              bytes = null;
              updateState();
          }
      });
      btnLoad = new CBButton(Translate.get("Load"), Translate.get("Load an external audio file."));
      btnLoad.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              load();
          }
      });
      btnSave = new CBButton(Translate.get("Save"), Translate.get("Save the audio clip to an external file."));
      btnSave.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              resetPlayer();
              save();
          }
      });
      btnOK = new CBButton(Translate.get("OK"), Translate.get("Update the attribute with the current audio clip."));
      btnOK.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              resetPlayer();
              setValue();
          }
      });
      btnCancel = new CBButton(Translate.get("Cancel"), Translate.get("Dismiss the editor without making changes."));
      btnCancel.addActionListener(new ActionListener()
      {
          @Override
          public void actionPerformed(ActionEvent e)
          {
              resetPlayer();
              // The marker is ignored in view-only mode; with no TableAttribute it only replaces
              // bytes, so getValue returns it after the dialog closes.
              bytes = App.BINARY_CANCEL.getBytes();
              setValue(bytes);  // mark the value as cancelled before quit()
              quit();   
          }
      });    
      if (App.javaEight)
      {
         // The info page name comes from the lower-cased attribute name, e.g. "audio" gives
         // info/audio.html; Info appears only when that file exists.
         String hfn = App.userHelpDirectory+"info"+File.separator+attrName.toLowerCase()+".html";
         File   hf = new File(hfn);
         if (hf.exists())
         {
            btnInfo = new CBButton(Translate.get("Info"), Translate.get("Get attribute info."));
            btnInfo.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                   App.helpViewer.loadURL("file:///"+App.userHelpDirectory+"info"+File.separator+attrName.toLowerCase()+".html");
                   App.helpViewer.setVisible(true);
                }
            });  
         }
         btnHelp = new CBButton(Translate.get("Help"), Translate.get("Help for the Audio Editor."));
         btnHelp.addActionListener(new ActionListener() 
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               App.helpViewer.loadURL("file:///"+App.userHelpDirectory+"editor-audio.html");
               App.helpViewer.setVisible(true);
            }
         });
      }
      
      display.makeHeavy();    // line up image horizontally and vertically
      display.addln(label);
      display.makeLight();
      JPanel buttonPanelTop = new JPanel();
      JPanel buttonPanelBottom = new JPanel();
      buttonPanelTop.add(btnLoad);
      buttonPanelTop.add(btnPlay);
      buttonPanelTop.add(btnPause);
      buttonPanelTop.add(btnReset);
      buttonPanelTop.add(btnDelete);
      
      buttonPanelBottom.add(btnSave);
      buttonPanelBottom.add(btnOK);
      buttonPanelBottom.add(btnCancel);
      if (App.javaEight)
      {
         if (btnInfo != null)
            buttonPanelBottom.add(btnInfo);
         buttonPanelBottom.add(btnHelp);
      }
      display.addln(buttonPanelTop);
      display.addln(buttonPanelBottom);
      
      dg.getContentPane().add(display);
      
      // Read only after the buttons exist, because updateState enables or disables them.
      bytes = getValueToBeEdited();
      updateState();
      
      dg.setSize( 350, 320);
      StdUtils.center(dg, viewer);
      dg.setVisible(true);
   }
   
   public void audioPlay() 
   {
      if (bytes != null)
      {
         try
         {
            // A player already exists for the current bytes, so stop and a zero start time replay
            // it from the beginning without rewriting the file.
            if (player != null)  // just redo
            {
               player.stop();  // reset to start of audio
               player.setStartTime(new Duration(0));
               player.play();
               return;
            }
            if (file == null)
            {
               // With a null suffix, createTempFile uses ".tmp"; a write failure has already been
               // shown, so playback just ends.
               file = File.createTempFile("lvaudio", null);
               if (! writeFile(file, bytes))
                  return;
            }
            if (!fxStarted)
            {
               Platform.startup(new Runnable()
               {
                   public void run()
                   {
                   }
               });
               // Keeps the JavaFX runtime alive when it has no windows, so later players in this
               // or another editor still work.
               Platform.setImplicitExit(false);
               fxStarted = true;
            }
            // Media or MediaPlayer creation throws for a format JavaFX cannot handle, which the
            // catch below reports.
            media = new Media(file.toURI().toString());
            player = new MediaPlayer(media);
            player.play();  
         }
         catch(Exception e)
         {
            StdUtils.errorLog(viewer, Translate.get("Unsupported audio format")+ ": "+e.getMessage(),true);
            
            // disable playback after a failure
            disablePlayer();
            // Play and pause stay disabled until updateState runs again after a reset or load.
            resetPlayer();
         }
      }
      else
         Log.log.warning(Translate.get("No data available"));
   }

   public void audioPause() 
   {
      // Without a player there is nothing to pause, so the button does nothing.
      if (player != null)  
      {
         if (paused)
         {
            paused = false;
            player.play();
            btnPause.setText(Translate.get("Pause"));
         }
         else
         {
            player.pause();
            paused = true;
            btnPause.setText(Translate.get("Restart"));
         }
      }
   }
   
   // Set the unformatted byte array value.
   @Override
   public void setValue(byte[] b)   
   {
      // View-only mode drops every write, including the Cancel marker.
      if (viewOnly)
         return;
      // With a TableAttribute the working bytes are not updated, so getValue then reads back
      // through av.
      if (av != null)
         av.setValue(b);  // just treat as update to Attr
      else
         bytes = b;
   }
   
   protected void load()                
   {         
      File f = StdUtils.chooseFile(viewer, App.appProps.getProperty("audio.dir"), Translate.get("Select audio File"), App.FILE_SUFFIX_AUDIO, true);
      if (f == null)
         return;
      App.appProps.setProperty("audio.dir", f.getParent());
      
      // The loaded bytes, not the chosen file, are what gets played.
      resetPlayer();
      
      try 
      {
         FileInputStream input = new FileInputStream(f);
         int length = (int) f.length();
         // An empty file leaves the previous bytes and button state as they were.
         if (length > 0)   // ignore an empty file
         {
            bytes = new byte[length]; 
            input.read(bytes);
            updateState();
         }
         input.close();
      } 
      catch (IOException e) 
      {
         Log.log.warning("Error reading the file " + f.getPath()+" : "+e.getMessage());
      }
   }
   
   private void save()                
   {
      File f = StdUtils.chooseFile(viewer, App.appProps.getProperty("audio.dir"), Translate.get("Save Audio File"), App.FILE_SUFFIX_AUDIO, false);
      if (f == null) 
         return;
      App.appProps.setProperty("audio.dir", f.getParent());
      // Save is enabled only when bytes is non-empty, so a non-empty value is written here.
      writeFile(f, bytes);
   }
   
   /**
    * Returns false when opening or writing fails, after the error has been shown.
    */
   private boolean writeFile(File f, byte[] b) 
   {
      FileOutputStream output = null;
      boolean error = false;
      
      try 
      {
         output = new FileOutputStream(f);
         output.write(b);
      } 
      catch (IOException e) 
      {
         StdUtils.errorLog(viewer, Translate.get("Error writing to the file")+ ": "+e);
         error = true;
      } 
      finally 
      {
         try 
         {
            // If opening failed, output is null and the resulting exception is caught below; error
            // is already true, so it is not reported twice.
            output.close();
         } 
         catch (Exception e) 
         {
            if (! error)
               StdUtils.errorLog(viewer, Translate.get("Error writing to the file")+ ": "+e);
         }
      }
      if (error)
         return false;
      return true;
   }
   
   private void updateState()
   {
      if (bytes != null && bytes.length != 0)
      {
         btnPause.setEnabled(true);
         btnPlay.setEnabled(true);
         btnSave.setEnabled(true);
         btnDelete.setEnabled(true);
         // Title shows the byte count, e.g. attribute "audio" holding 2048 bytes gives "Audio
         // Editor: audio (2048)".
         dg.setTitle(Translate.get("Audio Editor: ")+attrName+" ("+bytes.length+")");
      }
      else
      {
         btnPause.setEnabled(false);
         btnPlay.setEnabled(false);
         btnSave.setEnabled(false);
         btnDelete.setEnabled(false);
         dg.setTitle(Translate.get("Audio Editor: ")+attrName+" ("+Translate.get("empty")+")");
      }      
   }
   private void disablePlayer()
   {
      btnPause.setEnabled(false);
      btnPlay.setEnabled(false);
   }
   private void resetPlayer()
   {
      // Cleared even when there is no player, so the next play writes the current bytes rather
      // than an older file.
      file = null;
      if (player == null)
         return;
      player.stop();
      player.dispose();
      player = null;
      // A new player starts unpaused, so the flag and the button label go back to Pause.
      paused = false;
      btnPause.setText(Translate.get("Pause"));
   }

   /**
    * get the current attribute value
    */
   public byte[] getValueToBeEdited()
   {
      // Original value: the TableAttribute first, then the Attr at index, else null.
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
      // Unlike getValueToBeEdited, returns the working bytes when no TableAttribute is set, which
      // includes a Cancel marker.
      if (av != null)
        return av.getValue();
      return bytes;
   }
   
   /**
    * get the update flag
    */
   public boolean isChanged()
   {  
      return av.isChanged();
   }
   
   /**
    * OK path: store the bytes through the view-only and TableAttribute rules above, then close the
    * dialog.
    */
   private void setValue()
   {
      setValue(bytes);
      quit();
   }

   public void quit()
   {  // Just dispose()
      dg.dispose();
   }


   @Override
   public void viewOnly(boolean viewOnly)
   {
      this.viewOnly = viewOnly;
   }
}
