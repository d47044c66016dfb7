/*
 * Shows a photo after it is captured or picked, turns it upright on a worker thread, and lets the
 * user save it and hand its path back to the story editor. onCreate reads the path and camera
 * flags from the Intent and decodes the file; if decoding fails it shows a toast and closes.
 * loadPhotoAsync replaces the shared bitmap field with the turned copy off the main thread, then
 * posts to the main handler to size the preview, show a JPEG copy and enable the complete button.
 * Complete writes the bitmap to the story photo folder and posts a StoryResEvent carrying the
 * saved path through EventBus before closing.
 */
package cn.galvivo.modules.story.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.story.model.bean.StoryItem;
import cn.galvivo.modules.story.model.bean.StoryPhoto;
import cn.galvivo.modules.story.model.event.StoryResEvent;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.ToastUtil;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class StoryPhotoPreviewActivity extends BaseActivity implements View.OnClickListener {
    private ImageView photoPreview;
    private ImageView backButton;
    private TextView completeButton;

    /**
     * Holds the decoded photo; the worker thread swaps it for the turned copy before the complete
     * button is enabled, and saveAndReturn saves whatever it holds.
     */
    private Bitmap bitmap;
    /**
     * Both flags come from the Intent extras "isfront" and "camera" written by start.
     */
    private boolean frontCamera;
    private boolean fromCamera;

    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_photo_preview);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        photoPath = getIntent().getStringExtra("photoPath");
        frontCamera = getIntent().getBooleanExtra("isfront", false);
        fromCamera = getIntent().getBooleanExtra("camera", false);

        initViews();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha; a 4000x3000 photo takes
        // about 24 MB instead of 48 MB.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeFile(photoPath, options);
        // decodeFile gives null when the file is missing or cannot be decoded; the screen then
        // closes before any worker thread starts.
        if (bitmap == null) {
            ToastUtil.showToast(this, "图片不能为空");
            finish();
            return;
        }

        loadPhotoAsync();
    }

    private void initViews() {
        photoPreview = findViewById(R.id.iv_photo_preview);
        backButton = findViewById(R.id.iv_back);
        completeButton = findViewById(R.id.tv_complete);

        backButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        // Enabled once the turned photo is shown, so the photo is never saved mid-turn.
        completeButton.setEnabled(false);
    }

    private void loadPhotoAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For camera shots the source file is removed right away, so from here on the
                // decoded bitmap is the only copy.
                if (fromCamera) { //相机拍摄
                    new File(photoPath).delete(); //删除原文件
                    if (bitmap != null) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(frontCamera ? 270 : 90); //根据前后置摄像头旋转，前置再水平镜像
                        if (frontCamera) {
                            matrix.postScale(-1, 1);
                        }
                        // A 90 or 270 degree turn swaps the sides, so a 4000x3000 bitmap becomes
                        // 3000x4000.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                } else { //非相机拍摄，按exif记录的角度旋转
                    // readExifRotation gives 0 when no turn is recorded or the tag cannot be read.
                    bitmap = rotateBitmap(bitmap, readExifRotation(photoPath));
                }

                // Views may be touched only on the main thread, so the result is handed back
                // through the application's main handler.
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left before the worker finished; the views are not
                        // used in that case.
                        if (isDestroyed()) return;
                        ViewGroup.LayoutParams lp = photoPreview.getLayoutParams();
                        // Width is the full screen and height is WRAP_CONTENT (-2); height is
                        // capped at 5 times the width, for example 5400px on a 1080px-wide screen.
                        lp.width = MyApplication.getScreenRect().width();
                        lp.height = -2;
                        photoPreview.setLayoutParams(lp);
                        photoPreview.setMaxWidth(lp.width);
                        photoPreview.setMaxHeight(lp.width * 5);

                        // The preview is a JPEG copy at quality 70 for display only; the file
                        // saved later is written from the bitmap field at quality 80.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        Glide.with(StoryPhotoPreviewActivity.this).load(out.toByteArray()).asBitmap().into(photoPreview);
                        completeButton.setEnabled(true);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void saveAndReturn() {
        // The file name is the current time in milliseconds with a .jpg suffix, inside
        // AppConfig.storyPhotoDir.
        String path = AppConfig.storyPhotoDir + System.currentTimeMillis() + ".jpg";
        boolean ok = ImageUtil.INS.saveBitmapToFile(bitmap, path, 80);
        if (ok) {
            // The event carries an item of type "phototype" whose StoryPhoto holds the saved local
            // path, for whichever subscriber is listening.
            StoryResEvent event = new StoryResEvent("");
            StoryItem item = new StoryItem();
            item.type = "phototype";
            item.storyPhoto = new StoryPhoto();
            item.storyPhoto.localPath = path;
            event.storyItem = item;
            EventBus.getDefault().post(event);
            finish();
        } else {
            // On a failed save the screen stays open so the user can press complete again.
            ToastUtil.showToast(this, "保存失败，请重试");
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Closes the screen without saving; the back icon goes through here as well.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_complete:
                saveAndReturn();
                break;
        }
    }

    /**
     * The extra keys written here must match the ones read in onCreate; newTask sends the Intent
     * through PushHelper.openInNewTask instead of starting it directly.
     */
    public static void start(Context context, String photoPath, boolean frontCamera, boolean fromCamera, boolean newTask) {
        Intent intent = new Intent(context, StoryPhotoPreviewActivity.class);
        intent.putExtra("photoPath", photoPath);
        intent.putExtra("isfront", frontCamera);
        intent.putExtra("camera", fromCamera);

        if (newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Maps only the plain 90, 180 and 270 orientations; any other orientation, a missing tag or an
     * IOException gives 0.
     */
    public static int readExifRotation(String path) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orient) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Returns the turned copy and recycles the source when a new bitmap was made, so callers must
     * use only the returned bitmap afterwards.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        Matrix m = new Matrix();
        m.postRotate(rotate);
        Bitmap newBitmap = null;
        try {
            // An OutOfMemoryError while building the copy is caught, and the source is then
            // returned unturned.
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (OutOfMemoryError error) {

        }
        if (newBitmap == null) {
            newBitmap = bitmap;
        }
        // createBitmap can return the very same object, for example on a 0 degree turn of an
        // immutable bitmap, so recycling is skipped when both references match.
        if (bitmap != null && bitmap != newBitmap) {
            bitmap.recycle();
        }
        return newBitmap;
    }
}
