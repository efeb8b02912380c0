/*
 * Shows a modal dialog for editing one string attribute value as multi-line, wrapped text.
 * editAttribute records the source, either a TableAttribute or an Attr with a value index, and
 * then calls editStart. editStart builds the dialog, loads the current text and blocks on
 * setVisible until the dialog is disposed. OK routes the text through setStringValue, which writes
 * into the TableAttribute when there is one and otherwise into the local value that getStringValue
 * returns.
 */
package lv.editors;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.ldap.Attr;
import lv.pods.EditorInfo;
import lv.table.TableAttribute;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * Multiple line text editor.
 */
public class BigStringEditor implements StringEditors, Editors {

	protected JTextArea area;
	protected JScrollPane scroll;
   private Viewer viewer;
   private JDialog dg;

	/**
	 * When non-null, this takes priority over attr for reading, resetting and storing the text.
	 */
	private TableAttribute av = null;
	
	private CBPanel display;
	private CBButton btnOk;
	private CBButton btnReset;
	private CBButton btnCancel;
	private CBButton btnHelp;
	private CBButton btnCopy;
	private CBButton btnPaste;

	/**
	 * When true, setStringValue ignores writes and editStart leaves out the Reset button.
	 */
	private boolean viewOnly = false;

	private Attr attr = null;
	private String attrName = null;
	private int index = 0;

	/**
	 * Holds the saved text only when there is no TableAttribute; it is cleared to null each time
	 * editing starts from an Attr.
	 */
	private String value = null;

   public void setViewer(Viewer viewer){
      this.viewer = viewer;
   }

   public EditorInfo registerObjects(){
      EditorInfo ed = new EditorInfo();
      ed.editorType = EditorInfo.EDITOR_ATTRIBUTE;
      ed.editorSubType = EditorInfo.EDITOR_STRING;
      return ed;
   }

	/**
	 * Clears value, av and viewOnly, so getStringValue returns null until OK is pressed; the Attr
	 * itself is only read, never written.
	 */
	public void editAttribute(Attr attr, String name, int index) {
		this.attr = attr;
		this.attrName = name;
		this.index = index;
		this.value = null;
		this.av = null;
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
		// The modal dialog makes setVisible at the end block, so editAttribute returns only after
		// OK or Cancel disposes the dialog.
		dg = new JDialog(viewer);
      dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		dg.setTitle(Translate.get("String Editor: ") + attrName);
		display = new CBPanel();
		JPanel buttonPanel = new JPanel();
		
		btnOk = new CBButton(Translate.get("OK"), Translate.get("Save changes and exit editor."));
		buttonPanel.add(btnOk);
		btnOk.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				save();
			}
		});
		
		if(!viewOnly){
			btnReset = new CBButton(Translate.get("Reset"), Translate.get("Remove all editing changes."));
			buttonPanel.add(btnReset);
			btnReset.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// Reset re-reads from the same source used at start-up; with neither source it
					// blanks the text.
					if(av != null){
						av.reset();
						area.setText(av.getStringValue());
					}else if(attr != null){
						area.setText(attr.getStringValue(index));
					}else{
						area.setText("");
					}
				}
			});
		}
		
		btnCopy = new CBButton(Translate.get("Copy"), Translate.get("Copy selected text to clipboard."));
		buttonPanel.add(btnCopy);
		btnCopy.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				area.copy();
			}
		});
		
		btnPaste = new CBButton(Translate.get("Paste"), Translate.get("Paste from clipboard."));
		buttonPanel.add(btnPaste);
		btnPaste.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				area.paste();
			}
		});
		
		btnCancel = new CBButton(Translate.get("Cancel"), Translate.get("Exit editor without saving any changes."));
		buttonPanel.add(btnCancel);
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				quit();
			}
		});

      // The Help button is added only when App.javaEight is set.
      if (App.javaEight) {
         btnHelp = new CBButton(Translate.get("Help"), Translate.get("Editor Help."));
         buttonPanel.add(btnHelp);
         btnHelp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "editor-bigstring.html");
               App.helpViewer.setVisible(true);
            }
         });
      }

      area = new JTextArea("");
		area.setLineWrap(true);
		// Line wrap plus no horizontal scrollbar keeps long values inside the width; vertical
		// scrolling appears as needed.
		scroll = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setViewport(new JViewport());
		scroll.getViewport().setView(area);
		scroll.setPreferredSize(new Dimension(310, 60));

		display.makeHeavy();
		display.addln(scroll);
		display.makeLight();
		display.add(buttonPanel);
		
		dg.getContentPane().add(display);
		// This size overrides the scroll pane's 310x60 preferred size for the opened dialog.
		dg.setSize(500, 400);

      if (av != null) {
			area.setText(av.getStringValue());
		}else if(attr != null){
			area.setText(attr.getStringValue(index));
		}

		// Text is set before this, so the view is moved back to the top-left corner.
		JViewport port = scroll.getViewport();
		if(port != null)
			port.setViewPosition(new Point(0,0));

      StdUtils.center(dg, viewer);
		dg.setVisible(true);
	}

	public void setStringValue(String ns){
		// In view-only mode OK still closes the dialog, but nothing is stored.
		if (viewOnly)
			return;
		
		if(av != null)
			av.setStringValue(ns);
		else
			value = ns;
	}

	public String getStringValue(){
		if(av != null)
			return av.getStringValue();
		else
			return value;
	}

	public void save(){
		setStringValue(area.getText());
		quit();
	}

	public void viewOnly(boolean viewOnly){
		this.viewOnly = viewOnly;
	}

	private void quit(){
		dg.dispose();
	}

}
