package lv.editors;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBAction;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.help.Shell;
import lv.ldap.Attr;
import lv.pods.EditorInfo;
import lv.table.TableAttribute;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
* Class provides GUI editing of multi-value ldap string replication
* attribute olcSyncrepl
*/
public class ReplEditor implements StringEditors,Editors {
    /** Button to save changes to the attribute value */
    protected CBButton btnOk;
    /** Button to reset the field to original values */
    protected CBButton btnReset;
    /** Button to exit without saving changes */
    protected CBButton btnCancel;
    /** Button pops up help */
    protected CBButton btnHelp;
    /** Button to show configuration shell */
    protected CBButton btnShell;
    /** Button to copy text to clipboard */
    protected CBButton btnCopy;
    /** Button to paste from clipboard */
    protected CBButton btnPaste;
    /** Button to show attribute info */
    protected CBButton btnInfo;
    /** The text Area, user work here */ 
    protected JTextArea area;
    /** The main window display  */
    protected CBPanel display; 
    /** Main application Viewer */
    private Viewer viewer;
    /** JDialog instance */
    private JDialog dg;
    /** table attribute if given, usually if edit point is on table */
    private TableAttribute av = null;
    /** attribute where to write the string value, not null when from form */
    private Attr attr = null;
    /** attribute name, not null if from form */
    private String attrName = null;
    /** String array index, if attribute is multivalue */
    private int index = 0;
    /** string value to return when no table attribute is given */
    private String value = null;
    /** true if only view is allowed, the value is then not written */
    private boolean viewOnly=false;
    /** configuration editing shell */
    private Shell shell = null;
        
    public void setViewer(Viewer viewer){
        this.viewer=viewer;
    }
    
    /**
     * This class is for parsing registration
     * @return EditorInfo
     */
    public EditorInfo registerObjects(){
        EditorInfo ed = new EditorInfo(); 
        ed.editorType = EditorInfo.EDITOR_ATTRIBUTE;
        ed.editorSubType = EditorInfo.EDITOR_SPECIFIC; 
        // This editor is registered only for olcSyncrepl.
        ed.objectIDs = new String[] {"olcSyncrepl"};
        return ed;
    }
    
    /**
    * Attribute editing entry point
    * @param attr attribute
    * @param attrName attribute name
    * @param index index in array if multiple values
    */
    public void editAttribute(Attr attr, String attrName, int index){
        this.attr =attr;
        this.attrName=attrName;
        this.index=index;
        this.value=null;
        // Clearing av makes getStringValue return value rather than a table attribute left over
        // from an earlier edit.
        av=null;
        viewOnly = false;
        editStart();
    }
    /**
    * Attribute editor entry point
    * @param tableAttribute attribute table
    */
    public void editAttribute(TableAttribute tableAttribute){
        // index and value keep whatever an earlier call left; with av set they are not read.
        av = tableAttribute;
        attrName = av.getName();
        attr = av.attr;
        viewOnly = false;        
        editStart();
    }
    
    /** 
    * Open the editing panel 
    */
    private void editStart(){
        dg = new JDialog(viewer);
        // A modal dialog makes setVisible at the end of editStart block until quit disposes it. So
        // editAttribute returns only after editing ends, and the caller can then read
        // getStringValue.
        dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dg.setTitle(Translate.get("Replication Editor: ")+attrName);
        display = new CBPanel();
        JPanel buttonPanel= new JPanel();
        btnOk = new CBButton(
                Translate.get("OK"),
                Translate.get("Save the changes to the atribute."));
        buttonPanel.add(btnOk);
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                save();
            }
        });
        btnReset = new CBButton(
                Translate.get("Reset"),
                Translate.get("Restore to original values."));
        buttonPanel.add(btnReset);
        btnReset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                // The table attribute is reset before its value is read, so the box shows the
                // restored value. With neither source set the box is emptied.
                if(av!=null){
                    av.reset();
                    area.setText(getStringToBeEdited(av.getStringValue()));
                }else{
                    if(attr!= null){
                        area.setText(getStringToBeEdited(attr.getStringValue(index)));
                    }else{
                        area.setText("");
                    }
                }
            }
        });
        
        btnCopy = new CBButton(
                Translate.get("Copy"),
                Translate.get("Copy selected text to clipboard"));
        buttonPanel.add(btnCopy);
        btnCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                area.copy();
            }
        });
        
        btnPaste = new CBButton(
                Translate.get("Paste"),
                Translate.get("Paste from clipboard"));
        buttonPanel.add(btnPaste);
        btnPaste.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                area.paste();
            }
        });

        
        
        shell = new Shell(viewer,attrName); // set up configuration shell
        // The Shell button appears only when the shell for this attribute reports it is usable.
        if(shell.isOK()){            
            btnShell = new CBButton(
                    Translate.get("Shell"),
                    Translate.get("Set up configuration shell."));
            buttonPanel.add(btnShell);
            btnShell.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    shell();
                }
            });
        }

        btnCancel = new CBButton(
                Translate.get("Cancel"),
                Translate.get("Exit without saving."));
        buttonPanel.add(btnCancel);
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e){
                quit();
            }
        });
        
        // Info and Help are offered only under this flag. Info also needs the file, e.g.
        // "olcSyncrepl" looks for info/olcsyncrepl.html under the user help directory.
        if(App.javaEight){
            String hfn = App.userHelpDirectory+"info"+File.separator+attrName.toLowerCase()+".html";
            File hf = new File(hfn);
            if(hf.exists()){
                btnInfo = new CBButton(
                        Translate.get("Info"),
                        Translate.get("Get attribute info."));
                buttonPanel.add(btnInfo);
                btnInfo.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e){
                    App.helpViewer.loadURL("file:///"+App.userHelpDirectory+
                        "info"+File.separator+attrName.toLowerCase()+".html");
                    App.helpViewer.setVisible(true);
                    }
                });
            }
            btnHelp = new CBButton(
                    Translate.get("Help"),
                    Translate.get("Click here for Help."));
            buttonPanel.add(btnHelp);
            btnHelp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e){
                    App.helpViewer.loadURL("file:///"+App.userHelpDirectory+
                    "editor-replication"+".html");
                    App.helpViewer.setVisible(true);
                }
            });
        }
        area = new JTextArea(""); 
        JScrollPane scrollPane = new JScrollPane(area);  
        scrollPane.setPreferredSize(new Dimension(310, 60));
        display.makeHeavy();
        display.addln(scrollPane);  
        display.makeLight();
        display.add(buttonPanel);
        // click enter on return to save and escape on exit
        display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke("ENTER"),"enter");
        display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke("ESCAPE"),"escape");
        display.getActionMap().put("enter", new MyAction(KeyEvent.VK_ENTER));
        display.getActionMap().put("escape", new MyAction(KeyEvent.VK_ESCAPE));
        dg.getContentPane().add(display);
        dg.setSize(600, 500); 
      
        // fill in the box
        if(av!=null){
            area.setText(getStringToBeEdited(av.getStringValue()));
        }else{
            if(attr!=null){
                area.setText(getStringToBeEdited(attr.getStringValue(index)));
            }
        }
        
        StdUtils.center(dg,viewer);
        dg.setVisible(true);
    }
    //
    // key action: escape quits, return saves
    //
    private class MyAction extends CBAction{
        public MyAction(int key ){
            super(key);
        }
        public void actionPerformed(ActionEvent e){
            if(getKey()==KeyEvent.VK_ESCAPE){ // esc
                quit();
            }else if(getKey()==KeyEvent.VK_ENTER){ // return
               save();
            }
        }
    }
    
    /**
    * Get all attribute values as string
    */
    public String getStringValue(){
        // With a table attribute the value lives there; otherwise value holds the last saved text,
        // or null if nothing was saved.
        if(av!=null){
            return av.getStringValue();
        }else{
            return value;
        }
    }
    
    /**
     * Get values what is string separated and format them for exposure as lines
     * @param stored stored values
     * @return out output lines
     */
    private String getStringToBeEdited(String stored){
        // Inverse of save: the quote-aware split turns "a,b" into "a\nb\n", one value per line,
        // each ending in a newline.
        String [] parts = StdUtils.splitQuotedStrings(stored, ",");
        String out = "";
        for(String part: parts){
            out = out + part+"\n";
        }
        return out;
    }
    
    /**
    * Write the attribute value
    */
    public void setStringValue(String text){
        // In view-only mode every write is dropped without notice. Without a table attribute the
        // text goes only to value, never into attr.
        if(viewOnly){
            return;
        }

        if(av!=null){
            av.setStringValue(text);
        }else{
            value = text;
        }
    }

    
    /** 
    * Obtain shell output text and add that to box 
    */
    private void shell(){
        String text = shell.getShell();
        // A null result from the shell leaves the box unchanged. Shell text is appended after the
        // current text with no separator added.
        if(text == null) return;
        area.append(text);
    }
    
     /**
    * End editing and set text on param object, quit editing
    */
    private void save(){ 
    // Each line of the text area becomes one value, trimmed and joined with commas, so "a\n b \n"
    // saves as "a,b". String.split drops trailing empty strings, so the final newline adds no
    // trailing comma. Leading empty lines are skipped, but an empty line between two values yields
    // ",,".
    String[] lines = area.getText().split("\n");
    String joined = "";
    for(String line:lines){
        if(joined.isEmpty()){
            joined = joined + line.trim();
        }else{
            joined = joined+","+line.trim();
        }
    }
    setStringValue(joined);
    quit();
    }
    
    /**
    * Exit without saving
    */
    private void quit(){
        // Disposing ends the modal wait in editStart. Cancel and Escape close without calling
        // setStringValue.
        dg.dispose();
    }
    
    /**
     * True makes setStringValue ignore writes. Both editAttribute entry points reset this to false
     * before the dialog opens.
     */
    public void viewOnly(boolean viewOnly) {
        this.viewOnly=viewOnly;
    }    
}
