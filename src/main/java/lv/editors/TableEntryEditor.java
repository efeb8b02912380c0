/*
 * Swing panel that shows one directory entry as a two-column attribute table, lets the user edit
 * it and sends the edits to the active tree. setViewer must run before any other method here: it
 * builds the table model, renderers, cell editor, popup menu and buttons that every other method
 * uses. displayEntry loads an entry and its data source, and setButtons switches editing on or
 * off. Update, reset, class change, diff and hiding the panel each finish any cell edit first,
 * then rebuild an entry from the table and compare it with entryDisplay's original entry. The
 * shared state is currentEntry, dataSource, up and lastRow.
 */
package lv.editors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lv.app.App;
import lv.app.DataSink;
import lv.app.Viewer;
import lv.broker.DataBrokerQueryInterface;
import lv.commons.cbutil.CBArray;
import lv.commons.cbutil.CBButton;
import lv.gui.Gn;
import lv.jndi.UserProps;
import lv.ldap.Attr;
import lv.ldap.Entry;
import lv.ldif.DiffLDIF;
import lv.ldif.LdifExport;
import lv.log.Log;
import lv.pods.EditorInfo;
import lv.pods.Msg;
import lv.table.ANCellRenderer;
import lv.table.AVCellEditor;
import lv.table.AVCellRenderer;
import lv.table.AttributeTableModel;
import lv.table.TableAttribute;
import lv.table.TablePopupMenu;
import lv.tree.OCPicker;
import lv.utils.DNUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;
import lv.viewer.EntryDisplay;
import lv.viewer.EntryEditor;

/**
 * Acts as its own DataSink (getDataSink returns this), and also serves as the component returned
 * for display and the editor registered for object-class tables.
 */
public class TableEntryEditor extends JPanel implements DataSink, EntryEditor, Editors {

    private JTable attributeTable;
    private AttributeTableModel tableData;
    private JScrollPane tableScroller;

    private CBButton submit;
    private CBButton reset;
    private CBButton changeClass;
    private CBButton add;
    private CBButton delete;
    private CBButton ldif;
    private CBButton diff;
    private CBButton help;

    private Viewer viewer;
    /**
     * Stays -1 until a row is selected; the selection listener uses it to shrink the previously
     * selected row back to 16 pixels.
     */
    private int lastRow = -1;
    /**
     * Stays null until displayEntry receives a non-empty entry. setVisible returns early while it
     * is null; the add, delete, LDIF and change-class paths dereference it.
     */
    private Entry currentEntry = null;
    /**
     * displayEntry assigns this before its empty-entry check, so it can be null; doSubmit and
     * checkForUnsavedChanges test for that.
     */
    private DataBrokerQueryInterface dataSource;

    private TablePopupMenu popupTableTool;
    private AVCellEditor cellEditor = null;
    private String title = Translate.get("Table Editor");
    private EntryDisplay entryDisplay = null;
    /**
     * Kept so that reset and changeClass can redisplay an entry with the same user properties.
     */
    private UserProps up;

    /**
     * Declares this editor for the object-class table type with the all-subtypes value.
     */
    public EditorInfo registerObjects() {
        EditorInfo ed = new EditorInfo();
        ed.editorType = EditorInfo.EDITOR_OBJECTCLASS_TABLE;
        ed.editorSubType = EditorInfo.EDITOR_ALL;
        return ed;
    }

    public void viewOnly(boolean viewOnly) {
    }

    public void editAttribute(Attr attr, String name, int index) {
    }

    public void editAttribute(TableAttribute av) {
    }

    public void connect() {
    }

    /**
     * Requires setViewer to have run, since cellEditor, tableData and the scroller are created
     * there. Cancelling drops any half-typed cell value instead of committing it.
     */
    public void disconnect() {
        // Clear the table and set scrollbar to top
        cellEditor.cancelCellEditing();
        tableData.clear();
        tableScroller.getVerticalScrollBar().setValue(0);
        setButtons(false);
    }

    /**
     * Set the App reference for this Editor
     *
     * @param viewer   the main App window class
     */

    public void setViewer (Viewer viewer) {
        this.viewer = viewer;
        // entryDisplay holds the original entry, which serves as the baseline for diffs, writes
        // and resets.
        entryDisplay = viewer.getAttributeDisplay();

        tableData = new AttributeTableModel(viewer);
        attributeTable = new JTable(tableData);
        popupTableTool = new TablePopupMenu (attributeTable, tableData, viewer);
        ANCellRenderer typeRenderer = new ANCellRenderer();
        // Column 0 holds attribute names and column 1 holds values; the popup code reads the
        // TableAttribute for a row from column 1.
        attributeTable.getColumnModel().getColumn(0).setCellRenderer(typeRenderer);
        AVCellRenderer valueRenderer = new AVCellRenderer(viewer);
        attributeTable.getColumnModel().getColumn(1).setCellRenderer(valueRenderer);
        cellEditor = new AVCellEditor(viewer, attributeTable, tableData);
        // Registered by class, so the table uses this editor for any column whose class is
        // TableAttribute.
        attributeTable.setDefaultEditor(TableAttribute.class, cellEditor);

        //disable column reordering
        attributeTable.getTableHeader().setReorderingAllowed(false);

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        buttonPanel.add(submit = new CBButton(Translate.get("Update"), Translate.get("Submit current changes to the Directory.")));

        buttonPanel.add(delete = new CBButton(Translate.get("Delete"), Translate.get("Delete this Entry from the Directory.")));
        buttonPanel.add(add = new CBButton(Translate.get("New"), Translate.get("Add New Entry to the Directory using the same Object Class(es).")));
        buttonPanel.add(ldif = new CBButton(Translate.get("Entry LDIF"), Translate.get("Save (modified) Entry as an LDIF.")));

        buttonPanel.add(reset = new CBButton(Translate.get("Reset"), Translate.get("Reset this currentEntry and cancel any changes.")));
        buttonPanel.add(changeClass = new CBButton(Translate.get("Modify Class"), Translate.get("Change or Add an ObjectClass in this Entry.")));
        buttonPanel.add(diff = new CBButton(Translate.get("Update LDIF "), Translate.get("Create an LDIF of the Updates to this entry but do not update the LDAP server.")));
        // The help button exists only when App.javaEight is set. The help listener and setButtons
        // check the same flag because help is null otherwise.
        if (App.javaEight) {
            buttonPanel.add(help = new CBButton(Translate.get("Help"), Translate.get("Help for Table Editor")));
        }

        this.setLayout(new BorderLayout(10, 10));
        tableScroller = new JScrollPane();
        attributeTable.setBackground(Color.white);

        // set preferred size
        tableScroller.setPreferredSize(new Dimension(300, 300));

        // add table to scroller
        tableScroller.setViewportView(attributeTable);

        this.add(tableScroller, BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.SOUTH);
        this.setVisible(true);

        //ACTION LISTENERS
        reset.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                cellEditor.stopCellEditing();
                // The data source is saved first because displayEntry(null, ...) sets dataSource
                // to null. The second call reloads the tree's original entry with the saved source
                // and the unchanged up.
                DataBrokerQueryInterface ds = dataSource;
                displayEntry(null, null, null);
                displayEntry(viewer.getActiveTree().originalEntry(), ds, up);
            }
        });

        delete.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                cellEditor.stopCellEditing();
                doDelete();
            }
        });

        add.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                // Starts a new entry under the parent of the current DN.
                viewer.getActiveTree().makeNewEntry(DNUtils.getParent(currentEntry.getDN()), 1);
            }
        });

        ldif.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Exports the current entry's DN from the active tree as LDIF.
                new LdifExport(currentEntry.getDN(), viewer.getActiveTree(), viewer, 0);
            }
        });

        submit.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                doSubmit();
            }
        });

        changeClass.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                changeClass ();
            }
        });

        diff.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doDiff();
            }
        });

        if (App.javaEight) {
            help.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Opens the table-editor page from the user help directory in the shared help
                    // viewer.
                    App.helpViewer.loadURL("file:///" + App.userHelpDirectory + "editor-table.html");
                    App.helpViewer.setVisible(true);
                }
            });
        }

        // this resets rows to their original height when another row is clicked.
        attributeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Resets the old row before recording the new one. getSelectedRow returns -1 once
                // the selection is cleared, so the next change skips the reset.
                if (lastRow != -1) {
                    attributeTable.setRowHeight(lastRow, 16);
                }
                lastRow = attributeTable.getSelectedRow();
            }
        });

        // mouse listener for popup table menu
        attributeTable.addMouseListener(new MouseAdapter() {
            // Both press and release are checked, because Swing platforms differ in which of the
            // two events is the popup trigger.
            public void mousePressed(MouseEvent mouseEvent) {
                if (!doPopupStuff(mouseEvent)) {
                    super.mousePressed(mouseEvent);
                }
            }

            public void mouseReleased(MouseEvent mouseEvent) {
                if (!doPopupStuff(mouseEvent)) {
                    super.mouseReleased(mouseEvent);
                }
            }

            public boolean doPopupStuff(MouseEvent mouseEvent) {
                if (!mouseEvent.isPopupTrigger()) {
                    return false;
                }
                // The row under the cursor is selected before the menu opens, so the menu acts on
                // the clicked row rather than on the earlier selection.
                int row = attributeTable.rowAtPoint(
                        new Point(mouseEvent.getX(), mouseEvent.getY()));

                int column = attributeTable.columnAtPoint(
                        new Point(mouseEvent.getX(), mouseEvent.getY()));
                attributeTable.clearSelection();
                attributeTable.addRowSelectionInterval(row, row);
                attributeTable.repaint();
                popupTableTool.registerCurrentRow(
                        (TableAttribute) attributeTable.getValueAt(row, 1), row, column);
                popupTableTool.show (attributeTable, mouseEvent.getX(), mouseEvent.getY());
                popupTableTool.registerCellEditor(cellEditor);
                return true;
            }
        });
    }

    /**
     * Commits the open cell edit and may offer to write pending changes first. When the data
     * source has no schema operations, a notice is shown and nothing changes. A null result from
     * the picker leaves the display as it was. Otherwise the entry returned by changeOCs is shown
     * with the same source and properties.
     */
    public void changeClass() {
        cellEditor.stopCellEditing();
        checkForUnsavedChanges();
        if (dataSource.getSchemaOps() == null) {
            JOptionPane.showMessageDialog(viewer, 
                    Translate.get("No schema available - changing an currentEntry's objectClass is unavailable."),
                    Translate.get("No Schema"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        OCPicker newWin = new OCPicker (viewer);
        newWin.getOCs(currentEntry.getDN(), 1, currentEntry.get("objectClass"));
        Attr newOCs = newWin.getSelectedOCs();
        if (newOCs != null) {
            Entry ne = currentEntry.changeOCs(newOCs);
            displayEntry(ne, dataSource, up);
        }
    }
    
    /**
     * Passes true, so writeTableData skips the save confirmation and reports on the status bar
     * when nothing changed.
     */
    private void doSubmit() {
        if (dataSource == null) {
            Log.log.severe("No dataSource available to write changes to in Table Attribute Editor");
            return;
        }
        cellEditor.stopCellEditing();
        writeTableData(true);
    }

    private void doDelete() {
        String activeDN = currentEntry.getDN();
        viewer.getActiveTree().deleteTree(activeDN, false);
    }
    
    /**
     * Compares the entry rebuilt from the table with entryDisplay's original entry. When DiffLDIF
     * reports a problem, its message goes to the active tree's status.
     */
    private void doDiff() {
        cellEditor.stopCellEditing();
        Entry newEntry = tableData.createEntryFromTable();
        DiffLDIF df = new DiffLDIF(viewer, entryDisplay.getOriginalEntry(), newEntry, 0);
        if (!df.isOK()) {
            viewer.setStatus(new Msg(df.getMessage()),  viewer.getActiveTreeIndex());
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //                         DATADISPLAYER METHODS                            //
    //////////////////////////////////////////////////////////////////////////


    public void displayEntry(Entry entry, DataBrokerQueryInterface ds, UserProps up) {
        // Cancels rather than commits any pending cell edit of the previous entry. A null or empty
        // entry clears the table and the data source but leaves currentEntry and up as they were.
        cellEditor.cancelCellEditing();
        dataSource = ds;
        if (entry == null || entry.size() == 0) {
            tableData.clear();
            return;
        }

        this.up = up;
        currentEntry = entry;
        tableData.clear();
        cellEditor.setDataSource(ds);
        
        // Entries that are not modifiable disable the buttons, the cell editor and popup writes
        // together.
        if (currentEntry.isModifiable() ) {             //Entry is settable or !settable?
            setButtons(true);
        } else {
            setButtons(false);
        }           
        
        // The table is filled before the cell editor receives the entry, and the scrollbar then
        // returns to the top.
        tableData.populateTable(entry);
        cellEditor.setEntry(currentEntry);
        tableScroller.getVerticalScrollBar().setValue(0);
    }

    /**
     * Besides the buttons, this toggles the cell editor and the popup's read-write mode, so a
     * read-only entry cannot be edited through the table either.
     */
    protected void setButtons(boolean ok) {
        submit.setEnabled(ok);
        reset.setEnabled(ok);
        changeClass.setEnabled(ok);
        add.setEnabled(ok);
        delete.setEnabled(ok);
        ldif.setEnabled(ok);
        diff.setEnabled(ok);
        if (App.javaEight)
            help.setEnabled(ok);
        cellEditor.setEnabled(ok);
        popupTableTool.setReadWrite(ok);
    }

    public JComponent getDisplayComponent() {
        // Validates and repaints before handing the panel out for display.
        validate();
        repaint();
        return this;
    }

    public String[] getAttributeValuesAsStringArray(Attr attr) {
        // A null attribute yields an empty array rather than null.
        if (attr == null) return new String[0];
        return attr.getStringValues();
    }
    
    /**
     * Takes the set difference in both directions, so order is ignored and an addition or a
     * removal counts as a change. Example: A = {top, person} and B = {top, person, inetOrgPerson};
     * A−B is empty and B−A has one element, so the result is true.
     */
    public boolean objectClassesChanged(Entry entryA, Entry entryB) {
        boolean result = false;
        String[] classesA = entryA.getAllObjectClasses().toArray(new String[0]);
        String[] classesB = entryB.getAllObjectClasses().toArray(new String[0]);
        Object[] test = CBArray.difference(classesA, classesB);
        if (test.length > 0) result = true;
        test = CBArray.difference(classesB, classesA);
        if (test.length > 0) result = true;
        return result;
    }

    /**
     * submit is true from the Update button and false from checkForUnsavedChanges. That flag sets
     * the rename prompt's wording, whether a no-change status is shown, and whether the user is
     * asked before writing.
     */
    private void writeTableData(boolean submit) {
        Entry oldEntry = new Entry(entryDisplay.getOriginalEntry());
        String oldDN = oldEntry.getDN();
        Entry tableEntry = tableData.createEntryFromTable();

        // check null
        if (tableEntry == null) {
            // If no entry can be built from the table, nothing is checked or written.
            return;
        }
        // check all must attributes have values
        if (!tableEntry.checkMustAttributes()) {
            // On a failed check the table entry's DN is set back to the old DN and nothing is
            // written.
            StdUtils.error (viewer, new String[]{Translate.get("All Mandatory Attributes must have values!")}, Translate.get("Missing Mandatory Values"),
                    "attributes-missing.html", Gn.MSG_OK);
            tableEntry.setDN(oldDN);
            return;
        }
        // check that all naming attributes are present and have values
        if (!tableEntry.checkNamingAttributes()) {
            StdUtils.error (viewer, new String[]{Translate.get("Naming Attributes are missing or have changed values.")}, Translate.get("Naming Attributes"),
                "attributes-naming.html", Gn.MSG_OK);
            tableEntry.setDN(oldDN);
            return;
        }

        // now deal with the DN
        if (!oldEntry.getDN().equalsIgnoreCase(tableEntry.getDN()) && tableEntry.getStatus() != Entry.NEW) {
            // check changed any other way other than case
            String changes = Translate.get("Do you want to keep these new values (Yes) or re-edit the Entry (No)");
            if (!submit) {
                changes = Translate.get("Do you want to keep these new values (Yes) or discard (No)");                   
            }
            // "No" restores the old DN. "Yes" marks the entry DN_CHANGE and passes it to
            // renameTreeAfterEdit, then returns, so the attribute write below does not run on this
            // path.
            if (!StdUtils.question(viewer, new String[]{
                    Translate.get("Naming Attributes have changed. Keeping this change will copy the Entry (and any chidren)"),
                    Translate.get("from ") + oldEntry.getDN(),
                    Translate.get("to ") + tableEntry.getDN(),
                    changes}, Translate.get("Naming Attributes"),"attributes-naming.html", Gn.MSG_YES_NO)) {
                tableEntry.setDN(oldDN);
                return;
            } else {
                tableEntry.setStatus(Entry.DN_CHANGE);
                viewer.getActiveTree().renameTreeAfterEdit(tableEntry, oldDN);
                return;
            }

        } 
        // no DN changes - deal with rest of the attributes
        currentEntry = tableEntry;
        // With no attribute differences, only an explicit submit reports on the status bar; the
        // unsaved-changes path returns silently.
        if (Entry.attributesEqual(oldEntry, currentEntry)) {
            // no changes from previous version so do nothing
           if (submit)
               viewer.setStatus(new Msg(Translate.get("Submit not actioned - no changes for Entry (DN: ") +
                        currentEntry.getDN() + ")"),  viewer.getActiveTreeIndex());
            return;
        }

        if (!submit) {
            String save = Translate.get("Write Changes to Directory");
            String discard = Translate.get("Discard" );
            // The save option is index 0, which equals YES_OPTION. Closing the dialog returns
            // CLOSED_OPTION and is treated like Discard.
            int result = JOptionPane.showOptionDialog(viewer,
                Translate.get("Submit Changes to the Directory?"),
                Translate.get("Save Data"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new Object[]{ save, discard},
                save);
            if (result != JOptionPane.YES_OPTION) {
                // Discard replaces entryDisplay's current entry with a new Entry built from the
                // original, so the edits are dropped.
                entryDisplay.setCurrentEntry(new Entry(entryDisplay.getOriginalEntry()));
                currentEntry = entryDisplay.getCurrentEntry();
                return;
            }
        }

        // Save a copy of the entry as the new original
        entryDisplay.setOriginalEntry(new Entry(currentEntry));

        if (currentEntry.getStatus() == Entry.NEW) {
            // A NEW entry is passed with a null old entry; an existing entry is passed with the
            // pre-edit one.
            viewer.getActiveTree().modifyEntry(null, currentEntry);
        } else {
            viewer.getActiveTree().modifyEntry(oldEntry, currentEntry);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //                      DATASINK METHODS                              //
    ////////////////////////////////////////////////////////////////////////

    public Component getPrintComponent() {
        return attributeTable;
    }

    /**
     * Returns false.
     */
    public boolean isUnique () { return false; }
    public String getName() { return title; }
    public void setName(String title) {
        this.title = title;
    }
    
    public ImageIcon getIcon() {
        // Loads table.gif from the active theme's image directory on each call.
        return new ImageIcon(App.activeThemeImagesDirectory + "table.gif");
    }

    public String getToolTip() {
        return Translate.get("The table editor is generally used for editing data, it also functions perfectly well as a simple, but robust, currentEntry viewer.");
    }

    public DataSink getDataSink () {
        return this;
    }
    
    public boolean canCreateEntry() { return true; }


    ////////////////////////////////////////////////////////////////////////
    //                        EDITORS METHODS                             //
    ////////////////////////////////////////////////////////////////////////

    public void registerComponents(JMenuBar menu, JToolBar buttons, JTree tree, JPopupMenu treeMenu, Viewer viewer) {
        // Stores only the viewer; the table and buttons are built in setViewer.
        this.viewer = viewer;
    }

    public void unload () {
    }
    public ImageIcon getTreeIcon (String rdn) {
        return null;
    }
    public JPopupMenu getPopupMenu (String rdn) {
        return null;
    }
    public boolean hideSubEntries (String rdn) {
        return false;
    }
    
    
   ////////////////////////////////////////////////////////////////////////
   //                          OTHER METHODS                             //
   ////////////////////////////////////////////////////////////////////////
    
    public void setVisible(boolean state) {
        // Hiding the panel does not write to the directory. When the user changed the table, or
        // the entry is already flagged as updated, the table is rebuilt into an entry, flagged as
        // updated and stored in entryDisplay, where other views can pick up the edits.
        super.setVisible (state);
        if (currentEntry == null) return;
        if (!state && (tableData.changedByUser() || currentEntry.isUpdated())) { 
            currentEntry = tableData.createEntryFromTable();
            currentEntry.setUpdated(true);
            entryDisplay.setCurrentEntry(currentEntry);
        }
    }
    
    public void checkForUnsavedChanges () {
        // Without a data source this does nothing. Otherwise it commits the open cell edit and, if
        // there are changes, calls writeTableData(false), which asks the user before writing.
        if (dataSource == null ) return;
        cellEditor.stopCellEditing();
        if (tableData.changedByUser() || currentEntry.isUpdated()) {
            writeTableData(false);
        }
    }
}
