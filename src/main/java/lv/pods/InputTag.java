package lv.pods;

/**
 * used in HTMLReader to put input form tag attributes
 * in structure
*/

public class InputTag {
    /**
     * All fields start null until the tag's attributes are copied in.
     */
    public String name = null;
    public String value = null;
    public String type = null;
}
