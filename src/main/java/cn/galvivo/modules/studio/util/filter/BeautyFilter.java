/*
 * Supplies the program loaded under the name "beauty" with attributes position and textureCoordIn;
 * it adds no draw method, only the program for BaseFilter.initialize to build.
 */
package cn.galvivo.modules.studio.util.filter;

import android.content.Context;

import cn.galvivo.modules.studio.util.gl.ShaderProgram;

/**
 * 美颜滤镜
 */
public class BeautyFilter extends BaseFilter {

    public BeautyFilter(Context context) {
        super(context);
    }

    @Override
    protected ShaderProgram createProgram() {
        ShaderProgram program = ShaderProgram.create(this.context, "beauty");
        program.addAttribute("position");
        program.addAttribute("textureCoordIn");
        return program;
    }
}
