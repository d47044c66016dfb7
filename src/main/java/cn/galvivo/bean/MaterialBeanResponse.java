package cn.galvivo.bean;

import cn.galvivo.ormlite.model.Material;

import java.util.List;

/**
 * The server's material lists: the materials of a category, and the categories.
 */
public class MaterialBeanResponse implements BaseBean {
    public List<Material> material_list;
    public List<MaterialCat> cats;

    public static class MaterialCat implements BaseBean {
        public String cat_id;
        public String cat_name;
        public String cat_icon_url;
        public boolean is_history;
    }
}
