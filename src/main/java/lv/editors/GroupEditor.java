/*
 * Shows the values of an olcAccess or olcDbConfig attribute as editable text in a modal dialog and
 * writes them back as renumbered values. editStart builds the dialog and fills the text area
 * through getDataToBeEdited, which strips each value's leading {n} prefix and lays it out with
 * formatLine. save takes the text from the area, or the text kept by view, splits it through
 * getAttributes and foldLines into values numbered from {0}, and replaces the attribute's
 * contents. The editAttribute methods must set attr and attrName first, because editStart and the
 * button handlers read them.
 */
package lv.editors;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBAction;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.ldap.Attr;
import lv.log.Log;
import lv.pods.EditorInfo;
import lv.table.TableAttribute;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * This is an editor class for slapd.conf rows olcAccess and olcDbConfig.
 */
public class GroupEditor implements StringEditors, Editors {
	protected CBButton btnOk, btnReset, btnCancel, btnHelp, btnCopy, btnPaste, btnCut, btnView, btnInfo;
	protected JTextArea area;
	protected CBPanel display;
	private Viewer viewer;
	private JDialog dg;
	private TableAttribute av = null;
	/**
	 * Number of values the attribute held when it was last loaded; save uses it to pad olcDbConfig
	 * when fewer lines come back.
	 */
	private int valueCount = 0;
	private int type = 0;
	private static final int ACCESSTO = 0, DBCONFIG = 1;
	private Attr attr = null;
	private String attrName = null;
	/**
	 * Checked only by setStringValue; save does not consult it.
	 */
	private boolean viewOnly = false;
	private String value = null;
	/**
	 * While view mode shows the numbered preview, tempView keeps the editable text, and the view
	 * flag makes save read tempView instead of the read-only area.
	 */
	private String tempView = null;
	private boolean view = false;

	public GroupEditor() {
	}

	public void setViewer(Viewer viewer) {
		this.viewer = viewer;
	}

	public EditorInfo registerObjects() {
		EditorInfo ed = new EditorInfo();
		ed.editorType = EditorInfo.EDITOR_ATTRIBUTE_GROUP;
		ed.editorSubType = EditorInfo.EDITOR_SPECIFIC;
		ed.objectIDs = new String[] { "olcAccess", "olcDbConfig" };
		return ed;
	}

	/**
	 * Clearing av makes Reset and getStringValue work on attr and value rather than on a table
	 * row.
	 */
	public void editAttribute(Attr attr, String name, int index) {
		this.attr = attr;
		attrName = name;
		value = null;
		av = null;
		viewOnly = false;
		editStart();
	}

	public void editAttribute(TableAttribute att) {
		av = att;
		attrName = av.getName();
		attr = av.attr;
		viewOnly = false;
		editStart();
	}

	private void editStart() {

		dg = new JDialog(viewer);
		dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);

		// Any name other than olcAccess, compared ignoring case, is handled as olcDbConfig.
		if (attrName.equalsIgnoreCase("olcAccess"))
			type = ACCESSTO;
		else
			type = DBCONFIG;

		dg.setTitle(Translate.get("Group Editor") + ": " + attrName);

		display = new CBPanel();

		JPanel buttonPanel = new JPanel();
		btnOk = new CBButton(Translate.get("OK"), Translate.get("Save changes."));
		buttonPanel.add(btnOk);
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
				quit();
			}
		});

		btnView = new CBButton(Translate.get("View"), Translate.get("View attributes/edit attributes"));
		buttonPanel.add(btnView);
		btnView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				view();
			}
		});

		btnReset = new CBButton(Translate.get("Reset"), Translate.get("Reset to original value."));
		buttonPanel.add(btnReset);
		btnReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With a table row, the row is reset before the text is rebuilt from attr.
				if (av != null) {
					av.reset();
					area.setText(getDataToBeEdited());
				} else if (attr != null)
					area.setText(getDataToBeEdited());
				else
					area.setText("");

			}
		});

		btnCut = new CBButton(Translate.get("Cut"), Translate.get("Cut selected text to clipboard"));
		buttonPanel.add(btnCut);
		btnCut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				area.cut();
			}
		});
		btnCopy = new CBButton(Translate.get("Copy"), Translate.get("Copy selected text to clipboard"));
		buttonPanel.add(btnCopy);
		btnCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				area.copy();
			}
		});
		btnPaste = new CBButton(Translate.get("Paste"), Translate.get("Paste from clipboard"));
		buttonPanel.add(btnPaste);
		btnPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				area.paste();
			}
		});

		btnCancel = new CBButton(Translate.get("Cancel"), Translate.get("Click to abandon changes and exit."));
		buttonPanel.add(btnCancel);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				quit();
			}
		});

		// Help appears only when App.javaEight is set; Info also needs an html file named after
		// the lowercased attribute under the help directory's info folder.
		if (App.javaEight) {
			String hfn = App.userHelpDirectory + "info" + File.separator + attrName.toLowerCase() + ".html";
			File hf = new File(hfn);

			if (hf.exists()) {

				btnInfo = new CBButton(Translate.get("Info"), Translate.get("Get attribute info."));
				buttonPanel.add(btnInfo);
				btnInfo.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "info" + File.separator + attrName.toLowerCase() + ".html");
						App.helpViewer.setVisible(true);

					}
				});
			}
			btnHelp = new CBButton(Translate.get("Help"), Translate.get("Click here for Help."));
			buttonPanel.add(btnHelp);
			btnHelp.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "editor-group.html");
					App.helpViewer.setVisible(true);
				}
			});

		}

		area = new JTextArea("");
		JScrollPane scrollPane = new JScrollPane(area);
		scrollPane.setPreferredSize(new Dimension(310, 60));

		display.makeHeavy();
		display.addln(scrollPane);
		display.makeLight();
		display.add(buttonPanel);

		// Enter saves but leaves the dialog open, and Escape closes without saving, whereas OK
		// does both.
		display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "enter");
		display.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
		display.getActionMap().put("enter", new MyAction(KeyEvent.VK_ENTER));
		display.getActionMap().put("escape", new MyAction(KeyEvent.VK_ESCAPE));

		dg.getContentPane().add(display);

		dg.setSize(600, 500);

		// This must come after type is set, because formatLine lays text out according to type.
		area.setText(getDataToBeEdited());

		StdUtils.center(dg, viewer);
		dg.setVisible(true);

	}

	private class MyAction extends CBAction {

		public MyAction(int key) {
			super(key);

		}

		public void actionPerformed(ActionEvent e) {
			if (getKey() == KeyEvent.VK_ESCAPE)
				quit();
			else if (getKey() == KeyEvent.VK_ENTER)
				save();

		}
	}

	public String getStringValue() {
		if (av != null)
			return av.getStringValue();
		else
			return value;
	}

	/**
	 * Only values starting with "{" are shown, with everything up to the first "}" removed, so
	 * "{2}to * by self write" becomes "to * by self write".
	 */
	private String getDataToBeEdited() {

		String ts = "";
		if (attr == null)
			return "";
		Object[] values = attr.getValues();

		int end;
		for (int i = 0; i < values.length; i++) {
			String tts = values[i].toString();
			if (tts.startsWith("{")) {
				end = tts.indexOf("}");
				tts = tts.substring(end + 1);

				ts += formatLine(tts);
			}
		}

		// attr.size() counts every value, including any skipped above for lacking a "{" prefix.
		valueCount = attr.size();
		return ts;

	}

	private String formatLine(String s) {

		String ts = "";
		String temp[];

		switch (type) {
		case ACCESSTO:

			// Splits case-insensitively on " by ": "to * by self write by * read" gives "to * \n
			// by self write \n by * read \n". Continuation lines start with a space, which
			// foldLines later joins back into one value.
			temp = s.split(" (?i)by ");

			String sliced;
			for (int i = 0; i < temp.length; i++) {
				String slice = temp[i];
				if (ts.isEmpty())
					ts += slice + " " + "\n";
				else {
					if (i == temp.length - 1) {
						sliced = slice.trim().toLowerCase();
						String control = "";
						// The last clause is lowercased, and a trailing control word moves to its
						// own line: "* read stop" becomes " by * read  \n" then " stop \n".
						if (sliced.endsWith("stop"))
							control = "stop";
						else if (sliced.endsWith("continue"))
							control = "continue";
						else if (sliced.endsWith("break"))
							control = "break";
						if (!control.isEmpty()) {
							ts += " by " + sliced.substring(0, sliced.length() - control.length()) + " \n";
							ts += " " + control + " \n";
						} else
							ts += " by " + slice + " \n";
					} else
						ts += " by " + slice + " \n";
				}
			}
			break;

		case DBCONFIG:
			// each value is one line
			ts = s + "\n";
			break;
		}

		return ts;
	}

	public void setStringValue(String ns) {

		if (viewOnly)
			return;

		if (av != null)
			av.setStringValue(ns);
		else
			value = ns;
	}

	public void save() {

		String ns = null;

		if (view) {
			ns = tempView;
		} else
			ns = area.getText();

		if (av != null)
			av.setMultiValuedChange(true);

		// The attribute is emptied before the empty check, so saving blank text leaves it with no
		// values.
		attr.setMVC(true);
		attr.clear();

		if (ns.equals("")) {
			value = "";
			return;
		}

		String sa[] = getAttributes(ns);

		int i = 0;
		switch (type) {
		case ACCESSTO:
		case DBCONFIG:

			int k, j;
			for (i = 0; i < sa.length; i++)
				attr.add(sa[i]);

			// Example: valueCount 5 and 2 saved lines give i=2 < 4, k=3, adding "{2} ", "{3} ",
			// "{4} ", so the count returns to 5. Saving 4 of 5 adds nothing.
			if (type == DBCONFIG && i < valueCount - 1) {

				k = valueCount - i;

				for (j = 0; j < k; j++, i++) {

					attr.add("{" + i + "} ");

				}
			}

			break;

		default:
			Log.log.warning("Invalid type: " + type);
		}

		value = "";

	}

	private String[] getAttributes(String s) {

		// String.split drops trailing empty strings, so blank lines at the end of the text produce
		// no values.
		String[] sa = s.split("\n");

		sa = foldLines(sa);
		String[] aa = new String[sa.length];

		switch (type) {
		case ACCESSTO:
		case DBCONFIG:
			int i = 0;
			for (i = 0; i < sa.length; i++) {
				// Numbers follow the folded order, e.g. lines "to *" and " by self write" become
				// "{0}to * by self write".
				aa[i] = "{" + i + "}" + sa[i].trim();

			}

			break;

		default:
			Log.log.warning("Invalid type: " + type);

		}

		return aa;

	}

	/**
	 * A line starting with a space is appended to the previous value with a single space. Any
	 * other line, including a blank one, starts a new value. The first line is trimmed so that it
	 * always starts a value instead of indexing position -1.
	 */
	private String[] foldLines(String[] sa) {

		List<String> sl = new ArrayList<String>();
		int ci = -1;
		if (sa != null && sa.length > 0) {
			if (sa[0].startsWith(" "))
				sa[0] = sa[0].trim();

			for (String s : sa) {
				if (s.startsWith(" ")) {
					sl.set(ci, sl.get(ci) + " " + s.trim());
				} else {
					ci++;
					sl.add(ci, s.trim());
				}

			}
		}

		return sl.toArray(new String[sl.size()]);

	}

	/**
	 * Toggles between the editable text and a read-only preview of exactly the numbered values
	 * save would store. Restoring tempView on return discards nothing, since the preview cannot be
	 * edited.
	 */
	private void view() {

		if (!view) {
			tempView = area.getText();
			String[] sa;
			btnView.setText(Translate.get("Edit"));
			view = true;
			area.setEditable(false);
			sa = getAttributes(tempView);
			String editable = "";
			for (String ts : sa)
				editable += ts + "\n";
			area.setText(editable);

		} else {
			area.setText(tempView);
			btnView.setText(Translate.get("View"));
			view = false;
			area.setEditable(true);
		}
	}

	/**
	 * Only disposes the dialog; values that save has already written, for instance through Enter,
	 * remain in attr.
	 */
	public void quit() {
		dg.dispose();
	}

	@Override
	public void viewOnly(boolean viewOnly) {
		this.viewOnly = viewOnly;
	}

}
