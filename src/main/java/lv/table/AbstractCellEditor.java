package lv.table;

import javax.swing.table.TableCellEditor;

/**
 * Base class of the table's cell editors. It keeps the value being edited, which subclasses store
 * with setCellEditorValue and JTable reads back through getCellEditorValue once editing stops.
 * Listener handling comes from javax.swing.AbstractCellEditor.
 */
public abstract class AbstractCellEditor extends javax.swing.AbstractCellEditor implements TableCellEditor {

    private Object value = null;

    protected void setCellEditorValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getCellEditorValue() {
        return value;
    }
}
