/*
 * Shows the procedure's thumbnail turning while preparation runs in the background: PrepareState
 * switches here and, when a thumbnail exists, turns on continuous rendering so draw() runs on each
 * GL frame. Each draw maps the bitmap's centered corners through a growing rotation, hands them to
 * a TextureRenderer, then sleeps to hold the frame rate. stop() only sets the shared aborted flag,
 * which the preparing thread checks between its steps.
 */
package com.galmelix.zhang.gles20.parent.state;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.render2.TextureRenderer;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.Logger;

public class ImageState extends PlaybackState {
    /**
     * Created lazily inside draw, so it is built on the GL thread where the context is current.
     */
    private TextureRenderer bitmapRenderer;
    /**
     * Degrees, advanced by 5 on each draw and never reset here, so the image keeps turning across
     * calls.
     */
    private int rotation = 0;

    public ImageState(PlaybackController controller, PlaybackContext shared) {
        super(controller, shared);
    }

    @Override
    public boolean stop() {
        Logger.log("stop " + getClass().getSimpleName());
        // The preparing thread sees this at its next check and goes through FailState; returning
        // true makes waitForStop poll until PrepareState is reached.
        shared.aborted = true;
        return true;
    }

    @Override
    public void draw() {
        Logger.log("draw " + getClass().getSimpleName());
        Bitmap bitmap = shared.procedure.getThumbnail();
        if (bitmap == null) {
            return;
        }
        long startTime = System.currentTimeMillis();
        if (bitmapRenderer == null) {
            bitmapRenderer = new TextureRenderer(shared.context, shared.viewport);
        }
        try {
            // Corners of the bitmap centered in the viewport, in the order left-top, left-bottom,
            // right-top, right-bottom; integer division happens before the float conversion. E.g.
            // a 1080x1920 viewport and a 400x400 bitmap give x from 340 to 740 and y from 760 to
            // 1160.
            float x0 = (shared.viewport.width() - bitmap.getWidth()) / 2;
            float y0 = (shared.viewport.height() - bitmap.getHeight()) / 2;
            float x1 = (shared.viewport.width() - bitmap.getWidth()) / 2;
            float y1 = (shared.viewport.height() + bitmap.getHeight()) / 2;
            float x2 = (shared.viewport.width() + bitmap.getWidth()) / 2;
            float y2 = (shared.viewport.height() - bitmap.getHeight()) / 2;
            float x3 = (shared.viewport.width() + bitmap.getWidth()) / 2;
            float y3 = (shared.viewport.height() + bitmap.getHeight()) / 2;

            float[] src = {x0, y0, x1, y1, x2, y2, x3, y3};
            Matrix matrix = new Matrix();
            // Rotating about the viewport center makes the quad spin in place instead of orbiting.
            matrix.postRotate(rotation, shared.viewport.width() / 2, shared.viewport.height() / 2);
            float[] dst = new float[8];
            matrix.mapPoints(dst, src);
            CropParams2 params = new CropParams2(
                    new PointF(dst[0], dst[1]),
                    new PointF(dst[2], dst[3]),
                    new PointF(dst[4], dst[5]),
                    new PointF(dst[6], dst[7]));
            bitmapRenderer.render(bitmap, shared.viewport, params);
        } catch (GLESException e) {
            // A render failure is only logged, so the rotation still advances and the frame pacing
            // below still applies.
            e.printStackTrace();
        }
        rotation += 5;
        long cost = System.currentTimeMillis() - startTime;
        Logger.log("draw cost: " + cost + " ms");
        // Frame budget in ms: at 25 fps it is 40, so a 12 ms draw sleeps 28 ms. A frameRate of 0
        // makes this division throw ArithmeticException.
        long interval = 1000 / shared.frameRate;
        if (cost < interval) {
            try {
                Thread.sleep(interval - cost);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
