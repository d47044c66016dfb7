/*
 * Declares SlideItem as a TextRegion subtype that adds no members.
 */
package com.galmelix.zhang.gles20.slide;

import com.galmelix.zhang.gles20.bean.text.TextRegion;

public class SlideItem extends TextRegion {
}
