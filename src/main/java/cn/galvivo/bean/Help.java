package cn.galvivo.bean;

/**
 * A spot a help overlay points at (x, y, width, height in pixels) and the picture explaining it,
 * placed at dx, dy.
 */
public class Help {
    private int x;
    private int y;
    private int width;
    private int height;
    private int description;
    private int dx;
    private int dy;

    public Help(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDescription() {
        return description;
    }

    public void setDescription(int description) {
        this.description = description;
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
}
