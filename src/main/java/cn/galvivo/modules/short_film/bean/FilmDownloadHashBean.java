/*
 * Pairs a long id with an int position, both plain public fields.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

public class FilmDownloadHashBean implements BaseBean {
    public long id;
    public int position;
}
