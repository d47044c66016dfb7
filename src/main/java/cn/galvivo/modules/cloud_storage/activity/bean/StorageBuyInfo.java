/*
 * Groups the purchasable goods, the current space with its per-item detail, the vip space and a
 * vip button-type code, with nested Good and SpaceInfo holders; SpaceInfo is what StorageItemView
 * shows.
 */
package cn.galvivo.modules.cloud_storage.activity.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class StorageBuyInfo implements BaseBean {

    public List<Good> goods;
    public String current_space;
    public List<SpaceInfo> current_space_detail;
    public String vip_space;
    public int vip_buy_button_type;
    /**
     * Named button-type codes 0 to 2; nothing in this class ties them to the int button-type
     * fields.
     */
    public static final int BUTTON_TYPE_BUY = 0;
    public static final int BUTTON_TYPE_UPDATE = 1;
    public static final int BUTTON_TYPE_RESUME = 2;

    /**
     * A separate set of buy-type codes that reuses the values 0 and 1.
     */
    public static final int BUY_TYPE_OPEN = 0;
    public static final int BUY_TYPE_RESUME = 1;

    public static class Good implements BaseBean{
        public String id;
        public String price;
        public String name;
        public int buy_button_type;
    }

    public static class SpaceInfo implements BaseBean{
        public String title;
        public String icon;
        public String space;
        public String expiration;
    }
}
