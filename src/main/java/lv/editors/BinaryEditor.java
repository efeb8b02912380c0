/*
 * Edits one binary attribute value as hex text in a modal dialog. editAttribute records either a
 * TableAttribute or an Attr plus an index. editStart then loads the bytes through
 * getValueToBeEdited, shows them via displayData and bytes2HexString, and blocks until the dialog
 * closes. The field bytes tracks the current binary content, and the Load, Delete and Reset
 * buttons update it. OK parses the hex text back into bytes and stores them with setValue, which
 * writes to the TableAttribute when one is present. Save and Load move data between the editor and
 * a file chosen by the user, remembering its folder under binary.dir.
 */
package lv.editors;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBAction;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.commons.cbutil.CBParse;
import lv.ldap.Attr;
import lv.log.Log;
import lv.pods.EditorInfo;
import lv.table.TableAttribute;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * BinaryEditor is a utility for edit binary data in an LDAP attribute.
 * It implements the Editors and BinaryEditors interface so it can be
 * called from the table display. Data is saved in a byte array and can
 * be accessed through the BinaryEditors methods
 */
public class BinaryEditor implements BinaryEditors, Editors {

	private JTextArea field;
	private CBButton btnLoad,btnSave,btnReset,btnOK,btnCancel,btnHelp,btnDelete,btnInfo;
	private CBPanel display;
	/**
	 * Rebuilt on every bytes2HexString call.
	 */
	private StringBuffer hex;
	/**
	 * Null means empty content; displayData then disables Delete, Reset and Save.
	 */
	private byte[] bytes;
    private Viewer viewer;
    private JDialog dg;

	private TableAttribute av = null;
	private boolean viewOnly = false;

	private Attr attr = null;
	private String attrName = null;
	private int index = 0;

	private final String title = Translate.get("Binary Editor: ");
	private final int MIN_WIDTH = 550;
	private final int MIN_HEIGHT = 300;

    public void setViewer(Viewer viewer){
        this.viewer = viewer;
    }

    public EditorInfo registerObjects(){
        EditorInfo ed = new EditorInfo();
        ed.editorType = EditorInfo.EDITOR_ATTRIBUTE;
        ed.editorSubType = EditorInfo.EDITOR_BINARY;
        return ed;
    }

	public void editAttribute(Attr attr, String name, int index) {
		this.attr = attr;
		this.attrName = name;
		this.index = index;
		bytes = null;
		av = null;
		// Clears bytes, av and viewOnly, so the editor starts editable and shows only the Attr
		// value at this index.
		viewOnly = false;
		editStart();
	}

	public void editAttribute(TableAttribute av){
		this.av = av;
		this.attrName = av.getName();
		this.attr = av.attr;
		viewOnly = false;
		editStart();
	}

	private void editStart(){
        dg = new JDialog(viewer);
        dg.setTitle(title + attrName);
        dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);

		display = new CBPanel();

		field = new JTextArea();
		field.setLineWrap(true);

		JScrollPane scrollPane = new JScrollPane(field);
		scrollPane.setPreferredSize(new Dimension(310, 60));
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		display.makeHeavy();
		display.addln(scrollPane);
		display.makeLight();

		btnLoad =	new CBButton(Translate.get("Load"), Translate.get("Load an external file."));
		btnLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				load();
			}
		});
		btnSave =	new CBButton(Translate.get("Save"), Translate.get("Save the data to an external file."));
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});

		btnReset =	new CBButton(Translate.get("Reset"), Translate.get("Reset to Original Value"));
		btnReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(av != null) av.reset();
				bytes = getValueToBeEdited();
				field.setText(displayData(bytes));
			}
		});

		btnDelete =	new CBButton(Translate.get("Delete"), Translate.get("Delete Binary contents."));
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				bytes = null;
				setValue(bytes);
				field.setText(displayData(bytes));
			}
		});

		btnOK =	new CBButton(Translate.get("OK"), Translate.get("Save changes to the attribute (must update update server to be effective)."));
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveValue();
			}
		});

		btnCancel =	new CBButton(Translate.get("Cancel"), Translate.get("Exit without making changes to the attribute."));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Unlike Escape, Cancel stores the bytes of App.BINARY_CANCEL through setValue, so
				// getValue afterwards returns that marker (unless view-only).
				bytes = App.BINARY_CANCEL.getBytes();
				setValue(bytes);
				quit();
			}
		});

		JPanel buttonPanel = new JPanel();
		
		buttonPanel.add(btnLoad);
		buttonPanel.add(btnSave);
		buttonPanel.add(btnReset);
		buttonPanel.add(btnDelete);
		buttonPanel.add(btnOK);
		buttonPanel.add(btnCancel);

      if (App.javaEight) {
         // The Info button appears only when a help file named after the lower-cased attribute
         // name exists under the info folder.
         String hfn = App.userHelpDirectory + "info" + File.separator + attrName.toLowerCase() + ".html";
         File hf = new File(hfn);
         if (hf.exists()) {
            btnInfo = new CBButton(Translate.get("Info"), Translate.get("Get attribute info."));
            buttonPanel.add(btnInfo);
            btnInfo.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "info" + File.separator + attrName.toLowerCase() + ".html");
                  App.helpViewer.setVisible(true);
               }
            });
         }

         btnHelp =	new CBButton(Translate.get("Help"), Translate.get("Help for Binary Editor."));
         buttonPanel.add(btnHelp);
         btnHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "editor-binary.html");
               App.helpViewer.setVisible(true);
            }
         });
         buttonPanel.add(btnHelp);

      }

		display.add(buttonPanel);

		// Add Keystroke
		display.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"),"enter");
		// Both keys fire while the dialog has focus, but MyAction acts only on Escape.
		display.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"),"escape");
		display.getActionMap().put("enter",new MyAction(KeyEvent.VK_ENTER));
		display.getActionMap().put("escape",new MyAction(KeyEvent.VK_ESCAPE));
		dg.getContentPane().add(display);

		dg.setSize(MIN_WIDTH, MIN_HEIGHT);

		// The content is loaded after the buttons exist, because displayData enables or disables
		// them.
		bytes = getValueToBeEdited();
		field.setText(displayData(bytes));

		field.setCaretPosition(0);
        StdUtils.center(dg, viewer);
		dg.setVisible(true);
	}


	private class MyAction extends CBAction {

		public MyAction(int key) {
			super(key);
		}
		
		public void actionPerformed(ActionEvent e){
			// Closes the dialog without calling setValue, so no value is stored; Enter does
			// nothing here.
			if(getKey() == KeyEvent.VK_ESCAPE)
				quit();
		}
	}

	/**
	 * Returns null when neither source is set or the source holds no value.
	 */
	private byte[] getValueToBeEdited(){
		byte[] b = null;
		if(av != null)
			b = av.getValue();
		else if(attr != null)
			b = attr.getValue(index);
		return b;
	}

	/**
	 * Only null counts as empty: a zero-length array is titled "(Size 0 bytes)" and leaves the
	 * buttons enabled; a 3-byte value gives "(Size 3 bytes)".
	 */
	private String displayData(byte[] b){
		String s = "";
		if (b == null){
			setButtons(false);
			dg.setTitle(title + attrName + " (Empty)");
			return s;
		}

		setButtons(true);
		dg.setTitle(title + attrName + " (Size " + b.length + " bytes)");
		s = bytes2HexString(b);
		return s;
	}

	/**
	 * Ignored in view-only mode; otherwise it writes through to the TableAttribute, or keeps the
	 * value locally for getValue.
	 */
	public void setValue(byte[] b){
		if(viewOnly)
			return;
			
		if(av != null)
			av.setValue(b);
		else
			bytes = b;
	}

	public byte[] getValue(){
		if(av != null)
			return av.getValue();
		else
			return bytes;
	}

	protected void load() {
      // The folder of the chosen file is saved back to binary.dir, so the next Load or Save dialog
      // opens there.
      File file = StdUtils.chooseFile(viewer, App.appProps.getProperty("binary.dir"), Translate.get("Load Binary File"), App.FILE_SUFFIX_ALL, true);
		if (file == null) return;
		App.appProps.setProperty("binary.dir", file.getParent());
		try {
			FileInputStream input = new FileInputStream(file);
			// Clears the editor before reading, so an empty file leaves bytes null and the buttons
			// disabled.
			bytes = null;
			field.setText("");
			dg.setTitle(title + attrName + " (Empty)");
			setButtons(false);

			int length = (int)file.length();
			if (length > 0) {
				setButtons(true);

				bytes = new byte[length];
				// Reads the whole file with one read call into an array sized from the file
				// length; the hex text is shown only when read returns more than zero bytes.
				int read = input.read(bytes);
				if (read > 0) {
					field.setText(bytes2HexString(bytes));
					field.setCaretPosition(0);
					dg.setTitle(title + attrName + " (Size " + bytes.length + " bytes)");
				}
			}
			input.close();

		} catch (IOException e) {
			Log.log.warning("Error opening the file! " + e.getMessage());
		}
	}

	private void saveValue(){
		// When bytes is null (empty or deleted), text typed into the field is not stored.
		if(bytes != null)
			setValue(CBParse.hex2bytes(field.getText()));
		quit();
	}

	protected void save() {
		// Writes the parsed hex currently in the field, including unsaved edits, rather than the
		// bytes field.
		if (field.getText().isEmpty()) return;
      File file = StdUtils.chooseFile(viewer, App.appProps.getProperty("binary.dir"), Translate.get("Save Binary File"), App.FILE_SUFFIX_ALL, false);
		if (file == null) return;
		App.appProps.setProperty("binary.dir", file.getParent());
		try {
			FileOutputStream output = new FileOutputStream(file);
			output.write(CBParse.hex2bytes(field.getText()));
			output.close();

		} catch (IOException e){
			Log.log.warning("Error writing the file!" + e.getMessage());
		}
	}

	public void setButtons(boolean enabled) {
		btnDelete.setEnabled(enabled);
		btnReset.setEnabled(enabled);
		btnSave.setEnabled(enabled);
	}

	private String bytes2HexString(byte[] bytesForConversion) {
		hex = new StringBuffer(bytesForConversion.length * 2);
		// The wait cursor is shown during conversion and restored afterwards. If a conversion
		// error occurs, it is logged and the hex built so far is returned.
		dg.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			for (int i = 0; i < bytesForConversion.length; i++) {
				hex.append(CBParse.byte2Hex(bytesForConversion[i]));
			}
			dg.setEnabled(true);
		} catch (Exception e) {
			StdUtils.errorLog(viewer,"Problem parsing byte to hex: " + e);
		}
		dg.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		return hex.toString();
	}

	public void quit(){
		dg.dispose();
	}

	public void viewOnly(boolean viewOnly){
		this.viewOnly = viewOnly;
	}
}
