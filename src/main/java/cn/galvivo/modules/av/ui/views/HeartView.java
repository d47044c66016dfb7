/*
 * ImageView for one heart that shows either a decoded drawable resource or a tinted composite.
 * tintBitmap draws the heart2 bitmap as a base and then draws heart1 centred on it, with an
 * SRC_ATOP colour filter that fills heart1's shape with the given colour. The two source bitmaps,
 * the Paint and the Canvas are static and shared by every instance, and the bitmaps are decoded on
 * first use.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.galvivo.R;

public class HeartView extends ImageView {

    private int heartRes1 = R.drawable.heart1;
    private int heartRes2 = R.drawable.heart2;

    public HeartView(Context context) {
        super(context);
    }

    public HeartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawable(int resId) {
        Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
        this.setImageDrawable(new BitmapDrawable(getResources(), b));
    }

    public void setColor(int color) {
        // Each call builds a new composite bitmap and wraps it in a drawable.
        Bitmap tinted = tintBitmap(color);
        this.setImageDrawable(new BitmapDrawable(getResources(), tinted));
    }

    private static Bitmap firstBitmap;
    private static Bitmap secondBitmap;
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final Canvas canvas = new Canvas();

    public Bitmap tintBitmap(int color) {
        if (firstBitmap == null) firstBitmap = BitmapFactory.decodeResource(getResources(), heartRes1);
        if (secondBitmap == null) secondBitmap = BitmapFactory.decodeResource(getResources(), heartRes2);

        Bitmap bitmap = firstBitmap;
        Bitmap mask = secondBitmap;

        // The result takes the base bitmap's size, and heart1 is centred within it.
        Bitmap resultBitmap = createBitmap(mask.getWidth(), mask.getHeight());
        if (resultBitmap == null) return null;

        canvas.setBitmap(resultBitmap);
        canvas.drawBitmap(mask, 0, 0, paint);

        // The filter is set only around the second draw and then cleared, because the next call
        // reuses the shared paint.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(bitmap, (mask.getWidth() - bitmap.getWidth()) / 2f, (mask.getHeight() - bitmap.getHeight()) / 2f, paint);
        paint.setColorFilter(null);

        // Detaching the bitmap keeps the static canvas from holding onto the returned image.
        canvas.setBitmap(null);
        return resultBitmap;
    }


    /**
     * On OutOfMemoryError this returns null instead of throwing, and tintBitmap passes that null
     * on.
     */
    private static Bitmap createBitmap(int w, int h) {
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return result;
    }
}
