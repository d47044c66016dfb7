package cn.galvivo.renderer.library.graphics;

import cn.galvivo.renderer.library.foundation.NativeStruct;

public class Point extends NativeStruct {
    public double x;
    public double y;

    public Point() {
        super();
    }

    public Point(double x, double y) {
        super();
        this.x = x;
        this.y = y;
    }
}
