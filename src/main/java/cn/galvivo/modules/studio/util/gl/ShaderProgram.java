package cn.galvivo.modules.studio.util.gl;

import android.content.Context;
import android.opengl.GLES20;

import cn.galvivo.modules.album_new.media.GlShaderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A GL program built from the shader assets named by the filter: "shaders/&lt;name&gt;.vsh" (or the
 * shared "shaders/default.vsh" when the filter has no vertex shader of its own) and
 * "shaders/&lt;name&gt;.fsh". The sources are read at create; compiling and linking wait for
 * initialize, which must run on the GL thread.
 */
public class ShaderProgram {
    private final String vertexSource;
    private final String fragmentSource;
    private final List<String> attributes = new ArrayList<>();
    private final Map<String, Integer> locations = new HashMap<>();
    private int programId;

    private ShaderProgram(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public static ShaderProgram create(Context context, String name) {
        String vertex = GlShaderUtils.readAsset(context.getResources(), "shaders/" + name + ".vsh");
        if (vertex == null) {
            vertex = GlShaderUtils.readAsset(context.getResources(), "shaders/default.vsh");
        }
        return new ShaderProgram(vertex, GlShaderUtils.readAsset(context.getResources(), "shaders/" + name + ".fsh"));
    }

    /**
     * Attributes are bound to their index in the order added, before the program is linked.
     */
    public void addAttribute(String name) {
        attributes.add(name);
    }

    public boolean isInitialized() {
        return programId != 0;
    }

    public void initialize() {
        programId = GlShaderUtils.linkProgram(vertexSource, fragmentSource);
        if (programId == 0) {
            throw new IllegalStateException("shader program failed to build");
        }
        for (int i = 0; i < attributes.size(); i++) {
            GLES20.glBindAttribLocation(programId, i, attributes.get(i));
        }
        GLES20.glLinkProgram(programId);
        locations.clear();
    }

    public void use() {
        GLES20.glUseProgram(programId);
    }

    public int getAttributeLocation(String name) {
        int index = attributes.indexOf(name);
        return index >= 0 ? index : GLES20.glGetAttribLocation(programId, name);
    }

    public int getUniformLocation(String name) {
        Integer location = locations.get(name);
        if (location == null) {
            location = GLES20.glGetUniformLocation(programId, name);
            locations.put(name, location);
        }
        return location;
    }

    public void release() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
        locations.clear();
    }
}
