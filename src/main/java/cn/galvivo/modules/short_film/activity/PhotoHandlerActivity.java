/*
 * Lets the user turn one photo in quarter turns and drag it inside a screen-width square, then
 * stores the chosen rotation and square crop on the MediaInfo it received. onCreate makes sure a
 * temp copy of the photo exists, making it and its MD5 on a background task when needed, and
 * showImage then reads the copy's size and EXIF rotation, loads it with Glide and applies the
 * starting matrix. Each layout is a Matrix rebuilt from the image size for the current rotation,
 * with the drag offset added as a last translation, while computeScrollBounds decides whether
 * dragging is possible and how far. The add button turns that state into picRotateDegree and
 * imageRect and hands the media back through PhotoSelectorActivity's static selection or an
 * EventBus event before closing.
 */
package cn.galvivo.modules.short_film.activity;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.eventbus.SelectPhotoAndVideoEvent;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.short_film.bean.Rect;
import cn.galvivo.modules.short_film.event.SelectorUpdateEvent;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.Md5Util;
import com.bumptech.glide.Glide;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class PhotoHandlerActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnClickListener {

    private GestureDetector gestureDetector;
    private RelativeLayout rectContainer;
    private TextView rotateLabel;
    private ImageView addImageButton, previewImage, rotateButton;
    private ImageView backButton;
    /**
     * Full display height from the default display metrics; vertical centering and the rotation
     * pivot both use it.
     */
    private int screenHeight;
    /**
     * Width and height of the temp copy as stored in the file, before any EXIF rotation; null
     * until showImage runs, which blocks rotate and add.
     */
    private int[] imageSize;
    /**
     * True when the image overflows the square along the drag axis; enables dragging and shows the
     * floating panel.
     */
    private boolean fitsWidth;
    /**
     * Total user rotation in degrees; it only grows by 90 per tap and is always used modulo 360.
     */
    private int rotateDegree = 0;
    /**
     * Stays -1 until showImage reads the EXIF value, then holds 0, 90, 180 or 270.
     */
    private int exifRotation = -1;
    /**
     * Vertical drag translation in screen pixels, kept within minOffset and maxOffset once they
     * are computed.
     */
    private int scrollOffset = 0;
    /**
     * Both bounds start at -1; since scrollOffset starts at 0, which is above -1, onScroll refuses
     * to move until computeScrollBounds has run.
     */
    private int maxOffset = -1;
    private int minOffset = -1;
    /**
     * Side of the square crop frame in pixels: the screen width, read once when the class loads
     * and shared by all instances.
     */
    private static int screenSize = ScreenUtils.getScreenWidth();
    private MediaInfo mediaInfo;
    private Matrix imageMatrix;
    private LinearLayout floatPlatform;

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_photo_preview_handler);

        screenHeight = getScreenHeight();

        imageMatrix = new Matrix();

        rotateButton = (ImageView) findViewById(R.id.iv_rotate);
        rotateButton.setOnClickListener(this);

        progressBar = (ProgressBar)findViewById(R.id.pb);

        rotateLabel = (TextView) findViewById(R.id.tv_rotate);
        rotateLabel.setOnClickListener(this);

        floatPlatform = (LinearLayout) findViewById(R.id.ll_float_platform);

        previewImage = (ImageView) findViewById(R.id.iv_show);

        addImageButton = (ImageView) findViewById(R.id.btn_add_image);
        addImageButton.setOnClickListener(this);

        backButton = (ImageView) findViewById(R.id.iv_navigation_back);
        backButton.setOnClickListener(this);

        rectContainer = (RelativeLayout) findViewById(R.id.rl_rect);
        ViewGroup.LayoutParams params = rectContainer.getLayoutParams();
        // The frame is forced to a screenSize square so the crop math can take its side as
        // screenSize.
        params.height = screenSize;
        params.width = screenSize;
        rectContainer.setLayoutParams(params);

        gestureDetector = new GestureDetector(this, this);

        getIntent();
        mediaInfo = (MediaInfo) getIntent().getSerializableExtra("media_info");

        // With no source path there is nothing to show, so the screen closes before any loading
        // starts.
        if (CollectionUtil.isEmpty(mediaInfo.imagePath)) {
            ToastUtils.showShort("无效的图片地址");
            finish();
            return;
        }

        // An existing temp copy is reused; otherwise the copy and its MD5 are made on the thread
        // pool so decoding and hashing stay off the UI thread.
        if (CollectionUtil.isNotEmpty(mediaInfo.imageTempPath)) {
            showImage();
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The temp path and its MD5 are written straight into mediaInfo, the same
                    // object later sent back on add.
                    mediaInfo.imageTempPath = SlidePhotoHandler.copyPhotoByMinSize(mediaInfo.imagePath, 960);

                    mediaInfo.imageTempEtag = Md5Util.getFileMd5(mediaInfo.imageTempPath);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    progressBar.setVisibility(View.GONE);

                    // The spinner is hidden first; showImage is skipped once the activity is
                    // finishing or destroyed, since it touches views and starts a Glide load bound
                    // to this activity.
                    if (isDestroyed() || isFinishing()) return;

                    showImage();
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    progressBar.setVisibility(View.VISIBLE);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private int getScreenHeight() {
        WindowManager wm = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_rotate:
            case R.id.tv_rotate:
                rotateImage();
                break;

            case R.id.iv_navigation_back:
                finish();
                break;

            case R.id.btn_add_image:
                // Ignored until the image size is known, because buildCropRect reads it.
                if (imageSize == null) break;
                ClickDebouncer.disableViewBriefly(v);

                // Stores whole quarter turns from 0 to 3: after five taps rotateDegree is 450, 450
                // % 360 = 90, and 90 / 90 = 1.
                mediaInfo.picRotateDegree = (rotateDegree % 360) / 90;
                mediaInfo.imageRect = buildCropRect();

                // When PhotoSelectorActivity's static selection exists, the item is toggled there
                // and a sticky event is posted, which EventBus keeps for subscribers that register
                // later; otherwise the media goes out in a photo-typed SelectPhotoAndVideoEvent.
                if (PhotoSelectorActivity.selectedMedia != null) {
                    PhotoSelectorActivity.toggleSelection(mediaInfo);

                    SelectorUpdateEvent event = new SelectorUpdateEvent("");
                    EventBus.getDefault().postSticky(event);

                } else {
                    SelectPhotoAndVideoEvent event = new SelectPhotoAndVideoEvent("", "type_photo");
                    event.mediaInfo = mediaInfo;
                    EventBus.getDefault().post(event);
                }

                finish();
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumes reach here and feed the detector, whose onScroll moves the
        // image.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    // Vertical drag moves the image inside the square crop frame, clamped to the computed bounds.
    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX, float distanceY) {
        // Dragging needs an overflowing image and an offset within bounds; the bounds check also
        // blocks it before the first computeScrollBounds.
        if (!fitsWidth) return false;
        if (scrollOffset > maxOffset || scrollOffset < minOffset) return false;

        // Rebuilt from the rotation matrix each time, so scrollOffset is an absolute translation
        // rather than added to the last matrix.
        Matrix moveMatrix = getMatrixForRotation(rotateDegree % 360);
        // distanceY is positive when the finger moves up, so subtracting makes the image follow
        // the finger; the compound assignment narrows the result to int, dropping fractions.
        scrollOffset -= distanceY;

        if (scrollOffset > maxOffset) scrollOffset = maxOffset;
        if (scrollOffset < minOffset) scrollOffset = minOffset;

        moveMatrix.postTranslate(0, scrollOffset);
        previewImage.setImageMatrix(moveMatrix);

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Turns the on-screen drag into a crop in the temp image's pixels: scale maps the shorter side
     * onto screenSize, and offset is how far the square sits along the long side. Example with a
     * 1080x1920 image, no EXIF rotation, screenSize 1080 and rotation 0: bounds are 210 and -630,
     * scale is 1, so scrollOffset 0 gives y 210, 210 gives y 0 and -630 gives y 840, each with a
     * 1080 square.
     */
    private Rect buildCropRect() {
        Rect cropRect = new Rect();

        if (fitsWidth) {
            cropRect.x = 0;

            int width = imageSize[0];
            int height = imageSize[1];
            float scale;

            if (width > height) {
                scale = screenSize * 1.0F / height;

            } else {
                scale = screenSize * 1.0F / width;
            }

            int offset;

            // Only at 180 and 270 is minOffset the smaller magnitude, so the offset is then
            // measured from the other end.
            if (Math.abs(minOffset) < Math.abs(maxOffset)) {
                offset = (int) ((scrollOffset - minOffset) / scale);

            } else {
                offset = (int) ((maxOffset - scrollOffset) / scale);
            }

            // At 0 and 180 the offset runs along y, at 90 and 270 along x, both in the unrotated
            // image's axes.
            switch (rotateDegree % 360) {
                case 0:
                    cropRect.x = 0;
                    cropRect.y = offset;

                    break;

                case 180:
                    cropRect.x = 0;
                    cropRect.y = offset;

                    break;

                case 90:
                    cropRect.x = offset;
                    cropRect.y = 0;

                    break;

                case 270:
                    cropRect.x = offset;
                    cropRect.y = 0;

                    break;
            }

            if (width > height) {
                cropRect.h = height;
                cropRect.w = height;

            } else {
                cropRect.h = width;
                cropRect.w = width;
            }

        } else {
            // When dragging is off, the crop is the whole image at its decoded size.
            cropRect.x = 0;
            cropRect.y = 0;

            cropRect.w = imageSize[0];
            cropRect.h = imageSize[1];
        }

        return cropRect;
    }

    /**
     * Decides whether the rotated image overflows the square along the drag axis and sets the drag
     * range; in every case maxOffset minus minOffset equals that overflow in screen pixels, split
     * one quarter on one side of zero and three quarters on the other.
     */
    private void computeScrollBounds() {
        int width = imageSize[0];
        int height = imageSize[1];

        // The swap runs when exifRotation is 0, 180 or still -1, since (-1 / 90) % 2 is 0.
        if ((exifRotation / 90) % 2 == 0) {
            int temp = width;
            width = height;
            height = temp;
        }

        // True at 0 and 180 degrees of user rotation.
        boolean isEvenRotation = (rotateDegree % 360) / 90 % 2 == 0;

        // For a 1080x1920 image with no EXIF rotation the swap gives width 1920 and height 1080,
        // so it overflows at 0 and 180 and cannot be dragged at 90 and 270.
        if ((width > height && isEvenRotation) || (width < height && !isEvenRotation)) {
            fitsWidth = true;

        } else {
            fitsWidth = false;
        }

        switch (rotateDegree % 360) {
            case 0:
                // Example with that image and screenSize 1080: 1920 * (1080 / 1080) = 1920 on
                // screen, overflow 840, so maxOffset 210 and minOffset -630.
                maxOffset = ((int) (width * (screenSize * 1.0F / height)) - screenSize) / 4;
                minOffset = -maxOffset * 3;

                break;

            case 270:
                // Mirrored like 180, since the 270 matrix is the 90 one turned upside down.
                minOffset = -((int) (height * (screenSize * 1.0F / width)) - screenSize) / 4;
                maxOffset = -minOffset * 3;

                break;

            case 90:
                maxOffset = ((int) (height * (screenSize * 1.0F / width)) - screenSize) / 4;
                minOffset = -maxOffset * 3;

                break;

            case 180:
                // Mirror of 0: for the same 840 overflow, minOffset is -210 and maxOffset 630.
                minOffset = -((int) (width * (screenSize * 1.0F / height)) - screenSize) / 4;
                maxOffset = -minOffset * 3;

                break;
        }
    }

    /**
     * Returns a new matrix for 0, 90, 180 or 270 and null for anything else; rotateDegree changes
     * only in steps of 90, so its value modulo 360 always matches a case.
     */
    private Matrix getMatrixForRotation(int rotateDegree) {
        Matrix matrix = null;

        switch (rotateDegree) {
            case 0: {
                matrix = createBaseMatrix();
                break;
            }

            case 90: {
                matrix = createRotated90Matrix();
                break;
            }

            case 180: {
                matrix = createRotated180Matrix();
                break;
            }

            case 270: {
                matrix = createRotated270Matrix();
                break;
            }
        }

        return matrix;
    }

    /**
     * Each tap turns the preview a further 90 degrees clockwise, resets the drag so the new layout
     * starts unshifted, and recomputes the bounds before showing or hiding the floating panel.
     */
    private void rotateImage() {
        if (imageSize == null) return;
        scrollOffset = 0;
        minOffset = maxOffset = 0;
        rotateDegree += 90;

        Matrix rotateMatrix = getMatrixForRotation(rotateDegree % 360);

        if (rotateMatrix != null) {
            previewImage.setImageMatrix(rotateMatrix);
            computeScrollBounds();

            floatPlatform.setVisibility(fitsWidth ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Order matters: imageSize and exifRotation must be set before createBaseMatrix and
     * computeScrollBounds read them.
     */
    private void showImage() {
        loadImageSize(mediaInfo.imageTempPath);
        exifRotation = readExifRotation(mediaInfo.imageTempPath);

        Glide.with(this).load(mediaInfo.imageTempPath).into(previewImage);
        previewImage.setImageMatrix(createBaseMatrix());

        computeScrollBounds();

        floatPlatform.setVisibility(fitsWidth ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Decodes only the header, so no bitmap is allocated; the first result is cached and later
     * paths are ignored, and a failed decode leaves both sizes at -1.
     */
    private int[] loadImageSize(String path) {
        if (imageSize == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            imageSize = new int[]{options.outWidth, options.outHeight};
        }

        return imageSize;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!isDestroyed())
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Fits the width to screenSize, centers the image on the screen height, then moves it down by
     * a quarter of the overflow when it is taller than wide. Example: 1080x1920, no EXIF rotation,
     * screenSize 1080, screenHeight 2340: scale 1, margin (2340 - 1920) / 2 = 210 plus (1920 -
     * 1080) / 4 = 210, so the top sits at 420.
     */
    private Matrix createBaseMatrix() {
        Matrix cropMatrix = new Matrix();
        boolean changeAspectRatio = (exifRotation / 90) % 2 != 0;
        int width, height;

        if (changeAspectRatio) {
            width = imageSize[1];
            height = imageSize[0];

        } else {
            width = imageSize[0];
            height = imageSize[1];
        }

        float scale = screenSize * 1.0F / width;
        cropMatrix.postScale(scale, scale);

        float verticalMargin = (screenHeight - height * scale) * 1.0F / 2;

        if (height > width) {
            verticalMargin += ((height - width) * scale) / 4;
        }

        cropMatrix.postTranslate(0, verticalMargin);

        return cropMatrix;
    }

    /**
     * Half a turn of the base layout about (screenSize/2, screenHeight/2), so the quarter-overflow
     * shift ends up on the opposite side.
     */
    private Matrix createRotated180Matrix() {
        Matrix rotateMatrix = createBaseMatrix();

        rotateMatrix.postRotate(180, screenSize * 1.0F / 2, screenHeight * 1.0F / 2);

        return rotateMatrix;
    }

    /**
     * Scales by the height so that, once turned, the height spans screenSize; centers the image,
     * turns it 90 degrees about (screenSize/2, screenHeight/2), then shifts it down by a quarter
     * of the overflow when it is wider than tall.
     */
    private Matrix createRotated90Matrix() {
        Matrix rotateMatrix = new Matrix();

        boolean changeAspectRatio = (exifRotation / 90) % 2 != 0;
        int width, height;

        if (changeAspectRatio) {
            width = imageSize[1];
            height = imageSize[0];

        } else {
            width = imageSize[0];
            height = imageSize[1];
        }

        int displayWidth = screenSize;
        float scale = displayWidth * 1.0F / height;

        rotateMatrix.postScale(scale, scale);
        rotateMatrix.postTranslate((displayWidth - width * scale) * 1.0F / 2, (screenHeight - height * scale) * 1.0F / 2);

        rotateMatrix.postRotate(90, screenSize * 1.0F / 2, screenHeight * 1.0F / 2);

        if (width > height) {
            rotateMatrix.postTranslate(0, ((width - height) * scale) / 4);
        }

        return rotateMatrix;
    }

    private Matrix createRotated270Matrix() {
        Matrix rotateMatrix = createRotated90Matrix();
        rotateMatrix.postRotate(180, screenSize * 1.0F / 2, screenHeight * 1.0F / 2);

        return rotateMatrix;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270 for the plain rotation
     * values and 0 for everything else, including a missing tag, flipped or transposed
     * orientations, and a file ExifInterface cannot open, whose IOException is printed and then
     * ignored.
     */
    public static int readExifRotation(String filePath) {
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int exifOrientation = -1;

        if (exifInterface != null) {
            exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        }

        if (exifOrientation != -1) {
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        }

        return 0;
    }
}
