/*
 * Renders a cell holding a TableAttribute as that attribute's name. The name is bold when the
 * attribute is mandatory, and the background is light gray when it is operational or not
 * modifiable. A selected cell is drawn white on blue, and any other kind of value shows the text
 * "error".
 */
package lv.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ANCellRenderer extends DefaultTableCellRenderer {
    Font nf = getFont();
    Font bf = nf.deriveFont(Font.BOLD);

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value instanceof TableAttribute) {
            TableAttribute av = (TableAttribute) value;
            // The attribute's name is passed to the superclass instead of the TableAttribute, so
            // the cell text is the name, never the value.
            Component c = super.getTableCellRendererComponent(table, av.getName(), isSelected, hasFocus, row, column);
            // default colors and font for normal cells
            c.setBackground(Color.white);
            c.setForeground(Color.black);
            c.setFont(nf);
            // change based on type
            if (av.isMandatory())
                c.setFont(bf);
            if (av.isOperational() || !av.isModifiable()) {
                c.setBackground(new Color(240, 240, 240));
            }
            // Selection colors are applied last so they override the gray background; the font set
            // above still applies.
            if (isSelected) {
                c.setForeground(Color.white);
                c.setBackground(Color.blue);
            }
            return c;
        }
        else {
            System.out.println("WHY are we here?");
            return super.getTableCellRendererComponent(table, "error", isSelected, hasFocus, row, column);
        }
    }
}
