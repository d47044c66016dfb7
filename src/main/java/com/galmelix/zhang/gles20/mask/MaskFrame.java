/*
 * Empty TextRegion subtype that BitmapDecoder creates and MaskRenderer draws.
 */
package com.galmelix.zhang.gles20.mask;

import com.galmelix.zhang.gles20.bean.text.TextRegion;

public class MaskFrame extends TextRegion {
}
