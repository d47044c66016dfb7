package cn.galvivo.renderer.library.graphics;

import cn.galvivo.renderer.library.foundation.NativeObject;

/**
 * Colour held natively as double r, g, b, a channels; init can take components, a string or a
 * packed int.
 */
public class Color extends NativeObject {
    public native Color init();
    public native Color init(double r, double g, double b, double a);
    public native Color init(String color);
    public native Color init(int color);

    // Getter/Setter
    public native double getR();
    public native double getG();
    public native double getB();
    public native double getA();
    public native void setR(double r);
    public native void setG(double g);
    public native void setB(double b);
    public native void setA(double a);

    // Constructor
    public static native Color black();
    public static native Color white();
    public static native Color red();
    public static native Color green();
    public static native Color blue();
    public static native Color clear();
}
