/*
 * Locates a transition resource by path, etag and cloud code.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

public class TransitionInfo implements BaseBean {
    public String path;
    public String etag;
    public String cloud_code;
}
