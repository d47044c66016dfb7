package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * The kinds of scenes a film can add (title, text, photos, video...), each with its logo.
 */
public class AddItemsInfo implements BaseBean {
    private List<AddItemsBean> add_items;

    public List<AddItemsBean> getAdd_items() {
        return add_items;
    }

    public static class AddItemsBean implements BaseBean {
        private String type;
        private String logo_url;

        public String getType() {
            return type;
        }

        public String getLogo_url() {
            return logo_url;
        }
    }
}
