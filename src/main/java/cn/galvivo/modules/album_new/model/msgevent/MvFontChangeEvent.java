/*
 * Event message carrying a chosen font and a position; the string-only constructor sets just the
 * event name, leaving font null and position 0.
 */
package cn.galvivo.modules.album_new.model.msgevent;

import cn.galvivo.bean.eventbus.NewMessageEvent;
import cn.galvivo.modules.short_film.bean.TextFontBean;

public class MvFontChangeEvent extends NewMessageEvent {
    public int getPosition() {
        return position;
    }

    public TextFontBean.Font getFont() {
        return font;
    }

    private TextFontBean.Font font;
    private int position;


    public MvFontChangeEvent(String event) {
        super(event);
    }

    public MvFontChangeEvent(TextFontBean.Font font,int position) {
        super("");
        this.font = font;
        this.position = position;
    }
}
