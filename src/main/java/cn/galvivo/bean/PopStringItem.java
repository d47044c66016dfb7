package cn.galvivo.bean;

import android.graphics.Color;
import android.graphics.Typeface;

import cn.galvivo.ui.view.v4.ListItem;

/**
 * One row of a pop-up menu: an id the listener switches on, the text, and how it is drawn.
 */
public class PopStringItem implements ListItem {
    private String id;
    private String name;
    private int color = Color.parseColor("#333333");
    private int typeFace = Typeface.NORMAL;
    private int icon;
    private int messageCount;
    private boolean mark;
    public boolean showDivider;

    public PopStringItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public PopStringItem(String id, String name, int color) {
        this(id, name);
        this.color = color;
    }

    public PopStringItem(String id, String name, int color, int typeFace) {
        this(id, name, color);
        this.typeFace = typeFace;
    }

    public PopStringItem(String id, int icon, String name) {
        this(id, name);
        this.icon = icon;
    }

    public PopStringItem(String id, int icon, String name, int messageCount) {
        this(id, icon, name);
        this.messageCount = messageCount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public int getTypeFace() {
        return typeFace;
    }

    public int getIcon() {
        return icon;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public boolean isMark() {
        return mark;
    }

    public void setMark(boolean mark) {
        this.mark = mark;
    }
}
