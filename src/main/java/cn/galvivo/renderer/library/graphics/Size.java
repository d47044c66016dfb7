package cn.galvivo.renderer.library.graphics;

import cn.galvivo.renderer.library.foundation.NativeStruct;

public class Size extends NativeStruct {
    public double width;
    public double height;

    public Size() {
        super();
    }

    public Size(double width, double height) {
        super();
        this.width = width;
        this.height = height;
    }
}
