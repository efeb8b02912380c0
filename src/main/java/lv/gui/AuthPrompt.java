package lv.gui;

import java.awt.Dialog;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lv.app.Viewer;
import lv.commons.cbutil.CBDialog;
import lv.pods.AuthInfo;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * Prompt for the password used for a bind with the supplied DN.
 */
public class AuthPrompt extends CBDialog {

	/**
	 * Holds the DN passed in. It is shown read-only, and doOK copies it back into the result
	 * unchanged.
	 */
	JTextArea authDN = null;
	JPasswordField pw = null;
	private final int HEIGHT = 140;
	private final int WIDTH = 550;
	/**
	 * Created up front, so getInfo never returns null. After Cancel its fields are simply never
	 * assigned here.
	 */
	private AuthInfo ai = new AuthInfo();
	

	/**
	 * Prompt for the password used for a bind with the supplied DN.
	 * @param viewer the primary Viewer reference
	 * @param dn the supplied DN
	 * @param text the prompt text
	 * @param help initial Help HTML file
	 */
	public AuthPrompt(Viewer viewer, String dn, String text, String help) {
		super(viewer, Translate.get("Authentication Information"), help);
		// Modal, so the setVisible(true) at the end of the constructor blocks until OK or Cancel
		// disposes the dialog. The caller can read getInfo as soon as the constructor returns.
		super.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		OK.setToolTipText(Translate.get("Close window and update authentication details."));
		Cancel.setToolTipText(Translate.get("Close window but do not update authentication details."));
		Help.setToolTipText(Translate.get("Display help about Authentication Errors."));

		// prompt text line
		display.addLine(new JLabel(text));
		
		display.makeLight();
		display.add(new JLabel(Translate.get("Auth DN")), 0, 1);
		display.makeHeavy();

		// add read-only auth DN field
		authDN = new JTextArea(dn);
		authDN.setLineWrap(true);
		authDN.setEditable(false);

		display.add(new JScrollPane(authDN, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), 1, 1);
		display.makeLight();
		display.add(new JLabel(Translate.get("Password:")), 0, 2);
		display.makeHeavy();

		// add password field
		pw = new JPasswordField();

		display.add(new JScrollPane(pw, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), 1, 2);
		display.makeLight();

		super.setSize(WIDTH, HEIGHT);
		StdUtils.center(this, viewer);

		// Must stay the last step: on a modal dialog this call does not return until the dialog is
		// closed.
		super.setVisible(true);

	}

	/**
	 * Process OK request.
	 */
	@Override
	public void doOK() {

		// convert editable text to String and assign
		ai.authDN = authDN.getText();
		// Kept as the char array from the field rather than converted to a String.
		ai.pw = pw.getPassword();
		
		dispose();

	}
	
	/**
	 * Process Cancel request.
	 */
	@Override
	public void doCancel() {
		dispose();
	}
	
	/**
	 * Get supplied information.
	 * @return AuthInfo (authDN and pw)
	 */
	public AuthInfo getInfo() {
		return ai;
	}

}
