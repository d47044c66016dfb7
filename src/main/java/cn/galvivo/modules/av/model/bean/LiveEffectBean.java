/*
 * Lists the selectable effect items; each item carries its own selected flag, two image URLs and a
 * nested list of EffectBeanItem.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class LiveEffectBean implements BaseBean{

    public List<LiveEffectItem> items;

    /**
     * Unlike the outer bean, this item implements no interface.
     */
    public static class LiveEffectItem {
        public String id;
        public boolean selected; //是否选中
        public String image_url;
        public String image_select_url;
        public List<EffectBeanItem> sub_items;
    }

}
