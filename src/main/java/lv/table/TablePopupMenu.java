package lv.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import lv.app.Viewer;
import lv.log.Log;
import lv.utils.Translate;

/**
 * Right-click menu of the attribute table. It acts on the row registered just before it is shown:
 * add a value below it, clear its value, or make it a naming value or a plain one.
 */
public class TablePopupMenu extends JPopupMenu implements ActionListener {

    private JMenuItem addValue, deleteValue, makeNaming, removeNaming;

    private JTable table;
    private AttributeTableModel model;
    private AVCellEditor cellEditor = null;

    private TableAttribute currentValue = null;
    private int currentRow = -1;
    private boolean readWrite = true;

    /**
     * The viewer is not needed by any item.
     */
    public TablePopupMenu(JTable table, AttributeTableModel model, Viewer viewer) {
        super();
        this.table = table;
        this.model = model;

        add(addValue = new JMenuItem(Translate.get("Add Value")));
        add(deleteValue = new JMenuItem(Translate.get("Delete Value")));
        add(new JPopupMenu.Separator());
        add(makeNaming = new JMenuItem(Translate.get("Make Naming Value")));
        add(removeNaming = new JMenuItem(Translate.get("Remove Naming Value")));

        addValue.setToolTipText(Translate.get("Add an empty value for this attribute below the selected row."));
        deleteValue.setToolTipText(Translate.get("Delete the selected value."));
        makeNaming.setToolTipText(Translate.get("Use the selected value in the name (RDN) of the entry."));
        removeNaming.setToolTipText(Translate.get("Remove the selected value from the name (RDN) of the entry."));

        for (int i = 0; i < getComponentCount(); i++) {
            if (getComponent(i) instanceof JMenuItem) {
                ((JMenuItem) getComponent(i)).addActionListener(this);
            }
        }
        setVisible(false);
    }

    /**
     * Remembers the row the menu acts on and enables only the items that apply to it. Rows the
     * model does not let the user edit (objectClass) get no item, and neither does any row while
     * the entry is read-only. A naming value must be made plain before it can be deleted.
     */
    public void registerCurrentRow(TableAttribute value, int row, int column) {
        currentValue = value;
        currentRow = row;
        boolean editable = readWrite && value != null && model.isCellEditable(row, 1);
        addValue.setEnabled(editable && !value.getBaseAttribute().isSingleValued());
        deleteValue.setEnabled(editable && !value.isEmpty() && !value.isNaming());
        makeNaming.setEnabled(editable && !value.isNaming() && !value.isEmpty());
        removeNaming.setEnabled(editable && value.isNaming());
    }

    /**
     * The cell editor is needed to end an edit in progress before the rows change.
     */
    public void registerCellEditor(AVCellEditor editor) {
        cellEditor = editor;
    }

    /**
     * false disables every item, because each of them changes the entry.
     */
    public void setReadWrite(boolean state) {
        readWrite = state;
        addValue.setEnabled(state);
        deleteValue.setEnabled(state);
        makeNaming.setEnabled(state);
        removeNaming.setEnabled(state);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object event = ev.getSource();
        setVisible(false);
        if (currentValue == null)
            return;
        if (cellEditor != null)
            cellEditor.stopCellEditing();

        if (event == addValue) {
            // The new row shares the attribute of the selected row and starts without a value, so
            // it is left out of the entry until the user types one.
            TableAttribute ta = new TableAttribute(currentValue.getBaseAttribute(), null, true, currentValue.isMandatory());
            model.addAttribute(ta, currentRow + 1);
            model.fireChange();
        } else if (event == deleteValue) {
            model.deleteAttribute(currentValue.getName(), currentRow);
            model.fireChange();
        } else if (event == makeNaming) {
            model.addNamingComponent(currentValue);
            table.repaint();
        } else if (event == removeNaming) {
            model.removeNamingComponent(currentValue);
            table.repaint();
        } else {
            Log.log.warning("Unknown event in table popup menu:\n" + ev.toString());
        }
    }
}
