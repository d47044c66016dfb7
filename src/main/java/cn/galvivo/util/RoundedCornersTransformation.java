/*
 * A Glide BitmapTransformation that redraws an image with rounded corners of a radius given in dp.
 * transform ignores the requested output size. It draws the source through a BitmapShader into an
 * ARGB_8888 bitmap of the same size, taken from Glide's pool when one is available.
 */
package cn.galvivo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedCornersTransformation extends BitmapTransformation {
    private float radius = 0.0F;

    public RoundedCornersTransformation(Context context, int radius) {
        super(context);
        // Stored after AppUtil.dp2px, so radius holds pixels.
        this.radius = AppUtil.dp2px(radius);
    }

    // transformation entry point called by the image loader
    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return this.roundBitmap(pool, toTransform);
    }

    private Bitmap roundBitmap(BitmapPool pool, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        } else {
            Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                // The pool may have no matching bitmap, so a fresh one is allocated.
                result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            // CLAMP tiling with no shader matrix maps source pixels one-to-one. The round rect
            // covers the whole bitmap, so only the corners stay unpainted.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            //绘制圆角矩形
            canvas.drawRoundRect(new RectF(0.0F, 0.0F, (float) bitmap.getWidth(), (float) bitmap.getHeight()), this.radius, this.radius, paint);
            return result;
        }
    }

    // cache key of this transformation
    @Override
    public String getId() {
        // The rounded radius separates cache entries; e.g. 12.6 px gives the class name followed
        // by 13, and radii that round to the same value share a key.
        return this.getClass().getName() + Math.round(this.radius);
    }
}
