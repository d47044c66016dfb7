/*
 * Template list as a table of items. Each item holds its numeric id, name, code and cloud code,
 * config and image paths, availability with an alert message, a VIP-only flag, and selection and
 * download state with progress.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;
import java.util.List;

public class TemplateListBody implements BaseBean {

    public List<TemplateItem> table;

    public static class TemplateItem implements BaseBean, Serializable {

        private static final long serialVersionUID = 7782468640598487070L;

        public boolean isSelect;
        public int template_id;
        public String name;
        public String config_url;
        public String config_etag;
        public String config_path;
        public String tag_path;
        public String logo_path;
        public String code;
        public String cloud_code;
        public boolean available;
        public String alert_msg;
        public boolean vip_only;
        public boolean isDownLoad;
        public boolean isLocal;
        public int downLoadProgress;
    }
}
