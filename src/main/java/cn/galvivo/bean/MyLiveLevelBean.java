package cn.galvivo.bean;

import java.util.List;
import java.util.Map;

/**
 * The host's live level page: the level now and the next, the progress (percent), the levels with
 * what they give, and the ways to rise.
 */
public class MyLiveLevelBean implements BaseBean {
    public String cur_level;
    public String next_level;
    public int progress;
    public String desc;
    public String icon_tag_url;
    public List<String> descriptions;
    public LevelUser user;
    public List<MyLiveLevelItem> levels;
    public List<MyLiveLevelUpgradeItem> upgrades;

    public static class LevelUser implements BaseBean {
        public String icon;
    }

    public static class MyLiveLevelItem implements BaseBean {
        public String name;
        public String desc;
        public String icon_url;
        public String desc_left_icon_url;
        /**
         * Set while the level is not reached: why it is locked.
         */
        public String locked_text;
        public Map<String, Object> route;
    }

    public static class MyLiveLevelUpgradeItem implements BaseBean {
        public String name;
        public String desc;
        public String icon_url;
        public Map<String, Object> route;
    }
}
