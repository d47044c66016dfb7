/*
 * Generic resource reference made of a path and its etag.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

public class Resource implements BaseBean {
    public String path;
    public String etag;
}
