/*
 * Draws a bitmap onto a GL TextureView surface through a low-resolution, shifted and blurred
 * offscreen pipeline. The view calls onCreate to set up the FrameDrawer, onEglReady to ask for a
 * first frame once a bitmap is set, onDrawFrame for each frame, and onDestroy to tear the drawer
 * down. onDrawFrame works out where the bitmap lands on screen and which part of it is used,
 * shrinks that part to a small buffer, and runs four passes that alternate between two
 * framebuffers. The last pass scales the result back up into the on-screen rect.
 */
package cn.galvivo.ui.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import cn.galvivo.modules.studio.util.gl.BitmapSource;
import cn.galvivo.modules.studio.util.gl.FrameDrawer;
import cn.galvivo.modules.studio.util.gl.Framebuffer;
import cn.galvivo.modules.studio.util.gl.egl.EglReadyCallback;
import cn.galvivo.modules.studio.util.geometry.Quad;
import cn.galvivo.modules.studio.util.geometry.Rect2;
import cn.galvivo.modules.studio.util.geometry.Size;

public class BitmapRenderer implements TextureView.Renderer {
    /**
     * Read on each draw; while null, onEglReady does not request a render and onDrawFrame returns
     * without drawing.
     */
    private Bitmap bitmap;
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    public int fitMode = 0; // 0 stretch, 1 aspect fit, 2 aspect fill
    public int backgroundColor = Color.BLACK;
    public int padding = 0;
    public float scaleX = 1;
    public float scaleY = 1;
    /**
     * Divisor from the on-screen content width to the offscreen buffer width, so a larger value
     * gives smaller framebuffers and a coarser image.
     */
    public float baseSize = 8;

    @Override
    public void onEglReady(TextureView textureView, EglReadyCallback eglReadyCallback) {
        if (this.bitmap != null) {
            textureView.requestRender();
        }
    }

    @Override
    public void onDestroy(TextureView textureView, FrameDrawer frameDrawer) {
        // Frees what onCreate set up, then the drawer itself; the drawer is not usable after this.
        frameDrawer.releasePrograms();
        frameDrawer.releaseBuffers();
        frameDrawer.releaseTextures();

        frameDrawer.release();
    }

    @Override
    public void onSurfaceChanged(TextureView textureView) {

    }

    @Override
    public void onSurfaceUpdated(TextureView textureView) {

    }

    @Override
    public boolean onSurfaceDestroyed(TextureView textureView) {
        return true;
    }

    @Override
    public void onCreate(TextureView textureView, FrameDrawer frameDrawer) {
        frameDrawer.init();
        frameDrawer.initShaders();
        frameDrawer.initBuffers();
        frameDrawer.initTextures();
    }

    @Override
    public void onDrawFrame(TextureView textureView, FrameDrawer frameDrawer) {
        if (this.bitmap == null) return;

        // A new source is wrapped around the bitmap on every frame and released at the end of
        // onDrawFrame.
        BitmapSource source = BitmapSource.fromBitmap(this.bitmap);
        Size size = new Size(textureView.getSurfaceWidth(), textureView.getSurfaceHeight());

        // content rect
        Size bitmapSize = new Size(source.getWidth(), source.getHeight());
        Rect2 viewRect = new Rect2(0, 0, size.width, size.height);
        Rect2 rect = new Rect2(0, 0, bitmapSize.width, bitmapSize.height);

        // viewRect is where the image lands on the surface and rect is the part of the bitmap that
        // is sampled; stretch keeps both at full size.
        switch (fitMode) {
            case 0:
            {
                break;
            }
            case 1: // aspect fit
            {
                // Aspect fit shrinks the on-screen rect on one axis and centres it. For example, a
                // 200x400 bitmap (ratio 0.5) on a 300x300 surface (ratio 1) takes this branch:
                // width 0.5*300 = 150 at x = (300-150)/2 = 75.
                if (bitmapSize.width / bitmapSize.height < size.width / size.height) {
                    viewRect.size.width = bitmapSize.width / bitmapSize.height * size.height;
                    viewRect.origin.x = (size.width - viewRect.size.width)/2;
                }
                else {
                    viewRect.size.height = bitmapSize.height / bitmapSize.width * size.width;
                    viewRect.origin.y = (size.height - viewRect.size.height)/2;
                }
                break;
            }
            case 2:
            {
                // Aspect fill crops the bitmap instead. For example, a 400x200 bitmap on a 300x300
                // surface takes the else branch: the crop is 300/300*200 = 200 wide at x =
                // (400-200)/2 = 100, and it fills the whole surface.
                if (bitmapSize.width / bitmapSize.height < size.width / size.height) {
                    rect.size.height = size.height / size.width * bitmapSize.width;
                    rect.origin.y = (bitmapSize.height - rect.size.height)/2;
                }
                else {
                    rect.size.width = size.width / size.height * bitmapSize.height;
                    rect.origin.x = (bitmapSize.width - rect.size.width)/2;
                }
                break;
            }
        }

        // 反向分辨率缩放
        float resScale = (float) (viewRect.size.width / rect.size.width);
        float minRes = baseSize;
        // After the division below, the crop width equals viewRect width / baseSize. For example,
        // a 300-wide viewRect and a 600-wide crop give resScale 0.5 and finalResScale 8/0.5 = 16,
        // so the crop becomes 600/16 = 37.5.
        float finalResScale = minRes / resScale;
        // The bitmap size is divided by the same factor as the crop, so the texture coordinates
        // built from them later stay the same; only the buffer size changes.
        bitmapSize.width /= finalResScale;
        bitmapSize.height /= finalResScale;
        rect.origin.x /= finalResScale;
        rect.origin.y /= finalResScale;
        rect.size.width /= finalResScale;
        rect.size.height /= finalResScale;

        // Converts scaleX and scaleY pixels into texture-coordinate units of the small buffer. For
        // example, scaleX 1 over a 37.5-wide crop shifts by about 0.027.
        float shiftX = (float) (scaleX / rect.size.width);
        float shiftY = (float) (scaleY / rect.size.height);

        // fbo
        // 取一部分clip出来render
        int w = (int) rect.size.width;
        int h = (int) rect.size.height;
        Rect2 doubleRect = new Rect2(0, 0, w, h);
        Size renderSize = new Size(w, h);

        Quad vertexQuad = doubleRect.toQuad().toNdc(renderSize);
        Quad texQuad = doubleRect.toQuad().toTexCoord(renderSize);

        // input
        Quad bitmapQuad = rect.toQuad().toTexCoord(bitmapSize);

        // fbo
        Framebuffer fb0 = new Framebuffer();
        fb0.setSize(w, h);
        Framebuffer fb1 = new Framebuffer();
        fb1.setSize(w, h);

        // 底层render

        // render to fbo
        fb0.bind();
        frameDrawer.clear(this.backgroundColor);
        // viewport
        GLES20.glViewport(0,0,w,h);
        // draw bitmap
        frameDrawer.drawSource(source, bitmapQuad, vertexQuad, 0.8f);
        // unbind
        fb0.unbind();

        // 右移
        fb1.bind();
        frameDrawer.clear(this.backgroundColor);
        GLES20.glViewport(0, 0, w, h);
        frameDrawer.drawShifted(fb0.getTexture(), texQuad, vertexQuad, shiftX, 0);
        fb1.unbind();

        // 上移
        fb0.bind();
        frameDrawer.clear(this.backgroundColor);
        GLES20.glViewport(0, 0, w, h);
        frameDrawer.drawShifted(fb1.getTexture(), texQuad, vertexQuad, 0, shiftY);
        fb0.unbind();

        // 模糊
        fb1.bind();
        frameDrawer.clear(this.backgroundColor);
        GLES20.glViewport(0, 0, w, h);
        frameDrawer.drawBlurred(fb0.getTexture(), texQuad, vertexQuad, 0.6f);
        fb1.unbind();

        // 顶层render

        // clear
        frameDrawer.clear(this.backgroundColor);
        // Restores the full surface viewport after the small offscreen passes.
        GLES20.glViewport(0,0, textureView.getSurfaceWidth(), textureView.getSurfaceHeight());

        // draw
        Quad viewVertexQuad = viewRect.toQuad().toNdc(size);
        // Stretches the small blurred buffer back up into the on-screen rect from the fit step.
        frameDrawer.drawTexture(fb1.getTexture(), texQuad, viewVertexQuad, padding);

        // release
        fb0.release();
        fb1.release();
        source.release();
    }
}
