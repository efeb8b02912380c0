/*
 * editorType takes one of the first four constants and editorSubType one of the second four.
 */
package lv.pods;

/**
 * determine viewer type for different UI elements
*/

public class EditorInfo {
    public static final int EDITOR_ATTRIBUTE = 0;
    public static final int EDITOR_OBJECTCLASS_HTML = 1;
    public static final int EDITOR_OBJECTCLASS_TABLE = 2;
    public static final int EDITOR_ATTRIBUTE_GROUP = 3;

    /**
     * Sub-type values reuse 0 to 3, so an editorType value must never be compared with an
     * editorSubType value.
     */
    public static final int EDITOR_ALL = 0;
    public static final int EDITOR_STRING = 1;
    public static final int EDITOR_BINARY = 2;
    public static final int EDITOR_SPECIFIC = 3;

    public int editorType = EDITOR_ATTRIBUTE;
    public int editorSubType = EDITOR_ALL;
    public String[] objectIDs = null;
}
