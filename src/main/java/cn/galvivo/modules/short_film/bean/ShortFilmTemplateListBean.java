/*
 * Holds the template list as table. Each item mixes descriptive fields (ids, URLs, config etag,
 * photo rules) with download state such as progress, status and local path.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;
import java.util.List;

public class ShortFilmTemplateListBean implements BaseBean {
    public List<ShortFilmTemplateItemBean> table;

    /**
     * Serializable, as is the nested PhotoTypeAlert, so a whole item, photo_type_alert included,
     * can go through Java serialization.
     */
    public static class ShortFilmTemplateItemBean implements BaseBean, Serializable {
        public String template_id;
        public String name;
        public String logo_url;
        public String left_tag_url;
        public String right_tag_url;
        public String select_logo_url;
        public boolean isDownLoading;
        public boolean isDownLoad;
        public boolean isSelect;
        public boolean isLocal;
        public String local_path;
        public String cloud_code;
        public String config_url;//下载地址
        public String config_etag;//etag值
        public String config_path;//如果已经下载了，则对应一个本地地址
        public PhotoTypeAlert photo_type_alert;
        public String photo_type;//选择照片方式
        public String alert_msg;//提示信息
        public int progress;//模板下载进度
        /**
         * A fresh item is available, with status -1, until a caller sets otherwise.
         */
        public boolean available = true;//模板是否可用（默认可用）
        public int status = -1;//模板下载状态

        /**
         * The photo count limits are strings and need parsing before numeric use.
         */
        public String photo_max_count;//最大照片数量
        public String photo_min_count;//最小照片数量

        /**
         * Bean-style accessors over isDownLoad; isDownLoading is a separate flag they do not
         * touch.
         */
        public boolean getDownloaded() {
            return isDownLoad;
        }

        public void setDownloaded(boolean downloaded) {
            isDownLoad = downloaded;
        }

        public static class PhotoTypeAlert implements Serializable {
            public String desc;
            public String logo_url;
        }
    }

}
