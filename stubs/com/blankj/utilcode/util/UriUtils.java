/*
 * Stand-in for blankj AndroidUtilCode: a content Uri of a file, through the app's FileProvider
 * (authority "<package>.fileprovider"), or a file Uri where none is declared.
 */
package com.blankj.utilcode.util;

import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class UriUtils {
    public static Uri file2Uri(File file) {
        if (file == null) return null;
        try {
            return FileProvider.getUriForFile(Utils.getApp(), Utils.getApp().getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }
}
