/*
 * Lets the user position an image inside a fixed-size frame and returns the cropped bitmap. The
 * image comes from the "image_path" extra or, failing that, from a single-choice album pick under
 * request code 101. Decoding and cropping each run on a new thread, and the result is posted back
 * to the UI thread through a Handler. The initial placement from computeFitMatrix scales the image
 * to cover the frame and centres it. The crop is delivered through ActivityDispatchManager.done,
 * and the screen finishes itself when that returns false.
 */
package cn.galvivo.ui.activity.slide;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.view.StudioCoverEditImageView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;

public class StudioCoverCropActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Static, so each launch overwrites both from the intent in onCreate (defaults 640×390), and
     * every instance sees the last launch's values.
     */
    public static int coverWidth = 852;   // crop width / height
    public static int coverHeight = 480;

    private StudioCoverEditImageView editor;
    private TextView cancelView;
    private TextView doneView;

    private String imagePath;
    private Bitmap bitmap;
    private Matrix matrix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_studio_cover_crop);
        setMultiTouchEnabled(true);

        coverWidth = getIntent().getIntExtra("width", 640);
        coverHeight = getIntent().getIntExtra("height", 390);

        editor = (StudioCoverEditImageView) findViewById(R.id.studio_cover_editor);
        cancelView = (TextView) findViewById(R.id.studio_cover_cancel);
        cancelView.setOnClickListener(this);
        doneView = (TextView) findViewById(R.id.studio_cover_done);
        doneView.setOnClickListener(this);

        setBackFuncView(cancelView);

        imagePath = getIntent().getStringExtra("image_path");

        // With no image passed, the album opens; pendingAlbumPick lets a cancelled pick close the
        // screen.
        if (imagePath == null) {
            pendingAlbumPick = true;
            openAlbum();
        }

        else {
            loadImage(imagePath);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == cancelView) {
            showCancelDialog();
        }
        else if (v == doneView) {
            cropAndFinish();
        }
    }

    boolean pendingAlbumPick = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code used by openAlbum.
        if (requestCode == 101)
        {
            if (resultCode == RESULT_OK) {
                pendingAlbumPick = false;
                // Only the first path is used, since the album is opened single-choice with a
                // maximum of one.
                ArrayList<String> images = data.getStringArrayListExtra("photos");
                if (images!=null && images.size()>0) {
                    loadImage(images.get(0));
                }
            }
            else if (pendingAlbumPick) {
                exitActivity();
            }
        }
    }

    /**
     * The Handler is created here, on the calling UI thread, so the worker can post its result
     * back to it. The matrix is reset before decoding starts.
     */
    private void loadImage(String imagePath) {
        this.imagePath = imagePath;
        this.matrix = new Matrix();

        final Handler handler = new Handler();
        final Dialog dialog = AppUtil.getProgressDialog(this, MyApplication.getResString(R.string.loading));
        AppUtil.safeShow(dialog);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The image is decoded on the worker thread with rotation applied; the result is
                // kept in the bitmap field for later cropping.
                bitmap = ImageUtil.INS.decodeFileAndRotate(
                        StudioCoverCropActivity.this.imagePath, -1, -1);

                if (bitmap != null) {
                    matrix = computeFitMatrix(bitmap, coverWidth, coverHeight);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.safeDismiss(dialog);

                        // A failed decode leaves the editor empty and shows a toast; Done then
                        // just exits, because bitmap is null.
                        if (bitmap == null) {
                            ToastUtil.showToast(getBaseContext(), MyApplication.getResString(R.string.l_f));
                        }
                        else {
                            editor.setBitmapWithSize(bitmap, matrix, coverWidth, coverHeight);
                        }
                    }
                });
            }
        }).start();
    }

    private void openAlbum() {
        Intent intent = new Intent(this, PhotoAlbumActivity.class);
        Bundle param = new Bundle();
        // Single choice, no slide run, at most one photo.
        param.putBoolean("multi", false);
        param.putBoolean("run_photo", false);
        param.putInt("max", 1);
        intent.putExtra("param", param);
        startActivityForResult(intent, 101);
    }

    private void showCancelDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.custom_dialog);

        TextView leftV = (TextView) dialog.findViewById(R.id.btn_left);
        TextView rightV = (TextView) dialog.findViewById(R.id.btn_right);

        // The right button leaves the screen; the left one only closes the dialog.
        rightV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });
        leftV.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        AppUtil.safeShow(dialog);
    }

    private void exitActivity()
    {
        // Goes back through the dispatch manager, finishing directly only when back returns false.
        if (!ActivityDispatchManager.INS.back(this)) {
            finish();
        }
    }

    private void cropAndFinish() {
        if (bitmap == null) {
            exitActivity();
            return;
        }

        final Handler handler = new Handler();
        final Dialog dialog = AppUtil.getProgressDialog(this, MyApplication.getResString(R.string.cl));
        AppUtil.safeShow(dialog);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The crop uses the editor's current standard matrix and the static target size,
                // and runs off the UI thread.
                final Matrix matrix = editor.getStandardMatrixBySelf();
                final Bitmap crop = SlidePhotoHandler.INS.cropBitmapByStandardMatrix(bitmap, matrix,
                        coverWidth, coverHeight);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (crop != null) {
                            finishWithBitmap(crop);
                        }
                        else {
                            // A null crop exits as if cancelled.
                            exitActivity();
                        }
                    }
                });
            }
        }).start();
    }

    private void finishWithBitmap(Bitmap crop)
    {
        if (!ActivityDispatchManager.INS.done(this, crop)) {
            finish();
        }
    }

    // scales the bitmap to cover w x h and centers it
    private Matrix computeFitMatrix(Bitmap bitmap, int w, int h) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();

        // The larger of the two ratios makes the image cover the frame. For a 1000×500 bitmap and
        // an 852×480 frame, scale = max(0.852, 0.96) = 0.96, giving 960×480.
        float scale = Math.max(1.0f * w / bw, 1.0f * h / bh);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        float scaledWidth = bw * scale;
        float scaledHeight = scale * bh;

        float dx = 0;
        float dy = 0;

        // A wider-than-frame image overflows horizontally and is centred by dx. In the example 2.0
        // > 1.775, so dx = −(960 − 852) / 2 = −54 and dy = 0; a taller image is centred by dy
        // instead.
        boolean fitWidth = bitmap.getWidth()*1.0/bitmap.getHeight() >
                1.0*w / h;

        if (fitWidth) {
            dx = -1.0f * (scaledWidth - w) / 2;
        }
        else {
            dy = -1.0f * (scaledHeight - h) / 2;
        }

        matrix.postTranslate(dx, dy);

        return matrix;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
