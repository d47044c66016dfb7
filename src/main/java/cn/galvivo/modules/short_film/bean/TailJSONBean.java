/*
 * Credits for a film tail, all defaulting to empty strings instead of null.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

public class TailJSONBean implements BaseBean {

    public String author_zh = "";
    public String author_en = "";
    public String star_zh = "";
    public String star_en = "";
}
