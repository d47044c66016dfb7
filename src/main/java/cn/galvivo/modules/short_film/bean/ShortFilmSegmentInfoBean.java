/*
 * Defines segment type strings and their icon resource ids, plus one segment's type, vista_path
 * and duration.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.R;
import cn.galvivo.bean.BaseBean;

public class ShortFilmSegmentInfoBean implements BaseBean {
    public static final String TYPE_HEAD = "header";
    public static final String TYPE_VIDEO = "video";
    /**
     * Constant names differ from their values here: album is "photo" and custom is "ae", so
     * compare against the constants, not the names.
     */
    public static final String TYPE_ALBUM = "photo";
    public static final String TYPE_ADD = "add";
    public static final String TYPE_TAIL = "tail";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_CUSTOM = "ae";


    /**
     * Icon ids exist for head, video, album, text and add, but none for tail or custom.
     */
    public static final int SIGN_ICON_HEAD = R.drawable.short_film_preview_title;//片头icon
    public static final int SIGN_ICON_VIDEO = R.drawable.short_film_preview_video;//视频icon
    public static final int SIGN_ICON_ALBUM = R.drawable.short_film_preview_album;//相册icon
    public static final int SIGN_ICON_TEXT = R.drawable.short_film_preview_text;//文字icon
    public static final int ADD_ICON = R.drawable.short_film_preview_add;//添加icon

    public String type;
    public String vista_path;
    public String duration;

}
