package lv.pods;

/**
 * put search filter expression in structure
*/

public class AVAInfo {
    public String ava = null;
    public String attrName = null;
    public Object attrValue = null;
    public String operand = null;
    public String attrStringValue = null;
    /**
     * -1 is the value before any offset has been assigned.
     */
    public int start = -1;
}
