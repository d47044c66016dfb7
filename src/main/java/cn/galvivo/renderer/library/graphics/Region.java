/*
 * A NativeStruct that holds Points under the keys tl, tr, bl and br and a float array under v.
 * Reads of these go through GraphicsStandIn, and writes go through NativeRenderer.put.
 * toFloatBuffer copies the array into a direct, native-ordered FloatBuffer. The static helpers
 * build, map, flip, scale or rotate regions through GraphicsStandIn, each returning a Region.
 */
package cn.galvivo.renderer.library.graphics;

import cn.galvivo.renderer.library.foundation.NativeStruct;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import cn.galvivo.stub.renderer.GraphicsStandIn;
import cn.galvivo.stub.renderer.NativeRenderer;

public class Region extends NativeStruct {
    public Region() {
        super();
    }

    public Region(long nativeHandler) {
        // Takes over an existing handle instead of creating one, and NativeStruct frees it later.
        super(nativeHandler);
    }

    public Point getTl() { return GraphicsStandIn.corner(this, "tl"); }
    public void setTl(Point tl) { NativeRenderer.put(this, "tl", tl); }
    public Point getTr() { return GraphicsStandIn.corner(this, "tr"); }
    public void setTr(Point tr) { NativeRenderer.put(this, "tr", tr); }
    public Point getBl() { return GraphicsStandIn.corner(this, "bl"); }
    public void setBl(Point bl) { NativeRenderer.put(this, "bl", bl); }
    public Point getBr() { return GraphicsStandIn.corner(this, "br"); }
    public void setBr(Point br) { NativeRenderer.put(this, "br", br); }

    public float[] getV() { return GraphicsStandIn.vertices(this); }
    public void setV(float[] v) { NativeRenderer.put(this, "v", v); }

    public FloatBuffer toFloatBuffer() {
        float[] vertex = this.getV();
        // Allocates 4 bytes per float, so 8 floats need 32 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertex.length * 4);
        // The order must be set before asFloatBuffer, because the view takes the byte order the
        // buffer has at that moment.
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = bb.asFloatBuffer();
        floatBuffer.put(vertex);
        // put moved the position to the end of the data, so resetting it to 0 lets a reader see
        // the whole array.
        floatBuffer.position(0);
        return floatBuffer;
    }

    public static Region make(Rect r) { return GraphicsStandIn.region(r); }
    public static Region make(Point tl, Point tr, Point bl, Point br) { return GraphicsStandIn.region(tl, tr, bl, br); }

    public static Region getTextureRegion(Region textureBounds, Size imageSize) { return GraphicsStandIn.textureRegion(textureBounds, imageSize); }
    public static Region getDrawRegion(Region drawBounds, Size imageSize) { return GraphicsStandIn.drawRegion(drawBounds, imageSize); }
    public static Region upsideDownTextureRegion(Region region) { return GraphicsStandIn.upsideDown(region); }

    public static Region scale(Region region, Point scale, Point anchor) { return GraphicsStandIn.scale(region, scale, anchor); }
    public static Region rotate(Region region, double rotate, Point anchor) { return GraphicsStandIn.rotate(region, rotate, anchor); }
}
