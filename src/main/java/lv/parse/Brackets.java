/*
 * Scans a string for one kind of bracket and returns one Ptr per opening bracket, in the order the
 * brackets open. A stack of list indices tracks the open brackets, so text is added to the
 * innermost one, and a closing bracket hands back to its parent. For "(b(c)d)" with trim off, the
 * first Ptr has start 0, end 6, nested true and content "bd", and the second has start 2, end 4
 * and content "c". An unmatched closing bracket or an unclosed opening bracket logs an error
 * through StdUtils.errorLog and returns null.
 */
package lv.parse;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

import lv.app.Viewer;
import lv.utils.StdUtils;
import lv.utils.Translate;

/**
 * parse a String and retrieve bracketed values
 */

public class Brackets {
    public static final int PAREN = 0;
    public static final int CURLY = 1;
    /**
     * BRACES has the same value as CURLY, so either selects {}.
     */
    public static final int BRACES = 1;
    public static final int SQUARE = 2;

    private static final char PAREN_START = '(';
    private static final char PAREN_END = ')';
    private static final char BRACES_START = '{';
    private static final char BRACES_END = '}';
    private static final char SQUARE_START = '[';
    private static final char SQUARE_END = ']';
    private static final char ESCAPE = '\\';

    /**
     * Parse a String and retrive bracked content.
     * Can either be specified as ()[]{}, in trim leading and trailing
     * spaces and handle escape character (\)
     * Returns a LinkedList of Ptr objects
     */

    public static LinkedList<Ptr> parse(Viewer viewer, String text, boolean trim, int bracket,
                                            boolean escape, boolean prompt) {
        LinkedList<Ptr> ll = new LinkedList<>();
        // Holds indices into ll of the brackets still open, with the innermost on top.
        Deque<Integer> stack = new ArrayDeque<>();
        StringBuilder sb = new StringBuilder();
        Ptr ptr = null;
        boolean skip = false;
        // Parentheses are used for any bracket value other than CURLY or SQUARE.
        char ts = PAREN_START;
        char te = PAREN_END;

        if (bracket == CURLY) {
           ts = BRACES_START;
           te = BRACES_END;

        } else if (bracket == SQUARE) {
            ts = SQUARE_START;
            te = SQUARE_END;
        }

        for (int i = 0; i < text.length(); i ++) {
            if (!skip) {
                char c = text.charAt(i);

                if (c == ts) {
                    // Text gathered so far belongs to the enclosing bracket, which is marked
                    // nested before the inner one starts.
                    if (ptr != null) {
                        if (trim) {
                            ptr.content += sb.toString().trim();

                        } else
                            ptr.content += sb.toString();

                        ptr.nested = true;
                        sb = new StringBuilder();
                    }
                    ptr = new Ptr(i);
                    ll.add(ptr);
                    stack.push(ll.size()-1);

                } else if (c == te) {
                    // A closing bracket with nothing open stops the parse.
                    if (stack.size() == 0) {
                        StdUtils.errorLog(viewer, Translate.get("Termination without opening bracket at offset")
                                +i+" : "+text, prompt);
                        return null;
                    }

                    ptr = ll.get(stack.pop());

                    if (trim) {
                        ptr.content += sb.toString().trim();

                    } else
                        ptr.content += sb.toString();

                    sb = new StringBuilder();
                    ptr.end = i;

                    // Text after this closing bracket goes back to the enclosing bracket, if there
                    // is one.
                    if (stack.size() != 0)
                        ptr = ll.get(stack.peek());
                    else
                        ptr = null;

                } else {
                    // The escape character is not appended; because skip is set, the next
                    // character is neither appended nor treated as a bracket.
                    if (escape && (c == ESCAPE))
                        skip = true;

                    if (!skip)
                        sb.append(c);
                }

            } else
                skip = false;
        }

        // Any bracket still open at the end of the text fails the whole parse.
        if (stack.size() != 0) {
            StdUtils.errorLog(viewer, Translate.get("Missing termination bracket")+" : "+text, prompt);
            return null;
        }

        return ll;
    }
}
