/*
 * Locates the film's MV resource by path, etag and cloud code.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

public class MVInfo implements BaseBean {
    public String path;
    public String etag;
    public String cloud_code;
}
