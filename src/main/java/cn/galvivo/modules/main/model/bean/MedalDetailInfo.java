/*
 * Plain data holder for one medal's text fields and logo address.
 */
package cn.galvivo.modules.main.model.bean;

public class MedalDetailInfo{
    public String desc;
    public String detail;
    public String logo_url;
    public String tag;
    public String info;
}
