/*
 * Draws one textured quad with the program loaded as "saturation", passing a per-call factor as a
 * uniform. initialize must have run on the GL thread before draw, which uses the program it
 * builds.
 */
package cn.galvivo.modules.studio.util.filter;

import android.content.Context;
import android.opengl.GLES20;

import cn.galvivo.modules.studio.util.gl.BitmapSource;
import cn.galvivo.modules.studio.util.gl.ShaderProgram;
import cn.galvivo.modules.studio.util.geometry.Quad;

/**
 * 饱和度滤镜
 */
public class SaturationFilter extends BaseFilter {
    public SaturationFilter(Context context) {
        super(context);
    }

    @Override
    protected ShaderProgram createProgram() {
        ShaderProgram program = ShaderProgram.create(this.context, "saturation");
        program.addAttribute("position");
        program.addAttribute("textureCoordIn");
        return program;
    }

    /**
     * Positions use three components from toBuffer3 and texture coordinates use two. A texture
     * marked mirrored gets its texture coordinates mirrored horizontally. saturationFactor is
     * passed unchecked.
     */
    public void draw(BitmapSource texture, Quad rect, Quad vertex, float saturationFactor) {
        this.program.use();
        int position = this.program.getAttributeLocation("position");
        int textureCoordIn = this.program.getAttributeLocation("textureCoordIn");
        int sTexture = this.program.getUniformLocation("texture");
        // The uniform is named "saturation" in the shader, not after the parameter.
        int saturationLoc = this.program.getUniformLocation("saturation");

        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(textureCoordIn);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, vertex.toBuffer3());
        GLES20.glVertexAttribPointer(textureCoordIn, 2, GLES20.GL_FLOAT, false, 0, (texture.isMirrored() ? rect.mirrorHorizontal() : rect).toBuffer());

        GLES20.glUniform1f(saturationLoc, saturationFactor);

        // Texture unit 0 is bound and the sampler uniform is set to match it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GLES20.glUniform1i(sTexture, 0);
        this.drawElements();
        // Unbinding and disabling the arrays leaves no state behind for the next draw.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoordIn);
    }
}
