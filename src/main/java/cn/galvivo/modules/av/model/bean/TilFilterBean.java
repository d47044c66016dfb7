/*
 * Holds filter entries that initFilters fills with a fixed set.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.R;

import java.util.ArrayList;
import java.util.List;

public class TilFilterBean {


    public List<Filter> filters;


    public static class Filter {

        /**
         * A new Filter starts with selected false.
         */
        public Filter(int id, String name, int icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }

        public int id;

        public int icon;

        public String name;

        public boolean selected;

    }

    /**
     * Replaces filters with a new list on each call, so earlier entries and their selected flags
     * are dropped; filters stays null until this runs.
     */
    public void initFilters() {
        filters = new ArrayList<>();

        // Ids run from 1 to 9 in list order, so index i holds id i+1, and all nine share one
        // drawable.
        filters.add(new Filter(1, "无", R.drawable.live_filter_none));
        filters.add(new Filter(2, "浪漫", R.drawable.live_filter_none));
        filters.add(new Filter(3, "清新", R.drawable.live_filter_none));
        filters.add(new Filter(4, "唯美", R.drawable.live_filter_none));
        filters.add(new Filter(5, "粉嫩", R.drawable.live_filter_none));
        filters.add(new Filter(6, "怀旧", R.drawable.live_filter_none));
        filters.add(new Filter(7, "蓝调", R.drawable.live_filter_none));
        filters.add(new Filter(8, "清凉", R.drawable.live_filter_none));
        filters.add(new Filter(9, "日系", R.drawable.live_filter_none));
    }
}
