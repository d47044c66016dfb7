/*
 * Shows, full screen, the image named by the "filename" extra, with the path resolved by
 * FileUtil.getFilePath. Half a second after onCreate, a posted task calls decodeBitmap. That
 * method downsamples to the display and applies EXIF rotations of 90 or 180 degrees. The task then
 * scales the result so its width matches the screen width from MyApplication.getScreenRect. A tap
 * anywhere on the root layout closes the screen, and onDestroy only clears the bitmap and handler
 * fields.
 */
package cn.galvivo.modules.im.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.im.util.FileUtil;
import cn.galvivo.util.ToastUtil;

import java.io.IOException;

public class ImageViewActivity extends BaseActivity {

    private Bitmap bitmap;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_FULLSCREEN hides the status bar while this window is shown.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_view);
        final RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        handler = new Handler();

        root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final String filename = getIntent().getStringExtra("filename");
        final ImageView img = (ImageView) findViewById(R.id.image);
        // The Handler was created on the main thread, so decoding and scaling also run on it, 500
        // ms after onCreate.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                bitmap = decodeBitmap(FileUtil.getFilePath(filename));
                if (bitmap != null) {
                    // Both axes use the same factor, so the aspect ratio is kept; a bitmap 2000 px
                    // wide on a 1080-wide screen gives 0.54 for each.
                    float scaleWidth = (float) MyApplication.getScreenRect()
                            .width() / (float) bitmap.getWidth();
                    float scaleHeight = scaleWidth;

                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);

                    Bitmap scaled = Bitmap
                            .createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                    bitmap.getHeight(), matrix, true);

                    img.setImageBitmap(scaled);
                }
            }
        }, 500);

    }

    private Bitmap decodeBitmap(String path) {
        int insamplesize = 1;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;
        int maxWidth;
        int maxHeight;

        // The longer side is fitted to the display. For example, a portrait 3000×4000 image on a
        // display 1920 px high gives maxHeight 1920 and maxWidth 1920*3000/4000 = 1440.
        if (bitmapWidth > bitmapHeight) {
            maxWidth = getWindowManager().getDefaultDisplay().getWidth();
            maxHeight = maxWidth * bitmapHeight / bitmapWidth;
        } else {
            maxHeight = getWindowManager().getDefaultDisplay().getHeight();
            maxWidth = maxHeight * bitmapWidth / bitmapHeight;
        }

        // The sample size doubles only while half of both dimensions still exceeds the limits; for
        // 3000×4000 against 1440×1920 it stops at 2.
        if (bitmapHeight > maxHeight || bitmapWidth > maxWidth) {
            int halfHeight = bitmapHeight / 2;
            int halfWidth = bitmapWidth / 2;
            while ((halfHeight / insamplesize > maxHeight)
                    && (halfWidth / insamplesize > maxWidth)) {
                insamplesize *= 2;
            }
        }
        try {
            options.inSampleSize = insamplesize;
            options.inJustDecodeBounds = false;

            Matrix matrix = new Matrix();

            Bitmap temp = BitmapFactory.decodeFile(path, options);

            if (temp != null) {
                ExifInterface exif = new ExifInterface(path);

                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // Only the 90 and 180 orientations are matched; every other EXIF value leaves the
                // matrix as identity, so the image is not rotated.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                }

                // createBitmap applies the rotation matrix, and the true flag turns on filtering.
                temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(),
                        temp.getHeight(), matrix, true);
                return temp;
            } else {
                // When the decode returns null, the user sees a toast and gets null back, and the
                // caller leaves the ImageView empty.
                ToastUtil.showToast(ImageViewActivity.this,
                        MyApplication.getResString(R.string.file_not_exist));
                return null;
            }

        } catch (IOException e) {
            // A failure reading the EXIF data returns null without a toast.
            return null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null) {
            bitmap = null;
        }
        if (handler != null) {
            handler = null;
        }
    }
}
