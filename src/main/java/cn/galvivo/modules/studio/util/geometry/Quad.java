/*
 * A four-corner shape whose points become float buffers for GL vertex or texture coordinate
 * attributes. The four slots are only positions in that buffer. Rect2.toQuad fills them going
 * round the outline, and BaseFilter draws them with indices 0,1,2 and 2,3,0. Any quad passed to a
 * filter must therefore list its corners round the outline, not crosswise. Conversions and
 * mirroring build new quads, while the public fields stay mutable.
 */
package cn.galvivo.modules.studio.util.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 四边形
 */
public class Quad implements Cloneable {
    public Point2 topLeft;
    public Point2 topRight;
    public Point2 bottomLeft;
    public Point2 bottomRight;

    public Quad(Point2 topLeft, Point2 topRight, Point2 bottomLeft, Point2 bottomRight) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }

    /**
     * Eight floats, x then y for each slot in slot order, narrowed from double.
     */
    public float[] toFloatArray() {
        return new float[]{
                (float) topLeft.x, (float) topLeft.y,
                (float) topRight.x, (float) topRight.y,
                (float) bottomLeft.x, (float) bottomLeft.y,
                (float) bottomRight.x, (float) bottomRight.y
        };
    }

    /**
     * As toFloatArray but with z = 0 after each pair: twelve floats for three-component position
     * attributes.
     */
    public float[] toFloatArray3() {
        return new float[]{
                (float) topLeft.x, (float) topLeft.y, (float) 0,
                (float) topRight.x, (float) topRight.y, (float) 0,
                (float) bottomLeft.x, (float) bottomLeft.y, (float) 0,
                (float) bottomRight.x, (float) bottomRight.y, (float) 0
        };
    }

    /**
     * Allocates a new direct buffer on each call, 12 floats = 48 bytes. Position is reset to 0 so
     * GL reads from the first vertex.
     */
    public FloatBuffer toBuffer3() {
        // OpenGL中无法使用double数据，故做转换
        float[] vertices = this.toFloatArray3();
        FloatBuffer result;
        // a float is 4 bytes, therefore we multiply the number if
        // vertices with 4.
        ByteBuffer byteBuffer =
                ByteBuffer.allocateDirect(vertices.length * 4);
        // 元素在内存中的排列方式：高位字节在低位字节的前面或后面，
        // 此处使用 nativeOrder
        byteBuffer.order(ByteOrder.nativeOrder());
        result = byteBuffer.asFloatBuffer();
        result.put(vertices);
        result.position(0);
        return result;
    }

    /**
     * Same as toBuffer3 with two components per slot, 8 floats = 32 bytes.
     */
    public FloatBuffer toBuffer() {
        // OpenGL中无法使用double数据，故做转换
        float[] vertices = this.toFloatArray();
        FloatBuffer result;
        // a float is 4 bytes, therefore we multiply the number if
        // vertices with 4.
        ByteBuffer byteBuffer =
                ByteBuffer.allocateDirect(vertices.length * 4);
        // 元素在内存中的排列方式：高位字节在低位字节的前面或后面，
        // 此处使用 nativeOrder
        byteBuffer.order(ByteOrder.nativeOrder());
        result = byteBuffer.asFloatBuffer();
        result.put(vertices);
        result.position(0);
        return result;
    }

    /**
     * Converts each corner separately with Point2.toNdc, keeping slot order.
     */
    public Quad toNdc(Size viewport) {
        return new Quad(this.topLeft.toNdc(viewport),
                this.topRight.toNdc(viewport),
                this.bottomLeft.toNdc(viewport),
                this.bottomRight.toNdc(viewport)
        );
    }

    /**
     * Same as toNdc but through Point2.toTexCoord, so y is also turned to grow upward.
     */
    public Quad toTexCoord(Size viewport) {
        return new Quad(this.topLeft.toTexCoord(viewport),
                this.topRight.toTexCoord(viewport),
                this.bottomLeft.toTexCoord(viewport),
                this.bottomRight.toTexCoord(viewport)
        );
    }

    /**
     * 垂直翻转
     */
    public Quad flipVertical() {
        // Negates y about 0, not about the center: texture point (0.5, 0.25) becomes (0.5, -0.25).
        Point2 tl = new Point2(this.topLeft.x, -this.topLeft.y);
        Point2 tr = new Point2(this.topRight.x, -this.topRight.y);
        Point2 bl = new Point2(this.bottomLeft.x, -this.bottomLeft.y);
        Point2 br = new Point2(this.bottomRight.x, -this.bottomRight.y);
        return new Quad(tl, tr, bl, br);
    }

    /**
     * 水平镜像
     */
    public Quad mirrorHorizontal() {
        // The slots go round the outline as Rect2.toQuad fills them (top-right, bottom-right,
        // bottom-left, top-left), so the first and last slots and the middle two are swapped. The
        // points are copied, so the result shares no Point2 with this quad.
        return new Quad(this.bottomRight.copy(), this.bottomLeft.copy(),
                this.topRight.copy(), this.topLeft.copy());
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (null == other) {
            return false;
        }

        if (!(other instanceof Quad)) {
            return false;
        }

        Quad that = (Quad) other;
        // Compares corner by corner in slot order, so the same outline listed from a different
        // starting slot is not equal.
        result = (this.topLeft.equals(that.topLeft) && this.topRight.equals(that.topRight) && this.bottomLeft.equals(that.bottomLeft) && this.bottomRight.equals(that.bottomRight));

        return result;
    }

    @Override
    public int hashCode() {
        int result = this.topLeft.hashCode();
        result = 31 * result + this.topRight.hashCode();
        result = 31 * result + this.bottomLeft.hashCode();
        result = 31 * result + this.bottomRight.hashCode();
        return result;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Deep copy: each corner is cloned, so the copy can be edited without changing this quad.
        Quad result = (Quad) super.clone();
        result.topLeft = (Point2) topLeft.clone();
        result.topRight = (Point2) topRight.clone();
        result.bottomLeft = (Point2) bottomLeft.clone();
        result.bottomRight = (Point2) bottomRight.clone();
        return result;
    }
}
