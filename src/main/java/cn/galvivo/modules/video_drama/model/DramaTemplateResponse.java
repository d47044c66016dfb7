/*
 * Wraps a DramaTemplate list in res, plus blank-image and background color and image strings.
 */
package cn.galvivo.modules.video_drama.model;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class DramaTemplateResponse implements BaseBean {
    public List<DramaTemplate> res;
    public String blank_img_url;
    public String background_color;
    public String background_img_url;
}
