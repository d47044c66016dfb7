package cn.galvivo.server.bean.film;

import java.io.Serializable;

/**
 * The colours of a text style: fill and stroke (#rrggbb).
 */
public class ConfColor implements Serializable {
    private static final long serialVersionUID = 1L;

    private String color;
    private String strokeColor;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }
}
