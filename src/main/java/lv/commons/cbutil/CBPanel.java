package lv.commons.cbutil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A panel laid out with a GridBagLayout that is filled like text: components are added at a
 * cursor that moves to the right, and newLine (or the add-line methods) start the next row.
 * makeHeavy, makeLight and makeWide choose how the components added next share the spare space.
 */
public class CBPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Constraints template for the next component; gridx, gridy and the spans are set per add.
	 */
	private final GridBagConstraints gbc = new GridBagConstraints();
	/**
	 * Cursor column and row.
	 */
	private int cx = 0;
	private int cy = 0;
	/**
	 * The row below the lowest component placed so far, so a new line never starts inside a
	 * component that spans several rows.
	 */
	private int nextRow = 0;

	public CBPanel() {
		super(new GridBagLayout());
		gbc.insets = new Insets(2, 2, 2, 2);
		makeLight();
	}

	/**
	 * Components added next take spare space in both directions.
	 */
	public void makeHeavy() {
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
	}

	/**
	 * Components added next take no spare space; they are only stretched to the width of their
	 * column.
	 */
	public void makeLight() {
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
	}

	/**
	 * Components added next take spare space sideways only.
	 */
	public void makeWide() {
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
	}

	/**
	 * Places a component at the cursor in one cell and moves the cursor one column on.
	 */
	@Override
	public Component add(Component c) {
		place(c, cx, cy, 1, 1);
		return c;
	}

	/**
	 * Places a component in the cell at column x, row y; the cursor moves to the cell after it.
	 */
	public void add(Component c, int x, int y) {
		place(c, x, y, 1, 1);
	}

	/**
	 * Places a component at column x, row y, spanning w columns and h rows; the cursor moves to
	 * the cell after it.
	 */
	public void add(Component c, int x, int y, int w, int h) {
		place(c, x, y, w, h);
	}

	/**
	 * Places a component at the cursor spanning the given number of columns.
	 */
	public void addWide(Component c, int columns) {
		place(c, cx, cy, columns, 1);
	}

	/**
	 * Places a component at the cursor filling the rest of the row, then starts a new line.
	 */
	public void addln(Component c) {
		addLine(c, cx);
	}

	/**
	 * Same as addln: the component fills the rest of the row, then a new line starts.
	 */
	public void addLine(Component c) {
		addLine(c, cx);
	}

	/**
	 * Places a component on the cursor row starting at the given column and filling the rest of
	 * the row, then starts a new line.
	 * @param c the component
	 * @param column the column the component starts in
	 */
	public void addLine(Component c, int column) {
		place(c, column, cy, GridBagConstraints.REMAINDER, 1);
		newLine();
	}

	/**
	 * Moves the cursor to the first column of the row below everything placed so far on the
	 * current row.
	 */
	public void newLine() {
		cx = 0;
		cy = Math.max(cy + 1, nextRow);
	}

	private void place(Component c, int x, int y, int w, int h) {
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		super.add(c, gbc);
		cx = (w == GridBagConstraints.REMAINDER) ? x + 1 : x + w;
		cy = y;
		nextRow = Math.max(nextRow, y + h);
	}
}
