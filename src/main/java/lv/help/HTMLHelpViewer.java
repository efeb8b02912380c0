package lv.help;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import lv.app.LDAPviewer;
import lv.log.Log;
import lv.utils.Translate;

/**
 * The help window shared by the whole application (App.helpViewer). It shows a help page in a
 * read-only HTML pane and follows the links and anchors in it. It is excluded from modal
 * blocking, so it stays usable beside the modal dialogs whose Help buttons open it.
 */
public class HTMLHelpViewer extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final String FILE_PREFIX = "file:///";
	private final int WINDOW_WIDTH = 700;
	private final int WINDOW_HEIGHT = 600;

	private JEditorPane jep;

	public HTMLHelpViewer() {
		super(Translate.get("LDAPviewer Help"));
		setIconImage(LDAPviewer.getImageIcon("LV32.png").getImage());
		// Keeps the window usable while a modal dialog of the application is open.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		// Hiding rather than disposing lets every Help button show the same window again.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		jep = new JEditorPane();
		jep.setEditable(false);
		jep.setContentType("text/html");
		jep.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
					return;
				// A link to an anchor of the page itself may come without a URL.
				if (e.getURL() != null)
					showPage(e.getURL());
				else if (e.getDescription() != null && e.getDescription().startsWith("#"))
					jep.scrollToReference(e.getDescription().substring(1));
			}
		});
		getContentPane().add(new JScrollPane(jep));
		setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
		setLocationRelativeTo(null);
	}

	/**
	 * Shows the page at url. Callers pass "file:///" followed by an absolute path (four slashes
	 * on Unix, backslashes on Windows), possibly ending with "#anchor"; the path is turned into a
	 * proper file URL and the anchor is kept so the page scrolls to it.
	 * @param url the page to show
	 */
	public void loadURL(String url) {
		try {
			String ref = null;
			String page = url;
			int i = url.indexOf('#');
			if (i >= 0) {
				ref = url.substring(i);
				page = url.substring(0, i);
			}
			URL u;
			if (page.startsWith(FILE_PREFIX))
				u = new File(page.substring(FILE_PREFIX.length())).toURI().toURL();
			else
				u = new URL(page);
			if (ref != null)
				u = new URL(u, ref);
			showPage(u);
		} catch (IOException e) {
			Log.log.warning("Invalid help page address " + url + " " + e.getMessage());
		}
	}

	/**
	 * Shows the window and brings it to the front, also when it is already open behind another
	 * window or minimised.
	 */
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b) {
			if ((getExtendedState() & JFrame.ICONIFIED) != 0)
				setExtendedState(getExtendedState() & ~JFrame.ICONIFIED);
			toFront();
		}
	}

	private void showPage(URL u) {
		try {
			// setPage loads an HTML page in the background and drops a read failure silently,
			// leaving the previous page shown; opening the page first reports a missing one.
			u.openStream().close();
			jep.setPage(u);
		} catch (IOException e) {
			Log.log.warning("Help page not found " + u + " " + e.getMessage());
			jep.setText("<html><body><h1>" + Translate.get("Help page not found") + "</h1><p>"
					+ u + "</p></body></html>");
		}
	}
}
