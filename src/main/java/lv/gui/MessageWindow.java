package lv.gui;

import java.awt.Dialog;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBDialog;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * Simple message windows.
 */
public class MessageWindow extends CBDialog {

	private final int HEIGHT = 120;
	private final int WIDTH = 550;
	/**
	 * Extra pixels of height added per message line. Three lines give 120 + 3 * 15 = 165.
	 */
	private final int LINE = 15;
	/**
	 * Stays false unless doOK runs, so any other way of closing reads as not OK.
	 */
	private boolean ok = false;

	/**
	 * Message window: info, question, warning, and error. Either OK or YesNo
	 * @param viewer the application viewer
	 * @param title the title
	 * @param text the message
	 * @param icon MSG_WARNING, MSG_ERROR, MSG_INFO, or MSG_QUESTION
	 * @param whichButtons MSG_OK, or MSG_YES_NO
	 * @param help the initial HTML help file
	 */
	public MessageWindow(Viewer viewer, String title, String [] text, int icon, int whichButtons, String help) {

		super(viewer, title, help);
		super.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);

		// remove unnecessary Cancel button for simple informational MessageBox
		if (whichButtons == Gn.MSG_OK)
			buttonPanel.remove(Cancel);
		else if (whichButtons == Gn.MSG_YES_NO) {
			// name accordingly (Yes or No)
			OK.setText(Translate.get("Yes"));
			// Because MSG_OK_CANCEL equals MSG_YES_NO, an OK/Cancel request also gets Yes/No
			// labels here.
			Cancel.setText(Translate.get("No"));
		}
		
		// select the icon
		String imageFile = Gn.ICON_INFO_24;
		
		if (icon == Gn.MSG_WARNING)
			imageFile = Gn.ICON_WARNING_24;
		else if (icon == Gn.MSG_ERROR)
			imageFile = Gn.ICON_ERROR_24;
		
		// MSG_QUESTION shares 0 with MSG_WARNING and MSG_INFO, so this test overrides the warning
		// image. Only MSG_ERROR keeps its own image. The info image remains only for values other
		// than 0 and 1.
		if (icon == Gn.MSG_QUESTION)
			imageFile = Gn.ICON_QUESTION_24;
		
		JLabel img = new JLabel(new ImageIcon(App.activeThemeIconsDirectory + imageFile ));
		display.add(img, 0, 0);
		int height = HEIGHT;

		display.makeHeavy();
		if (text != null) {
			for (String s : text) {
				JLabel line = new JLabel(s);
				display.addLine(line, 18);
				height += LINE;
			}

		}
		
		display.makeLight();
	
		super.setSize(WIDTH, height);
		StdUtils.center(this, viewer);

		super.setVisible(true);

	}

	/**
	 * Process OK.
	 */
	@Override
	public void doOK() {
		ok = true;
		// Hidden rather than disposed, which ends the modal wait while leaving the window for the
		// caller to query with isOK.
		super.setVisible(false);
	}

	/**
	 * Status of the OK (true) or Cancel (false)
	 * @return true if OK, false otherwise
	 */
	public boolean isOK () {
		return ok;
	}
	
}
