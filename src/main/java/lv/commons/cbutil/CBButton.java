package lv.commons.cbutil;

import javax.swing.JButton;

/**
 * A JButton built from its label and its tooltip text.
 */
public class CBButton extends JButton {

	private static final long serialVersionUID = 1L;

	/**
	 * @param text the button label
	 * @param toolTip the tooltip shown when the mouse rests on the button
	 */
	public CBButton(String text, String toolTip) {
		super(text);
		setToolTipText(toolTip);
	}
}
