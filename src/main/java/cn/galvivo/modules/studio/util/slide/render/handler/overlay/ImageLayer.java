/*
 * Draws frames of an image source held in a SlideImageHolder onto a canvas, using a Paint built on
 * first use and a center-crop Matrix. Callers set the source with setFilePath and setRelativePath,
 * then call drawFrame or drawWithAlpha, which both go through draw. Erase mode and the color
 * filter are kept in fields and applied whenever the Paint is built.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import cn.galvivo.modules.studio.util.slide.render.image.SlideImageHolder;
import cn.galvivo.util.ImageUtil;

public class ImageLayer {
    private SlideImageHolder src;

    private Paint paint;
    private boolean eraseMode = false;
    private ColorFilter colorFilter = null;
    /**
     * Center-crop transform for the current source, computed from the first bitmap drawn and the
     * canvas size, and cleared when setFilePath changes the source.
     */
    private Matrix matrix;

    public ImageLayer() {
        src = new SlideImageHolder();
    }

    public boolean draw(Canvas c, float alpha, int frameIndex) {
        // At zero or negative alpha nothing is drawn, yet true is returned; false means only that
        // no bitmap was available for the frame.
        if (alpha <= 0)
            return true;

        Bitmap b = src.getBitmap(frameIndex);
        if (b == null) {
            return false;
        } else {
            drawBitmap(c, b, alpha);
            return true;
        }
    }

    private void drawBitmap(Canvas c, Bitmap b, float alpha) {
        if (paint == null) {
            createPaint();
        }
        // Alpha in 0..1 maps to 0..255 by truncation, e.g. 0.5 gives 127.
        paint.setAlpha((int) (alpha * 255));

        if (matrix == null) {
            matrix = ImageUtil.INS.getCenterCropMatrix(b, c.getWidth(), c.getHeight());
        }
        c.drawBitmap(b, matrix, paint);
    }

    public boolean drawWithAlpha(Canvas c, float alpha) {
        return draw(c, alpha, -1);
    }

    public boolean drawFrame(Canvas c, int frameIndex) {
        return draw(c, 1.0f, frameIndex);
    }

    public void setFilePath(String filePath) {
        src.setSource(filePath);
        matrix = null;
    }

    @Override
    public void finalize() throws Throwable {
        src = null;
        super.finalize();
    }

    public String getPath() {
        return src.getPath();
    }

    public void setRelativePath(String relativePath) {
        src.setPath(relativePath);
    }

    // 预缓存下一个图片
    public void setAssetPath(String assetPath) {
        src.setSourceQuietly(assetPath);
    }

    /**
     * If the Paint already exists it is rebuilt so the change applies on the next draw; otherwise
     * createPaint picks it up on first use.
     */
    public void setEraseMode(boolean eraseMode) {
        this.eraseMode = eraseMode;
        if (paint != null) {
            createPaint();
        }
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        if (paint != null) {
            createPaint();
        }
    }

    private Paint createPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        if (eraseMode) {
            // DST_OUT removes destination pixels wherever this bitmap is opaque, so the layer
            // erases what was drawn before it instead of painting over it.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        if (colorFilter != null) {
            paint.setColorFilter(colorFilter);
        }
        return paint;
    }

    public void setSourceFlag(boolean flag) {
        src.setActive(flag);
    }
}
