/*
 * Stand-in for blankj AndroidUtilCode: the camera Intent that writes the photo to outUri.
 */
package com.blankj.utilcode.util;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public final class IntentUtils {
    public static Intent getCaptureIntent(Uri outUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
