/*
 * A width and height pair in double precision, used as the divisor when Point2 converts pixel
 * positions. It clones and compares by value.
 */
package cn.galvivo.modules.studio.util.geometry;

/**
 * 尺寸，主要用于描述视口大小
 */
public class Size implements Cloneable {
    public double width;
    public double height;

    public Size(double width, double height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        Size result = null;
        // Both fields are primitives, so super.clone already yields an independent copy.
        result = (Size) super.clone();
        result.width = this.width;
        result.height = this.height;
        return result;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (null == other) {
            return false;
        }

        if (!(other instanceof Size)) {
            return false;
        }

        Size that = (Size) other;
        // Compares with Double.equals, so NaN matches NaN and 0.0 differs from -0.0, keeping
        // equals consistent with hashCode.
        result = (Double.valueOf(this.width).equals(Double.valueOf(that.width)) && Double.valueOf(this.height).equals(Double.valueOf(that.height)));

        return result;
    }

    @Override
    public int hashCode() {
        int result = Double.valueOf(this.width).hashCode();
        result = 31 * result + Double.valueOf(this.height).hashCode();
        return result;
    }
}
