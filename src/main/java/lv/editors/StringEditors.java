package lv.editors;

/**
 * 
 * The tabbed editors must implement this interface to set and get values
 * 
 *
 */
public interface StringEditors {
    /**
     * Editors store edited text here and return the current value from getStringValue.
     */
    public void setStringValue(String value);
    public String getStringValue();
}
