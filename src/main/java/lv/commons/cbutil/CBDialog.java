package lv.commons.cbutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;

import lv.app.App;
import lv.utils.Translate;

/**
 * Base dialog: a CBPanel (display) for the content above a row of OK, Cancel and Help buttons.
 * Subclasses fill display, override doOK and doCancel, and then size and show the dialog
 * themselves. Closing the window counts as Cancel.
 */
public class CBDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * The content area.
	 */
	public CBPanel display;
	/**
	 * The button row below the content area.
	 */
	public JPanel buttonPanel;
	public CBButton OK, Cancel, Help;
	/**
	 * Help page name, relative to the user help directory.
	 */
	protected String helpFile;

	/**
	 * Builds the dialog without showing it; it is not modal unless the subclass makes it so.
	 * @param owner the owning frame, may be null
	 * @param title the window title
	 * @param helpFile the help page opened by the Help button
	 */
	public CBDialog(Frame owner, String title, String helpFile) {
		super(owner, title);
		this.helpFile = helpFile;

		display = new CBPanel();
		buttonPanel = new JPanel();

		OK = new CBButton(Translate.get("OK"), null);
		OK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doOK();
			}
		});
		Cancel = new CBButton(Translate.get("Cancel"), Translate.get("Click here to exit."));
		Cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doCancel();
			}
		});
		Help = new CBButton(Translate.get("Help"), Translate.get("Click here for Help."));
		Help.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doHelp();
			}
		});

		buttonPanel.add(OK);
		buttonPanel.add(Cancel);
		// As elsewhere, Help is offered only when the help viewer is available and a page is named.
		if (App.javaEight && helpFile != null)
			buttonPanel.add(Help);

		getContentPane().add(display, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				doCancel();
			}
		});
	}

	/**
	 * Adds a component to the content area on a line of its own.
	 */
	public void addln(Component c) {
		display.addln(c);
	}

	/**
	 * OK pressed: closes the dialog.
	 */
	public void doOK() {
		dispose();
	}

	/**
	 * Cancel pressed or window closed: closes the dialog.
	 */
	public void doCancel() {
		dispose();
	}

	/**
	 * Opens the dialog's help page in the help viewer.
	 */
	protected void doHelp() {
		if (App.javaEight) {
			App.helpViewer.loadURL("file:///" + App.userHelpDirectory + helpFile);
			App.helpViewer.setVisible(true);
		}
	}
}
