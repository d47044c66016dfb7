/*
 * Draws one quad sampled from an external OES texture, such as one fed by a SurfaceTexture. It
 * also applies the transform matrix the SurfaceTexture reports for its current image. initialize
 * must have run on the GL thread first.
 */
package cn.galvivo.modules.studio.util.filter;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import cn.galvivo.modules.studio.util.gl.ShaderProgram;
import cn.galvivo.modules.studio.util.geometry.Quad;

/**
 * surface texture 滤镜
 */
public class SurfaceTextureFilter extends BaseFilter {

    public SurfaceTextureFilter(Context context) {
        super(context);
    }

    @Override
    protected ShaderProgram createProgram() {
        ShaderProgram program = ShaderProgram.create(this.context, "surfaceTexture");
        program.addAttribute("position");
        program.addAttribute("textureCoordIn");
        return program;
    }

    public void draw(SurfaceTexture surfaceTexture, int textureId, Quad texture, Quad vertex) {
        // The matrix arrives as 16 floats and is uploaded as-is with transpose false.
        float[] transformMatrix = new float[16];
        surfaceTexture.getTransformMatrix(transformMatrix);
        this.program.use();
        int position = this.program.getAttributeLocation("position");
        int textureCoordIn = this.program.getAttributeLocation("textureCoordIn");
        int sTexture = this.program.getUniformLocation("texture");
        int textureTransform = this.program.getUniformLocation("textureTransform");

        GLES20.glEnableVertexAttribArray(position);
        // Unlike the other filters, positions take two components per vertex from toBuffer, so
        // there is no z.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertex.toBuffer());

        // There is no glActiveTexture call here, and the sampler is set to unit 0. This relies on
        // unit 0 being active, as the other filters leave it.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(sTexture, 0);

        GLES20.glEnableVertexAttribArray(textureCoordIn);
        GLES20.glVertexAttribPointer(textureCoordIn, 2, GLES20.GL_FLOAT, false, 0, texture.toBuffer());
        GLES20.glUniformMatrix4fv(textureTransform, 1, false, transformMatrix, 0);

        this.drawElements();
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoordIn);
    }
}
