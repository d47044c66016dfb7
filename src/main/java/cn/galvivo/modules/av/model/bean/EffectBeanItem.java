/*
 * Describes one visual effect by id, name, resource path with its MD5, preview image and tip, plus
 * downloading and selected flags.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * 特效模型
 */
public class EffectBeanItem implements BaseBean {
    public String id;
    public String name;
    public String resource_path;
    public String image_url;
    public String resource_md5;
    public String tip;
    public boolean downloading;

    /**
     * 是否被选中，用于设置选中状态
     */
    public boolean selected;
}
