/*
 * Holds one template's id, category, name, keywords, model name, and icon, lyric, music, bundle
 * and share strings; no behavior.
 */
package cn.galvivo.modules.video_drama.model;

import cn.galvivo.bean.BaseBean;

public class DramaTemplate implements BaseBean {
    public String id;
    public String cat_id;
    public String name;
    public String keywords;
    public String model_name;

    public String icon_path;
    public String lyric_path;
    public String music_path;
    public String bundle_path;
    public String share_info;

}
