/*
 * Draws an image file fitted to the canvas from its top-left corner, at a given opacity. The last
 * drawn bitmap is kept by path, and preloadImage can decode a file ahead so a later draw of that
 * path skips decoding. Erase mode and the colour filter are baked into the Paint, which is rebuilt
 * when either changes.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;

import cn.galvivo.util.ImageUtil;

public class ImageFileRenderer {

    private Paint paint;
    private Matrix matrix;
    private Bitmap cachedBitmap;
    private String cachedPath;

    private Bitmap preloadBitmap;
    private String preloadPath;

    private boolean eraseMode = false;
    private ColorFilter colorFilter = null;

    public void draw(Canvas canvas, String path, float alpha) {
        drawImageFile(canvas, path, alpha, null);
    }

    /**
     * Empty paths and alpha at or below 0 draw nothing. On a miss, the preloaded bitmap is used if
     * its path matches, else the file is decoded; the result, even null, is cached under the path.
     */
    public void drawImageFile(Canvas canvas, String path, float alpha, Matrix inputMatrix) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        if (alpha <= 0) {
            return;
        }

        Bitmap bm = null;
        if(ImageUtil.isBitmapValid(cachedBitmap) && path.equals(cachedPath)) {
            bm = cachedBitmap;
        } else {
            if(ImageUtil.isBitmapValid(preloadBitmap) && path.equals(preloadPath)) {
                bm = preloadBitmap;
            } else {
                bm = BitmapFactory.decodeFile(path);
            }
            cachedBitmap = bm;
            cachedPath = path;
        }

        //获取图片，再创建bitmap对象绘制
        if (bm != null && !bm.isRecycled()) {

            if(paint == null) {
                paint = createPaint();
            }

            // alpha runs from 0 to 1, mapped to 0 to 255.
            paint.setAlpha((int) (alpha * 255));

            if (matrix == null) {
                matrix = new Matrix();
            }

            matrix.reset();
            // The smaller ratio keeps the whole image visible: 1080x1920 on 720x720 gives
            // min(0.375, 0.667) = 0.375, covering 405x720.
            float scaler = Math.min(canvas.getHeight() * 1.0f / bm.getHeight(), canvas.getWidth() * 1.0f / bm.getWidth());
            matrix.postScale(scaler, scaler);

            canvas.drawBitmap(bm, matrix, paint);
        }
    }

    public void preloadImage(String path) {
        if(TextUtils.isEmpty(path)) {
            return;
        }

        // A valid bitmap already preloaded for this path is kept; otherwise it is replaced.
        if(path.equals(preloadPath) && ImageUtil.isBitmapValid(preloadBitmap ) ) {
            return;
        }

        preloadBitmap = BitmapFactory.decodeFile(path);
        preloadPath = path;
    }

    /**
     * Only an existing paint is rebuilt; without one, the first draw creates it with these
     * settings.
     */
    public void setEraseMode(boolean isErase) {
        eraseMode = isErase;

        if (paint != null) {
            paint = createPaint();
        }
    }

    public void setColorFilter(ColorFilter filter) {
        colorFilter = filter;

        if (paint != null) {
            paint = createPaint();
        }
    }

    private Paint createPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (eraseMode) {
            // DST_OUT clears the destination where the image is opaque, cutting its shape out of
            // what is already drawn.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }

        if (colorFilter != null) {
            paint.setColorFilter( colorFilter );
        }
        return paint;
    }
}
