package lv.table;

import lv.ldap.Attr;

/**
 * One table row: a single value of an Attr, plus a backup used to detect and undo edits. The
 * constructor adds a non-null value to the parent attribute.
 */
public class TableAttribute {
    public Attr attr;
    private Object value;
    private Object backup;
    private String[] options = null;
    private boolean naming = false;
    private boolean mandatory = false;

    public TableAttribute(Attr att, Object v, boolean editable, boolean mandatory) {
        attr = att;
        value = v;
        backup = v;
        this.mandatory = mandatory;
        if (v != null)
            att.add(v);	// add value to parent attribute
    }

    /* Naming related methods */
    public void setNamingStatus(boolean state) {
        naming = state;
    }

    public boolean isNaming() {
        return naming;
    }

    /* Options list */
    public boolean hasOptions() {
        if (options != null)
            return true;
        return false;
    }

    public void setOptions(String[] ops) {
        options = ops;
    }

    public String[] getOptions() {
        return options;
    }

    /* Various set and get methods ...*/
    public void update(Object data) {
        // String attributes keep their string form, e.g. an Integer 5 from a combo becomes "5" and
        // null becomes "".
        value = data;
        if (attr.isString())
            value = getStringValue();
    }

    public void setValue(byte[] b) {
        // The next line assumes that value is always a string
        // unless it's binary - or else you can mix up attribute types
        if (value instanceof String)
            value = new String(b);
        else
            value = b;
    }

    public void setStringValue(String b) {
        update(b);
    }

    /**
     * Strings are encoded with the platform default charset.
     */
    public byte[] getValue() {
        if (value instanceof String)
            return ((String)value).getBytes();
        return (byte[])value;
    }

    public String getStringValue() {
        if (value == null)
            return "";
        return value.toString();
    }

    public void reset() {
        value = backup;
    }

    /**
     * Null, a zero-length byte array or "" count as empty. " " is not empty here, although
     * createEntryFromTable drops it.
     */
    public boolean isEmpty() {
        if (value == null)
            return true;
        if (!isString()) {
            if (value instanceof byte[] && ((byte[])value).length == 0)
                return true;
            return false;
        }
        if (value.toString().length() == 0)
            return true;
        return false;
    }

    public String getDisplayString() {
        return attr.getDisplayString(value);
    }

    /**
     * Null and the empty string count as the same value: either is a change only if the backup
     * held a non-empty value. Strings compare by equals and other values by reference, so a new
     * byte array with equal contents counts as changed. A multi-valued change always counts.
     */
    public boolean isChanged() {
        boolean changed = false;	// is this value changed by the user?
        if (value == null)
            changed = backup != null && !"".equals(backup);
        else if (isString() && (value != null))
            changed = !value.equals(backup == null ? "" : backup);
        else
            changed = (value != backup);
        if (attr.isMVC())
            changed = true;	// multi-valued changes always count as changed
        return changed;
    }

    public Object value() {
        return value;
    }

    public Object backup() {
        return backup;
    }

    //-----------------------------
    //--Delegate to the underlying attribute
    //-----------------------------

    public String getName() {
        return attr.getID();
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isOperational() {
        return attr.isOperational();
    }

    public boolean isModifiable() {
        return attr.isModifiable();
    }

    public boolean isMultiValuedChange() {
        return attr.isMVC();
    }

    public void setMultiValuedChange(boolean ok) {
        attr.setMVC(ok);
    }

    public boolean isBinary() {
        return attr.isBinary();
    }

    public boolean isInteger() {
        return attr.isInteger();
    }

    public boolean isPW() {
        return attr.isPW();
    }

    public boolean isString() {
        return attr.isString();
    }

    public String getID() {
        return attr.getID();
    }

    public Attr getBaseAttribute() {
        return attr;
    }

    /**
     * Makes the current value the new baseline, so isChanged becomes false (unless multi-valued)
     * and reset returns here.
     */
    public void clearEdit() {
        backup = value;
    }
}
