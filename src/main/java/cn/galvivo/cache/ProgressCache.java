/*
 * Keeps shared static lookup tables keyed by id, name and path, plus progress bars keyed by
 * string, all created once in the static initializer so they are never null unless reassigned.
 */
package cn.galvivo.cache;

import cn.galvivo.ui.view.RoundProgressBar;

import java.util.HashMap;
import java.util.Map;

public class ProgressCache {
    public static int typeFirst = 1;
    public static int typeSecond = 2;
    public static int typeThird = 3;
    public static int typeNone = 0;

    public static Map<String, Integer> idMap;
    public static Map<String, Integer> nameMap;
    public static Map<String, Integer> pathMap;
    public static Map<String, RoundProgressBar> progressBars;
    /**
     * Null until something records a selection.
     */
    public static Integer lastSelected = null;

    static {
        idMap = new HashMap<String, Integer>();
        nameMap = new HashMap<String, Integer>();
        pathMap = new HashMap<String, Integer>();
        progressBars = new HashMap<String, RoundProgressBar>();
    }
}
