package cn.galvivo.modules.av.gles;

import java.nio.FloatBuffer;

/**
 * A shape to draw: its vertex positions and the texture coordinates that go with them.
 */
public class Drawable2d {
    private static final int COORDS_PER_VERTEX = 2;
    private static final int FLOAT_SIZE = 4;

    /** Two triangles (as a strip) covering the whole viewport, texture upright. */
    private static final float[] FULL_RECTANGLE_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public enum Prefab {
        FULL_RECTANGLE
    }

    private final FloatBuffer vertexArray;
    private final FloatBuffer texCoordArray;
    private final int vertexCount;

    public Drawable2d(Prefab shape) {
        vertexArray = GlUtil.createFloatBuffer(FULL_RECTANGLE_COORDS);
        texCoordArray = GlUtil.createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);
        vertexCount = FULL_RECTANGLE_COORDS.length / COORDS_PER_VERTEX;
    }

    public FloatBuffer getVertexArray() {
        return vertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return texCoordArray;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int getVertexStride() {
        return COORDS_PER_VERTEX * FLOAT_SIZE;
    }

    public int getTexCoordStride() {
        return COORDS_PER_VERTEX * FLOAT_SIZE;
    }

    public int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }
}
