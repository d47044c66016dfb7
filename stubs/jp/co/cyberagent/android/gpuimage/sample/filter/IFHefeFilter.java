/*
 * Stand-in for the Hefe look of GPUImage's Instagram-style filters: a colour look with no plain
 * 2D meaning, so the picture passes through (no GL).
 */
package jp.co.cyberagent.android.gpuimage.sample.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class IFHefeFilter extends GPUImageFilter {

    public IFHefeFilter(Context context) {
    }
}
