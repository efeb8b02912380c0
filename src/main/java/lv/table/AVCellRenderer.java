/*
 * Renders a TableAttribute cell as its display string. When the base attribute is not empty and
 * the viewer reports its ID as being group-edited, the cell shows App.GROUP_EDIT instead. Naming
 * values are drawn blue and bold, non-modifiable or operational values get a light gray
 * background, and selection turns the cell white on blue.
 */
package lv.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import lv.app.App;
import lv.app.Viewer;

public class AVCellRenderer extends DefaultTableCellRenderer {
    private Font nf;
    private Font bf;
    private Viewer viewer = null;

    public AVCellRenderer(Viewer viewer) {
        // Both fonts are derived once from the renderer's initial font. Each cell is reset to nf
        // because DefaultTableCellRenderer reuses one component for every cell, so bold from a
        // naming row would otherwise carry over.
        nf = getFont();
        bf = nf.deriveFont(Font.BOLD);
        this.viewer = viewer;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = null;
        if (value instanceof TableAttribute) {
            TableAttribute av = (TableAttribute) value;
            String attString = av.getDisplayString();
            // The group-edit text is skipped for an empty base attribute, so an empty attribute
            // still shows its own display string.
            if (!av.getBaseAttribute().isEmpty()) {
                if (viewer.isGroupEdit(av.getID())) {
                    attString = App.GROUP_EDIT;
                }
            }
            c = super.getTableCellRendererComponent(table, attString, isSelected, hasFocus, row, column);
            // default colors and font for normal cells
            c.setBackground(Color.white);
            c.setFont(nf);
            c.setForeground(Color.black);
            // change based on type
            if (av.isNaming()) {
                c.setForeground(Color.blue);
                c.setFont(bf);
            }
            if (!av.isModifiable() || av.isOperational()) {
                c.setBackground(new Color(240, 240, 240));
            }
            // Selection is applied last so it overrides both the naming blue and the gray
            // background.
            if (isSelected) {
                c.setForeground(Color.white);
                c.setBackground(Color.blue);
            }
            return c;
        }
        else {
            return super.getTableCellRendererComponent(table, "error", isSelected, hasFocus, row, column);
        }
    }
}
