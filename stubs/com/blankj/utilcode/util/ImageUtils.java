/*
 * Stand-in for blankj AndroidUtilCode: decodes an image file.
 */
package com.blankj.utilcode.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public final class ImageUtils {
    public static Bitmap getBitmap(File file) {
        return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
