package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * The VIP center: the user's VIP level and one tab per VIP kind with its privileges and buy buttons.
 * Tabs are handed to their fragments, so every part is serializable.
 */
public class VipCenterInfo implements BaseBean {
    public int vip;
    public int default_tab;
    public String help_url;
    public List<VipTab> tabs;

    public static class VipTab implements BaseBean, Serializable {
        public String text;
        public String icon_url;
        public String vip_info;
        public String valid_period_url;
        public VipButton vip_top_button;
        public VipButton vip_small_button;
        public VipButton vip_bottom_button;
        public List<VipPrivilegeInfo> privileges;
    }

    /** A buy button: its label and the VIP kind it buys. */
    public static class VipButton implements BaseBean, Serializable {
        public String text;
        public int buy_vip;
    }

    public static class VipPrivilegeInfo implements BaseBean, Serializable {
        public String title;
        public List<VipPrivilege> list;
    }

    public static class VipPrivilege implements BaseBean, Serializable {
        public String icon_url;
        public String desc;
        public String tag_url;
        public String h5_url;
    }
}
