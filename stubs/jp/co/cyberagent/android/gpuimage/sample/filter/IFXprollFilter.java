/*
 * Stand-in for the Xproll look of GPUImage's Instagram-style filters: a colour look with no plain
 * 2D meaning, so the picture passes through (no GL).
 */
package jp.co.cyberagent.android.gpuimage.sample.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class IFXprollFilter extends GPUImageFilter {

    public IFXprollFilter(Context context) {
    }
}
