package cn.galvivo.modules.studio.util.gl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import cn.galvivo.modules.studio.util.filter.BaseFilter;
import cn.galvivo.modules.studio.util.filter.CoverFilter;
import cn.galvivo.modules.studio.util.filter.GaussianBlurFilter;
import cn.galvivo.modules.studio.util.filter.LuminanceRangeFilter;
import cn.galvivo.modules.studio.util.filter.SaturationFilter;
import cn.galvivo.modules.studio.util.filter.SurfaceTextureFilter;
import cn.galvivo.modules.studio.util.geometry.Quad;

/**
 * Draws textures through the studio filters on the current GL context: a source through the
 * saturation filter, one blur pass (a texel shift along x or y) through the gaussian filter, the
 * luminance range reduction, a texture with a colour cover, and a camera SurfaceTexture. The
 * programs are built on the GL thread (initShaders / createPrograms) and released there.
 */
public class FrameDrawer {
    private final SaturationFilter saturationFilter;
    private final GaussianBlurFilter blurFilter;
    private final LuminanceRangeFilter luminanceFilter;
    private final CoverFilter coverFilter;
    private final SurfaceTextureFilter surfaceTextureFilter;
    private final BaseFilter[] filters;
    private int clearColor = Color.BLACK;

    public FrameDrawer(Context context) {
        saturationFilter = new SaturationFilter(context);
        blurFilter = new GaussianBlurFilter(context);
        luminanceFilter = new LuminanceRangeFilter(context);
        coverFilter = new CoverFilter(context);
        surfaceTextureFilter = new SurfaceTextureFilter(context);
        filters = new BaseFilter[]{saturationFilter, blurFilter, luminanceFilter, coverFilter, surfaceTextureFilter};
    }

    /**
     * GL state for 2D drawing: no depth test, blending of premultiplied colours.
     */
    public void init() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    public void initShaders() {
        createPrograms();
    }

    public void createPrograms() {
        for (BaseFilter filter : filters) {
            filter.initialize();
        }
    }

    /**
     * The filters stream their quads from client memory and the textures belong to their
     * callers, so there are no buffer objects or textures of the drawer's own to make or free.
     */
    public void initBuffers() {
    }

    public void createBuffers() {
    }

    public void initTextures() {
    }

    public void releaseBuffers() {
    }

    public void releaseTextures() {
    }

    public void releasePrograms() {
        for (BaseFilter filter : filters) {
            filter.release();
        }
    }

    public void release() {
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void setClearColor(int color) {
        clearColor = color;
    }

    public void clear(int color) {
        setClearColor(color);
        GLES20.glClearColor(Color.red(clearColor) / 255f, Color.green(clearColor) / 255f,
                Color.blue(clearColor) / 255f, Color.alpha(clearColor) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public void drawSource(BitmapSource source, Quad texture, Quad vertex, float saturation) {
        saturationFilter.draw(source, texture, vertex, saturation);
    }

    public void drawShifted(BitmapSource source, Quad texture, Quad vertex, float shiftX, float shiftY) {
        blurFilter.draw(source, texture, vertex, shiftX, shiftY);
    }

    public void drawBlurred(BitmapSource source, Quad texture, Quad vertex, float rangeReduction) {
        luminanceFilter.draw(source, texture, vertex, rangeReduction);
    }

    public void drawTexture(BitmapSource source, Quad texture, Quad vertex, int coverColor) {
        coverFilter.draw(source, texture, vertex, coverColor);
    }

    public void drawTexture(SurfaceTexture surfaceTexture, int textureId, Quad texture, Quad vertex) {
        surfaceTextureFilter.draw(surfaceTexture, textureId, texture, vertex);
    }
}
