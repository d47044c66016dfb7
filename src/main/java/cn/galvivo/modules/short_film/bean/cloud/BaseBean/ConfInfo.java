/*
 * Points a module at its config file by path and etag.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

public class ConfInfo implements BaseBean {
    public String path;
    public String etag;
    /**
     * Starts as a non-null empty value until it is assigned.
     */
    public String cloud_code = "";

}
