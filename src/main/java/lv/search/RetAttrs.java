package lv.search;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import lv.app.App;
import lv.app.Viewer;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBDialog;
import lv.commons.cbutil.CBPanel;
import lv.gui.ConnectDialog;
import lv.help.Hn;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * The Return Attributes dialog: named lists of attributes to be returned by a search, kept in
 * <code>return_attributes.txt</code> in the user config directory, one line per list (name, then
 * the attribute names separated by spaces).
 * <br>The list names are offered by the connection profiles and the search dialog. The caller
 * shows the dialog.
 */
@SuppressWarnings("serial")
public class RetAttrs extends CBDialog
{
	private Viewer viewer = null;
	private JComboBox<String> nameCombo = null;
	private JComboBox<String> attrCombo = null;
	private DefaultListModel<String> attrModel = new DefaultListModel<String>();
	private JList<String> attrList = new JList<String>(attrModel);

	public RetAttrs(Viewer viewer)
	{
		super(viewer, Translate.get("Return Attributes"), Hn.RETURN_ATTRIBUTES);
		this.viewer = viewer;

		nameCombo = StdUtils.makeComboBox(App.returnAttrs);
		nameCombo.setEditable(true);
		nameCombo.setSelectedItem("");
		nameCombo.setToolTipText(Translate.get("Pick a list to edit it, or type the name of a new list."));
		nameCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only a pick from the open list loads it; typing a name, even an existing one, keeps
				// the attributes shown.
				if (nameCombo.isPopupVisible() && nameCombo.getSelectedIndex() >= 0)
					loadList((String)nameCombo.getSelectedItem());
			}
		});

		attrCombo = new JComboBox<String>(viewer.attributeNames.toArray(new String[viewer.attributeNames.size()]));
		attrCombo.setEditable(true);
		attrCombo.setSelectedItem("");
		attrCombo.setToolTipText(Translate.get("Pick or type an attribute name."));

		CBButton add = new CBButton(Translate.get("Add"), Translate.get("Add the attribute to the list."));
		add.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addAttribute();
			}
		});

		CBButton remove = new CBButton(Translate.get("Remove"), Translate.get("Remove the selected attributes from the list."));
		remove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				for (String s : attrList.getSelectedValuesList())
					attrModel.removeElement(s);
			}
		});

		CBButton delete = new CBButton(Translate.get("Delete"), Translate.get("Delete the named list."));
		delete.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteList();
			}
		});

		CBPanel namePanel = new CBPanel();
		namePanel.add(new JLabel(Translate.get("List Name") + ": "));
		namePanel.makeWide();
		namePanel.addln(nameCombo);
		namePanel.makeLight();

		CBPanel attrPanel = new CBPanel();
		attrPanel.add(new JLabel(Translate.get("Attribute") + ": "));
		attrPanel.makeWide();
		attrPanel.add(attrCombo);
		attrPanel.makeLight();
		attrPanel.add(add);
		attrPanel.add(remove);

		JScrollPane sp = new JScrollPane(attrList);
		sp.setPreferredSize(new Dimension(250, 150));

		display.makeWide();
		display.addln(namePanel);
		display.addln(attrPanel);
		display.makeHeavy();
		display.addln(sp);
		display.makeLight();

		OK.setText(Translate.get("Save"));
		OK.setToolTipText(Translate.get("Save the list."));
		Cancel.setToolTipText(Translate.get("Click here to exit."));
		buttonPanel.add(delete, 1);

		setSize(420, 380);
		StdUtils.center(this, viewer);
	}

	/**
	 * Shows the attributes of the named list.
	 */
	private void loadList(String name)
	{
		attrModel.clear();

		for (String s : split(App.returnAttProperties.getProperty(name, "")))
			attrModel.addElement(s);
	}

	private void addAttribute()
	{
		Object o = attrCombo.getEditor().getItem();
		String s = o == null ? "" : o.toString().trim();

		if (s.isEmpty() || attrModel.contains(s))
			return;

		attrModel.addElement(s);
		attrCombo.setSelectedItem("");
	}

	/**
	 * Saves the list under the name given, asking first before replacing a list of that name.
	 */
	@Override
	public void doOK()
	{
		Object o = nameCombo.getEditor().getItem();
		String name = o == null ? "" : o.toString().trim();
		String es = null;

		if ((es = ConnectDialog.validateName(name)) != null)
		{
			StdUtils.error(viewer, es + Translate.get(" is not valid in a List Name. Please correct and resubmit."), Translate.get("Name Invalid"));
			return;
		}

		if (attrModel.isEmpty())
		{
			StdUtils.error(viewer, Translate.get("Add at least one attribute to the list."), Translate.get("List Empty"));
			return;
		}

		if (App.returnAttProperties.containsKey(name))
		{
			if (!StdUtils.confirm(viewer, name + Translate.get(" already exists. Do you want to replace it?"), Translate.get("List Exists")))
				return;
		}

		App.returnAttProperties.setProperty(name, String.join(" ", Collections.list(attrModel.elements())));
		updateLists();
		StdUtils.info(viewer, Translate.get("Successfully saved list: ") + name, Translate.get("Save Succeeded"));
		super.doOK();
	}

	private void deleteList()
	{
		Object o = nameCombo.getEditor().getItem();
		String name = o == null ? "" : o.toString().trim();

		if (!App.returnAttProperties.containsKey(name))
		{
			StdUtils.info(viewer, Translate.get("Select a saved list to delete."), Translate.get("Nothing to Delete"));
			return;
		}

		if (!StdUtils.confirm(viewer, Translate.get("Do you want to delete the list ") + name + "?", Translate.get("Delete List")))
			return;

		App.returnAttProperties.remove(name);
		updateLists();
		nameCombo.removeItem(name);
		nameCombo.setSelectedItem("");
		attrModel.clear();
	}

	/**
	 * Returns the attributes to be returned by a search: those of the saved list called name or,
	 * when there is no such list, name itself read as a list of attribute names separated by
	 * spaces or commas, such as "* cn".
	 * @param name a saved list name or a list of attribute names
	 * @param objectClass not used
	 */
	public static String[] getReturnAttributes(String name, boolean objectClass)
	{
		List<String> attrs = split(App.returnAttProperties.getProperty(name, name));
		return attrs.toArray(new String[attrs.size()]);
	}

	/**
	 * Loads the saved lists into App.returnAttProperties and their names into App.returnAttrs.
	 * Must run before a profile is edited or used.
	 */
	public static void initProperties()
	{
		App.returnAttProperties = new Properties();
		App.returnAttrs = new ArrayList<String>();

		// A missing or unreadable file leaves both empty.
		if (StdUtils.readPropertyFile(App.userConfigDirectory + App.PROPERT_RETURN_ATTRS, App.returnAttProperties))
			loadNames();
		else
			App.returnAttProperties = new Properties();
	}

	/**
	 * Writes the lists to the file, then rebuilds the sorted name list.
	 */
	private static void updateLists()
	{
		StdUtils.writePropertyFile(App.userConfigDirectory + App.PROPERT_RETURN_ATTRS, App.returnAttProperties, "");
		loadNames();
	}

	private static void loadNames()
	{
		App.returnAttrs.clear();
		Enumeration<?> en = App.returnAttProperties.propertyNames();

		while (en.hasMoreElements())
			App.returnAttrs.add((String)en.nextElement());

		Collections.sort(App.returnAttrs);
	}

	private static List<String> split(String s)
	{
		List<String> l = new ArrayList<String>();

		for (String t : s.trim().split("[\\s,]+"))
			if (!t.isEmpty())
				l.add(t);

		return l;
	}
}
