package cn.galvivo.stub.renderer;

import cn.galvivo.renderer.library.graphics.Color;
import cn.galvivo.renderer.library.graphics.Point;
import cn.galvivo.renderer.library.graphics.Rect;
import cn.galvivo.renderer.library.graphics.Region;
import cn.galvivo.renderer.library.graphics.Size;

/**
 * Part of the stand-in for libvideo-renderer.so (see NativeRenderer): colours (components 0..1)
 * and quad regions. Region corners are in the coordinates they were made in; texture regions are
 * 0..1 with y down, draw regions are GL clip space (-1..1, y up). Vertices run top-left,
 * bottom-left, top-right, bottom-right as x, y pairs (triangle-strip order).
 */
public final class GraphicsStandIn {

    private GraphicsStandIn() {
    }

    // ---------------- colours

    public static Color color(Color color, double r, double g, double b, double a) {
        NativeRenderer.put(color, "r", r);
        NativeRenderer.put(color, "g", g);
        NativeRenderer.put(color, "b", b);
        NativeRenderer.put(color, "a", a);
        return color;
    }

    /**
     * An Android colour int (ARGB).
     */
    public static Color color(Color color, int argb) {
        return color(color, android.graphics.Color.red(argb) / 255.0, android.graphics.Color.green(argb) / 255.0,
                android.graphics.Color.blue(argb) / 255.0, android.graphics.Color.alpha(argb) / 255.0);
    }

    /**
     * "#RRGGBB", "#AARRGGBB" or a colour name; anything else throws IllegalArgumentException.
     */
    public static Color color(Color color, String text) {
        return color(color, android.graphics.Color.parseColor(text));
    }

    public static double component(Color color, String name) {
        return NativeRenderer.get(color, name, 0.0);
    }

    public static Color newColor(double r, double g, double b, double a) {
        return new Color().init(r, g, b, a);
    }

    // ---------------- regions

    public static Region region(Rect rect) {
        return region(new Point(rect.x, rect.y), new Point(rect.x + rect.width, rect.y),
                new Point(rect.x, rect.y + rect.height), new Point(rect.x + rect.width, rect.y + rect.height));
    }

    public static Region region(Point tl, Point tr, Point bl, Point br) {
        Region region = new Region();
        region.setTl(tl);
        region.setTr(tr);
        region.setBl(bl);
        region.setBr(br);
        return region;
    }

    public static Point corner(Region region, String name) {
        return NativeRenderer.get(region, name, null);
    }

    /**
     * The vertices set with setV, or else the corners'.
     */
    public static float[] vertices(Region region) {
        float[] v = NativeRenderer.get(region, "v", null);
        if (v != null) {
            return v;
        }
        Point[] corners = {corner(region, "tl"), corner(region, "bl"), corner(region, "tr"), corner(region, "br")};
        float[] result = new float[8];
        for (int i = 0; i < 4; i++) {
            Point p = corners[i] == null ? new Point() : corners[i];
            result[i * 2] = (float) p.x;
            result[i * 2 + 1] = (float) p.y;
        }
        return result;
    }

    private interface Mapping {
        Point map(Point p);
    }

    private static Region map(Region region, Mapping mapping) {
        return region(mapping.map(corner(region, "tl")), mapping.map(corner(region, "tr")),
                mapping.map(corner(region, "bl")), mapping.map(corner(region, "br")));
    }

    /**
     * Bounds in picture pixels as texture coordinates of a picture of that size.
     */
    public static Region textureRegion(Region bounds, final Size imageSize) {
        return map(bounds, p -> new Point(p.x / imageSize.width, p.y / imageSize.height));
    }

    /**
     * Bounds in pixels of a canvas of that size as clip-space positions.
     */
    public static Region drawRegion(Region bounds, final Size canvasSize) {
        return map(bounds, p -> new Point(p.x / canvasSize.width * 2 - 1, 1 - p.y / canvasSize.height * 2));
    }

    public static Region upsideDown(Region region) {
        return map(region, p -> new Point(p.x, 1 - p.y));
    }

    public static Region scale(Region region, final Point scale, final Point anchor) {
        return map(region, p -> new Point(anchor.x + (p.x - anchor.x) * scale.x, anchor.y + (p.y - anchor.y) * scale.y));
    }

    /**
     * Turns the region about the anchor by the angle in degrees.
     */
    public static Region rotate(Region region, double degrees, final Point anchor) {
        final double radians = Math.toRadians(degrees);
        final double cos = Math.cos(radians);
        final double sin = Math.sin(radians);
        return map(region, p -> new Point(anchor.x + (p.x - anchor.x) * cos - (p.y - anchor.y) * sin,
                anchor.y + (p.x - anchor.x) * sin + (p.y - anchor.y) * cos));
    }
}
