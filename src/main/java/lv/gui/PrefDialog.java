package lv.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lv.app.App;
import lv.app.Config;
import lv.app.MainMenu;
import lv.app.Viewer;
import lv.commons.cbutil.CBDialog;
import lv.help.Hn;
import lv.log.Log;
import lv.utils.ConnectUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * The Preferences dialog (Options -> Preferences). It edits the application settings of LV.conf
 * that no other dialog offers: look and feel, log level, entry views, length of the recent lists,
 * the error and LDAPS port prompts, TLS trace and the log file. OK saves them to LV.conf and
 * applies them to the running program.
 */
public class PrefDialog extends CBDialog {

	/**
	 * Primary reference
	 */
	private Viewer viewer = null;
	private final int WIDTH = 440;
	private final int HEIGHT = 330;
	/**
	 * Entry view choices; ConnectDialog.saveDialog stores them lower-cased, which gives the
	 * "both", "html" and "table" values that Config.setAppProperties reads.
	 */
	private static final String[] VIEWS = { "Both", "HTML", "Table" };
	private static final String[] LOG_LEVELS = { App.LV_LOG_SEVERE, App.LV_LOG_WARNING, App.LV_LOG_INFO, App.LV_LOG_TRACE };

	/**
	 * Shows the dialog with the saved values. Modal, so the constructor returns when the dialog
	 * is closed.
	 * @param viewer the primary reference
	 */
	public PrefDialog(Viewer viewer) {
		super(viewer, Translate.get("Preferences"), Hn.DIALOG_PREFERENCES);
		this.viewer = viewer;
		// make a modal dialog
		super.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		OK.setToolTipText(Translate.get("Save and apply the preferences."));
		Cancel.setToolTipText(Translate.get("Close window without changing the preferences."));
		Help.setToolTipText(Translate.get("Display help about Preferences."));

		// Every control carries the "key" under which ConnectDialog.saveDialog collects it.
		ArrayList<String> lafNames = new ArrayList<String>(App.uLaF.stringPropertyNames());
		Collections.sort(lafNames);
		JComboBox<String> laf = new JComboBox<String>(lafNames.toArray(new String[lafNames.size()]));
		laf.putClientProperty("key", Gn.COMBO_LAF);
		laf.setSelectedItem(Config.getProperty("gui"));
		laf.setToolTipText(Translate.get("The look and feel of all windows."));

		JComboBox<String> log = new JComboBox<String>(LOG_LEVELS);
		log.putClientProperty("key", Gn.COMBO_LOG);
		log.setSelectedItem(Config.getProperty("loglevel", App.LV_LOG_WARNING).toUpperCase());
		log.setToolTipText(Translate.get("Lowest level of the messages that are logged; TRACE logs everything."));

		JComboBox<String> views = new JComboBox<String>(VIEWS);
		views.putClientProperty("key", Gn.COMBO_VIEWS);
		// Read as Config.setAppProperties reads it: anything but both or html means table only.
		String ts = Config.getProperty("views", "both");
		if (ts.equals("both"))
			views.setSelectedIndex(0);
		else if (ts.equals("html"))
			views.setSelectedIndex(1);
		else
			views.setSelectedIndex(2);
		views.setToolTipText(Translate.get("Show the selected entry in the HTML view, the table view or both."));

		JTextField recent = new JTextField(Config.getProperty("recent", App.CONFIG_DEFAULT_RECENT));
		recent.putClientProperty("key", Gn.TEXT_RECENT);
		recent.setToolTipText(Translate.get("Number of recent connections kept (3 - 10). Longer search and bookmark lists are shown in a scroll list."));

		display.makeLight();
		display.add(new JLabel(Translate.get("Look and Feel:")), 0, 0);
		display.makeWide();
		display.add(laf, 1, 0);
		display.makeLight();
		display.add(new JLabel(Translate.get("Log Level:")), 0, 1);
		display.makeWide();
		display.add(log, 1, 1);
		display.makeLight();
		display.add(new JLabel(Translate.get("Entry Views:")), 0, 2);
		display.makeWide();
		display.add(views, 1, 2);
		display.makeLight();
		display.add(new JLabel(Translate.get("Recent List Length:")), 0, 3);
		display.makeWide();
		display.add(recent, 1, 3);
		display.newLine();

		display.addLine(makeCheckBox(Translate.get("Prompt on Errors"), Gn.CHECK_ERROR_PROMPT, "prompt",
				Translate.get("If checked, you are prompted when an error occurs.")));
		display.addLine(makeCheckBox(Translate.get("Warn about the LDAPS Port"), Gn.CHECK_PORT_PROMPT, "ldaps.port",
				Translate.get("If checked, a warning is shown when LDAPSv3 is chosen with a port other than 636.")));
		display.addLine(makeCheckBox(Translate.get("Trace TLS/SSL"), Gn.CHECK_TLS_TRACE, "tls.trace",
				Translate.get("If checked, new connections trace their TLS/SSL handshake (javax.net.debug).")));
		display.addLine(makeCheckBox(Translate.get("Log to File"), Gn.CHECK_LOG_FILE, "log.file",
				Translate.get("If checked, the log is also written to LV.log in the configuration directory.")));

		super.setSize(WIDTH, HEIGHT);
		StdUtils.center(this, viewer);

		// Must stay the last step: on a modal dialog this call does not return until the dialog is
		// closed.
		super.setVisible(true);
	}

	/**
	 * A check box for a TRUE/FALSE setting, ticked when the saved value is TRUE.
	 */
	private JCheckBox makeCheckBox(String text, int key, String property, String tooltip) {
		JCheckBox cb = new JCheckBox(text);
		cb.putClientProperty("key", key);
		cb.setSelected(Config.getProperty(property, App.LV_FALSE).equalsIgnoreCase(App.LV_TRUE));
		cb.setToolTipText(tooltip);
		return cb;
	}

	/**
	 * Process OK request: save the settings to LV.conf and apply them.
	 */
	@Override
	public void doOK() {

		Properties tp = new Properties();
		// saveDialog reports a Recent length outside 3 - 10 itself; the dialog then stays open.
		if (!ConnectDialog.saveDialog(viewer, this, tp))
			return;

		String oldRecent = Config.getProperty("recent");
		for (String key : tp.stringPropertyNames())
			Config.setProperty(key, tp.getProperty(key));
		Config.writePropertyFile();

		dispose();

		Config.setupLogger();
		setLookAndFeel(Config.getProperty("gui"));

		boolean recentChanged = !tp.getProperty("recent").equals(oldRecent);
		if (recentChanged) {
			// Trim the recent connections as ConnectUtils.updateRecent does, so the Recent menu
			// shows the new length now rather than after the next connection.
			int n = Integer.parseInt(tp.getProperty("recent"));
			if (App.qcList.size() > n) {
				App.qcList.subList(n, App.qcList.size()).clear();
				ConnectUtils.writeRecent(App.userConfigDirectory + App.PROPERTY_RECENT_CONNECTIONS, App.qcList, "# recent connections");
			}
		}

		// setAppProperties sets the views of one window (besides the prompts and the log file), so
		// it runs for every open browser window.
		for (Frame f : Frame.getFrames()) {
			if (!(f instanceof Viewer) || !f.isDisplayable())
				continue;
			Viewer v = (Viewer) f;
			Config.setAppProperties(v);
			if (recentChanged) {
				// The recent length also decides when the Search and Bookmark menus switch to a
				// scroll list.
				MainMenu mm = v.getMainMenu();
				mm.updateRecentMenu();
				mm.updateSearchMenu();
				mm.updateBookmarkMenu();
			}
		}
	}

	/**
	 * Switch to the named look and feel (a display name from App.uLaF) and redraw all windows.
	 */
	private void setLookAndFeel(String name) {
		String className = App.uLaF.getProperty(name);
		if (className == null || className.equals(UIManager.getLookAndFeel().getClass().getName()))
			return;
		try {
			UIManager.setLookAndFeel(className);
			for (Window w : Window.getWindows())
				SwingUtilities.updateComponentTreeUI(w);
		} catch (Exception e) {
			Log.log.warning("Unable to set the look and feel " + name + " " + e.getMessage());
		}
	}
}
