package lv.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import lv.app.App;
import lv.app.Viewer;
import lv.utils.StdUtils;

/**
 * The saved search filters, kept in <code>sf.filters</code> (App.userSearchFiltersFile).
 * <br>Each filter name owns the keys <code>name.filter</code> (the LDAP filter text),
 * <code>name.baseDN</code>, <code>name.searchLevel</code> (0, 1 or 2), <code>name.retAttrs</code>
 * (a return attribute list name or "None") and <code>name.find</code> /
 * <code>name.search</code> ("true" or "false", the alias dereferencing flags).
 * <br>The names, sorted, are held in App.searchFilters and the keys in App.searchFilterProperties.
 */
public class SearchModel
{
	/**
	 * Suffix of the key that holds the filter text. Names cannot contain a dot, so the part before
	 * the first dot of a key is always the filter name.
	 */
	private static final String FILTER = ".filter";

	private static final String[] SUFFIXES = {FILTER, ".baseDN", ".searchLevel", ".retAttrs", ".find", ".search"};

	public SearchModel()
	{
	}

	/**
	 * Loads the saved filters into App.searchFilterProperties and their names into
	 * App.searchFilters. Must run before the first menu is built.
	 */
	public static void initProperties()
	{
		App.searchFilterProperties = new Properties();
		App.searchFilters = new ArrayList<String>();

		// A missing or unreadable file leaves both empty.
		if (StdUtils.readPropertyFile(App.userSearchFiltersFile, App.searchFilterProperties))
			loadNames();
		else
			App.searchFilterProperties = new Properties();
	}

	/**
	 * Returns the filter text saved under name, or "" when there is none.
	 */
	public static String getFilter(String name)
	{
		return App.searchFilterProperties.getProperty(name + FILTER, "");
	}

	/**
	 * Returns the value of a key such as "name.baseDN", or null when it is absent.
	 */
	public static String getValue(String key)
	{
		return App.searchFilterProperties.getProperty(key);
	}

	/**
	 * Returns a copy of the saved filter names.
	 */
	public static ArrayList<String> getFilterNames()
	{
		return new ArrayList<String>(App.searchFilters);
	}

	/**
	 * Stores a filter and its options under name, replacing any filter of that name, then writes
	 * the file and rebuilds the Search menu.
	 */
	public static void saveFilter(String name, String filter, String baseDN, int searchLevel,
			String retAttrs, boolean find, boolean search, Viewer viewer)
	{
		Properties p = App.searchFilterProperties;

		p.setProperty(name + FILTER, filter);
		p.setProperty(name + ".baseDN", baseDN);
		p.setProperty(name + ".searchLevel", String.valueOf(searchLevel));
		p.setProperty(name + ".retAttrs", retAttrs);
		p.setProperty(name + ".find", String.valueOf(find));
		p.setProperty(name + ".search", String.valueOf(search));

		updateFilters(viewer);
	}

	/**
	 * Removes every key of the named filter, writes the file and rebuilds the Search menu.
	 */
	public static void removeFilter(String name, Viewer viewer)
	{
		for (String s : SUFFIXES)
			App.searchFilterProperties.remove(name + s);

		updateFilters(viewer);
	}

	/**
	 * Writes the filters to the file, rebuilds the sorted name list, then refreshes the menu, which
	 * must come last so it sees the new names.
	 */
	private static void updateFilters(Viewer viewer)
	{
		StdUtils.writePropertyFile(App.userSearchFiltersFile, App.searchFilterProperties, "");
		loadNames();
		viewer.getMainMenu().updateSearchMenu();
	}

	private static void loadNames()
	{
		App.searchFilters.clear();
		Enumeration<?> en = App.searchFilterProperties.propertyNames();

		while (en.hasMoreElements())
		{
			String key = (String)en.nextElement();

			if (key.endsWith(FILTER) && key.indexOf('.') == key.length() - FILTER.length())
				App.searchFilters.add(key.substring(0, key.length() - FILTER.length()));
		}

		Collections.sort(App.searchFilters);
	}
}
