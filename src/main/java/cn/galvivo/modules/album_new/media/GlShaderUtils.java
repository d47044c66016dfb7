/*
 * Builds GL ES 2.0 shader programs from source text read out of app assets, and creates textures
 * with linear filtering and edge clamping. loadProgram reads both assets and passes them to
 * linkProgram, which compiles each shader with compileShader and links the pair. Each step signals
 * failure with 0, or readAsset with null, instead of throwing, and a null source makes
 * compileShader return 0. All GL calls need a current GL context on the calling thread.
 */
package cn.galvivo.modules.album_new.media;

import android.content.res.Resources;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.io.InputStream;

public class GlShaderUtils {

    public static int loadProgram(Resources res, String vertexAsset, String fragmentAsset) {
        String vs = readAsset(res, vertexAsset);
        String fs = readAsset(res, fragmentAsset);
        return linkProgram(vs, fs);
    }

    /**
     * Returns a shader handle, or 0 for a null source, failed creation or a compile error; a
     * shader that fails to compile is deleted first.
     */
    public static int compileShader(int type, String source) {
        if (source == null) return 0;
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) return 0;
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }

    /**
     * A 0 from either compile step or from program creation returns 0 at once. A link failure
     * deletes the program and also returns 0.
     */
    public static int linkProgram(String vs, String fs) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vs);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fs);
        if (fragmentShader == 0) {
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program == 0) {
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(program);
            return 0;
        }

        return program;
    }

    /**
     * Reads in 1024-byte blocks decoded with the platform default charset, returns null on any
     * exception, and turns CRLF line ends into LF.
     */
    public static String readAsset(Resources res, String name) {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream is = res.getAssets().open(name);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while (-1 != (bytesRead = is.read(buffer))) {
                sb.append(new String(buffer, 0, bytesRead));
            }
        } catch (Exception e) {
            return null;
        }
        return sb.toString().replaceAll("\\r\\n", "\n");
    }

    /**
     * true selects the external OES target used for SurfaceTexture images. The new texture is left
     * bound to its target.
     */
    public static int createTexture(boolean external) {
        int target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);

        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        return textures[0];
    }

}
