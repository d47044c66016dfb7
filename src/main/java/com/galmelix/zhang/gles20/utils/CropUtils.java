package com.galmelix.zhang.gles20.utils;

import android.graphics.Rect;
import android.opengl.GLES20;

import com.galmelix.zhang.gles20.consts.RenderConst;

/**
 * The canvas rect of each crop ratio, and the shader program helpers of the GL engine.
 */
public class CropUtils {

    /**
     * The render canvas for a crop ratio; none keeps the picture's own size, so it has no rect.
     */
    public static Rect toRect(RenderConst.CROP_TYPE cropType) {
        if (cropType == null) {
            return null;
        }
        switch (cropType) {
            case squre:
                return RenderConst.sizeSquare;
            case rect169:
                return RenderConst.sizeLandscape;
            case rect916:
                return RenderConst.sizePortrait;
            case rect43:
                return RenderConst.sizeLandscape43;
            case rect34:
                return RenderConst.sizePortrait43;
            case rect89:
                return RenderConst.sizeSmallPortrait;
            case rect98:
                return RenderConst.sizeSmallLandscape;
            case rect23:
                return RenderConst.sizeSmallTall;
            case rect32:
                return RenderConst.sizeSmallWide;
            default:
                return null;
        }
    }

    /**
     * Throws when GL reports an error other than the one the caller expects and tolerates.
     */
    public static void checkGlError(String op, int tolerated) throws GLESException {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR && error != tolerated) {
            throw new GLESException(op + ": glError " + error);
        }
    }

    /**
     * Compiles and links the two shaders; 0 when either fails to compile or the link fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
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
            Logger.log("link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        if (source == null || source.isEmpty()) {
            return 0;
        }
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Logger.log("compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
