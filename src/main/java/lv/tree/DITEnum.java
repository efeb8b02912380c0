package lv.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.directory.SearchResult;

import lv.broker.DataQuery;
import lv.log.Log;
import lv.utils.DNUtils;

/**
 * The DNs of the subtree below a DN, listed through a tree's data source when constructed. The
 * forward list has the DN itself first and parents before children; the reverse list has
 * children before parents and the DN itself last. A listing that fails leaves both empty.
 */
public class DITEnum
{
	private List<String> forward = new ArrayList<String>();

	public DITEnum(DITTree tree, String dn)
	{
		forward.add(dn);
		if (!addChildren(tree, dn))
			forward.clear();
	}

	/**
	 * Adds the subtree below dn, depth first. Names that are not relative to dn (aliases and
	 * referrals in URL form) are taken as the leaf named by their first RDN, the way the tree
	 * shows them.
	 */
	private boolean addChildren(DITTree tree, String dn)
	{
		DataQuery rq = tree.entryList(dn);
		if (rq.hasException())
		{
			Log.log.warning("Enumeration failed at " + dn + ": " + rq.getException().getMessage());
			return false;
		}
		for (SearchResult sr : rq)
		{
			if (!sr.isRelative())
			{
				forward.add(DNUtils.getFirstRDN(sr.getNameInNamespace()) + "," + dn);
				continue;
			}
			String child;
			try
			{
				child = sr.getNameInNamespace();
			}
			catch (UnsupportedOperationException e)
			{
				// results built without a full name, such as the schema broker's
				child = sr.getName() + "," + dn;
			}
			forward.add(child);
			if (!addChildren(tree, child))
				return false;
		}
		return true;
	}

	/**
	 * The number of DNs, the DN itself included; 0 when the listing failed.
	 */
	public int count()
	{
		return forward.size();
	}

	public List<String> forwardList()
	{
		return new ArrayList<String>(forward);
	}

	public List<String> reverseList()
	{
		List<String> rev = new ArrayList<String>(forward);
		Collections.reverse(rev);
		return rev;
	}
}
