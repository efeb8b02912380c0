/*
 * Holds one bracket pair from Brackets.parse: the offsets of its opening and closing characters
 * and the text inside it.
 */
package lv.parse;

/**
 * Parser result coming from Brackets.parse
*/

public class Ptr {
    public int start = 0;
    public int end = 0;
    public boolean nested = false;
    public String content = "";
    public int marker = 0;

    public Ptr() {}
    public Ptr(int start) {
        this.start = start;
    }
}
