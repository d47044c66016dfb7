/*
 * Integer crop rectangle given as origin x, y plus width w and height h.
 */
package cn.galvivo.modules.short_film.bean.cloud.BaseBean;

import cn.galvivo.bean.BaseBean;

/**
 * Rect 数据结构
 */

public class Rect implements BaseBean {
    public int x;
    public int y;
    public int w;
    public int h;
}
