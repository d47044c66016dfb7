package cn.galvivo.bean;

import android.graphics.Color;

/**
 * One row of a list dialog: the id reported on a tap, the text and its colour.
 */
public class DialogListItem {
    public String id;
    public String text;
    public int color = Color.parseColor("#333333");

    public DialogListItem(String id, String text) {
        this.id = id;
        this.text = text;
    }
}
