/*
 * Holds filter keys and display names as parallel arrays and reorders both once, when the class
 * loads.
 */
package cn.galvivo.modules.short_film.effects;

public class FilterPresets {
    public static String[] filterKeys = {
            "none_template_logo", "chumei_01", "chumei_03", "chumei_04",
            "chumei_07", "chumei_08", "chumei_09", "zpxj_02",
            "zpxj_03", "zpxj_04", "zpxj_05", "zpxj_07",
            "zpxj_10", "zpxj_11", "danya", "guodonganzuo",
            "hongrun", "nuannuanyangguang", "qingliang", "qingxinliren",
            "tianmeikeren", "weimei", "wennuanan", "yishuheibai"};

    public static String[] filterNames = {
            "无", "纯美", "铜锈", "芳华",
            "阴天", "盛夏", "流年", "回忆",
            "琥珀", "清晨", "浓郁", "初恋",
            "活泼", "青春", "蓝调", "胶片",
            "红润", "湖泊", "奶茶", "清新丽人",
            "晚秋", "白雪", "温暖", "艺术黑白"};

    static {
        sortByIndex();
    }

    private static void sortByIndex() {
        // Each entry gives the original position to place next, so each key stays paired with its
        // name. Position 1 is absent, leaving 23 of the 24 presets after sorting.
        int[] indexs = {0, 9, 10, 11, 3, 2, 4, 7, 15, 13, 14, 20, 21, 6, 18, 8, 19, 17, 16, 12, 5, 22, 23};
        String[] keys = new String[indexs.length];
        String[] names = new String[indexs.length];
        for (int i = 0; i < indexs.length; i++) {
            keys[i] = filterKeys[indexs[i]];
            names[i] = filterNames[indexs[i]];
        }
        // Replaces both public arrays, so readers after class initialization see only the
        // reordered lists.
        filterKeys = keys;
        filterNames = names;
    }

}
