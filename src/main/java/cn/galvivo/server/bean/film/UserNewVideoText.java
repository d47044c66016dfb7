/*
 * Holds the settings for one user caption as public fields with defaults: text, font path and id,
 * fill and border colour, colour id, and one of three motion styles.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.consts.AppConfig;

import java.io.File;
import java.io.Serializable;

public class UserNewVideoText implements Serializable {

    private static final long serialVersionUID = 586112558104717382L;
    /**
     * Built once when the class loads from AppConfig.rootDir, so a later change to rootDir does
     * not alter this default.
     */
    public final static String DEFAULTFONTPATH = AppConfig.rootDir + "local" + File.separator + "MFYanSong-Regular.ttf";
    public final static int DEFAULTCOLOR = 0xFFFFFFFF;
    public final static int DEFAULTBORDERCOLOR = 0xFF000000;
    /**
     * Values for style. A new instance starts as STYLE_MARQUEE.
     */
    public final static int STYLE_MARQUEE = 0;
    public final static int STYLE_ROLL_UP = 1;
    public final static int STYLE_ROLL_RIGHT = 2;
    public String text = "";
    public String fontPath = DEFAULTFONTPATH;//字体地址
    public String fontId;//字体id
    public int color = DEFAULTCOLOR;
    public int borderColor = DEFAULTBORDERCOLOR;//描边颜色
    public String colorId;
    public int style = STYLE_MARQUEE;

}
