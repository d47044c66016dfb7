package cn.galvivo.server.bean.film;

import java.io.Serializable;

/**
 * A text shadow: colour string (#rrggbb), offsets and blur radius.
 */
public class Shadow implements Serializable {
    private static final long serialVersionUID = 1L;

    private String color;
    private int dx;
    private int dy;
    private int radio;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getDx() {
        return dx;
    }

    public void setDx(int dx) {
        this.dx = dx;
    }

    public int getDy() {
        return dy;
    }

    public void setDy(int dy) {
        this.dy = dy;
    }

    public int getRadio() {
        return radio;
    }

    public void setRadio(int radio) {
        this.radio = radio;
    }
}
