/*
 * Stand-in for GPUImage's base filter: it passes the picture through. Subclasses change it with
 * a colour filter (getColorFilter) or a new bitmap (process), which GPUImage draws.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;

public class GPUImageFilter {

    public GPUImageFilter() {
    }

    protected ColorFilter getColorFilter() {
        return null;
    }

    protected Bitmap process(Bitmap bitmap) {
        return bitmap;
    }
}
