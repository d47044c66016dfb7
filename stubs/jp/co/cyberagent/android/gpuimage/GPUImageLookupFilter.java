/*
 * Stand-in for GPUImage's colour lookup filter; the lookup picture is kept but not applied (no
 * GL), so the picture passes through.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageLookupFilter extends GPUImageTwoInputFilter {

    public GPUImageLookupFilter() {
    }
}
