package lv.pods;

/**
 * odds and ends class used for random return values
*/

public class OddsnEnds {
    /**
     * The fields have no fixed meaning; the method that fills them decides what each holds.
     */
    public String s1 = null;
    public String s2 = null;
    public int i1 = 0;
    public int i2 = 0;
    public boolean b1 = false;
    public boolean b2 = false;
}
