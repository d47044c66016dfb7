/*
 * Serializable user record with public string fields; the fixed serialVersionUID keeps the
 * serialized form stable across builds.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;

public class SimpleUser implements BaseBean, Serializable {
    private static final long serialVersionUID = -6937343591319274175L;
    public String id;
    public String name;
    public String icon;
    public String gender;
    public String age_zone;
    public String icon_url;
    public String location;
    public String vip;
}
