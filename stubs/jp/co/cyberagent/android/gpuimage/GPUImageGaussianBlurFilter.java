/*
 * Stand-in for GPUImage's gaussian blur: the picture is scaled down and up again by a factor that
 * grows with the blur size (0 leaves it sharp).
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageGaussianBlurFilter extends GPUImageFilter {
    private float blurSize = 1f;

    public GPUImageGaussianBlurFilter() {
    }

    public void setBlurSize(float blurSize) {
        this.blurSize = blurSize;
    }

    @Override
    protected Bitmap process(Bitmap bitmap) {
        if (blurSize <= 0) {
            return bitmap;
        }
        float factor = 1f + blurSize * 4f;
        int width = Math.max(1, Math.round(bitmap.getWidth() / factor));
        int height = Math.max(1, Math.round(bitmap.getHeight() / factor));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        Bitmap result = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
        if (small != result) {
            small.recycle();
        }
        return result;
    }
}
