package lv.search;

import lv.jndi.UserProps;
import lv.tree.DITTree;

/**
 * Runs a search and shows the entries found in a tree, normally the search results tree.
 */
public class SearchExecute
{
	/**
	 * Searches from dn with filter and shows the results in tree, replacing what it showed.
	 * @param tree the tree that shows the results
	 * @param dn the base DN of the search
	 * @param filter the LDAP filter
	 * @param level 0 base object, 1 one level, 2 subtree
	 * @param up the connection properties, with the return attributes and alias mode to use
	 */
	public static void run(DITTree tree, String dn, String filter, int level, UserProps up)
	{
		tree.searchEntry(up, dn, filter, level);
	}
}
