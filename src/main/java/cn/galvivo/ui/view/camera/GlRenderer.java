/*
 * Draws the camera's external texture for CameraTextureView: onto the display with a centred
 * aspect-fit crop, and into the recorder at the upright preview size. onAttach creates the
 * FrameDrawer, onStart builds the GL programs, buffers and every quad from the current sizes, and
 * releaseRenderer frees them. When its own recording flag is set and a BeautyItemLoader is
 * present, preview frames with CPU bytes go through the loader, and the resulting texture is drawn
 * with the SurfaceTexture transform; renderRecording then reuses that texture. Otherwise both
 * targets draw the camera texture through the FrameDrawer.
 */
package cn.galvivo.ui.view.camera;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import cn.galvivo.modules.av.gles.Texture2dProgram;
import cn.galvivo.modules.av.gles.TextureDrawer;
import cn.galvivo.modules.av.media.BeautyItemLoader;
import cn.galvivo.modules.av.media.BeautyRendererBase;
import cn.galvivo.modules.studio.util.gl.FrameDrawer;
import cn.galvivo.modules.studio.util.gl.Framebuffer;
import cn.galvivo.modules.studio.util.geometry.Quad;
import cn.galvivo.modules.studio.util.geometry.Rect2;
import cn.galvivo.modules.studio.util.geometry.Size;

public class GlRenderer implements CameraTextureView.TextureRenderer {
    public interface Listener {
        void onRendererReady(GlRenderer context);

        void onRendererReleased(GlRenderer context);
    }

    /**
     * This flag is separate from CameraTextureView's recording state, and only this one selects
     * the beauty-processing path.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRecording() {
        return this.recording;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    private Size createPreviewSize(CameraTextureView context) {
        // Uses the swapped, upright preview size.
        return new Size(context.getCameraPreviewWidth(),
                context.getCameraPreviewHeight());
    }

    private Size createDisplaySize(CameraTextureView context) {
        return new Size(getWidth(context), getHeight(context));
    }

    // crops the preview to the aspect ratio of the display
    private Quad createFitQuad(CameraTextureView context, Size displaySize,
                               Size previewSize) {
        // For example, a 1080x2160 surface with a 720x1280 preview is relatively narrower, so the
        // else branch keeps height 1280, takes width 1280*1080/2160 = 640 and centres it at x =
        // (720-640)/2 = 40. The rectangle is then expressed in the preview's texture coordinates.
        Rect2 rect = new Rect2(0, 0, 0, 0);
        double displayRatio = displaySize.width / displaySize.height;
        double previewRatio = 1.0 * previewSize.width / previewSize.height;
        // A relatively wider display keeps the full preview width and trims equal amounts from top
        // and bottom.
        if (displayRatio > previewRatio) {
            rect.size.width = previewSize.width;
            rect.size.height = rect.size.width * displaySize.height
                    / displaySize.width;
            rect.origin.x = 0;
            rect.origin.y = (previewSize.height - rect.size.height) / 2;
        } else {
            rect.size.height = previewSize.height;
            rect.size.width = rect.size.height * displaySize.width
                    / displaySize.height;
            rect.origin.x = (previewSize.width - rect.size.width) / 2;
            rect.origin.y = 0;
        }
        return rect.toQuad().toTexCoord(previewSize);
    }

    private Quad createNdcQuad(CameraTextureView context, Size displaySize) {
        // Spans the whole target, so the drawing fills the viewport.
        return new Rect2(0, 0, displaySize.width, displaySize.height).toQuad()
                .toNdc(displaySize);
    }

    private Quad createPreviewNdcQuad(CameraTextureView context,
                                      Size previewSize) {
        return new Rect2(0, 0, previewSize.width, previewSize.height).toQuad()
                .toNdc(previewSize);
    }

    private Quad createPreviewTexQuad(CameraTextureView context,
                                      Size previewSize) {
        return new Rect2(0, 0, previewSize.width, previewSize.height).toQuad()
                .toTexCoord(previewSize);
    }

    private Quad createDisplayNdcQuad(CameraTextureView context,
                                      Size displaySize) {
        return new Rect2(0, 0, displaySize.width, displaySize.height).toQuad()
                .toNdc(displaySize);
    }

    private Quad createDisplayTexQuad(CameraTextureView context,
                                      Size displaySize) {
        return new Rect2(0, 0, displaySize.width, displaySize.height).toQuad()
                .toTexCoord(displaySize);
    }

    @Override
    public int getWidth(CameraTextureView context) {
        // CameraTextureView.startRecording sizes the video encoder with these dimensions, and
        // renderRecording sets its viewport to them.
        return context.getCameraPreviewWidth();
    }

    @Override
    public int getHeight(CameraTextureView context) {
        return context.getCameraPreviewHeight();
    }

    @Override
    public void onStart(CameraTextureView context) {
        // Runs on the render thread with the display EGL current, after onAttach has created
        // frameDrawer. Everything made here is freed in releaseRenderer.
        framebuffer.create(context.getCameraPreviewWidth(),
                context.getCameraPreviewHeight());
        frameDrawer.createPrograms();
        // releaseRenderer nulls textureDrawer, so each start builds a new one.
        if (textureDrawer == null)
            textureDrawer = new TextureDrawer(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));

        frameDrawer.createBuffers();

        if (beautyItemLoader != null)
            beautyItemLoader.onResume();
        // Quads are computed once per start, and onSizeChanged leaves them unchanged.
        surfaceSize = new Size(context.getSurfaceWidth(),
                context.getSurfaceHeight());
        surfaceFullQuad = createNdcQuad(context, surfaceSize);
        previewSize = createPreviewSize(context);
        surfaceFitQuad = createFitQuad(context, surfaceSize, previewSize);
        displaySize = createDisplaySize(context);
        displayNdcQuad = createDisplayNdcQuad(context, displaySize);
        previewNdcQuad = createPreviewNdcQuad(context, previewSize);
        previewTexQuad = createPreviewTexQuad(context, previewSize);
        displayTexQuad = createDisplayTexQuad(context, displaySize);
        frameDrawer.setClearColor(Color.BLACK);
    }

    @Override
    public void setBeautyItemLoader(BeautyItemLoader loader) {
        beautyItemLoader = loader;
    }


    @Override
    public int renderPreview(CameraTextureView context, SurfaceTexture surfaceTexture, int textureId, byte[] frameBuffer) {
        // The returned id is what CameraTextureView passes to renderRecording as
        // processedTextureId.
        if (isRecording() && beautyItemLoader != null) {
            // No preview bytes have arrived yet, so the camera texture is drawn directly with the
            // fit crop.
            if (frameBuffer == null) {
                GLES20.glViewport(0, 0, context.getSurfaceWidth(), context.getSurfaceHeight());
                frameDrawer.drawTexture(surfaceTexture, textureId, surfaceFitQuad, surfaceFullQuad);
                return textureId;
            }
            GLES20.glViewport(0, 0, context.getSurfaceWidth(), context.getSurfaceHeight());
            BeautyRendererBase.ItemData itemData = new BeautyRendererBase.ItemData();
            itemData.data = frameBuffer;
            // The beauty processor gets the unswapped camera dimensions, because the bytes are
            // laid out in camera orientation.
            itemData.width = context.getRealWidth();
            itemData.height = context.getRealHeight();
            int tid = beautyItemLoader.process(itemData, textureId);
            float[] temp = new float[16];
            // The processed texture is drawn with the camera SurfaceTexture's transform matrix
            // instead of the fit quads.
            surfaceTexture.getTransformMatrix(temp);
            textureDrawer.draw(tid, temp);
            return tid;
        } else {
            GLES20.glViewport(0, 0, context.getSurfaceWidth(), context.getSurfaceHeight());
            frameDrawer.drawTexture(surfaceTexture, textureId, surfaceFitQuad, surfaceFullQuad);
            return textureId;
        }
    }

    @Override
    public void renderRecording(CameraTextureView context, SurfaceTexture surfaceTexture, int paramTexuredId, byte[] frameBuffer, int processedTextureId) {
        // Draws at the full upright preview size with uncropped quads. In the beauty path it
        // reuses the texture that renderPreview produced for this frame instead of processing
        // again.
        if (isRecording() && beautyItemLoader != null) {
            if (frameBuffer == null) {
                GLES20.glViewport(0, 0, getWidth(context), getHeight(context));
                frameDrawer.drawTexture(surfaceTexture, paramTexuredId, displayTexQuad, displayNdcQuad);
            } else {
                GLES20.glViewport(0, 0, getWidth(context), getHeight(context));
                float[] temp = new float[16];
                surfaceTexture.getTransformMatrix(temp);
                textureDrawer.draw(processedTextureId, temp);
            }
        } else {
            GLES20.glViewport(0, 0, getWidth(context), getHeight(context));
            frameDrawer.drawTexture(surfaceTexture, paramTexuredId, displayTexQuad, displayNdcQuad);
        }
    }

    @Override
    public void releaseRenderer(CameraTextureView context,
                                boolean releaseDestroy) {
        // Runs on the render thread as it exits. releaseDestroy comes from
        // CameraTextureView.releaseOnStop and decides whether the beauty loader is destroyed or
        // only paused.
        framebuffer.release();
        if (textureDrawer != null) {
            textureDrawer.release(true);
            textureDrawer = null;
        }

        if (beautyItemLoader != null) {
            if (releaseDestroy)
                beautyItemLoader.release();
            else
                beautyItemLoader.onPause();
        }
        frameDrawer.releaseBuffers();
        frameDrawer.releasePrograms();
        // Nulling the geometry means onStart must run again before the next render.
        surfaceSize = null;
        surfaceFullQuad = null;
        surfaceFitQuad = null;
        previewSize = null;
        previewTexQuad = null;
        previewNdcQuad = null;
        displaySize = null;
        displayTexQuad = null;
        displayNdcQuad = null;
    }

    @Override
    public void onUpdate(CameraTextureView context) {
    }

    @Override
    public boolean onDetach(CameraTextureView context) {
        // Returning true lets CameraTextureView report that the TextureView may release its
        // SurfaceTexture.
        if (listener != null)
            listener.onRendererReleased(this);
        return true;
    }

    @Override
    public void onAttach(CameraTextureView context) {
        // frameDrawer is created once and kept across stops; only its buffers and programs are
        // released between starts.
        if (frameDrawer == null)
            frameDrawer = new FrameDrawer(context.getContext());
        if (listener != null)
            listener.onRendererReady(this);
    }

    @Override
    public void onSizeChanged(CameraTextureView context) {
    }
    private Listener listener;
    private FrameDrawer frameDrawer;
    private TextureDrawer textureDrawer;
    private BeautyItemLoader beautyItemLoader;
    private Size displaySize;
    private Quad displayTexQuad;
    private Quad displayNdcQuad;
    private Size surfaceSize;
    private Quad surfaceFullQuad;
    private Quad surfaceFitQuad;
    private Size previewSize;
    private Quad previewTexQuad;
    private Quad previewNdcQuad;
    private boolean recording = false;
    private Framebuffer framebuffer = new Framebuffer();

    public float factorA = 0.5f;
    public float factorB = 0.5f;
    public float factorC = 0.5f;
}
