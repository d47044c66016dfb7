/*
 * Extends the filter renderer with one GL program built on first use, caching its position,
 * texture-coordinate and MVP-matrix locations after the first successful build. Subclasses call
 * initShaders before drawing, so the parent setup runs first and then the program exists.
 */
package com.galmelix.zhang.gles20.shader;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.galmelix.zhang.gles20.parent.InstagramFilterRenderer;
import com.galmelix.zhang.gles20.utils.GLESException;

public abstract class ShaderRenderer extends InstagramFilterRenderer {
    private int program;
    private int mvpMatrixHandle;
    private int positionHandle;
    private int texCoordHandle;
    /**
     * Each matrix array holds 16 floats, one 4x4 matrix.
     */
    private float[] projectionMatrix;
    private float[] viewMatrix;
    private float[] modelMatrix;
    private float[] mvpMatrix;

    public ShaderRenderer(Context context, Rect viewport) {
        super(context, viewport);
        projectionMatrix = new float[16];
        viewMatrix = new float[16];
        modelMatrix = new float[16];
        mvpMatrix = new float[16];
    }

    @Override
    protected void initShaders() throws GLESException {
        super.initShaders();
        initProgram();
    }

    private void initProgram() {
        try {
            if (program == 0) {
                program = createProgram("", "");
                positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
                texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
                mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            }
        } catch (GLESException e) {
            e.printStackTrace();
        }
    }
}
