package lv.search;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.plaf.metal.MetalComboBoxIcon;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

/**
 * Renders the cells of the search filter table. A null cell, one that does not exist for its
 * kind of row, is drawn empty on grey; a cell edited through a drop-down list shows an arrow
 * after its text.
 */
@SuppressWarnings("serial")
public class SearchCombo extends DefaultTableCellRenderer
{
	private static final Color NO_CELL = new Color(220, 220, 220);
	private static final MetalComboBoxIcon ARROW = new MetalComboBoxIcon();

	public SearchCombo()
	{
		setHorizontalTextPosition(SwingConstants.LEADING);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
	{
		// Colours and icon are set on every call because the one component draws every cell.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus && value != null, row, column);
		setIcon(null);

		if (value == null)
		{
			if (!isSelected)
				setBackground(NO_CELL);
			return this;
		}

		if (!isSelected)
			setBackground(table.getBackground());

		TableCellEditor ed = table.getColumnModel().getColumn(column).getCellEditor();

		if (ed instanceof DefaultCellEditor && ((DefaultCellEditor)ed).getComponent() instanceof JComboBox)
			setIcon(ARROW);

		return this;
	}
}
