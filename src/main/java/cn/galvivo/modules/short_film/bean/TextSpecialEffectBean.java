/*
 * Pairs a text-effect value with its local file path. It has no logic.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

public class TextSpecialEffectBean implements BaseBean{
    public String value;
    //本地路径
    public String path;
}
