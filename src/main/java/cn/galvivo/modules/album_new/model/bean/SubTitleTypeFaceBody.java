/*
 * Subtitle font list as a table of fonts, each with an id and cloud code, a config file by local
 * path, URL and etag, two preview pictures, and flags for selection, download and local origin.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;
import java.util.List;

public class SubTitleTypeFaceBody implements BaseBean {

    public List<SubTitleTypeFace> table;

    public static class SubTitleTypeFace implements BaseBean,Serializable {
        private static final long serialVersionUID = -484817941343862154L;
        public boolean isSelect;
        public String font_id;
        public String cloud_code;
        public String config_path;
        public String config_url;
        public String config_etag;
        public String pic_0;
        public String pic_1;

        public boolean isDownLoad;
        public boolean isLocal;
    }

}
