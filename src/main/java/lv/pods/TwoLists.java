package lv.pods;

import java.util.ArrayList;
import java.util.List;

/**
 * Return matching item numbers from user config search
 */

public class TwoLists {
    /**
     * Both lists start empty rather than null.
     */
    public List<String> item = new ArrayList<>();
    public List<Integer> itemNo = new ArrayList<>();
}
