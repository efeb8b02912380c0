/*
 * Builds a modal dialog that shows a list of lines in a wrapped, vertically scrolling text area,
 * with the caller's buttons followed by Cancel and, when enabled, Help. All the work happens in
 * the constructor: it fills the text area, builds the button row, then sizes, centres and shows
 * the dialog. Because the dialog is modal, Swing's setVisible blocks until it closes. For an
 * unsupported type the constructor returns before showing anything, leaving isOK false and
 * getMessage holding the reason.
 */
package lv.gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBPanel;
import lv.log.Log;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class TextWindow {

	private Viewer viewer = null;
	private JDialog dg = null;
	private CBPanel display = null;
	private JTextArea jta = null;
	private JScrollPane jscrollPane = null;

	private List<JButton> buttons = new ArrayList<>();

	/**
	 * Stays true unless the constructor rejects the type.
	 */
	private boolean ok = true;
	private String errorMsg = "";

	/**
	 * buttons, tooltips and actions are parallel arrays read by the same index, so tooltips and
	 * actions need at least as many entries as buttons; a null tooltip or action is skipped.
	 */
	public TextWindow( Viewer viewer, List<String> strings, String title, String[] buttons, String[] tooltips,
						ActionListener[] actions, int width, int height, int type,
							final String help ){

		dg = new JDialog(viewer);
		dg.setTitle(title);
	    dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
	    display = new CBPanel();
	    // Only type 0 (editable text area) is supported
	    if ( type == Gn.GUI_TEXTAREA_SCROLL ){
	    	jta = new JTextArea();
			jta.setLineWrap(true);
			jscrollPane = new JScrollPane( jta );
			jscrollPane.setPreferredSize( new Dimension(310, 60) );
			jscrollPane.setHorizontalScrollBarPolicy(
					  JScrollPane.	HORIZONTAL_SCROLLBAR_NEVER);
			String eol = "\n";
		    for ( String ts : strings){
		    	jta.append( ts + eol );
		    }
		    // Appending leaves the caret at the end, so resetting it makes the view open at the
		    // first line.
		    jta.setCaretPosition(0);
			display.makeHeavy();
			display.addln(jscrollPane);
			display.makeLight();
			JPanel buttonPanel = new JPanel();
			// Do not translate
			int index = 0;
			for ( String ts : buttons ) {
				JButton btn = new JButton(ts);
				if ( tooltips[index] != null ) {
					btn.setToolTipText(tooltips[index]);
				}
				if ( actions[index] != null ) {
					btn.addActionListener(actions[index]);
				}
				buttonPanel.add(btn);
				// Only the caller's buttons are kept for getButtons; Cancel and Help are not.
				this.buttons.add(btn);
				index++;
			}
			JButton cancel = new JButton(Translate.get("Cancel"));
				cancel.setToolTipText(Translate.get("Close window without performing any action."));
				cancel.addActionListener ( new ActionListener(){
					public void actionPerformed(ActionEvent ae){
						dg.dispose();
					}
				}
			);
			buttonPanel.add(cancel);
			if ( App.javaEight ) {
				if ( help != null ) {
					JButton chelp = new JButton(Translate.get("Help"));
					chelp.setToolTipText(Translate.get("Click here for Help."));
					chelp.addActionListener( new ActionListener(){
						public void actionPerformed(ActionEvent ae){
						  // help is joined straight onto the help directory with no separator, so
						  // it must be a page name relative to that directory, such as
						  // "index.html".
						  App.helpViewer.loadURL("file:///" +
							App.userHelpDirectory +
							help);
						App.helpViewer.setVisible(true);
					}
				});
					buttonPanel.add(chelp);
				}
			}
			display.add(buttonPanel);
		} else {
			Log.log.warning("TextWindow Invalid Type; " + type);
			errorMsg = Translate.get("Program error - TextWindow type = " + type);
			ok = false;
			return ;
		}
		dg.getContentPane().add(display);

		dg.setSize( width, height);
		StdUtils.center( dg, viewer );
		dg.setVisible(true);
 		}

 	public boolean isOK(){
 		return ok;
 		}

	public List<JButton> getButtons(){
		return this.buttons;
		}

	public JComponent getTextArea(){
		return jta;
		}

	public String getMessage(){
		return errorMsg;
		}
	}
