package lv.gui;

import java.awt.Dialog;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lv.app.Viewer;
import lv.commons.cbutil.CBDialog;
import lv.pods.DNInfo;
import lv.utils.DNUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * Supply one or two DNs. If <code>dN2</code> is <code>null</code> then prompt for only
 * one DN, otherwise allow for two, with the first one read-only. Each field is
 * initialised with the supplied text.
 * Also provides the ability to supply text lines en route.
 */
public class GetDN extends CBDialog {

	/**
	 * DN field 1
	 */
	private JTextArea dN1 = null;
	/**
	 * DN field 2
	 */
	private JTextArea dN2 = null;
	/**
	 * Info class
	 */
	private DNInfo di = new DNInfo();
	/**
	 * Primary reference
	 */
	private Viewer viewer = null;
	/**
	 * Default width
	 */
	private int WIDTH = 550;
	/**
	 * Default height
	 */
	private int HEIGHT = 220;
	
	/**
	 * Supply one or two DNs. If <code>dN2</code> is <code>null</code> then prompt for only
	 * one DN, otherwise allow for two, with the first one read-only. Each field is
	 * initialised with the supplied text.
	 * Also provides the ability to supply text lines en route.
	 * @param viewer the primary reference
	 * @param dN1 field 1 prompt and initial text
	 * @param dN2 field 2 prompt and initial text; if <code>null</code> it will not be displayed
	 * @param text optional initial text (null = proceed directly to DN prompt)
	 * @param title the window title
	 * @param help initial help HTML link
	 */
	public GetDN(Viewer viewer, String dN1[], String dN2[], String [] text, String title, String help) {

		// Modal, so the setVisible(true) at the end blocks. When the constructor returns the user
		// has already pressed OK or Cancel.
		super(viewer, title, help);
		this.viewer = viewer;
		// make a modal dialog
		super.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		OK.setToolTipText(Translate.get("Close window and accept details. Continue Operation"));
		Cancel.setToolTipText(Translate.get("Close window and terminate operation."));
		Help.setToolTipText(Translate.get("Display help about window."));
		
		display.makeHeavy();
		// Next free layout row. Each optional text line takes one row, so the DN prompts always
		// sit directly below them.
		int y = 0;

		// add optional pre-DN lines if supplied
		if (text != null) {
			for (String s : text) {
				display.addLine(new JLabel(s));
				y++;
			}
			

		}
		// setup dN1 prompt, text field.
		display.makeLight();
		// dN1 and dN2 are pairs: index 0 is the prompt key passed to Translate, index 1 is the
		// initial text. Each array needs at least two elements.
		display.add(new JLabel(Translate.get(dN1[0])), 0, y);
		display.makeHeavy();
		
		// add dN1 field and prompt
		this.dN1 = new JTextArea(dN1[1]);
		this.dN1.setLineWrap(true);
		this.dN1.setEditable(true);
		// Post-increment puts the field on the same row as its label, then moves y on so dN2 lands
		// on the next row.
		display.add(new JScrollPane(this.dN1, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), 1, y++);
	
		
		display.makeLight();
		
		if (dN2 != null) {
			display.add(new JLabel(Translate.get(dN2[0])), 0, y);
			display.makeHeavy();
			
			// add dN2 field and prompt
			this.dN2 = new JTextArea(dN2[1]);
			this.dN2.setLineWrap(true);
			this.dN2.setEditable(true);
			// With two fields the first becomes fixed context and only the second is edited. With
			// one field, dN1 stays editable.
			this.dN1.setEditable(false);
			display.add(new JScrollPane(this.dN2, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), 1, y);
			display.makeLight();
			
		} 

		super.setSize(WIDTH, HEIGHT);
		StdUtils.center(this, viewer);

		super.setVisible(true);

	}
	

	/**
	 * Process OK request.
	 */
	@Override
	public void doOK() {

		// convert editable text to String and assign
		di.dn1 = dN1.getText();
		
		// add second if prompted for
		if (dN2 != null) {
			// Only dn2 is checked by validateDN. dn1 is returned exactly as typed.
			di.dn2 = dN2.getText();
			// check for valid format
			di.dn2 = DNUtils.validateDN(di.dn2, false);
			// The dialog stays open after the warning, so the DN can be corrected.
			if (di.dn2 == null) {
				StdUtils.warning(viewer, Translate.get("The supplied DN has an invalid format. Please correct."), Translate.get("Invalid DN"));
				return;
			}
		}
		
		
		dispose();

	}
	
	/**
	 * Process the Cancel, so set to null.
	 */
	@Override
	public void doCancel() {
		// Null both so callers can tell Cancel apart from OK, which always sets dn1 to a String.
		di.dn1 = null;
		di.dn2 = null;
		dispose();
	}
	
	/**
	 * Get the supplied information. The DNs are <code>null</code> after Cancel.
	 * @return DNInfo
	 */
	public DNInfo getInfo() {
		return di;
	}

}
