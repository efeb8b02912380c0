package lv.tree;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import lv.app.App;

/**
 * This class creates the JLabel object that is placed in a TreeCell, and deals
 * with the icon and text associated with each cell.
 * 
 */
public class DITTreeCellRenderer extends DefaultTreeCellRenderer {

	boolean useIcons = true;
	/**
	 * One label is reused for every cell, so any property not set on a call keeps its value from
	 * the previous cell.
	 */
	public JLabel displayLabel = new JLabel("label");

	/**
	 * The colour is RGB 0x000077, a dark blue used as the selected background.
	 */
	private static final Color BLUE = new Color(0x77);
	private static final Color WHITE = Color.white;
	private static final Color BLACK = Color.black;
	private static final Color GRAY = Color.gray;

	private Color currentBackground = null;
	private Color currentForeground = null;

	private DITTree ditTree = null;

	public DITTreeCellRenderer(DITTree tree) {
		ditTree = tree;
	}

	public DITTreeCellRenderer(DITTree tree, boolean usingIcons) {
		this(tree);
		useIcons = usingIcons;
	}

	/**
	 * Returns a component for the current node, having the selected and focused
	 * colors set. This method is called by the system when the cell is being
	 * rendered.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {

		// Non-DITNode values only get their text changed; colours and icon carry over from the
		// last cell drawn.
		if (!(value instanceof DITNode)) {
			// nodes that are not DITNodes only show their text
			displayLabel.setText(value.toString());
			return displayLabel;
		}

		DITNode node = (DITNode) value;

		if (selected) {
			currentForeground = WHITE;
			currentBackground = BLUE;
			// Selected alias nodes get a gray background instead of blue.
			if (node.isAlias()) {
				currentBackground = GRAY;
			}
			displayLabel.setForeground(currentForeground);
			displayLabel.setBackground(currentBackground);
			displayLabel.setOpaque(true);
		} else if (currentBackground != WHITE) {
			currentForeground = BLACK;
			currentBackground = WHITE;
			displayLabel.setForeground(currentForeground);
			displayLabel.setBackground(currentBackground);
			displayLabel.setOpaque(false);
		}

		// Set the label text: only the RDN value for the schema tree
		if (ditTree.getType() == App.TREE_SCHEMA) {
			displayLabel.setText(node.getRDNValue());
		} else {
			displayLabel.setText(node.getName());
		}

		Icon i = node.getIcon();
		displayLabel.setIcon(useIcons ? i : null);

		return displayLabel;
	}
}
