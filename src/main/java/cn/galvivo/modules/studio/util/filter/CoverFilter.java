/*
 * Draws one textured quad with the program loaded as "cover", plus a color uniform given per call.
 * initialize must have run on the GL thread first, because draw uses the program it builds.
 */
package cn.galvivo.modules.studio.util.filter;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import cn.galvivo.modules.studio.util.gl.BitmapSource;
import cn.galvivo.modules.studio.util.gl.ShaderProgram;
import cn.galvivo.modules.studio.util.geometry.Quad;

/**
 * 封面滤镜
 */
public class CoverFilter extends BaseFilter {

    public CoverFilter(Context context) {
        super(context);
    }

    @Override
    protected ShaderProgram createProgram() {
        ShaderProgram program = ShaderProgram.create(this.context, "cover");
        program.addAttribute("position");
        program.addAttribute("textureCoordIn");
        return program;
    }

    public void draw(BitmapSource texture, Quad rect, Quad vertex, int color) {

        this.program.use();
        int position = this.program.getAttributeLocation("position");
        int textureCoordIn = this.program.getAttributeLocation("textureCoordIn");
        int sTexture = this.program.getUniformLocation("texture");
        int colorLoc = this.program.getUniformLocation("color");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(textureCoordIn);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, vertex.toBuffer3());
        // A texture marked mirrored gets its texture coordinates mirrored horizontally; the vertex
        // positions stay as given.
        GLES20.glVertexAttribPointer(textureCoordIn, 2, GLES20.GL_FLOAT, false, 0, (texture.isMirrored() ? rect.mirrorHorizontal() : rect).toBuffer());

        // Splits the packed ARGB int into RGBA floats in 0..1, e.g. 0x80FF0000 gives (1, 0, 0,
        // 128/255 ≈ 0.502); casting to float first keeps the division from truncating to 0.
        GLES20.glUniform4fv(colorLoc, 1, new float[]{(float) Color.red(color) / 255, (float) Color.green(color) / 255, (float) Color.blue(color) / 255, (float) Color.alpha(color) / 255}, 0);
        // The sampler uniform is set to 0 to match texture unit 0 bound here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GLES20.glUniform1i(sTexture, 0);
        this.drawElements();
        // Unbinding the texture and disabling the arrays leaves no state behind for the next
        // filter.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoordIn);
    }
}
