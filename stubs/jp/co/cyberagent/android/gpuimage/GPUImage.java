/*
 * Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), a GL image filter renderer that no
 * registry serves: no GL is used. getBitmapWithFilterApplied draws the bitmap through the filter
 * on a Canvas, at the output size when one is set; filters without a plain 2D meaning pass the
 * picture through unchanged.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class GPUImage {
    private GPUImageFilter filter = new GPUImageFilter();
    private int outputWidth;
    private int outputHeight;
    private Bitmap currentBitmap;

    public GPUImage(Context context) {
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        int width = outputWidth > 0 ? outputWidth : bitmap.getWidth();
        int height = outputHeight > 0 ? outputHeight : bitmap.getHeight();
        Bitmap source = filter.process(bitmap);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(filter.getColorFilter());
        new Canvas(result).drawBitmap(source, null, new Rect(0, 0, width, height), paint);
        if (source != bitmap) {
            source.recycle();
        }
        currentBitmap = result;
        return result;
    }

    /**
     * Forgets the last image drawn; the filter stays set.
     */
    public void deleteImage(boolean requestRender) {
        currentBitmap = null;
    }

    /**
     * Forgets the image and the filter; a later draw passes pictures through.
     */
    public void destroy(boolean releaseFilter) {
        currentBitmap = null;
        if (releaseFilter) {
            filter = new GPUImageFilter();
        }
    }
}
