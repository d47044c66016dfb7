/*
 * Supplies the program loaded under the name "texture" with attributes position and
 * textureCoordIn; it adds no draw method, only the program for BaseFilter.initialize to build.
 */
package cn.galvivo.modules.studio.util.filter;

import android.content.Context;

import cn.galvivo.modules.studio.util.gl.ShaderProgram;

/**
 * 贴图滤镜
 */
public class TextureFilter extends BaseFilter {
    public TextureFilter(Context context) {
        super(context);
    }

    @Override
    protected ShaderProgram createProgram() {
        ShaderProgram program = ShaderProgram.create(this.context, "texture");
        program.addAttribute("position");
        program.addAttribute("textureCoordIn");
        return program;
    }
}
