/*
 * Draws one textured quad with the program loaded as "gaussian_blur", passing two per-call offsets
 * as uniforms. initialize must have run on the GL thread before draw, which uses the program it
 * builds.
 */
package cn.galvivo.modules.studio.util.filter;

import android.content.Context;
import android.opengl.GLES20;

import cn.galvivo.modules.studio.util.gl.BitmapSource;
import cn.galvivo.modules.studio.util.gl.ShaderProgram;
import cn.galvivo.modules.studio.util.geometry.Quad;

/**
 * 高斯模糊滤镜
 */
public class GaussianBlurFilter extends BaseFilter {
    public GaussianBlurFilter(Context context) {
        super(context);
    }

    @Override
    protected ShaderProgram createProgram() {
        ShaderProgram program = ShaderProgram.create(this.context, "gaussian_blur");
        program.addAttribute("position");
        program.addAttribute("textureCoordIn");
        return program;
    }

    /**
     * Positions use three components from toBuffer3 and texture coordinates use two. A texture
     * marked mirrored gets its texture coordinates mirrored horizontally. Both offsets go to the
     * shader unchanged, with no range check here.
     */
    public void draw(BitmapSource texture, Quad rect, Quad vertex, float texelWidthOffset, float texelHeightOffset) {
        this.program.use();
        int position = this.program.getAttributeLocation("position");
        int textureCoordIn = this.program.getAttributeLocation("textureCoordIn");
        int sTexture = this.program.getUniformLocation("texture");
        int texelWidthOffsetLoc = this.program.getUniformLocation("texelWidthOffset");
        int texelHeightOffsetLoc = this.program.getUniformLocation("texelHeightOffset");

        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(textureCoordIn);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, vertex.toBuffer3());
        GLES20.glVertexAttribPointer(textureCoordIn, 2, GLES20.GL_FLOAT, false, 0, (texture.isMirrored() ? rect.mirrorHorizontal() : rect).toBuffer());

        GLES20.glUniform1f(texelWidthOffsetLoc, texelWidthOffset);
        GLES20.glUniform1f(texelHeightOffsetLoc, texelHeightOffset);

        // Texture unit 0 is bound and the sampler uniform is set to match it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GLES20.glUniform1i(sTexture, 0);
        this.drawElements();
        // Unbinding and disabling the attribute arrays afterwards leaves no state behind for the
        // next draw.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoordIn);
    }
}
