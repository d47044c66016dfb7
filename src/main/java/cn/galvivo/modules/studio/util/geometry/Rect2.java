/*
 * An axis-aligned rectangle stored as an origin and a size, with y growing upward. The origin is
 * the bottom-left corner and the top edge is at origin.y + height. toQuad hands its corners to
 * Quad in the outline order the filters draw.
 */
package cn.galvivo.modules.studio.util.geometry;

/**
 * 矩形
 */
public class Rect2 implements Cloneable {
    public Point2 origin;
    public Size size;

    /**
     * Width and height are not checked; a negative one puts the max edge below or left of the
     * origin.
     */
    public Rect2(double x, double y, double width, double height) {
        this.origin = new Point2(x, y);
        this.size = new Size(width, height);
    }

    public double getOriginX() {
        return this.origin.x;
    }

    public double getOriginY() {
        return this.origin.y;
    }

    public double getMaxX() {
        return this.origin.x + this.size.width;
    }

    public double getMaxY() {
        return this.origin.y + this.size.height;
    }

    public Point2 topRight() {
        return new Point2(this.getMaxX(), this.getMaxY());
    }

    public Point2 bottomRight() {
        return new Point2(this.getMaxX(), this.getOriginY());
    }

    public Point2 bottomLeft() {
        return new Point2(this.getOriginX(), this.getOriginY());
    }

    public Point2 topLeft() {
        return new Point2(this.getOriginX(), this.getMaxY());
    }

    /**
     * Slots are filled as top-right, bottom-right, bottom-left, top-left. For example, Rect2(10,
     * 20, 30, 40) gives (40, 60), (40, 20), (10, 20), (10, 60).
     */
    public Quad toQuad() {
        return new Quad(this.topRight(), this.bottomRight(), this.bottomLeft(), this.topLeft());
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Deep copy of origin and size, so the clone shares neither with this rectangle.
        Rect2 result = (Rect2) super.clone();
        result.origin = (Point2) origin.clone();
        result.size = (Size) size.clone();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (null == other) {
            return false;
        }

        if (!(other instanceof Rect2)) {
            return false;
        }

        Rect2 that = (Rect2) other;
        result = (this.origin.equals(that.origin) && this.size.equals(that.size));

        return result;
    }

    @Override
    public int hashCode() {
        int result = this.origin.hashCode();
        result = 31 * result + this.size.hashCode();
        return result;
    }
}
