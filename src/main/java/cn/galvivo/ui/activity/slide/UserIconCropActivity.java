/*
 * Lets the user crop an image to a fixed output size. The image comes from the "image_path" intent
 * extra or, when that is absent, from an album picker whose result returns under request code 101.
 * Decoding runs on a worker thread, which also builds an initial fit matrix; the result is handed
 * to the crop view on the main thread through a Handler. Done reads the crop view's matrix, crops
 * on another worker thread and passes the bitmap to ActivityDispatchManager. Cancel asks for
 * confirmation first, and both exits finish the activity only when the dispatch manager declines
 * to handle them.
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
import cn.galvivo.ui.view.UserIconEditImageView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;

public class UserIconCropActivity extends BaseActivity implements View.OnClickListener{
    /**
     * 图片和矩阵
     */
    private String imagePath;
    /**
     * Written by the worker thread in loadImage and read on the main thread; null means no image
     * has been loaded yet or decoding failed, and saveCrop then just leaves.
     */
    private Bitmap sourceBitmap;
    /**
     * Starting matrix for the crop view, computed together with sourceBitmap; it keeps its
     * previous value when a later decode fails.
     */
    private Matrix cropMatrix;

    /**
     * 尺寸
     */
    private int outputWidth = 200, outputHeight = 200;

    /**
     * 剪切框架
     */
    private UserIconEditImageView cropView;

    /**
     * 是否等待选择照片
     */
    boolean awaitingPick = false;

    /**
     * 是否为正方形启动模式
     */
    boolean squareCrop = false;



    /**
     * Reads the "width" and "height" extras (200 each when absent) and "isSquare", wires the two
     * buttons, then either loads the given image or opens the album.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_icon_crop);

        // These sizes drive both the initial fit matrix and the pixel size of the final crop.
        outputWidth = getIntent().getIntExtra("width", 200);
        outputHeight = getIntent().getIntExtra("height", 200);

        this.setMultiTouchEnabled(true);

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);

        cropView = (UserIconEditImageView) findViewById(R.id.user_icon_editor);
        squareCrop = getIntent().getBooleanExtra("isSquare", false);
        cropView.setSquareMode(squareCrop);

        // 如果传来路径直接使用
        imagePath = getIntent().getStringExtra("image_path");
        // awaitingPick is set before the album opens, so a picker closed without a result makes
        // onActivityResult close this screen instead of leaving it empty.
        if (imagePath == null) {
            // 打开图册
            awaitingPick = true;
            openAlbum();
        } else {
            loadImage(imagePath);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            confirmCancel();
        } else if (view.getId() == R.id.done) {
            saveCrop();
        }
    }

    /**
     * Only request code 101 from openAlbum is handled. On RESULT_OK the first path in the "photos"
     * list is loaded; an empty or missing list loads nothing, so Done then just goes back. Any
     * other result code leaves the screen only while awaitingPick is still true.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                awaitingPick = false;
                ArrayList<String> photos = data.getStringArrayListExtra("photos");
                if (photos != null && photos.size() > 0)
                    loadImage(photos.get(0));
            } else {
                // 如果需要显示默认裁剪，那么等待用户选择时取消直接退出
                if (awaitingPick) {
                    goBack();
                    return;
                }
            }
        }
    }

    /**
     * 载入图片
     * @param imagePath  图片路径
     */
    private void loadImage(String imagePath) {
        // The worker thread reads the path through this field, so it always decodes the path
        // passed in here.
        this.imagePath = imagePath;
        // A Handler created with no arguments binds to the calling thread's Looper, so the posted
        // runnable runs on the main thread, where the dialog and the crop view may be touched.
        final Handler handler = new Handler();
        final Dialog progressDialog = AppUtil.getProgressDialog(UserIconCropActivity.this,
                MyApplication.getResString(R.string.loading));
        AppUtil.safeShow(progressDialog);

        new Thread(new Runnable() {
            @Override
            public void run() {
                sourceBitmap = ImageUtil.INS.decodeFileAndRotate(
                        UserIconCropActivity.this.imagePath, -1, -1);
                // The matrix is built only for a decoded bitmap; on failure the posted runnable
                // shows a toast instead of updating the view.
                if (sourceBitmap != null)
                    cropMatrix = computeFitMatrix(sourceBitmap, outputWidth, outputHeight);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.safeDismiss(progressDialog);
                        if (sourceBitmap == null) {
                            ToastUtil.showToast(getBaseContext(), MyApplication.getResString(R.string.l_f));
                        } else {
                            cropView.setImage(sourceBitmap, cropMatrix, outputWidth, outputHeight);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Starts PhotoAlbumActivity with a "param" bundle in which "multi" and "run_photo" are both
     * false; the chosen paths come back to onActivityResult under request code 101.
     */
    private void openAlbum() {
        Intent intent = new Intent(this, PhotoAlbumActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("multi", false);
        bundle.putBoolean("run_photo", false);
        intent.putExtra("param", bundle);
        startActivityForResult(intent, 101);
    }

    /**
     * Right button leaves through goBack; left button only dismisses the dialog and keeps the crop
     * screen open.
     */
    private void confirmCancel() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.custom_dialog);

        TextView noBut = (TextView) dialog.findViewById(R.id.btn_left);
        TextView yesBut = (TextView) dialog.findViewById(R.id.btn_right);

        yesBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 取消制作
                goBack();
            }
        });
        noBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        AppUtil.safeShow(dialog);

    }

    /**
     * ActivityDispatchManager gets the first chance to navigate; the activity finishes itself only
     * when back returns false.
     */
    private void goBack() {
        if (!ActivityDispatchManager.INS.back(this))
            finish();
    }

    /**
     * With no image loaded, Done behaves like a cancel without the confirmation dialog.
     */
    private void saveCrop() {
        if (sourceBitmap == null) {
            goBack();
            return;
        }

        final Handler handler = new Handler();
        final Dialog progressDialog = AppUtil.getProgressDialog(UserIconCropActivity.this,
                MyApplication.getResString(R.string.cl));
        AppUtil.safeShow(progressDialog);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;

                // The crop uses whatever matrix the view holds at this moment, so later gestures
                // do not change the result.
                final Matrix matrix = cropView.getStandardMatrixBySelf();

                // Output is always outputWidth x outputHeight regardless of the source size.
                bitmap = SlidePhotoHandler.INS.cropBitmapByStandardMatrix(sourceBitmap, matrix, outputWidth, outputHeight);

                final Bitmap resultBitmap = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.safeDismiss(progressDialog);

                        finishWithResult(resultBitmap);
                    }
                });
            }
        }).start();
    }

    /**
     * Same pattern as goBack: the dispatch manager may consume the result; otherwise the activity
     * just finishes.
     */
    private void finishWithResult(Bitmap resultBitmap) {
        if (!ActivityDispatchManager.INS.done(this, resultBitmap))
            finish();
    }



    /**
     * Builds a matrix that scales the source to cover the whole output frame and centres it.
     * Example: a 400x200 source with a 200x200 output gives scale = max(0.5, 1.0) = 1; the source
     * is wider than the frame's ratio, so offsetX = -(400 - 200) / 2 = -100 and the middle 200
     * pixels show.
     */
    private Matrix computeFitMatrix(Bitmap sourceBitmap, int outputWidth, int outputHeight) {
        int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();

        // 计算最小显示比例
        float scale = Math.max(outputWidth * 1.0f / w, outputHeight * 1.0f / h);
        Matrix matrix = new Matrix();

        //缩放
        matrix.postScale(scale, scale);

        float offsetX = 0, offsetY = 0;
        float nw = w * scale, nh = h * scale;
        // Compares aspect ratios to decide which axis overflows; with equal ratios the vertical
        // branch runs and its offset is zero.
        boolean wGreater = w * 1.0 / h > outputWidth * 1.0 / outputHeight;
        if (wGreater) offsetX = (-1.0f) * (nw - outputWidth) / 2;
        else offsetY = (-1.0f) * (nh - outputHeight) / 2;

        matrix.postTranslate(offsetX, offsetY);

        return matrix;

    }
}
