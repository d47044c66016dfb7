package cn.galvivo.renderer.library.graphics;

import cn.galvivo.renderer.library.foundation.NativeStruct;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Quad described by four corner points; the native struct is freed through NativeStruct.
 */
public class Region extends NativeStruct {
    public Region() {
        super();
    }

    /**
     * Adopts an existing native handle, which this instance then destroys.
     */
    public Region(long nativeHandler) {
        super(nativeHandler);
    }

    public native Point getTl();
    public native void setTl(Point tl);
    public native Point getTr();
    public native void setTr(Point tr);
    public native Point getBl();
    public native void setBl(Point bl);
    public native Point getBr();
    public native void setBr(Point br);

    public native float[] getV();
    public native void setV(float[] v);

    /**
     * Copies getV() into a direct buffer in native byte order, as GL vertex calls need. At 4 bytes
     * per float, 8 floats take 32 bytes.
     */
    public FloatBuffer toFloatBuffer() {
        float[] vertex = this.getV();
        ByteBuffer bb = ByteBuffer.allocateDirect(vertex.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = bb.asFloatBuffer();
        floatBuffer.put(vertex);
        // put leaves the position at the end, so rewind it before the buffer is read.
        floatBuffer.position(0);
        return floatBuffer;
    }

    public static native Region make(Rect r);
    public static native Region make(Point tl, Point tr, Point bl, Point br);

    public static native Region getTextureRegion(Region TextureBounds, Size imageSize);
    public static native Region getDrawRegion(Region drawBounds, Size imageSize);
    public static native Region upsideDownTextureRegion(Region region);

    public static native Region scale(Region region, Point scale, Point anchor);
    public static native Region rotate(Region region, double rotate, Point anchor);
}
