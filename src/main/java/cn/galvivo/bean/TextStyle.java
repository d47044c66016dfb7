package cn.galvivo.bean;

import java.io.Serializable;

/**
 * A colour scheme of captions: the text colour and the background colour.
 */
public class TextStyle implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private int textColor;
    private int bgColor;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
}
