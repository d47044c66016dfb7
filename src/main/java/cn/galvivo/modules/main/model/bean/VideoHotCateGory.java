/*
 * Data holder for a titled list of categories with tips and a help link; each category carries an
 * id, a title and a mutable select flag.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class VideoHotCateGory implements BaseBean {
    public String tips;
    public String title;
    public String help_url;
    public List<CateGory> categories;

    public static class CateGory implements BaseBean {
        public int category_id;
        public String category_title;
        public boolean select;
    }
}
