package lv.commons.cbutil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The About box: a banner image above a scrolling, read-only text (version and licence) and a
 * single button that closes the window. The constructor shows the window.
 */
public class CBAbout extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final int WIDTH = 550;
	private static final int HEIGHT = 450;

	/**
	 * @param owner the owning frame, may be null
	 * @param text the text shown in the scrolling area
	 * @param topImage the banner shown above the text
	 * @param buttonText the label of the close button
	 * @param buttonToolTip the tooltip of the close button
	 * @param title the window title
	 */
	public CBAbout(Frame owner, String text, ImageIcon topImage, String buttonText, String buttonToolTip, String title) {
		super(owner, title);

		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		// Opens at the first line rather than the end of the text.
		area.setCaretPosition(0);

		CBButton close = new CBButton(buttonText, buttonToolTip);
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(close);

		getContentPane().add(new JLabel(topImage), BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setSize(WIDTH, HEIGHT);
		setLocationRelativeTo(owner);
		setVisible(true);
	}
}
