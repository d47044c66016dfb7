/*
 * Crop editor for one photo. It decodes the photo's original file on a worker thread, then on the
 * UI thread gives the bitmap to EditImageView together with the photo's stored square matrix, crop
 * size and rotation. The imageLoaded flag gates rotation, confirming and exit handling. Confirming
 * writes the view's matrix and crop rectangle back to the photo. Leaving compares the view's
 * matrix with the one captured at start to decide whether an exit dialog is needed.
 */
package cn.galvivo.ui.activity.slide;

import android.app.Dialog;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.ui.view.EditImageView;
import cn.galvivo.ui.view.HelpOverlay;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.SerObjects;
import cn.galvivo.util.ToastUtil;

/**
 * 裁剪图片用的Actitivy
 */
public class PhotoEditActivity extends AbstractPhotoEditActivity {

    private EditImageView editImageView;
    /**
     * Snapshot of the photo's matrix taken before any editing; shouldShowExitDialog compares
     * against it to detect changes.
     */
    private Matrix standardMatrix;

    private HelpOverlay stateView;

    private Dialog progressDialog;
    /**
     * Set on the UI thread only after a successful decode; until then rotation is ignored, and
     * confirming or exiting just finishes.
     */
    private boolean imageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMultiTouchEnabled(true);
        setPageName("nav_photoeditor");

        standardMatrix = photo.getStdSquareMatrix();

        editImageView = (EditImageView)findViewById(R.id.photoEditor);
        editImageView.setListener(new EditImageView.OnImageMovedListener() {

            @Override
            public void onImageMoved() {
                stateView.onHelpDismissed();
            }
        });

        // Created on the main thread inside onCreate, so the runnable posted from the worker runs
        // on the UI thread where views may be touched.
        final Handler handler = new Handler();

        progressDialog = AppUtil.getProgressDialog(this, MyApplication
                .getResString(R.string.cl));
        AppUtil.safeShow(progressDialog);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs on the worker thread; the decoded result goes into the inherited bitmap
                // field and is read back inside the posted runnable.
                bitmap = ImageUtil.INS.decodeFileAndRotate(
                        photo.getOrigPath(), -1, -1);

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        AppUtil.safeDismiss(progressDialog);
                        if (bitmap == null) {
                            ToastUtil.showToast(getBaseContext(),
                                    MyApplication.getResString(R.string.l_f));
                        } else {
                            // Rotation is passed as quarter turns, for example 270 degrees becomes
                            // 3.
                            editImageView.setImage(bitmap, photo.getStdSquareMatrix(),
                                    photo.getCropedSquareSize().width(),
                                    photo.getCropedSquareSize().height(),
                                    photo.getRotate() / 90);
                            imageLoaded = true;
                            stateView.showHelp();
                        }
                    }
                });

            }
        }).start();

        // Created after the thread starts, but the posted callback cannot run until onCreate
        // returns on the main thread, so stateView is set by the time showHelp is called.
        stateView = new HelpOverlay(this);

        setBackFuncView(findViewById(R.id.topBarLeftBtn));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_photo_edit;
    }

    @Override
    protected void onDestroy() {
        // Covers leaving before the decode finishes, while the progress dialog is still up.
        if (progressDialog != null && progressDialog.isShowing()) {
            AppUtil.safeDismiss(progressDialog);
        }
        super.onDestroy();
    }

    @Override
    protected void rotatePhoto() {
        if(!imageLoaded) return;
        editImageView.rotateImage();
    }

    @Override
    protected boolean validateResult() {
        if(!imageLoaded) {
            finish();
            return false;
        }
        // The crop edges are wrapped in a Rect and then a SerRect so they can be stored on the
        // photo.
        EditImageView.CropParams params = editImageView.getStandardMatrixBySelf();
        photo.setStdSquareMatrix(params.matrix);
        Rect rect = new Rect(params.left, params.top, params.right, params.bottom);
        photo.cropSize = new SerObjects.SerRect(rect);
        return true;
    }

    @Override
    protected boolean shouldShowExitDialog() {

        if(!imageLoaded) {
            finish();
            return false;
        }

        Matrix stdMatrix = editImageView.getStandardMatrixBySelf().matrix;
        float[] afterEdit = new float[9];
        float[] beforeEdit = new float[9];
        standardMatrix.getValues(beforeEdit);
        stdMatrix.getValues(afterEdit);
        boolean changed = false;
        // Each of the nine entries is compared with a 0.001 tolerance so float rounding is not
        // taken as an edit; 1.0000 against 1.0004 counts as unchanged.
        for (int i = 0; i < 9; i++) {
            if (Math.abs(beforeEdit[i] - afterEdit[i]) > 0.001f) {
                changed = true;
                break;
            }
        }
        // No real change means the activity closes directly and no exit dialog is shown.
        if (!changed) {
            finish();
            return false;
        }
        return true;
    }

}
