/*
 * Holds the rows of a two-column attribute table for one directory entry, with each row a
 * TableAttribute. populateTable fills rows from an Entry in this order: mandatory attributes, then
 * other present ones, then absent optional ones. Values matching the entry's RDN are flagged as
 * naming. The cell editor and renderers read and update these same row objects.
 * createEntryFromTable turns the rows back into a new Entry and derives its DN from the naming
 * rows. Editing a naming value asks the user to confirm a rename, which updates the entry's DN and
 * sourceDN.
 */
package lv.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import lv.app.ObjDef;
import lv.app.Viewer;
import lv.ldap.Attr;
import lv.ldap.DXNamingEnumeration;
import lv.ldap.Entry;
import lv.ldap.NameUtils;
import lv.log.Log;
import lv.pods.AVAInfo;
import lv.utils.DNUtils;
import lv.utils.StdUtils;
import lv.utils.Translate;

public class AttributeTableModel extends AbstractTableModel {
    /**
     * noRows must always equal aVs.size(); every method that adds or removes rows adjusts it, and
     * getRowCount reports it.
     */
    private int	noRows = 0;
    private Entry editEntry;
    private Viewer viewer = null;
    private ArrayList<TableAttribute> aVs = new ArrayList<TableAttribute>();
    /**
     * Stays null for a NEW entry, so no row of a new entry is flagged as naming when it is loaded.
     */
    private AVAInfo[] namingAttributes = null;  // RDN attributes (if any)
    /**
     * The DN passed to the Entry built in createEntryFromTable. It is set on load, after a
     * confirmed rename, and after a NEW entry is built.
     */
    private String 	sourceDN = null;
    /**
     * Set by the naming toggles, which makes changedByUser report true. Only clear resets it;
     * populateTable does not.
     */
    private boolean namingChange = false;

    public AttributeTableModel(Viewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public Class<?> getColumnClass(int c) {
        // Every column has class TableAttribute. The same row object feeds both columns, and each
        // column's renderer picks what to show from it.
        return TableAttribute.class;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public int getRowCount() {
        return noRows;
    }

    // attribute value
    @Override
    public void setValueAt(Object aValue, int row, int col) {
        // Only column 1 is ever written.
        if (aVs == null) return;
        if (col == 1) {
            if (aValue instanceof TableAttribute) {
                TableAttribute ta = (TableAttribute) aValue;
                // A changed naming value means a rename. The target DN comes from
                // DNUtils.updateDN, given the new RDN (name plus the escaped, trimmed value), the
                // entry's first RDN and its current DN.
                if (ta.isNaming() && ta.isChanged()) {
                    String save = Translate.get("Change DN");
                    String discard = Translate.get("Cancel Change");
                    String from = editEntry.getDN();
                    String rdn = DNUtils.getFirstRDN(from);
                    String trdn = ta.getName() + "=" + NameUtils.escape(ta.getStringValue().trim());
                    String to = DNUtils.updateDN(trdn, rdn, from);
                    int result =  JOptionPane.showOptionDialog(viewer,
                            Translate.get("Naming Attribute Change: the DN will be modified from " + from + "\nto " + to + ".\nThis will result in a rename of the Entry (and any children). Do you want to proceed?"),
                            Translate.get("Naming Attribute Change"),
                            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
                            new Object[] {save, discard}, discard);
                    // showOptionDialog returns the chosen button's index, so "Change DN" at index
                    // 0 equals YES_OPTION. Choosing discard or closing the dialog resets the row
                    // to its backup value.
                    if (result == JOptionPane.YES_OPTION) {
                        editEntry.setDN(to);
                        sourceDN = to;
                    }
                    else
                        ta.reset();
                }
                // A TableAttribute replaces the row; any other value is passed to the existing
                // row's update.
                aVs.set(row, ta);
            }
            else
                aVs.get(row).update(aValue);
            fireTableCellUpdated(row, col);
        }
    }

    public String getStringValueAt(int row, int col) {
        String s = getValueAt(row, col).toString();
        if (s == null || s.length() == 0)
            s = " ";
        return s;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // The column is ignored, so both columns of a row return the same object.
        return aVs.get(row);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Only the value column is editable, and objectClass rows (matched case-insensitively)
        // never are.
        if (col == 0) return false;	// attribute type is NOT editable
        if (col > 1) return false;
        TableAttribute av = aVs.get(row);
        if (av.getName().equalsIgnoreCase("objectClass"))
            return false;
        return true;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnIndex == 0 ? "attribute type" : "value";
    }

    // Attribute Methods
    public void clear() {
        // namingAttributes and sourceDN are left as they were; populateTable sets both again.
        noRows = 0;
        editEntry = null;
        aVs.clear();
        namingChange = false;
        fireChange();
    }

    /**
     * A null entry is ignored, leaving the previous rows in place.
     */
    public void populateTable(Entry entry) {
        if (entry == null) return;
        editEntry = entry;
        sourceDN = entry.getDN();
        noRows = 0;
        aVs.clear();
        namingAttributes = null;
        // collect the RDN attribute values so naming values can be flagged
        if (entry.getStatus() != Entry.NEW)
            namingAttributes = DNUtils.getRDNAVAs(entry.getDN(), viewer.getActiveTree().getRootNode());
        // An object-definition entry is shown read-only through displayObject; other entries are
        // laid out from their must and may lists.
        if (!entry.isObjDef()) {
            try {
                // mandatory attributes are loaded first so that they are at the top
                List<String> mandatory = entry.getMust();
                // Every mandatory attribute gets rows even when it is absent: either rows built
                // from the present attribute, or one empty row from a new Attr.
                for (String attr: mandatory) {
                    Attr temp = entry.get(attr);
                    if (temp != null)
                        insertAttribute(new Attr(temp), true);
                    else
                        insertAttribute(new Attr(attr), true);
                }

                // Present attributes outside the must list follow; the contains check is
                // case-sensitive.
                DXNamingEnumeration<Attr> active = entry.getAllNonNull();
                List<String> may = entry.getMay();
                while (active.hasMore()) {
                    Attr temp = active.next();
                    if (!mandatory.contains(temp.getName()))
                        insertAttribute(temp, false);
                }
                // add any "may" attributes not already present
                List<String> current = entry.getNames();
                // Optional attributes the entry does not hold each get one empty row at the end.
                for (String attr: may) {
                    if (!current.contains(attr))
                        insertAttribute(new Attr(attr), false);
                }
            }
            catch (Exception e) {
                // On failure the rows stay partly filled and no change event is fired.
                Log.log.warning("Unexpected Exception: " + e.getMessage());
                return;
            }
        }
        else
            displayObject(entry);
        fireChange();
    }

    /**
     * Replaces the run of rows named like av's attribute with one row per current value of its
     * base attribute, or one empty row when it has none. Names are compared case-sensitively. The
     * first matching row fixes the insert index, later matches are removed, and the first
     * non-matching row after the run ends the scan.
     */
    public void redrawTable(TableAttribute av) {
        Attr attr = av.getBaseAttribute();
        String id = attr.getName();
        int index = -1;
        Iterator<TableAttribute> avs = aVs.iterator();
        while (avs.hasNext()) {
            TableAttribute tav = avs.next();
            if (id.equals(tav.getName())) {
                if (index == -1) {
                    index = aVs.indexOf(tav);
                    avs.remove();
                }
                else {
                    avs.remove();
                }
                noRows--;
            }
            else if (index != -1)
                break;
        }
        // If no row matched, index is still -1 and the insert throws; the error is only logged,
        // and no change event is fired.
        try {
            if (attr.size() > 0) {
                // Values are inserted in reverse at the same index so they end up in their
                // original order. For example, values [x, y] insert y and then x at the index,
                // giving x, y.
                for (int i = attr.size()-1; i > -1; i--) {
                    aVs.add(index, new TableAttribute(attr, attr.get(i), av.isModifiable(), av.isMandatory()));
                    noRows++;
                }
            }
            else {
                aVs.add(index, new TableAttribute(attr, "", av.isModifiable(), av.isMandatory()));
                noRows++;
            }
        }
        catch (Exception e) {
            Log.log.warning("reDrawTable error: " + e.getMessage());
            return;
        }
        fireChange();
    }

    /**
     * Adds one read-only, non-mandatory row per property value in the map's order, or one empty
     * row when a property's list is null. A DN with no object definition adds no rows.
     */
    private void displayObject(Entry entry) {
        ObjDef obj = ObjDef.getObject(entry.getDN());
        if (obj != null) {
            LinkedHashMap<String, List<String>> props = obj.getObjectProperties();
            List<String> ls = null;
            Iterator<Map.Entry<String, List<String>>> it = props.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<String>> pair = it.next();
                Attr att = new Attr(pair.getKey());
                ls = pair.getValue();
                if (ls != null) {
                    for (int i = 0; i < ls.size(); i++) {
                        TableAttribute newAV = new TableAttribute(att, ls.get(i), false, false);
                        aVs.add(newAV);
                        noRows++;
                    }
                }
                else {
                    TableAttribute newAV = new TableAttribute(att, "", false, false);
                    aVs.add(newAV);
                    noRows++;
                }
            }
        }
    }

    /**
     * A null attribute adds nothing. An attribute with values gives one row per value, flagged as
     * naming when it matches an RDN pair; one with no values gives a single row holding null.
     */
    public void insertAttribute(Attr att, boolean mandatory) {
        if (att == null) return;
        if (att.size() != 0) {
            for (Object o: att) {
                TableAttribute av = new TableAttribute(att, o, true, mandatory);
                if (checkNamingValue(av.getStringValue(), av.getName()))
                    av.setNamingStatus(true);
                addAttribute(av);
            }
        }
        else {
            addAttribute(new TableAttribute(att, null, false, mandatory));
        }
    }

    /**
     * Names match case-insensitively but values match exactly. For example, an RDN of CN=Alice
     * flags a cn row holding "Alice" but not one holding "alice".
     */
    private boolean checkNamingValue(String value, String name) {
        boolean ok = false;
        if (namingAttributes == null) return false;
        for (AVAInfo r: namingAttributes) {
            if (r.attrName.equalsIgnoreCase(name) && r.attrStringValue.equals(value)) {
                ok = true;
                break;
            }
        }

        return ok;
    }

    /**
     * Neither addAttribute overload fires an event; callers must call fireChange afterwards.
     */
    public void addAttribute(TableAttribute val) {
        aVs.add(val);
        noRows++;
    }

    public void addAttribute(TableAttribute val, int index) {
        aVs.add(index, val);
        noRows++;
    }

    /**
     * The row is kept and its value set to "", so createEntryFromTable skips it. A name mismatch
     * (compared case-sensitively) is only logged, and no event is fired.
     */
    public void deleteAttribute(String ID, int index) {
        if (aVs.get(index).getName().equals(ID))
            aVs.get(index).update(new String(""));
        else {
            Log.log.warning("invalid ID in AttributeTableModel: " + aVs.get(index).getName() + " ID = " + ID);
        }
    }

    public void fireChange() {
        fireTableChanged(new TableModelEvent(this));
    }

    public Entry getCurrentEntry() {
        return this.editEntry;
    }

    /**
     * Joins the naming rows in table order with "+", each as the trimmed name, "=" and the
     * escaped, trimmed value. For example, cn "Alice" and uid "a1" give "cn=Alice+uid=a1"; with no
     * naming rows the result is "".
     */
    public String getNamingRDN() {
        String rdn = "";
        for (int i=0; i < aVs.size(); i++) {
            TableAttribute entryValue =  aVs.get(i);
            if (entryValue.isNaming()) {
                if (rdn.length() > 0) rdn += "+";
                rdn += aVs.get(i).getName().trim() + "=" + NameUtils.escape(entryValue.getStringValue().trim());
            }
        }
        return rdn;
    }


    // build a new Entry from the current contents of the table
    public Entry createEntryFromTable() {
        // Checked first, so a refused entry keeps the rows' changed flags.
        String namingRDN = getNamingRDN();
        if (namingRDN.isEmpty()) {
            String msg = Translate.get("The current Entry has no naming attribute(s). Select one or more Attribute values.");
            StdUtils.error(viewer, new String[] {msg}, Translate.get("No Naming Attribute"), "attributes-naming.html", 1);
            return null;
        }
        // The new entry starts from sourceDN; the status checks below may replace that DN.
        Entry newEntry = new Entry(sourceDN);
        ArrayList<String> na = new ArrayList<>();
        TableAttribute multiTA = null;
        // Builds one Attr per name. A plain row adds its non-blank value to the attribute for its
        // name, created on first use. The first row in a multi-valued change copies its whole base
        // attribute once, and later rows of that name are skipped.
        for (TableAttribute ta: aVs) {
            if (!ta.isEmpty()) {
                String id = ta.getName();
                if (!ta.isMultiValuedChange()) {
                    // The multi-valued flag is cleared only after that attribute's rows have been
                    // passed. Rows share their base attribute, so clearing it earlier would make
                    // the remaining rows of that name count as plain rows.
                    if (multiTA != null) {
                        multiTA.setMultiValuedChange(false);
                        multiTA = null;
                    }

                    Object value = ta.value();
                    // "" and the single space that stopCellEditing stores for blank input both
                    // count as no value, so they produce no attribute values.
                    if (value != null && value instanceof String) {
                        String attString = (String) value;
                        if (attString.length() == 0 || attString.equals(" "))
                            value = null;
                    }   // don't make this into an attribute if it is empty
                    if (value != null) {
                        if (na.contains(id)) {
                            Attr natt = newEntry.get(id);
                            natt.addValue(value);
                        }
                        else {
                            na.add(id);
                            Attr natt = new Attr(id, value);
                            newEntry.put(natt);
                        }
                    }
                }
                else {
                    if (!na.contains(id)) {
                        na.add(id);
                        multiTA = ta;
                        newEntry.put(new Attr(ta.getBaseAttribute()));
                    }
                }
            }
            // Every row's current value becomes its baseline here.
            ta.clearEdit();
        }
        // Clears the flag when the multi-valued attribute's rows were the last in the table.
        if (multiTA != null) {
            multiTA.setMultiValuedChange(false);
            multiTA = null;
        }

        // For a new entry, the DN is the naming RDN above the current DN, e.g. "cn=a" and "o=x" give
        // "cn=a,o=x". sourceDN follows it.
        if (getCurrentEntry().getStatus() == Entry.NEW) {
            // Here getCurrentEntry().getDN() is the DN the new entry is placed under.
            newEntry.setDN(namingRDN + "," + getCurrentEntry().getDN());
            sourceDN = newEntry.getDN();
            newEntry.setStatus(Entry.NEW);
        }
        else if (getCurrentEntry().getStatus() == Entry.NORMAL) {
            // A normal entry becomes an update, and the DN moves under the same parent only when
            // the naming values changed.
            newEntry.setStatus(Entry.UPDATE);
            // rename only if the naming attributes have changed
            if (!getCurrentEntry().checkNamingAttributes(namingRDN))
                newEntry.setDN(namingRDN + "," + DNUtils.getParent(getCurrentEntry().getDN()));
        }
        // An entry whose status is neither NEW nor NORMAL keeps sourceDN as its DN and gets no
        // status from this method. A rename of a NORMAL entry does not update sourceDN.
        newEntry.buildObjectClasses();
        // The built entry becomes the current entry, so later calls to getCurrentEntry and
        // createEntryFromTable see its DN and status.
        editEntry = newEntry;
        return newEntry;
    }

    /**
     * Gathers the non-blank values of rows whose name exactly equals ID. When no row matches, the
     * attribute is returned with no values; BasicAttribute, being unordered here, drops duplicate
     * values.
     */
    public Attribute getAttribute(String ID) {
        BasicAttribute returnAtt = new BasicAttribute(ID);
        for (int i=0; i < aVs.size(); i++) {
            if (ID.equals(aVs.get(i).getName())) {
                Object o = aVs.get(i).value();
                if (o != null && o instanceof String) {
                    String attString = (String) o;
                    if (attString.length() == 0 || attString.equals(" "))
                        o = null;
                }   // don't make this into an attribute if it is empty
                if (o != null)
                    returnAtt.add(o);
            }
        }
        return returnAtt;
    }


    //  Naming Attribute Table Methods
    public void removeNamingComponent(TableAttribute ta) {
        // Both naming toggles only flip the row flag and record the change; the DN is recomputed
        // from the flags in createEntryFromTable.
        ta.setNamingStatus(false);
        namingChange = true;
    }

    public void addNamingComponent(TableAttribute ta) {
        ta.setNamingStatus(true);
        namingChange = true;
    }

    // have naming or attribute values been changed?
    public boolean changedByUser() {
        // Rows in a multi-valued change always report isChanged, so any such row makes this true.
        if (namingChange)
            return true;
        for (TableAttribute ta: aVs) {
            if (ta.isChanged())
                return true;
        }
        return false;
    }
}
