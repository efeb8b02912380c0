package lv.search;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lv.app.App;
import lv.app.ObjDef;
import lv.app.Viewer;
import lv.commons.cbutil.CBButton;
import lv.commons.cbutil.CBDialog;
import lv.commons.cbutil.CBPanel;
import lv.gui.ConnectDialog;
import lv.gui.Gn;
import lv.help.Hn;
import lv.jndi.UserProps;
import lv.utils.DNUtils;
import lv.utils.StdUtils;
import lv.utils.SwingUtils;
import lv.utils.Translate;

/**
 * The search dialog. A filter is built in a BuildFilterPanel (rows of attribute, function and
 * value, joined and grouped with And/Or/Not) or typed as text, and is run from a base DN with a
 * scope, a return attribute list and the alias dereferencing options. Search shows the entries
 * found in the search results tree; Save stores the filter and its options under a name, which
 * then appears in the Search menu. A saved filter can be loaded by picking its name, or joined to
 * the one being built.
 */
@SuppressWarnings("serial")
public class SearchGUI extends CBDialog
{
	private static final int TEXT_TAB = 1;

	/**
	 * Model column of the attribute names in the filter table.
	 */
	private static final int ATTR_COLUMN = 2;

	/**
	 * Model column of the search values in the filter table.
	 */
	private static final int SEARCH_COLUMN = 4;

	private Viewer viewer = null;
	private BuildFilterPanel buildPanel = null;
	private JTable table = null;
	private JTextArea filterText = new JTextArea();
	private JTabbedPane tabs = new JTabbedPane();
	private JComboBox<String> nameCombo = null;
	private JTextField baseDNField = new JTextField();
	private JRadioButton levels[] = {
		new JRadioButton(Translate.get("Base Object")),
		new JRadioButton(Translate.get("One Level")),
		new JRadioButton(Translate.get("Subtree"))
	};
	private JComboBox<String> retAttrsCombo = new JComboBox<String>();
	private JCheckBox findBox = new JCheckBox(Translate.get("Finding"));
	private JCheckBox searchBox = new JCheckBox(Translate.get("Searching"));
	/**
	 * True while the name combo is refilled, so its events do not load a filter.
	 */
	private boolean refreshing = false;
	/**
	 * The text the Text tab showed when it was opened; only a changed text is turned into lines.
	 */
	private String shownText = "";

	public SearchGUI(String dn, Viewer viewer)
	{
		super(viewer, Translate.get("Search"), Hn.DIALOG_SEARCH);
		this.viewer = viewer;

		// Filter name: picking a saved filter loads it, typing gives the name to save under.
		nameCombo = StdUtils.makeComboBox(App.searchFilters);
		nameCombo.setEditable(true);
		nameCombo.setSelectedItem("");
		nameCombo.setToolTipText(Translate.get("Pick a saved filter to load it, or type a name to save the filter under."));
		nameCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only a pick from the open list loads; typing an existing name, to save under it,
				// keeps the filter being built.
				if (!refreshing && nameCombo.isPopupVisible() && nameCombo.getSelectedIndex() >= 0)
					loadFilter((String)nameCombo.getSelectedItem());
			}
		});

		baseDNField.setText(dn);
		baseDNField.setToolTipText(Translate.get("The DN the search starts from."));

		display.makeLight();
		display.add(new JLabel(Translate.get("Filter Name") + ": "));
		display.makeWide();
		display.addln(nameCombo);
		display.makeLight();
		display.add(new JLabel(Translate.get("Base DN") + ": "));
		display.makeWide();
		display.addln(baseDNField);

		display.makeHeavy();
		display.addln(setupTabs());
		display.makeWide();
		display.addln(setupOptions());

		OK.setText(Translate.get("Search"));
		OK.setToolTipText(Translate.get("Run the search and show the results in the Search tab."));
		Cancel.setText(Translate.get("Close"));
		Cancel.setToolTipText(Translate.get("Click here to exit."));
		CBButton save = new CBButton(Translate.get("Save"), Translate.get("Save the filter and its options under the filter name."));
		save.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				save();
			}
		});
		buttonPanel.add(save, 1);

		setSize(700, 600);
		StdUtils.center(this, viewer);
		setVisible(true);
	}

	/**
	 * The Build tab holds the filter table and its line buttons; the Text tab shows the filter as
	 * text and lets it be edited directly.
	 */
	private JTabbedPane setupTabs()
	{
		buildPanel = new BuildFilterPanel(viewer);
		table = SwingUtils.getDescendantsOfType(FilterTable.class, buildPanel).get(0);

		// A search value of a time attribute is edited through the time editor.
		final JTextField valueField = new JTextField();
		table.getColumnModel().getColumn(SEARCH_COLUMN).setCellEditor(new DefaultCellEditor(valueField)
		{
			@Override
			public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column)
			{
				Component c = super.getTableCellEditorComponent(t, value, isSelected, row, column);
				String attr = (String)t.getModel().getValueAt(row, ATTR_COLUMN);
				ObjDef od = attr == null || attr.isEmpty() ? null : ObjDef.getObject(attr);

				// checkForSpecialEditor needs an attribute known to the schema, with a syntax.
				if (od != null && od.getSyntax() != null)
					buildPanel.checkForSpecialEditor(attr, valueField);
				else
					valueField.setEditable(true);

				return c;
			}
		});

		JPanel lineButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		lineButtons.add(makeButton(Translate.get("Add Line"), Translate.get("Add a search line below the selected line."), null, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addLine(Gn.NORMAL_LINE);
			}
		}));
		lineButtons.add(makeButton(Translate.get("Add Group"), Translate.get("Add a group of search lines below the selected line."), null, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addLine(Gn.GROUP_LINE);
			}
		}));
		lineButtons.add(makeButton(Translate.get("Remove Line"), Translate.get("Remove the selected line."), null, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The last line is emptied rather than removed, so the table keeps its first line.
				if (table.getRowCount() > 1)
					buildPanel.removeRow();
				else
					clear();
			}
		}));
		lineButtons.add(makeButton(Translate.get("Join Filter"), Translate.get("Add a saved filter to this one as a new group."), Gn.ICON_FILTER_JOIN_16, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				buildPanel.joinFilter();
			}
		}));
		lineButtons.add(makeButton(Translate.get("Clear"), Translate.get("Remove all lines."), null, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				clear();
			}
		}));

		CBPanel build = new CBPanel();
		build.makeHeavy();
		build.addln(buildPanel);
		build.makeWide();
		build.addln(lineButtons);

		filterText.setLineWrap(true);
		filterText.setToolTipText(Translate.get("The LDAP filter, for example (&(cn=a*)(sn=b))"));

		tabs.addTab(Translate.get("Build Filter"), icon(Gn.ICON_FILTER_BUILD_16), build);
		tabs.addTab(Translate.get("Text Filter"), icon(Gn.ICON_FILTER_TEXT_16), new JScrollPane(filterText));
		tabs.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				switchTab();
			}
		});

		return tabs;
	}

	/**
	 * Scope, return attribute list and alias dereferencing, one line each.
	 */
	private CBPanel setupOptions()
	{
		CBPanel options = new CBPanel();
		JPanel levelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		ButtonGroup bg = new ButtonGroup();

		for (JRadioButton rb : levels)
		{
			bg.add(rb);
			levelPanel.add(rb);
		}
		levels[2].setSelected(true);

		retAttrsCombo.addItem(App.DEFAULT_RETURN_ATTRS);
		for (String s : App.returnAttrs)
			retAttrsCombo.addItem(s);
		retAttrsCombo.setToolTipText(Translate.get("The list of attributes returned; None returns objectClass only."));
		JPanel retAttrsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		retAttrsPanel.add(retAttrsCombo);

		// The boxes start from the alias option of the current search settings.
		UserProps up = viewer.getSearchProps();
		String alias = up == null ? "always" : up.aliasType;
		findBox.setSelected(alias.equals("always") || alias.equals("finding"));
		searchBox.setSelected(alias.equals("always") || alias.equals("searching"));
		findBox.setToolTipText(Translate.get("Dereference aliases when finding the base DN."));
		searchBox.setToolTipText(Translate.get("Dereference aliases found below the base DN."));
		JPanel aliasPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		aliasPanel.add(findBox);
		aliasPanel.add(searchBox);

		JLabel labels[] = {
			new JLabel(Translate.get("Search Level") + ": "),
			new JLabel(Translate.get("Return Attributes") + ": "),
			new JLabel(Translate.get("Dereference Aliases") + ": ")
		};
		JPanel panels[] = {levelPanel, retAttrsPanel, aliasPanel};

		for (int i = 0; i < labels.length; i++)
		{
			options.makeLight();
			options.add(labels[i]);
			options.makeWide();
			options.addln(panels[i]);
		}

		return options;
	}

	private CBButton makeButton(String text, String tooltip, String iconName, ActionListener al)
	{
		CBButton b = new CBButton(text, tooltip);

		if (iconName != null)
			b.setIcon(icon(iconName));

		b.addActionListener(al);
		return b;
	}

	/**
	 * Returns the named icon of the active theme, or null when the theme lacks it.
	 */
	private ImageIcon icon(String name)
	{
		File file = new File(App.activeThemeIconsDirectory + name);
		return file.isFile() ? new ImageIcon(file.getPath()) : null;
	}

	/**
	 * Adds a line or a group below the selected line, or below the last line when none is
	 * selected.
	 */
	private void addLine(int type)
	{
		if (table.getSelectedRow() < 0 && table.getRowCount() > 0)
			table.setRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);

		buildPanel.addEmptyItem(type, true);
	}

	/**
	 * Empties the table, leaving the first join line to start a new filter.
	 */
	private void clear()
	{
		if (table.isEditing())
			table.getCellEditor().cancelCellEditing();

		buildPanel.clearFilter();
		buildPanel.addEmptyItem(Gn.JOIN_LINE, false);
	}

	/**
	 * The Text tab shows the built filter when it is complete; going back to the Build tab turns
	 * the text, if it was edited, into lines.
	 */
	private void switchTab()
	{
		if (tabs.getSelectedIndex() == TEXT_TAB)
		{
			if (buildPanel.isFilterValid(false))
				filterText.setText(buildPanel.getFilter());

			shownText = filterText.getText().trim();
		}
		else
		{
			String text = filterText.getText().trim();

			if (text.isEmpty() || text.equals(shownText))
				return;

			if (!buildPanel.displayFilter(text, false))
				StdUtils.error(viewer, Translate.get("The filter text cannot be shown as lines: ") + text, Translate.get("Build Filter Error"));
		}
	}

	/**
	 * Returns the filter of the tab shown, or null, after telling the user, when there is none.
	 */
	private String getFilterText()
	{
		String filter = null;

		if (tabs.getSelectedIndex() == TEXT_TAB)
			filter = filterText.getText().trim();
		else
		{
			if (!buildPanel.isFilterValid(true))
				return null;

			filter = buildPanel.getFilter();
		}

		if (filter.isEmpty())
		{
			StdUtils.info(viewer, Translate.get("Please supply a search filter."), Translate.get("No Filter"));
			return null;
		}

		return filter;
	}

	/**
	 * Returns the base DN, or null, after telling the user, when it is not valid.
	 */
	private String getBaseDN()
	{
		String dn = DNUtils.validateDN(baseDNField.getText().trim(), false);

		if (dn == null)
			StdUtils.error(viewer, baseDNField.getText() + Translate.get(" is an invalid DN. Please correct and resubmit"), Translate.get("DN Invalid"));

		return dn;
	}

	private int getLevel()
	{
		for (int i = 0; i < levels.length; i++)
			if (levels[i].isSelected())
				return i;

		return 2;
	}

	/**
	 * Runs the search into the search results tree and brings its tab to the front. The dialog
	 * stays open.
	 */
	@Override
	public void doOK()
	{
		String filter = getFilterText();
		if (filter == null)
			return;

		String dn = getBaseDN();
		if (dn == null)
			return;

		UserProps up = viewer.getSearchProps();
		String retAttrs = (String)retAttrsCombo.getSelectedItem();

		// As for a saved search: None returns only objectClass.
		if (retAttrs.equalsIgnoreCase(App.DEFAULT_RETURN_ATTRS))
			up.returnAttrs = new String[] {"objectClass"};
		else
			up.returnAttrs = RetAttrs.getReturnAttributes(retAttrs, false);

		boolean find = findBox.isSelected();
		boolean search = searchBox.isSelected();

		if (find && search)
			up.aliasType = "always";
		else if (search)
			up.aliasType = "searching";
		else if (find)
			up.aliasType = "finding";
		else
			up.aliasType = "never";

		SearchExecute.run(viewer.trees[App.TREE_SEARCH], dn, filter, getLevel(), up);
		viewer.getTreeTabPane().setSelectedComponent(viewer.getPanel(App.TREE_SEARCH));
	}

	/**
	 * Saves the filter and its options under the filter name, asking first before replacing a
	 * saved filter, and rebuilds the Search menu.
	 */
	private void save()
	{
		Object o = nameCombo.getEditor().getItem();
		String name = o == null ? "" : o.toString().trim();
		String es = null;

		if ((es = ConnectDialog.validateName(name)) != null)
		{
			StdUtils.error(viewer, es + Translate.get(" is not valid in a Filter Name. Please correct and resubmit."), Translate.get("Name Invalid"));
			return;
		}

		String filter = getFilterText();
		if (filter == null)
			return;

		String dn = getBaseDN();
		if (dn == null)
			return;

		if (App.searchFilters.contains(name))
		{
			if (!StdUtils.confirm(viewer, name + Translate.get(" already exists. Do you want to replace it?"), Translate.get("Filter Exists")))
				return;
		}

		SearchModel.saveFilter(name, filter, dn, getLevel(), (String)retAttrsCombo.getSelectedItem(),
				findBox.isSelected(), searchBox.isSelected(), viewer);
		buildPanel.resetChanged();

		refreshing = true;
		nameCombo.removeAllItems();
		for (String s : App.searchFilters)
			nameCombo.addItem(s);
		nameCombo.setSelectedItem(name);
		refreshing = false;

		StdUtils.info(viewer, Translate.get("Successfully saved filter: ") + name, Translate.get("Save Succeeded"));
	}

	/**
	 * Shows a saved filter and its options.
	 */
	private void loadFilter(String name)
	{
		String filter = SearchModel.getFilter(name);

		filterText.setText(filter);
		shownText = filter;
		if (!buildPanel.displayFilter(filter, false))
			StdUtils.error(viewer, Translate.get("The filter text cannot be shown as lines: ") + filter, Translate.get("Build Filter Error"));
		buildPanel.resetChanged();

		String s = SearchModel.getValue(name + ".baseDN");
		if (s != null)
			baseDNField.setText(s);

		try
		{
			levels[Integer.parseInt(SearchModel.getValue(name + ".searchLevel"))].setSelected(true);
		}
		catch (RuntimeException e)
		{
			// A missing or bad level runs as subtree, as in the Search menu.
			levels[2].setSelected(true);
		}

		s = SearchModel.getValue(name + ".retAttrs");
		retAttrsCombo.setSelectedItem(s == null ? App.DEFAULT_RETURN_ATTRS : s);
		findBox.setSelected("true".equalsIgnoreCase(SearchModel.getValue(name + ".find")));
		searchBox.setSelected("true".equalsIgnoreCase(SearchModel.getValue(name + ".search")));
	}

	/**
	 * Asks before closing when the lines were changed and not saved.
	 */
	@Override
	public void doCancel()
	{
		if (buildPanel.isChanged() &&
			!StdUtils.confirm(viewer, Translate.get("The filter has not been saved. Close anyway?"), Translate.get("Filter Not Saved")))
			return;

		super.doCancel();
	}
}
