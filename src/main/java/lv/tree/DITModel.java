package lv.tree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import lv.utils.DNUtils;

/**
 * The tree model of a DITTree, able to find the path of a node or of a loaded DN.
 */
public class DITModel extends DefaultTreeModel
{
	public DITModel(DITNode root)
	{
		super(root);
	}

	public TreePath getPathForNode(DITNode node)
	{
		return new TreePath(node.getPath());
	}

	/**
	 * The path of the node for a DN, or null when the DN is not loaded in the tree.
	 */
	public TreePath getPathForDN(String dn)
	{
		DITNode node = DNUtils.getNodeForDN((DITNode)getRoot(), dn).node;
		return node == null ? null : getPathForNode(node);
	}
}
