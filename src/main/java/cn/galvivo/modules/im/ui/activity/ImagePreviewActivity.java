/*
 * Previews a local image and lets the user choose whether the original is sent. onCreate reads the
 * "path" extra, wires the views and calls loadImage, and tapping the size label toggles the
 * checkbox. GIFs go to Glide at their decoded bounds. Other images are decoded with a power-of-two
 * sample size fitted to the display, and the label shows the file size from formatSize. The
 * top-bar button returns the path and the checkbox state with RESULT_OK.
 */
package cn.galvivo.modules.im.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

public class ImagePreviewActivity extends BaseActivity implements View.OnClickListener {
    private ImageView imageView;
    private TextView sizeText;
    private CheckBox oriCheckBox;

    /**
     * The file to preview, from the "path" extra; onClick also returns it as the result.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        imagePath = getIntent().getStringExtra("path");
        oriCheckBox = (CheckBox) findViewById(R.id.isOri);
        imageView = (ImageView) findViewById(R.id.image);
        sizeText = (TextView) findViewById(R.id.tv_pic_size);
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        loadImage();

        // Makes the size label a second tap target for the checkbox.
        sizeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean ori = oriCheckBox.isChecked();
                oriCheckBox.setChecked(!ori);
            }
        });
    }

    private void loadImage() {
        // An empty path leaves the screen blank, while a missing file or a directory finishes the
        // activity.
        if (imagePath.equals("")) {
            return;
        }
        File file = new File(imagePath);
        System.out.println("---------------------------" + file.exists() + "-----------" + file.length());
        if (file.exists() && !file.isDirectory()) {

            if (imagePath.endsWith(".gif")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
                // Glide can be given the GIF's own size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                Glide.with(MyApplication.getContext())
                        .load(imagePath)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .override(options.outWidth, options.outHeight)
                        .into(imageView);
            } else {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);

                int bitmapWidth = options.outWidth;
                int bitmapHeight = options.outHeight;
                int maxWidth;
                int maxHeight;

                // The longer side is fitted to the matching display dimension and the other side
                // keeps the aspect ratio. For example, 4000×3000 on a 1080-wide display gives
                // maxWidth 1080 and maxHeight 1080*3000/4000 = 810.
                if (bitmapWidth > bitmapHeight) {
                    maxWidth = getWindowManager().getDefaultDisplay().getWidth();
                    maxHeight = maxWidth * bitmapHeight / bitmapWidth;
                } else {

                    maxHeight = getWindowManager().getDefaultDisplay().getHeight();
                    maxWidth = maxHeight * bitmapWidth / bitmapHeight;
                }

                int insamplesize = 1;

                // The sample size doubles while half of each dimension, divided by the current
                // size, is still above both limits. For 4000×3000 against 1080×810 the halves are
                // 2000 and 1500. At size 1 both exceed the limits, so it becomes 2; at 2, 2000/2 =
                // 1000 is not above 1080, so it stays 2 and the image decodes at about 2000×1500.
                if (bitmapHeight > maxHeight || bitmapWidth > maxWidth) {
                    int halfHeight = bitmapHeight / 2;
                    int halfWidth = bitmapWidth / 2;
                    while ((halfHeight / insamplesize > maxHeight) && (halfWidth / insamplesize > maxWidth)) {
                        insamplesize *= 2;
                    }
                }

                options.inSampleSize = insamplesize;
                options.inJustDecodeBounds = false;

                // These are the ratios from the sampled size to the fitted size, e.g.
                // 1080/(4000/2) = 0.54 for the example above.
                float scaleWidth = (float) maxWidth / (bitmapWidth / insamplesize);
                float scaleHeight = (float) maxHeight / (bitmapHeight / insamplesize);

                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);

                Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

                // If the decode fails, the image and the size label are left as they were.
                if (bitmap == null) {
                    return;
                }

                imageView.setImageBitmap(bitmap);

                // formatSize returns "0B" only for an empty file; in that case the label shows no
                // size in parentheses.
                if (formatSize(file.length()).equals("0B")) {
                    sizeText.setText(getString(R.string.chat_image_preview_ori));
                } else {
                    sizeText.setText(getString(R.string.chat_image_preview_ori) + "(" + formatSize(file.length()) + ")");
                }

            }
        } else {
            finish();
        }

    }

    /**
     * Integer division truncates at each step: 1023 gives "1023B", 1536 gives "1K", and 5,500,000
     * gives 5371 then "5M".
     */
    private String formatSize(long size) {
        StringBuilder sb = new StringBuilder();
        if (size < 1024) { // 以B为单位
            sb.append(size);
            sb.append("B");
        } else if (size < 1024 * 1024) { // 以K为单位
            sb.append(size / 1024);
            sb.append("K");
        } else { // 以M为单位
            sb.append(size / 1024 / 1024);
            sb.append("M");
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Sends the path and the isOri flag back to the caller, then closes.
            case com.moxin.caipai.R.id.topBarRightBtn:
                Intent intent = new Intent();
                intent.putExtra("path", imagePath);
                intent.putExtra("isOri", oriCheckBox.isChecked());
                setResult(RESULT_OK, intent);
                finish();
                break;

        }
    }
}
