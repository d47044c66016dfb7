/*
 * A mutable 2D point in double precision. It converts pixel positions into normalized device and
 * texture coordinates and compares by value.
 */
package cn.galvivo.modules.studio.util.geometry;

/**
 * 点
 */
public class Point2 implements Cloneable {
    public double x;
    public double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * 转换为标准设备坐标
     * Normalized Device Coordinates
     *
     * @param viewport 视口尺寸
     * @return 标准设备坐标点
     */
    public Point2 toNdc(Size viewport) {
        // ndc坐标中心为原点，屏幕左上角为(-1,1),右下角(1,-1)
        double x = -1 + (this.x / viewport.width) * 2;
        double y = 1 - (this.y / viewport.height) * 2;
        // For a 200x100 viewport, pixel (50, 25) maps to (-0.5, 0.5). A zero width or height
        // yields infinite or NaN coordinates, not an exception.
        return new Point2(x, y);
    }

    /**
     * Maps a pixel with y growing downward into 0..1 texture space with y growing upward; for a
     * 200x100 viewport, (50, 25) becomes (0.25, 0.75).
     */
    public Point2 toTexCoord(Size viewport) {
        // 纹理坐标屏幕左下角为原点，左上角(0,1),右下角(1,0)
        double x = this.x / viewport.width;
        double y = 1 - this.y / viewport.height;
        return new Point2(x, y);
    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        Point2 result = null;
        result = (Point2) super.clone();
        result.x = this.x;
        result.y = this.y;
        return result;
    }

    /**
     * Gives the same result as clone, without the checked exception.
     */
    public Point2 copy() {
        return new Point2(this.x, this.y);
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (null == other) {
            return false;
        }

        if (!(other instanceof Point2)) {
            return false;
        }

        Point2 that = (Point2) other;
        // Double.equals treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
        // equals consistent with hashCode.
        result = (Double.valueOf(this.x).equals(Double.valueOf(that.x)) && Double.valueOf(this.y).equals(Double.valueOf(that.y)));

        return result;
    }

    @Override
    public int hashCode() {
        int result = Double.valueOf(this.x).hashCode();
        result = 31 * result + Double.valueOf(this.y).hashCode();
        return result;
    }
}
