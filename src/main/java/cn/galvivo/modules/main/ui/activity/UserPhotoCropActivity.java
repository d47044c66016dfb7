package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.album_new.ui.views.PhotoCropView;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.activity.slide.PhotoAlbumActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;

public class UserPhotoCropActivity extends BaseActivity implements View.OnClickListener {
    private Bitmap sourceBitmap;
    private PhotoCropView cropView;
    /** 照片的大小 **/
    public int photoWidth = 200;
    public int photoHeight = 200;

    public String imagePath;

    boolean awaitingPhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_photo_crop);
        setMultiTouchEnabled(true);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_complete).setOnClickListener(this);
        findViewById(R.id.rotate).setOnClickListener(this);

        photoWidth = getIntent().getIntExtra("photowidth", 200);
        photoHeight = getIntent().getIntExtra("photoheight", 200);
        cropView = (PhotoCropView) findViewById(R.id.photo_crop_view);
        cropView.setRectMode(true);
        imagePath = getIntent().getStringExtra("image_path");
        if (imagePath == null) {
            awaitingPhoto = true;
            openAlbum();
        } else {
            loadImage(imagePath);
        }
    }

    private void openAlbum() {
        Intent intent = new Intent(this, PhotoAlbumActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("multi", false);
        bundle.putBoolean("run_photo", false);
        intent.putExtra("param", bundle);
        startActivityForResult(intent, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                awaitingPhoto = false;

                ArrayList<String> photos = data.getStringArrayListExtra("photos");
                if (photos != null && photos.size() > 0) {
                    loadImage(photos.get(0));
                }
            } else if (awaitingPhoto) {
                exitActivity();
            }
        }
    }

    private void loadImage(final String path) {
        final Dialog progressDialog = AppUtil.getProgressDialog(this, MyApplication.getResString(R.string.loading));
        AppUtil.safeShow(progressDialog);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (EmptyCheckUtil.hasText(path)) {
                    sourceBitmap = ImageUtil.INS.decodeFileAndRotate(path, -1, -1);
                }

                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.safeDismiss(progressDialog);
                        if (sourceBitmap == null) {
                            ToastUtil.showToast(getBaseContext(), MyApplication.getResString(R.string.l_f));
                        } else {
                            cropView.setImage(sourceBitmap, null, photoWidth, photoHeight);
                        }
                    }
                });
            }
        }).start();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                showExitDialog();
                break;
            case R.id.tv_complete:
                cropAndFinish();
                break;
            case R.id.rotate:
                cropView.rotateImage();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    private void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.custom_dialog);
        TextView btnDisAgree = (TextView) dialog.findViewById(R.id.btn_left);
        TextView btnOk = (TextView) dialog.findViewById(R.id.btn_right);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitActivity();
            }
        });
        btnDisAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        AppUtil.safeShow(dialog);
    }

    private void exitActivity() {
        if (!ActivityDispatchManager.INS.back(this)) {
            finish();
        }
    }

    private void cropAndFinish() {
        if (sourceBitmap == null) {
            finish();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                //裁剪Bitmap
                Matrix standardMatrix = cropView.getStandardMatrixBySelf();
                final Bitmap cropBitmap = SlidePhotoHandler.INS.cropBitmapByStandardMatrix(sourceBitmap, standardMatrix, photoWidth, photoHeight);

                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        returnCroppedBitmap(cropBitmap);
                    }
                });
            }
        }).start();
    }

    private void returnCroppedBitmap(Bitmap cropBitmap) {
        if (!ActivityDispatchManager.INS.done(this, cropBitmap)) {
            finish();
        }
    }

}
