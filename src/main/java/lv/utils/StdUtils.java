package lv.utils;

import java.awt.Component;
import java.awt.Window;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import lv.app.App;
import lv.app.Viewer;
import lv.gui.Gn;
import lv.gui.MessageWindow;
import lv.log.Log;
import lv.pods.Msg;

/**
 * Static helpers shared by the whole program: message and question boxes, error and success
 * reports to the log and the window's status line, file and directory choosers, property and
 * text files, directories, OS detection, combo boxes and quote-aware splitting.
 * Every parent or viewer argument may be null.
 */
public final class StdUtils {

	private StdUtils() {
	}

	// --------------------------------- Dialogs ---------------------------------

	/**
	 * Centres a window over its parent, or over the screen when the parent is null.
	 * @param child the window to place, already sized
	 * @param parent the window to centre on
	 */
	public static void center(Window child, Component parent) {
		child.setLocationRelativeTo(parent);
	}

	/**
	 * Modal error box with an OK button.
	 */
	public static void error(Component p, String msg, String title) {
		JOptionPane.showMessageDialog(p, msg, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Modal error box of several lines, with a Help button for the given page.
	 * @param p the parent; only a Viewer is used as owner
	 * @param lines the message lines
	 * @param title the window title
	 * @param helpFile the help page
	 * @param buttons Gn.MSG_OK or Gn.MSG_YES_NO
	 */
	public static void error(Component p, String[] lines, String title, String helpFile, int buttons) {
		new MessageWindow(viewerOf(p), title, lines, Gn.MSG_ERROR, buttons, helpFile).dispose();
	}

	/**
	 * Modal question of several lines, with a Help button for the given page.
	 * @param p the parent; only a Viewer is used as owner
	 * @param lines the message lines
	 * @param title the window title
	 * @param helpFile the help page
	 * @param buttons Gn.MSG_YES_NO or Gn.MSG_OK
	 * @return true for Yes (OK), false for No or a closed window
	 */
	public static boolean question(Component p, String[] lines, String title, String helpFile, int buttons) {
		MessageWindow mw = new MessageWindow(viewerOf(p), title, lines, Gn.MSG_QUESTION, buttons, helpFile);
		boolean ok = mw.isOK();
		mw.dispose();
		return ok;
	}

	/**
	 * Modal Yes/No question.
	 * @return true for Yes, false for No or a closed box
	 */
	public static boolean confirm(Component p, String msg, String title) {
		return JOptionPane.showConfirmDialog(p, msg, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * Modal information box.
	 */
	public static void info(Component p, String msg, String title) {
		JOptionPane.showMessageDialog(p, msg, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Modal warning box.
	 */
	public static void warning(Component p, String msg, String title) {
		JOptionPane.showMessageDialog(p, msg, title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Modal password prompt.
	 * @param p the parent
	 * @param prompt the text shown above the password field
	 * @return the typed password, or null if the prompt was cancelled or closed
	 */
	public static char[] getPassword(Component p, String prompt) {
		final JPasswordField field = new JPasswordField(20);
		// The box would otherwise give the focus to its OK button, so typing would go nowhere.
		field.addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						field.requestFocusInWindow();
					}
				});
			}
			public void ancestorRemoved(AncestorEvent e) {
			}
			public void ancestorMoved(AncestorEvent e) {
			}
		});
		int r = JOptionPane.showConfirmDialog(p, new Object[] { prompt, field }, Translate.get("Password"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (r != JOptionPane.OK_OPTION)
			return null;
		return field.getPassword();
	}

	/**
	 * Asks before an existing file is overwritten.
	 * @param p the parent
	 * @param fileName the file about to be written
	 * @return true if the file does not exist or the user agrees to overwrite it
	 */
	public static boolean checkOverWrite(Component p, String fileName) {
		if (!new File(fileName).exists())
			return true;
		return confirm(p, fileName + Translate.get(" already exists. Do you want to replace it?"),
				Translate.get("Confirm Overwrite"));
	}

	/**
	 * Lets the user pick a file to open or to save. When saving over an existing file the user
	 * is asked first.
	 * @param p the parent
	 * @param startDir the directory to start in; null starts in the home directory
	 * @param title the window title
	 * @param filter one of the App.FILE_SUFFIX_ values; "All files" is always offered too
	 * @param open true for an open box, false for a save box
	 * @return the chosen file, or null if the user cancelled
	 */
	public static File chooseFile(Component p, String startDir, String title, int filter, boolean open) {
		JFileChooser chooser = new JFileChooser(startDir);
		chooser.setDialogTitle(title);
		FileNameExtensionFilter ff = fileFilter(filter);
		if (ff != null) {
			chooser.addChoosableFileFilter(ff);
			chooser.setFileFilter(ff);
		}
		int r = open ? chooser.showOpenDialog(p) : chooser.showSaveDialog(p);
		if (r != JFileChooser.APPROVE_OPTION)
			return null;
		File f = chooser.getSelectedFile();
		if (!open && !checkOverWrite(p, f.getPath()))
			return null;
		return f;
	}

	/**
	 * Lets the user pick a directory.
	 * @param p the parent
	 * @param startDir the directory to start in; null starts in the home directory
	 * @param title the window title
	 * @return the chosen directory, or null if the user cancelled
	 */
	public static File chooseDirectory(Component p, String startDir, String title) {
		JFileChooser chooser = new JFileChooser(startDir);
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(p) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile();
	}

	/**
	 * The chooser filter for an App.FILE_SUFFIX_ code.
	 * @return the filter, or null for FILE_SUFFIX_ALL and unknown codes
	 */
	private static FileNameExtensionFilter fileFilter(int filter) {
		switch (filter) {
		case App.FILE_SUFFIX_JPEG:
			return new FileNameExtensionFilter(Translate.get("JPEG images"), "jpg", "jpeg");
		case App.FILE_SUFFIX_LDIF:
			return new FileNameExtensionFilter(Translate.get("LDIF files"), "ldif");
		case App.FILE_SUFFIX_HTML:
			return new FileNameExtensionFilter(Translate.get("HTML files"), "html", "htm");
		case App.FILE_SUFFIX_AUDIO:
			return new FileNameExtensionFilter(Translate.get("Audio files"), "wav", "mp3", "aif", "aiff", "m4a", "aac");
		case App.FILE_SUFFIX_TXT:
			return new FileNameExtensionFilter(Translate.get("Text files"), "txt");
		case App.FILE_SUFFIX_IMAGES:
			return new FileNameExtensionFilter(Translate.get("Images"), "jpg", "jpeg", "gif", "png");
		case App.FILE_SUFFIX_CSV:
			return new FileNameExtensionFilter(Translate.get("CSV files"), "csv");
		case App.FILE_SUFFIX_All_SECURITY:
			return new FileNameExtensionFilter(Translate.get("Security files"), App.SUFFIX_P12, App.SUFFIX_PFX,
					App.SUFFIX_DER, App.SUFFIX_CER, App.SUFFIX_CRT, App.SUFFIX_PEM, App.SUFFIX_KEY, App.SUFFIX_P7,
					App.SUFFIX_P8);
		case App.FILE_SUFFIX_CERT:
			return new FileNameExtensionFilter(Translate.get("Certificates"), App.SUFFIX_PEM, App.SUFFIX_CER,
					App.SUFFIX_CRT, App.SUFFIX_DER);
		case App.FILE_SUFFIX_KEY:
			return new FileNameExtensionFilter(Translate.get("Key files"), App.SUFFIX_KEY, App.SUFFIX_PEM,
					App.SUFFIX_DER, App.SUFFIX_P8, App.SUFFIX_P12, App.SUFFIX_PFX);
		case App.FILE_SUFFIX_PKCS12:
			return new FileNameExtensionFilter(Translate.get("PKCS#12 files"), App.SUFFIX_P12, App.SUFFIX_PFX);
		case App.FILE_SUFFIX_KEY_ONLY:
			return new FileNameExtensionFilter(Translate.get("Private key files"), App.SUFFIX_KEY, App.SUFFIX_PEM,
					App.SUFFIX_DER, App.SUFFIX_P8);
		default:
			return null;
		}
	}

	private static Viewer viewerOf(Component p) {
		return (p instanceof Viewer) ? (Viewer) p : null;
	}

	// ----------------------------- Error and status -----------------------------

	/**
	 * Logs an error and shows it on the active tree's status line, and in an error box when the
	 * "prompt" preference (App.userPrompt) is on.
	 */
	public static void errorLog(Viewer v, String msg) {
		errorLog(v, msg, null, App.userPrompt);
	}

	/**
	 * Logs an error, shows it on the active tree's status line and, if popup is set, in an
	 * error box.
	 */
	public static void errorLog(Viewer v, String msg, boolean popup) {
		errorLog(v, msg, null, popup);
	}

	/**
	 * Logs an error with its exception and shows it on the active tree's status line, and in an
	 * error box when the "prompt" preference (App.userPrompt) is on.
	 */
	public static void errorLog(Viewer v, String msg, Exception e) {
		errorLog(v, msg, e, App.userPrompt);
	}

	/**
	 * Logs an error with its exception, shows it on the active tree's status line and, if popup
	 * is set, in an error box.
	 */
	public static void errorLog(Viewer v, String msg, Exception e, boolean popup) {
		errorLog(v, msg, e, popup, v == null ? 0 : v.getActiveTreeIndex());
	}

	/**
	 * Logs an error with its exception, shows it on the given tree's status line and, if popup
	 * is set, in an error box that also gives the exception's message.
	 * @param v the window, may be null (then only the log and the box are used)
	 * @param msg the message
	 * @param e the cause, may be null
	 * @param popup whether to show an error box as well
	 * @param treeIndex the tree whose status line shows the message
	 */
	public static void errorLog(Viewer v, String msg, Exception e, boolean popup, int treeIndex) {
		Log.log.log(Level.WARNING, msg, e);
		if (v != null)
			v.setBadStatus(msg, treeIndex);
		if (popup) {
			final String text = (e == null) ? msg : msg + "\n" + e.getMessage();
			// A worker thread leaves the box to the Swing thread and goes on.
			if (SwingUtilities.isEventDispatchThread())
				error(v, text, Translate.get("Error"));
			else
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						error(v, text, Translate.get("Error"));
					}
				});
		}
	}

	/**
	 * Logs a success and shows it on the active tree's status line.
	 */
	public static void confirmLog(Viewer v, String msg) {
		confirmLog(v, msg, v == null ? 0 : v.getActiveTreeIndex());
	}

	/**
	 * Logs a success and shows it on the given tree's status line.
	 * @param v the window, may be null (then only the log is used)
	 * @param msg the message
	 * @param treeIndex the tree whose status line shows the message
	 */
	public static void confirmLog(Viewer v, String msg, int treeIndex) {
		Log.log.info(msg);
		if (v != null)
			v.setStatus(new Msg(msg), treeIndex);
	}

	// ---------------------------------- Files ----------------------------------

	/**
	 * The operating system family.
	 * @return one of App.OS_WINDOWS, OS_MAC, OS_LINUX_BSD, OS_SUN or OS_UNKNOWN
	 */
	public static int getOS() {
		String os = System.getProperty(App.OS_NAME, "").toLowerCase(Locale.ROOT);
		if (os.contains("win"))
			return App.OS_WINDOWS;
		if (os.contains("mac") || os.contains("darwin"))
			return App.OS_MAC;
		if (os.contains("linux") || os.contains("bsd") || os.contains("nix") || os.contains("aix"))
			return App.OS_LINUX_BSD;
		if (os.contains("sunos") || os.contains("solaris"))
			return App.OS_SUN;
		return App.OS_UNKNOWN;
	}

	/**
	 * Creates a directory, with any missing parents, if it does not exist.
	 * @param dir the directory
	 * @return true if the directory exists afterwards
	 */
	public static boolean checkAndCreateDirectory(String dir) {
		File f = new File(dir);
		if (!f.exists() && !f.mkdirs())
			Log.log.warning("Unable to create directory " + dir);
		return f.isDirectory();
	}

	/**
	 * Creates a directory if it does not exist, and checks that it can be read and written.
	 * @param dir the directory
	 * @return true if the directory exists and is readable and writable
	 */
	public static boolean checkAndCreateWorkingDirectory(String dir) {
		File f = new File(dir);
		return checkAndCreateDirectory(dir) && f.canRead() && f.canWrite();
	}

	/**
	 * Loads a property file into the given properties; values already there are kept unless the
	 * file has the same key.
	 * @param path the file
	 * @param into the properties to load into
	 * @return false if the file is missing or cannot be read
	 */
	public static boolean readPropertyFile(String path, Properties into) {
		File f = new File(path);
		if (!f.isFile())
			return false;
		try (InputStream in = new FileInputStream(f)) {
			into.load(in);
			return true;
		} catch (IOException e) {
			Log.log.warning("Unable to read property file " + path + " " + e.getMessage());
			return false;
		}
	}

	/**
	 * Writes properties to a file, replacing it.
	 * @param path the file
	 * @param p the properties
	 * @param comments the comment written at the top of the file
	 * @return true if the file was written
	 */
	public static boolean writePropertyFile(String path, Properties p, String comments) {
		try (OutputStream out = new FileOutputStream(path)) {
			p.store(out, comments);
			return true;
		} catch (IOException e) {
			Log.log.warning("Unable to write property file " + path + " " + e.getMessage());
			return false;
		}
	}

	/**
	 * The names of the files in a directory that end with "." + ext, sorted.
	 * @param dir the directory
	 * @param ext the suffix, without the dot
	 * @return the bare file names, or null if the directory is missing or cannot be read
	 */
	public static String[] readFilteredDirectory(String dir, String ext) {
		final String suffix = "." + ext;
		String[] names = new File(dir).list(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.endsWith(suffix);
			}
		});
		if (names != null)
			Arrays.sort(names);
		return names;
	}

	/**
	 * Writes lines to a text file (UTF-8), each followed by a line break. A failure is logged
	 * and reported to the user.
	 * @param p the parent for the error box
	 * @param f the file
	 * @param lines the lines
	 * @return true if the file was written
	 */
	public static boolean writeTextFile(Component p, File f, List<String> lines) {
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8))) {
			for (String line : lines) {
				bw.write(line);
				bw.write("\n");
			}
			return true;
		} catch (IOException e) {
			Log.log.warning("Can't write file: " + f + " " + e.getMessage());
			error(p, Translate.get("Error writing to the file") + ": " + f + "\n" + e.getMessage(), Translate.get("Error"));
			return false;
		}
	}

	/**
	 * Deletes a file, after asking the user if confirm is set.
	 * @param p the parent for the question
	 * @param f the file
	 * @param title the title of the question
	 * @param confirm whether to ask first
	 * @return true if the file was deleted
	 */
	public static boolean deleteFile(Component p, File f, String title, boolean confirm) {
		if (confirm && !confirm(p, Translate.get("Delete") + " " + f + "?", title))
			return false;
		if (f.exists() && !f.delete()) {
			Log.log.warning("Unable to delete file " + f);
			return false;
		}
		return true;
	}

	// ---------------------------------- Misc ----------------------------------

	/**
	 * A combo box holding the given items in list order.
	 * @param items the items; null gives an empty combo box
	 * @return the combo box
	 */
	public static JComboBox<String> makeComboBox(List<String> items) {
		JComboBox<String> combo = new JComboBox<>();
		if (items != null) {
			for (String s : items)
				combo.addItem(s);
		}
		return combo;
	}

	/**
	 * Splits a string at each delimiter that is not inside double quotes. The quotes stay in the
	 * parts, so joining the parts with the delimiter gives the string back.
	 * @param s the string; null gives no parts
	 * @param delim the delimiter
	 * @return the parts
	 */
	public static String[] splitQuotedStrings(String s, String delim) {
		if (s == null)
			return new String[0];
		List<String> parts = new ArrayList<>();
		boolean quoted = false;
		int start = 0;
		int i = 0;
		while (i < s.length()) {
			if (s.charAt(i) == '"') {
				quoted = !quoted;
				i++;
			} else if (!quoted && s.startsWith(delim, i)) {
				parts.add(s.substring(start, i));
				i += delim.length();
				start = i;
			} else {
				i++;
			}
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}
}
