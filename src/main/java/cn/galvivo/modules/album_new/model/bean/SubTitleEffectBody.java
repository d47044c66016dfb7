/*
 * Subtitle effect list as a table of items, each naming a style by id and cloud code. Each item
 * points to a config file by local path, URL and etag, has two preview pictures, and tracks
 * selection, download state, progress, and whether it is default or local.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;
import java.util.List;

public class SubTitleEffectBody implements BaseBean {

    public List<SubTitleEffectItem> table;

    public static class SubTitleEffectItem implements BaseBean,Serializable {

        private static final long serialVersionUID = 7537786203740976421L;

        public boolean isSelect;
        public String style_id;
        public String cloud_code;
        public String config_path;
        public String config_url;
        public String config_etag;

        public String pic_0;
        public String pic_1;

        public boolean isDownLoad; //是否下载
        public int progress; //下载进度
        public boolean isDefault;
        public boolean isLocal;//本地数据
    }
}
