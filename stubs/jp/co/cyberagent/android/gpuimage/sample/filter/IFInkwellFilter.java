/*
 * Stand-in for the Inkwell look of GPUImage's Instagram-style filters: black and white, drawn
 * with a zero-saturation colour matrix (no GL).
 */
package jp.co.cyberagent.android.gpuimage.sample.filter;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class IFInkwellFilter extends GPUImageFilter {

    public IFInkwellFilter(Context context) {
    }

    @Override
    protected ColorFilter getColorFilter() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        return new ColorMatrixColorFilter(matrix);
    }
}
