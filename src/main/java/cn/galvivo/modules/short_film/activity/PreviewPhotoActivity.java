/*
 * Shows one photo full screen, lets the user rotate it in 90-degree steps, and hands the photo
 * with its angle back to the selector. onCreate reads a MediaInfo from the intent and, if no
 * temporary copy exists yet, makes one with its MD5 on a background thread before showInitialImage
 * draws it at the saved angle. Each rotate click reloads that copy through Glide, advances
 * currentDegree and caches one bitmap per angle. addImage writes the angle back as quarter turns
 * and posts an EventBus event before closing.
 */
package cn.galvivo.modules.short_film.activity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.eventbus.SelectPhotoAndVideoEvent;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.short_film.event.SelectorUpdateEvent;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.Md5Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.HashMap;
import java.util.Map;

/**
 * 预览图片界面
 */

public class PreviewPhotoActivity extends BaseActivity {

    @BindView(R.id.iv_show)
    ImageView mShowIv;

    @BindView(R.id.iv_rotate)
    ImageView mRotateIv;

    @BindView(R.id.btn_add_image)
    ImageView mAddImageIv;

    @BindView(R.id.iv_navigation_back)
    ImageView mNavigationBackIv;

    @BindView(R.id.tv_rotate)
    TextView rotateTv;

    @BindView(R.id.pb)
    ProgressBar mProgressBar;

    //每次旋转的角度
    private int rotateStep = 90;
    /**
     * Both start at picRotateDegree times 90 (a stored 1 gives 90), and currentDegree then moves
     * in rotateStep steps.
     */
    private int initialDegree = 0; //初始角度
    private int currentDegree = 0; //当前旋转角度

    /**
     * The text label and the rotate icon both run rotatePhoto, so either one starts a single
     * rotation.
     */
    @OnClick(R.id.tv_rotate)
    void rotateTv(){
        rotatePhoto();
    }

    @OnClick(R.id.iv_rotate)
    void rotateImage(){
        rotatePhoto();
    }

    @OnClick(R.id.btn_add_image)
    void addImage(View view){
        //适度的防抖动
        ClickDebouncer.disableViewBriefly(view);
        // Stored as quarter turns: currentDegree 270 becomes 3, and with no click it is
        // initialDegree/90, the value read in onCreate.
        mediaInfo.picRotateDegree = currentDegree/90;
        // With the static selectedMedia list present the photo is toggled there and a sticky event
        // is posted; otherwise the MediaInfo travels inside a SelectPhotoAndVideoEvent.
        if(PhotoSelectorActivity.selectedMedia!=null){
            PhotoSelectorActivity.toggleSelection(mediaInfo);
            SelectorUpdateEvent event = new SelectorUpdateEvent("");
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(event);
        }else{
            SelectPhotoAndVideoEvent event = new SelectPhotoAndVideoEvent("", "type_photo");
            event.mediaInfo = mediaInfo;
            org.greenrobot.eventbus.EventBus.getDefault().post(event);
        }
        finish();
    }

    @OnClick(R.id.iv_navigation_back)
    void back(){
        finish();
    }

    private MediaInfo mediaInfo;

    /**
     * Rotated bitmaps keyed by angle in degrees, so returning to an angle reuses its bitmap
     * instead of building another; emptied and dropped in onDestroy.
     */
    private Map<Integer,Bitmap> rotatedBitmaps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preview_activity);
        ButterKnife.bind(this);
        rotatedBitmaps = new HashMap<>();
        mediaInfo = (MediaInfo)getIntent().getSerializableExtra("media_info");
        // Without an image path there is nothing to show, so the screen toasts and closes; the
        // return keeps the code below from running.
        if(CollectionUtil.isEmpty(mediaInfo.imagePath)){
            ToastUtil.showToast(this,"无效的图片地址");
            finish();
            return;
        }
        initialDegree = 90 * mediaInfo.picRotateDegree;
        currentDegree = initialDegree;
        //还没有临时图片时先在后台生成
        if(CollectionUtil.isEmpty(mediaInfo.imageTempPath)){
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                @Override
                protected Void doInBackground(Void... params) {
                    // Runs off the main thread: writes the path of a copy made from imagePath with
                    // 960 passed to copyPhotoByMinSize, then that copy's MD5 as imageTempEtag.
                    mediaInfo.imageTempPath = SlidePhotoHandler.copyPhotoByMinSize(mediaInfo.imagePath, 960);
                    mediaInfo.imageTempEtag = Md5Util.fileMd5(mediaInfo.imageTempPath);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // The activity may have closed while the copy was made; the progress bar is
                    // still hidden, but loading the image is then skipped.
                    if(isDestroyed()||isFinishing())return;
                    showInitialImage();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[0]);
        }else{
            mProgressBar.setVisibility(View.INVISIBLE);
            showInitialImage();
        }

    }

    //显示初始图片
    private void showInitialImage() {
        // The rotated copy is shown and cached under initialDegree, so rotating round to that
        // angle again reuses it.
        Glide.with(this).load(mediaInfo.imageTempPath).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                Matrix matrix = new Matrix();
                matrix.postRotate(initialDegree);
                Bitmap afterBitmap = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight(), matrix, false);
                mShowIv.setImageBitmap(afterBitmap);
                rotatedBitmaps.put(initialDegree,afterBitmap);
            }
        });
    }

    private void rotatePhoto() {
        // The temp copy is reloaded on each click and the angle changes only when Glide delivers,
        // so a load that never arrives leaves the angle unchanged.
        Glide.with(this).load(mediaInfo.imageTempPath).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // The angle starts at the saved initial angle: initial 90 → first click shows 180.
                currentDegree += rotateStep;
                // The modulo keeps keys to 0, 90, 180 and 270 for non-negative angles: 270 + 90 =
                // 360 becomes 0, the unrotated image.
                currentDegree = currentDegree % 360;
                if(rotatedBitmaps.get(currentDegree)==null){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(currentDegree);
                    Bitmap afterBitmap = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight(), matrix, true);
                    rotatedBitmaps.put(currentDegree,afterBitmap);
                    mShowIv.setImageBitmap(afterBitmap);
                }else{
                    mShowIv.setImageBitmap(rotatedBitmaps.get(currentDegree));
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!isDestroyed())getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clearing drops the map's references to every cached rotated bitmap when the screen goes
        // away.
        rotatedBitmaps.clear();
        rotatedBitmaps = null;
    }

}
