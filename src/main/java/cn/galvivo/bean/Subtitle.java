package cn.galvivo.bean;

import java.io.Serializable;

/**
 * The caption of an album photo: text, size, font and colours.
 */
public class Subtitle implements Serializable {
    private static final long serialVersionUID = 1L;

    private String text;
    private int size;
    private Font font;
    private TextStyle textStyle;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
    }
}
