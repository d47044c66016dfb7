/*
 * Pairs a Resource (path plus etag) with a font string.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

public class FontDataInfo implements BaseBean {
    public Resource resource;
    public String font;
}
