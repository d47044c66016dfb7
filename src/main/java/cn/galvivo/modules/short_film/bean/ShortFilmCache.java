/*
 * Caches a short film: its UUIDs, a head flag, the full ShortFilmJSONBean, a no-user-audio flag
 * and the selected MV font style id.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;

public class ShortFilmCache implements BaseBean {
    public String shortFilmUUID;
    public boolean hasFilmHead;
    public ShortFilmJSONBean mShortFilmJSON;
    public String videoUUID;
    public boolean noUserAudio;
    public String mvFontStyleSelectId;
}
