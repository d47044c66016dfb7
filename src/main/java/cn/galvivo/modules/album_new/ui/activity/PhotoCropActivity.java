/*
 * Crops and rotates one photo to a target size and publishes the result over EventBus. launch
 * passes the MediaInfo in the intent but puts the target size and autoFit into static fields.
 * onCreate decodes the bitmap on a worker thread and gives it to PhotoCropView together with the
 * saved crop matrix, an auto-fit matrix or no matrix. On completion, saveCrop replaces the
 * previous crop file with a newly cropped bitmap saved under a UUID name and posts an
 * UpdatePhotoAndVideoEvent. A one-time rotate guide overlay stays until the user dismisses it, and
 * MyPreference remembers that it was seen.
 */
package cn.galvivo.modules.album_new.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.BaseFullScreenActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.UpdatePhotoAndVideoEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.ui.views.PhotoCropView;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.SerObjects;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PhotoCropActivity extends BaseFullScreenActivity implements View.OnClickListener {

    /**
     * Static, so every instance shares the size set by the most recent launch; getTargetWidth and
     * getTargetHeight fall back to 720x960 when either value is not positive.
     */
    private static int targetWidth;
    private static int targetHeight;
    private Bitmap sourceBitmap;
    private MediaInfo mediaInfo;
    private PhotoCropView cropView;
    private View guideBox;
    /**
     * Used only when the media has no saved crop matrix; a saved matrix always wins.
     */
    public static boolean autoFit = false;

    public static void launch(Context context, MediaInfo mediaInfo, boolean animated) {
        // Default overload: a 720x960 target with auto-fit off.
        launch(context, mediaInfo, 720, 960, false, animated);
    }

    public static void launch(Context context, MediaInfo mediaInfo, int targetWidth, int targetHeight,
                              boolean autoFit, boolean animated) {
        Intent intent = new Intent(context, PhotoCropActivity.class);
        intent.putExtra("media_info", mediaInfo);
        PhotoCropActivity.targetWidth = targetWidth;
        PhotoCropActivity.targetHeight = targetHeight;
        PhotoCropActivity.autoFit = autoFit;
        PushHelper.startActivity(context, intent, animated);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_crop);

        Analytics.reportStatus(138, (JSONObject) null);

        setMultiTouchEnabled(true);

        mediaInfo = (MediaInfo) getIntent().getSerializableExtra("media_info");
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_complete).setOnClickListener(this);
        findViewById(R.id.rotate).setOnClickListener(this);
        cropView = (PhotoCropView) findViewById(R.id.photo_crop_view);
        cropView.setRectMode(true);
        loadBitmap();
        setupGuide();
    }

    private void setupGuide() {
        // The overlay and its confirm button are wired only while the guide is unseen. Because the
        // overlay itself has a click listener, it takes touches meant for the crop view beneath it
        // until it is hidden.
        boolean hasSee = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_photo_rotate);
        guideBox = findViewById(R.id.guide_box);
        if (!hasSee) {
            guideBox.setOnClickListener(this);
            guideBox.setVisibility(View.VISIBLE);
            findViewById(R.id.guide_know).setOnClickListener(this);
        } else {
            guideBox.setVisibility(View.GONE);
        }
    }

    /**
     * Decoding runs off the UI thread behind a loading dialog; both the result and the failure are
     * handed back to the main handler, which also dismisses the dialog.
     */
    private void loadBitmap() {
        final Dialog dialog = AppUtil.getProgressDialog(this, MyApplication.getResString(R.string.loading));
        AppUtil.safeShow(dialog);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (EmptyCheckUtil.hasText(mediaInfo.imageTempPath)) {
                    //优先使用临时图片路径
                    sourceBitmap = ImageUtil.INS.decodeFileAndRotate(mediaInfo.imageTempPath, -1, -1);
                } else if (EmptyCheckUtil.hasText(mediaInfo.imagePath)) {
                    sourceBitmap = ImageUtil.INS.decodeFileAndRotate(mediaInfo.imagePath, -1, -1);
                }
                // Reached when both paths are blank or decoding fails. The toast explains the
                // failure but the activity stays open with an empty crop view, and saveCrop then
                // just finishes without posting an event.
                if (sourceBitmap == null) {
                    MyApplication.getMainHandler().post(new Runnable() {
                        public void run() {
                            AppUtil.safeDismiss(dialog);
                            ToastUtil.showToast(getBaseContext(), MyApplication.getResString(R.string.l_f));
                        }
                    });
                    return;
                }
                final Matrix usedMatrix;
                // Example: a 1000x1000 photo with no saved matrix and autoFit on, cropped to
                // 720x960, gets a fit matrix of scale 0.96 and x offset -120.
                if (mediaInfo.imageCropMatrix == null && autoFit) {
                    usedMatrix = computeFitMatrix(sourceBitmap, getTargetWidth(), getTargetHeight());
                } else {
                    usedMatrix = null;
                }
                MyApplication.getMainHandler().post(new Runnable() {
                    public void run() {
                        AppUtil.safeDismiss(dialog);
                        // The saved rotation count is passed along, so a photo cropped before
                        // reopens with the same rotation and matrix.
                        cropView.setImageWithRotation(sourceBitmap,
                                mediaInfo.imageCropMatrix != null ? mediaInfo.imageCropMatrix.getMatrix() : usedMatrix,
                                mediaInfo.picRotateCount, getTargetWidth(), getTargetHeight());
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_know:
                // Saving the flag keeps the guide hidden on every later open.
                MyPreference.INSTANCE.setAttributeBoolean(MyPreference.INSTANCE.guide_new_album_photo_rotate, true);
                guideBox.setVisibility(View.GONE);
                break;
            case R.id.tv_back:
                cancel();
                break;
            case R.id.tv_complete:
                Analytics.reportStatus(141, (JSONObject) null);
                saveCrop();
                break;
            case R.id.rotate:
                Analytics.reportStatus(139, (JSONObject) null);
                cropView.rotateImage();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        Analytics.reportStatus(140, (JSONObject) null);
        finish();
    }

    /**
     * Without a decoded bitmap there is nothing to crop, so the activity closes without an event.
     * Otherwise the worker thread only posts to the main handler, so deleting, cropping and
     * writing the file all run on the UI thread.
     */
    private void saveCrop() {
        if (sourceBitmap == null) {
            finish();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the previous crop file first means that repeated crops of the
                        // same media replace one another instead of piling up under new UUID
                        // names.
                        deleteCropFile();
                        PhotoCropView.StandardMatrixBean standardMatrixBean = cropView.getStandardMatrixBeanBySelf();
                        Bitmap cropBitmap = SlidePhotoHandler.INS.cropBitmapByStandardMatrix(sourceBitmap,
                                standardMatrixBean.matrix, getTargetWidth(), getTargetHeight());
                        UpdatePhotoAndVideoEvent event = new UpdatePhotoAndVideoEvent("");
                        event.type = "type_photo";
                        String suffixStr = ".png";
                        // The extension is taken from the same path that loadBitmap decoded, dot
                        // included, so "img.jpg" gives ".jpg"; ".png" is kept only when both paths
                        // are blank.
                        if (EmptyCheckUtil.hasText(mediaInfo.imageTempPath)) {
                            suffixStr = mediaInfo.imageTempPath.substring(mediaInfo.imageTempPath.lastIndexOf("."));
                        } else if (EmptyCheckUtil.hasText(mediaInfo.imagePath)) {
                            suffixStr = mediaInfo.imagePath.substring(mediaInfo.imagePath.lastIndexOf("."));
                        }
                        // A fresh UUID gives each save a new file name, so the path in the event
                        // always differs from the file deleted above.
                        String path = AppConfig.rootDir + "photos/" + AppConfig.userImageDir + "/" + AppUtil.getUUID() + suffixStr;
                        ImageUtil.INS.saveBitmapToFile(cropBitmap, path, 80);
                        event.imageCropPath = path;
                        // The matrix and rotation count are the same kinds of values that
                        // loadBitmap reads back from imageCropMatrix and picRotateCount to restore
                        // an earlier crop.
                        event.cropImageMatrix = new SerObjects.SerMatrix(standardMatrixBean.matrix);
                        event.picTop = standardMatrixBean.top;
                        event.picLeft = standardMatrixBean.left;
                        event.picBottom = standardMatrixBean.bottom;
                        event.picRight = standardMatrixBean.right;
                        event.picRotateCount = standardMatrixBean.rotation;
                        EventBus.getDefault().post(event);
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Both values must be positive for either one to be used: a 0x500 launch gives 720x960, not
     * 720x500.
     */
    private int getTargetWidth() {
        return (targetWidth > 0 && targetHeight > 0) ? targetWidth : 720;
    }

    private int getTargetHeight() {
        return (targetWidth > 0 && targetHeight > 0) ? targetHeight : 960;
    }

    private void deleteCropFile() {
        if (EmptyCheckUtil.hasText(mediaInfo.imageCropPath)) {
            File file = new File(mediaInfo.imageCropPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    // Scales the bitmap to cover the target size and centers it.
    private Matrix computeFitMatrix(Bitmap bitmap, int targetWidth, int targetHeight) {
        final int bWidth = bitmap.getWidth();
        final int bHeight = bitmap.getHeight();
        // The larger ratio makes both sides at least reach the target. For a 1000x1000 bitmap and
        // a 720x960 target the ratios are 0.72 and 0.96, so the scale is 0.96 and the bitmap
        // becomes 960x960.
        final float fitScale = Math.max((1.0f * targetWidth) / bWidth, (1.0f * targetHeight) / bHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(fitScale, fitScale);
        final float scaledWidth = bWidth * fitScale;
        final float scaledHeight = bHeight * fitScale;
        // True when the bitmap is relatively wider than the target (1.0 > 0.75 in the example).
        // The height then matches exactly and the width overflows, so only x is shifted:
        // -(960-720)/2 = -120, which trims 120px from each side.
        final boolean wChanged = bWidth * 1.0 / bHeight > 1.0 * targetWidth / targetHeight;
        float fitOffsetX = 0;
        float fitOffsetY = 0;
        if (wChanged) {
            fitOffsetX = -1 * (scaledWidth - targetWidth) / 2;
        } else {
            fitOffsetY = -1 * (scaledHeight - targetHeight) / 2;
        }
        // Applied after the scale, so the offset is in scaled pixels.
        matrix.postTranslate(fitOffsetX, fitOffsetY);
        return matrix;
    }

}
