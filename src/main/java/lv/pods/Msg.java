package lv.pods;

import java.awt.Color;

/**
 * messages - user provides message with optional text color
*/

public class Msg {
    public String msg;
    /**
     * Color defaults to black when only text is given; the no-argument form leaves msg null.
     */
    public Color color = Color.BLACK;

    public Msg() {}

    public Msg(String s) {
        msg = s;
    }

    public Msg(String s, Color c) {
        msg = s;
        color = c;
    }
}
