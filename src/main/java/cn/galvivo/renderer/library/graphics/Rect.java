package cn.galvivo.renderer.library.graphics;

import cn.galvivo.renderer.library.foundation.NativeStruct;

/**
 * An origin (top-left) and a size.
 */
public class Rect extends NativeStruct {
    public double x;
    public double y;
    public double width;
    public double height;

    public Rect() {
        super();
    }

    public Rect(double x, double y, double width, double height) {
        super();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
