package lv.tree;

import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import lv.app.App;
import lv.gui.Gn;
import lv.jndi.Jn;
import lv.utils.Translate;

/**
 * One node of a DITTree. An entry node holds its RDN; a base node holds the whole base DN; the
 * roots and the root DSE node hold "". A dummy child makes a node expandable until it is listed.
 * The RDN is also the node's user object, so toString() returns it.
 */
public class DITNode extends DefaultMutableTreeNode
{
	/** Kind of an ordinary entry node (2 is unassigned among the App.NODE_ values). */
	private static final int NODE_ENTRY = 2;
	/** Kind of a dummy placeholder child. */
	private static final int NODE_DUMMY = -1;

	private DITTree tree;
	private String rdn;
	/** App.NODE_EMPTY, NODE_WORLD, NODE_BASE, NODE_ROOTDSE, or NODE_ENTRY / NODE_DUMMY. */
	private int type;
	private boolean alias = false;
	/** The entry's object classes; null until setOCandIcon gets a list. */
	private List<String> ocs = null;
	/** The App.treeIcons key of the icon an object class asks for, or null. */
	private String ocIcon = null;

	/**
	 * A dummy child that makes its parent expandable.
	 */
	public DITNode(DITTree tree)
	{
		this(tree, "", NODE_DUMMY);
		setAllowsChildren(false);
	}

	/**
	 * A directory entry named by its RDN.
	 */
	public DITNode(DITTree tree, String rdn)
	{
		this(tree, rdn, NODE_ENTRY);
	}

	/**
	 * A node of the given kind: 0 empty root, 1 world root, 3 base DN, 4 root DSE.
	 */
	public DITNode(DITTree tree, String rdn, int type)
	{
		super(rdn);
		this.tree = tree;
		this.rdn = rdn;
		this.type = type;
	}

	/**
	 * The text the node was created with: the RDN, the whole DN of a base node, or "".
	 */
	public String getRDN()
	{
		return rdn;
	}

	/**
	 * The value part of the RDN, e.g. "cn" for "schema=cn".
	 */
	public String getRDNValue()
	{
		int pos = rdn.indexOf('=');
		return pos < 0 ? rdn : rdn.substring(pos + 1);
	}

	/**
	 * The label of the node: the tree's name for a root, a fixed label for the root DSE, else the
	 * RDN.
	 */
	public String getName()
	{
		if (type == App.NODE_EMPTY || type == App.NODE_WORLD)
			return tree.getName();
		if (type == App.NODE_ROOTDSE)
			return Translate.get("Root DSE");
		return rdn;
	}

	/**
	 * The theme's tree icon for the node: alias, referral, leaf or folder; null when App.treeIcons
	 * holds none.
	 */
	public Icon getIcon()
	{
		if (alias)
			return App.treeIcons.get(Gn.ICON_ALIAS_16);
		if (ocIcon != null)
			return App.treeIcons.get(ocIcon);
		return App.treeIcons.get(isLeaf() ? Gn.IMAGE_TREE_LEAF_16 : Gn.ICON_TREE_CLOSED_16);
	}

	/**
	 * Nodes carry no menu of their own, so the tree's popup tool is used.
	 */
	public JPopupMenu getPopupMenu()
	{
		return null;
	}

	/**
	 * True if a child other than a dummy has this RDN (compared ignoring case).
	 */
	public boolean hasChild(String childRDN)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			DITNode child = (DITNode)getChildAt(i);
			if (!child.isDummy() && child.getRDN().equalsIgnoreCase(childRDN))
				return true;
		}
		return false;
	}

	/**
	 * True once object classes have been set.
	 */
	public boolean hasOCs()
	{
		return ocs != null;
	}

	/**
	 * Keeps the object classes (null when they could not be read); alias and referral entries
	 * get their own icons.
	 */
	public void setOCandIcon(List<String> objectClasses)
	{
		ocs = objectClasses;
		ocIcon = null;
		if (ocs == null)
			return;
		for (String oc : ocs)
		{
			if (oc.equalsIgnoreCase(Jn.OC_ALIAS))
				ocIcon = Gn.ICON_ALIAS_16;
			else if (oc.equalsIgnoreCase("referral"))
				ocIcon = Gn.ICON_REFERRAL_16;
		}
	}

	public boolean isAlias()
	{
		return alias;
	}

	public void setAlias(boolean alias)
	{
		this.alias = alias;
	}

	/**
	 * True for the top node of a suffix, the root DSE node (whose DN is "") included.
	 */
	public boolean isBaseDN()
	{
		return type == App.NODE_BASE || type == App.NODE_ROOTDSE;
	}

	public boolean isDummy()
	{
		return type == NODE_DUMMY;
	}

	/**
	 * True when no directory entry stands behind the node: the roots and dummies.
	 */
	public boolean isEmpty()
	{
		return type == App.NODE_EMPTY || type == App.NODE_WORLD || type == NODE_DUMMY;
	}

	/**
	 * True for the root of a tree that has no DIT yet.
	 */
	public boolean isNoDIT()
	{
		return type == App.NODE_EMPTY;
	}

	public boolean isRootDSE()
	{
		return type == App.NODE_ROOTDSE;
	}

	public boolean isWorld()
	{
		return type == App.NODE_WORLD;
	}

	/**
	 * Sorts the children by RDN, ignoring case, in the order of the tree's sort setting (none,
	 * ascending, descending). Dummies go last. The caller tells the model.
	 */
	public void sort()
	{
		if (children == null || tree.getProps() == null)
			return;
		int order = tree.getProps().treeSort;
		if (order == App.TREE_SORT_NONE)
			return;
		Comparator<TreeNode> byRDN = new Comparator<TreeNode>()
		{
			public int compare(TreeNode a, TreeNode b)
			{
				DITNode na = (DITNode)a;
				DITNode nb = (DITNode)b;
				if (na.isDummy() || nb.isDummy())
					return Boolean.compare(na.isDummy(), nb.isDummy());
				int c = na.getRDN().compareToIgnoreCase(nb.getRDN());
				return order == App.TREE_SORT_DESCEND ? -c : c;
			}
		};
		children.sort(byRDN);
	}
}
