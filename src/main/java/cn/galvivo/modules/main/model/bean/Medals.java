/*
 * Plain data holder for a medal summary: counts, help text with a route map, owned medals, grouped
 * other medals and progress markers. Nested types reuse the MedalInfo shape, and OtherMedal
 * implements ListItem so each medal group can sit in a list.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.ui.view.v4.ListItem;

import java.util.List;
import java.util.Map;

public class Medals {
    public int active_count;
    public int progress;
    public MedalHelpInfo help_info;
    public List<MedalInfo> my_medals;
    public List<OtherMedal> other_medals;
    public List<MedalProgress> progress_count_pos;

    public static class MedalHelpInfo {
        public String help_text;
        public Map<?, ?> route;
    }

    public static class MedalInfo {
        public String medal_id;
        public String logo_url;
        public String desc;
        public boolean owned;
    }

    public static class OtherMedal implements ListItem{
        public String title_url;
        public List<MedalInfo> medals;
        public String none_text;
    }

    public static class MedalProgress{
        public int pos;
        public int count;
    }
}
