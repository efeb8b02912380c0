/*
 * Supplies the editing component for TableAttribute cells and writes the result back into the
 * row's TableAttribute. getTableCellEditorComponent chooses the path per cell. An attribute
 * without a syntax gets no component. An attribute with a named editor, a long string or a binary
 * value is edited at once through an Editors object, and the cell then shows a label. Any other
 * attribute gets a text field. stopCellEditing reads the text field or combo box back into the
 * attribute. setEntry must be called first, because multi-valued edits go into that entry.
 */
package lv.table;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import lv.app.App;
import lv.app.ObjDef;
import lv.app.Viewer;
import lv.broker.DataBrokerQueryInterface;
import lv.editors.BinaryEditors;
import lv.editors.Editors;
import lv.editors.StringEditors;
import lv.ldap.Entry;
import lv.log.Log;

public class AVCellEditor extends AbstractCellEditor {
    private Viewer viewer;
    private JTextField textField = new JTextField();
    private JLabel label = new JLabel("");
    private JComboBox<String> combobox = new JComboBox<>();
    /**
     * stopCellEditing decides how to read the result from this field's runtime type, so it must
     * name the component last handed to the table.
     */
    private JComponent editorComponent = textField;
    private Entry entry = null;
    private JTable table = null;
    private AttributeTableModel model = null;
    public DataBrokerQueryInterface datasource = null;
    int lastSelectedRow = 0;
    public boolean enabled = true;

    public AVCellEditor(Viewer parent, JTable table, AttributeTableModel model) {
        viewer = parent;
        this.table = table;
        this.model = model;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        table.setRowHeight(row, 24);
        lastSelectedRow = row;
        String syntax = null;
        if (value instanceof TableAttribute) {
            TableAttribute ta = (TableAttribute) value;
            ObjDef obj = ta.getBaseAttribute().getObject();
            syntax = obj.getSyntax();
            // With no syntax the attribute is still stored as the editor value, but null is
            // returned, so the table receives no editor component for this cell.
            if (syntax == null) {
                setCellEditorValue(ta);
                return null;
            }
            // A per-name editor takes precedence. Otherwise only strings whose display string
            // equals App.LONG_STRING, and binary attributes, get an external editor; every other
            // attribute falls through to the text field.
            Editors editor = viewer.getNamedEditor(ta.getName());
            if (editor == null) {
                if (obj.isString()) {
                    // see if long string
                    if (ta.getDisplayString().equals(App.LONG_STRING)) {
                        editor = viewer.getStringEditor();
                    }
                }
                else if (obj.isBinary()) {
                    editor = viewer.getBinaryEditor();
                }
            }
            if (editor != null) {
                    editor.editAttribute(ta);
                    // handle multi-valued change
                    if (ta.isMultiValuedChange()) {
                        // A multi-valued edit is written into the entry given to setEntry, and the
                        // model rebuilds that attribute's rows through redrawTable. Returning null
                        // means no in-cell editing follows, so entry must already be set at this
                        // point.
                        entry.put(ta.getBaseAttribute());
                        model.redrawTable(ta);
                        return null;
                    }
                    boolean canceled = false;
                    // Cancellation is detected per editor kind. A binary editor signals it with a
                    // six-byte value equal to "cancel", and a string editor with a null string. In
                    // either case the row falls back to its backup value through reset.
                    if (editor instanceof BinaryEditors) {
                        BinaryEditors be = (BinaryEditors)editor;
                        byte[] bytes = be.getValue();
                        if (bytes != null && bytes.length == 6) {
                            String ts = new String(bytes);
                            if (ts.equals("cancel"))
                                canceled = true;
                        }
                    }
                    else { // String editor
                        StringEditors se = (StringEditors)editor;
                        String ts = se.getStringValue();
                        if (ts == null)
                            canceled = true;
                    }
                    if (canceled) {
                        ta.reset();
                    }
                    label.setText(ta.getDisplayString());
                    setCellEditorValue(ta);
                    // The label only displays a result already stored in the attribute, and
                    // stopCellEditing reads nothing from a label.
                    editorComponent = label;
                }
            else {
                // For the default case the field shows the trimmed display string, and
                // stopCellEditing later reads the edited text back from it.
                String textValue = ta.getDisplayString();
                textValue = textValue.trim();
                textField.setText(textValue);
                setCellEditorValue(ta);
                editorComponent = textField;
            }
        }
        return editorComponent;
    }


    /**
     * Makes the combo box the current component, so the next stopCellEditing stores its selected
     * item. A later getTableCellEditorComponent call replaces it with the label or text field
     * again.
     */
    public void setOptions(TableAttribute att) {
        combobox.removeAllItems();
        String[] ops = att.getOptions();
        for (int i = 0; i < ops.length; i++) {
            combobox.addItem(ops[i]);
        }
        editorComponent = combobox;
    }

    @Override
    public boolean stopCellEditing() {
        // When the table is not editing, or no value was stored, the method returns true without
        // writing anything.
        if (!table.isEditing())
            return true;
        Object o = getCellEditorValue();
        if (o == null)
            return true;
        if (o instanceof TableAttribute) {
            TableAttribute v = (TableAttribute) o;
            if (editorComponent instanceof JTextField) {
                String userData = ((JTextField) editorComponent).getText();
                int len = userData.length();
                // Non-empty text is trimmed, and text of only spaces becomes a single space. For
                // example "  ab " (length 5) becomes "ab" and the field is rewritten, while "   "
                // becomes " ". An empty field stays "" and is stored as is.
                if (len > 0) {
                    userData = userData.trim();
                    if (userData.length() == 0)
                        userData = " ";     // User has tried to make this a blank AV
                    if (userData.length() != len) {
                        ((JTextField) editorComponent).setText(userData);
                    }
                }
                v.update(userData);
            }
            else if (editorComponent instanceof JComboBox) {
                JComboBox<?> cb = (JComboBox) editorComponent;
                v.update(cb.getSelectedItem());
            }
        }
        else {
            Log.log.warning("(AttValCellEdit) Not an Att Val: is " + o.getClass());
        }
        setCellEditorValue(o);
        return super.stopCellEditing();
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }




    @Override
    public boolean isCellEditable(EventObject e) {
        // A disabled editor never starts editing. Mouse events need at least two clicks, and
        // keyboard or other events start editing at once.
        if (!enabled) return false;
        boolean editable = true;
        // mouse clicks need a double click to start editing
        if (e instanceof MouseEvent)
            editable = (((MouseEvent) e).getClickCount() >= 2);
        return editable;
    }

    public void setDataSource(DataBrokerQueryInterface ds) {
        datasource = ds;
    }

    public void setEntry(Entry entry) {
        this.entry = entry;
    }
}
