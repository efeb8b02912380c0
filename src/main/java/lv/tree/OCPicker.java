package lv.tree;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBPanel;
import lv.commons.cbutil.CBSingleSelectionModel;
import lv.ldap.Attr;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * This class presents a dialog to the user allowing him to select the
 * ObjectClasses of an entry.
 */
public class OCPicker implements ActionListener {

	/** Read-only field showing the DN */
	private JTextField parentDNField;
	/** Scroll panel for the available classes */
	private JScrollPane possiblePanel;
	/**
	 * List of the available classes. Its data model is posDataModel below.
	 */
	private JList<Object> possibleList;

	private JScrollPane selectedPanel;
	/**
	 * List of the selected classes. Its data model is selDataModel below.
	 */
	private JList<Object> selectedList;

	/** Main display panel */
	private CBPanel display;
	/** The OK button */
	private CBButton btnOk;
	/** The cancel button */
	private CBButton btnCancel;
	private CBButton btnHelp;

	private DefaultListModel<Object> selDataModel;
	private DefaultListModel<Object> posDataModel;

	/** Dialog Window for this tool */
	private JDialog dg = null;

	private CBButton select;
	private CBButton remove;

	/** The enclosing frame of this browser */
	private Viewer viewer;
	/**
	 * This stays null until OK is pressed, so after Cancel getSelectedOCs returns null.
	 */
	public Attr ocAttr = null;

	/**
	 * Building Constructor
	 * 
	 * @param parent - the enclosing viewer
	 */
	public OCPicker(Viewer parent) {
		super();
		viewer = parent;
	}

	/**
	 * Opens the objectClass selection dialog
	 * 
	 * @param dn   - the DN shown in the dialog
	 * @param type - 0 to select classes for a new entry, 1 to change the classes
	 *             of an existing entry
	 * @param oc   - the current objectClasses, preselected when type is 1
	 */
	public void getOCs(String dn, int type, Attr oc) {

		String msg;
		String label;
		if (type == App.OCS_NEW) {
			msg = Translate.get("Select Entry's objectClass(es)");
			label = Translate.get("Parent DN") + ": ";
		} else {
			msg = Translate.get("Change Entry's objectClass(es)");
			label = Translate.get("Entry DN") + ": ";
		}
		dg = new JDialog(viewer, msg);
		// A modal dialog makes setVisible(true) at the end of getOCs block until the dialog is
		// disposed. Callers can therefore read getSelectedOCs right after getOCs returns.
		dg.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);

		display = new CBPanel();
		JPanel buttonPanel = new JPanel();

		btnOk = new CBButton(Translate.get("OK"), Translate.get("Click here to make the changes."));
		buttonPanel.add(btnOk);
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doOK();
			}
		});

		btnCancel = new CBButton(Translate.get("Cancel"), Translate.get("Click here to exit."));
		buttonPanel.add(btnCancel);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doCancel();
			}
		});

		// The Help button is only added when App.javaEight is set.
		if (App.javaEight) {
			btnHelp = new CBButton(Translate.get("Help"), Translate.get("Click here for Help."));
			buttonPanel.add(btnHelp);
			btnHelp.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "change-class.html");
					App.helpViewer.setVisible(true);
				}
			});
		}

		display.add(new JLabel(label));
		display.addLine(parentDNField = new JTextField(dn, 30));
		// The DN field is for display only.
		parentDNField.setEnabled(false);

		display.addWide(new JLabel(Translate.get("Available Classes") + ": "), 2);
		display.addWide(new JLabel(Translate.get("Selected Classes") + ": "), 2);
		display.newLine();

		selDataModel = new DefaultListModel<Object>();
		selectedList = new JList<Object>(selDataModel);
		selectedList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selectedList.setSelectionModel(new CBSingleSelectionModel(selectedList));

		posDataModel = new DefaultListModel<Object>();
		possibleList = new JList<Object>(posDataModel);
		possibleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		possibleList.setSelectionModel(new CBSingleSelectionModel(possibleList));

		possiblePanel = new JScrollPane(possibleList);
		selectedPanel = new JScrollPane(selectedList);

		ArrayList<String> allOCs = viewer.objectClasses;
		// Falls back to the application-wide class list when the viewer has none.
		if (allOCs.size() == 0) {
			allOCs = App.objectClasses;
		}
		for (int i = 0; i < allOCs.size(); i++) {
			posDataModel.addElement(allOCs.get(i));
		}

		// Preselected classes are not removed from the available list. selectClass ignores them
		// because they are already selected.
		if (type == App.OCS_CHANGE && oc != null) {
			for (Object o : oc) {
				selDataModel.addElement(o.toString());
			}
		}

		display.makeHeavy();
		display.add(possiblePanel, 0, 4, 2, 2);
		display.add(selectedPanel, 2, 4, 2, 2);
		display.makeLight();
		display.newLine();

		select = new CBButton(Translate.get("Add"), Translate.get("Click to add the selection."));
		remove = new CBButton(Translate.get("Remove"), Translate.get("Click to remove the selection."));

		display.addWide(select, 2);
		display.addWide(remove, 2);
		display.newLine();

		display.makeLight();
		display.addln(buttonPanel);

		select.addActionListener(this);
		remove.addActionListener(this);

		registerMouseListeners();

		dg.setSize(400, 350);
		dg.getContentPane().add(display);

		dg.validate();
		StdUtils.center(dg, viewer);
		dg.setVisible(true);
	}

	/**
	 * Add the mouse listeners that move a class between the lists on
	 * double-click.
	 */
	public void registerMouseListeners() {

		possibleList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// As with Add, a double click with no class selected does nothing.
				if (e.getClickCount() == 2 && possibleList.getSelectedValue() != null) {
					selectClass((String) possibleList.getSelectedValue());
				}
			}
		});

		selectedList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					removeClass((String) selectedList.getSelectedValue());
				}
			}
		});
	}

	public void selectClass(String value) {
		// This keeps the selected list free of duplicates and moves the value out of the available
		// list.
		if (!selDataModel.contains(value)) {
			selDataModel.addElement(value);
			posDataModel.removeElement(value);
		}
	}

	public void removeClass(String value) {
		if (selDataModel.contains(value)) {
			selDataModel.removeElement(value);
			if (!posDataModel.contains(value)) {
				// keep the available classes sorted
				Object[] possibleValues = posDataModel.toArray();
				int len = possibleValues.length;
				for (int i = 0; i < len; i++) {
					if (value.compareTo(possibleValues[i].toString()) <= 0) {
						posDataModel.add(i, value);
						return;
					}
				}
				posDataModel.addElement(value);
			}
		}
	}

	/**
	 * Processes the ADD operation when the ok button is clicked
	 * 
	 * Note: this code assumes at least one Attr. has been added.
	 */
	public void doOK() {

		Enumeration<Object> atts = selDataModel.elements();
		if (!atts.hasMoreElements()) {
			StdUtils.warning(viewer, Translate.get("At least one objectType class must be selected!"),
					Translate.get("Need ObjectClass(s)"));
			return;
		}

		// One value is added per selected class, in selected-list order.
		ocAttr = new Attr("objectClass");
		while (atts.hasMoreElements()) {
			String oc = atts.nextElement().toString();
			ocAttr.add(oc);
		}

		// Disposing the dialog ends the modal wait in getOCs.
		dg.dispose();
	}

	/**
	 * Disposes of the dialog when the cancel button is clicked
	 */
	public void doCancel() {
		dg.dispose();
	}

	/**
	 * Detects whether an event has occured on the "Add" button, or the
	 * "Remove" button.
	 */
	public void actionPerformed(ActionEvent e) {

		Object src = e.getSource();

		// The Add and Remove buttons act on the single selected value and do nothing when no value
		// is selected.
		if (src == select) {
			if (possibleList.getSelectedValue() != null) {
				selectClass(possibleList.getSelectedValue().toString());
			}
		} else if (src == remove) {
			if (selectedList.getSelectedValue() != null) {
				removeClass(selectedList.getSelectedValue().toString());
			}
		}
	}

	public Attr getSelectedOCs() {
		return ocAttr;
	}
}
