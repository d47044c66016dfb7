package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * The custom-made (AE) video templates on offer.
 */
public class CustomListInfo implements BaseBean {
    private List<TemplateListBean> template_list;

    public List<TemplateListBean> getTemplate_list() {
        return template_list;
    }

    public static class TemplateListBean implements BaseBean {
        private String template_id;
        private String name;
        private String logo_url;

        public String getTemplate_id() {
            return template_id;
        }

        public String getName() {
            return name;
        }

        public String getLogo_url() {
            return logo_url;
        }
    }
}
