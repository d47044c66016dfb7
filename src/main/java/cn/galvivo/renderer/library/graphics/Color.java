/*
 * Represents a color as a NativeObject with components r, g, b and a. The init overloads take four
 * doubles, a string or an int, and the no-argument form uses all zeros; each hands off to
 * GraphicsStandIn.color. Getters read a component by its one-letter key through
 * GraphicsStandIn.component, and setters write the same key through NativeRenderer.put. The static
 * factories build new instances with fixed values through GraphicsStandIn.newColor.
 */
package cn.galvivo.renderer.library.graphics;

import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.stub.renderer.GraphicsStandIn;
import cn.galvivo.stub.renderer.NativeRenderer;

public class Color extends NativeObject {
    /**
     * All four components are 0, the same values clear() uses.
     */
    public Color init() { return GraphicsStandIn.color(this, 0, 0, 0, 0); }
    public Color init(double r, double g, double b, double a) { return GraphicsStandIn.color(this, r, g, b, a); }
    public Color init(String color) { return GraphicsStandIn.color(this, color); }
    public Color init(int color) { return GraphicsStandIn.color(this, color); }

    // Getter/Setter
    public double getR() { return GraphicsStandIn.component(this, "r"); }
    public double getG() { return GraphicsStandIn.component(this, "g"); }
    public double getB() { return GraphicsStandIn.component(this, "b"); }
    public double getA() { return GraphicsStandIn.component(this, "a"); }
    /**
     * The key strings must match the ones the getters pass to GraphicsStandIn.component.
     */
    public void setR(double r) { NativeRenderer.put(this, "r", r); }
    public void setG(double g) { NativeRenderer.put(this, "g", g); }
    public void setB(double b) { NativeRenderer.put(this, "b", b); }
    public void setA(double a) { NativeRenderer.put(this, "a", a); }

    // Constructor
    public static Color black() { return GraphicsStandIn.newColor(0, 0, 0, 1); }
    public static Color white() { return GraphicsStandIn.newColor(1, 1, 1, 1); }
    public static Color red() { return GraphicsStandIn.newColor(1, 0, 0, 1); }
    public static Color green() { return GraphicsStandIn.newColor(0, 1, 0, 1); }
    public static Color blue() { return GraphicsStandIn.newColor(0, 0, 1, 1); }
    public static Color clear() { return GraphicsStandIn.newColor(0, 0, 0, 0); }
}
