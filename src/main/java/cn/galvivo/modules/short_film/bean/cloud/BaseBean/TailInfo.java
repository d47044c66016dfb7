/*
 * Credits for the closing module: star and author names, each with zh and en fields. It holds no
 * media.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

public class TailInfo implements BaseBean {
    public String star_zh;
    public String star_en;
    public String author_zh;
    public String author_en;
}
