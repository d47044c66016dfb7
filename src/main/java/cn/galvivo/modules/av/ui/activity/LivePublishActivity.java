/*
 * Builds the screen where a host prepares a live broadcast: a camera preview with beauty filters,
 * a title capped at 20 characters, a cover image, activity tags, a private toggle and a choice of
 * one share platform. The cover comes from the launching intent or from a camera/gallery crop
 * flow, and the flags coverSet, logoNeedUpload, uploadPath and logoEtag track it. Starting a live
 * runs the checks in onStartLiveClicked, then submitLive uploads the cover if needed and registers
 * the room. When a share is made, launchPending defers opening LiveNewActivity until onResume,
 * after the user comes back from sharing.
 */
package cn.galvivo.modules.av.ui.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.eventbus.BindPhoneSuccessEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.LiveBeautyBean;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.ui.dialog.LiveBeautyDialog;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.modules.shoot.callback.RecordStateListener;
import cn.galvivo.modules.shoot.capture.CameraController;
import cn.galvivo.modules.shoot.capture.MicrophoneChecker;
import cn.galvivo.modules.shoot.capture.PermissionHelper;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.LiveApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.activity.slide.StudioCoverCropActivity;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.AutoLinefeedLayout;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.camera.CameraTextureView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;

import com.blankj.utilcode.util.IntentUtils;
import com.blankj.utilcode.util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * desc: 发布直播页面
 */
public class LivePublishActivity extends BaseActivity implements View.OnClickListener, LiveBeautyDialog.BeautyChangeListener, RecordStateListener {

    /**
     * Kept in sync with the title field by the text watcher as the trimmed text, and later sent as
     * the live name and stored into CurLiveInfo.
     */
    private String title;   //标题
    private PermissionHelper permissionSettings;
    private MicrophoneChecker permissionChecker;
    private CameraController cameraController;
    private CameraTextureView cameraView;
    private String activityName;
    /**
     * Set in initTags; a kind "3" tag is preselected and locks tag selection, otherwise a kind "2"
     * tag is only preselected.
     */
    private Boolean hasKind3Tag=false;
    private Boolean hasKind2Tag=false;
    private List<TextView> tagViews = new ArrayList<>();
    private TextView shareTipView;
    /**
     * True after a new crop is saved, and reset to false by the upload task on success, so a
     * failed upload is retried on the next submit.
     */
    private boolean logoNeedUpload = true;  //封面图片是否需要上传，true：需要上传，false：不需要上传
    private View beautyTipView;
    private LiveBeautyDialog beautyDialog;
    private String imagePath;
    private ObjectAnimator shareTipAnimator;
    private boolean wxQuanShare;
    private ObjectAnimator beautyTipAnimator;
    private boolean beautyMode;
    private MessageDialog permissionDialog;
    private RelativeLayout coverLayout;
    private RelativeLayout sharePublishLayout;
    private LinearLayout addPhotoTitleLayout;
    private LinearLayout addPhotoLayout;
    private AutoLinefeedLayout tagsLayout;
    private ImageView secretView;
    private ImageView wechatView;
    private ImageView wxQuanView;
    private ImageView qqView;
    private ImageView qzoneView;
    private ImageView anchorPhotoView;
    private EditText titleInput;
    private boolean keyboardShown;
    private boolean coverSet;
    /**
     * Set when a share is started after a successful submit; onResume then consumes it and opens
     * the live page once the share screen returns here.
     */
    private boolean launchPending;
    /**
     * Comes from the "bindphone" extra and is cleared only by a BindPhoneSuccessEvent with message
     * "live"; while true, the start button opens phone binding instead of submitting.
     */
    private boolean bindPhone;
    private View maskView;
    private String uploadPath;//封面图片相对路径
    private Uri imageUri;
    private String intentPhotoUrl;//传入的封面图片路径
    private String logoEtag;//封面图片的logoEtag
    /**
     * Holds the four share icons in a fixed order so toggleShareIcon can keep the selection
     * single-choice by comparing identity.
     */
    private ImageView[] shareIcons = new ImageView[4];
    private String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_publish_live);

        // Registered here and unregistered in onDestroy, so bindPhoneEvent receives events for
        // this instance's whole lifetime.
        EventBus.getDefault().register(this);

        this.intentPhotoUrl = getIntent().getStringExtra("photourl");
        this.logoEtag = getIntent().getStringExtra("logoetag");
        this.bindPhone = getIntent().getBooleanExtra("bindphone", false);
        // The keyboard listener and view setup run before loadCoverFromExtras, which needs
        // addPhotoLayout, coverLayout and anchorPhotoView to be already looked up.
        watchKeyboard();
        initViews();
        loadCoverFromExtras();
        initTags();
    }

    /**
     * 初始化界面上的所有view
     */
    private void initViews() {
        // 相机预览
        cameraView = (CameraTextureView) findViewById(R.id.surface_view);
        // The same controller also drives the beauty filter and audio, and is released, resumed
        // and destroyed by later lifecycle steps in this class.
        cameraController = new CameraController(cameraView, this, true);

        permissionChecker = new MicrophoneChecker();
        this.secretView = (ImageView) findViewById(R.id.cb_secret);
        this.secretView.setOnClickListener(this);
        ImageView closeView = (ImageView) findViewById(R.id.iv_close);
        ImageView addPhotoView = (ImageView) findViewById(R.id.iv_add_photo);

        this.titleInput = (EditText) findViewById(R.id.et_input_title);

        this.wechatView = (ImageView) findViewById(R.id.cb_wechat);
        this.wechatView.setOnClickListener(this);
        this.wxQuanView = (ImageView) findViewById(R.id.cb_pengyouquan);
        this.wxQuanView.setOnClickListener(this);
        this.qqView = (ImageView) findViewById(R.id.cb_qq);
        this.qqView.setOnClickListener(this);
        this.qzoneView = (ImageView) findViewById(R.id.cb_qzone);
        this.qzoneView.setOnClickListener(this);
        TextView startLiveView = (TextView) findViewById(R.id.tv_start_live);
        this.sharePublishLayout = (RelativeLayout) findViewById(R.id.ll_share_publish);
        this.addPhotoTitleLayout = (LinearLayout) findViewById(R.id.ll_add_photo_title);
        this.coverLayout = (RelativeLayout) findViewById(R.id.rl_change_cover);
        this.addPhotoLayout = (LinearLayout) findViewById(R.id.ll_add_photo);
        this.tagsLayout = (AutoLinefeedLayout) findViewById(R.id.all_tags);
        this.tagsLayout.setWidthspace(10);
        this.tagsLayout.setHeightspace(8);
        this.anchorPhotoView = (ImageView) findViewById(R.id.iv_anchor_photo);
        shareIcons[0] = wxQuanView;
        shareIcons[1] = wechatView;
        shareIcons[2] = qqView;
        shareIcons[3] = qzoneView;

        closeView.setOnClickListener(this);
        addPhotoView.setOnClickListener(this);
        this.wechatView.setOnClickListener(this);
        this.wxQuanView.setOnClickListener(this);
        this.qqView.setOnClickListener(this);
        this.qzoneView.setOnClickListener(this);
        startLiveView.setOnClickListener(this);
        this.anchorPhotoView.setOnClickListener(this);
        findViewById(R.id.set_beauty).setOnClickListener(this);

        // Keeps the title field to 20 characters after trimming. The setText call fires this
        // watcher again with the shortened text. For example, 25 typed characters are cut to 20,
        // the second pass sees length 20, and title ends as those 20 characters.
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String editable = s.toString().trim();
                // title is the trimmed text, so surrounding spaces in the field never reach the
                // submitted name; after truncation the field itself also loses its leading spaces.
                title = editable;
                if (editable.length() > 20) {
                    String limited = editable.substring(0, 20);
                    titleInput.setText(limited);
                    titleInput.setSelection(limited.length());
                    ToastUtil.showToast(LivePublishActivity.this, MyApplication.getResString(R.string.input_over));
                }
            }
        });

        maskView = findViewById(R.id.mask);
        beautyTipView = findViewById(R.id.live_beauty_tip);
        // Runs before updateWxQuanState; both read the same beauty-tip preference with opposite
        // sense, so only one of the two bouncing tips can start here.
        updateBeautyTip();
        shareTipView = (TextView) findViewById(R.id.tip_share_wx);
        updateWxQuanState();
        loadBeautyConfig();
    }

    /**
     * 更新朋友圈分享状态
     */
    private void updateWxQuanState() {
        // CurLiveInfo.wx_quan_share preselects the moments share icon and arms wxQuanShare, which
        // later makes start ask for confirmation.
        if (CurLiveInfo.wx_quan_share) {
            wxQuanShare = true;
            wxQuanView.setSelected(true);
            if (!MyPreference.INSTANCE.isNeedShowLiveBeautyTip()) {
                shareTipView.setVisibility(View.VISIBLE);
                // Bounces the tip 15 units down and back every 800 ms until the delayed task below
                // cancels it and hides the tip after 5 seconds.
                shareTipAnimator = ObjectAnimator.ofFloat(shareTipView, "translationY", 0, 15).setDuration(800);
                shareTipAnimator.setRepeatCount(ValueAnimator.INFINITE);
                shareTipAnimator.setRepeatMode(ValueAnimator.REVERSE);
                shareTipAnimator.start();
                MyApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareTipAnimator.cancel();
                        shareTipView.setVisibility(View.GONE);
                    }
                }, 5000);
            }
        } else {
            wxQuanShare = false;
            wxQuanView.setSelected(false);
            shareTipView.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化标签
     */
    private void initTags(){
        int ownerpadding = AppUtil.dp2px(11);
        int padding = AppUtil.dp2px(5);
        // Builds one TextView per entry in CurLiveInfo.publishTags, in list order, so tagViews
        // index i always matches publishTags index i, which the selection code relies on. With no
        // tags, nothing is built and activityName stays null.
        if (EmptyCheckUtil.hasCollectionItems(CurLiveInfo.publishTags)) {

            tagsLayout.removeAllViews();
            for (int i = 0; i < CurLiveInfo.publishTags.size(); i++) {
                TextView textView = new TextView(this);
                textView.setText(CurLiveInfo.publishTags.get(i).activity_text);
                textView.setTextSize(14);
                textView.setPadding(ownerpadding, padding, ownerpadding, padding);
                textView.setGravity(Gravity.CENTER);
                //样式
                styleTag(textView);

                // Only the first matching kind is recorded per tag, and both flags may end up
                // true; the kind "3" flag then takes priority in selectDefaultTag.
                if(CurLiveInfo.publishTags.get(i).activity_kind.equals("3")){
                    hasKind3Tag=true;
                }else if(CurLiveInfo.publishTags.get(i).activity_kind.equals("2")){
                    hasKind2Tag=true;
                }
                tagsLayout.addView(textView);
                tagViews.add(textView);
            }
            //选中的默认属性
            selectDefaultTag();
            //没有kind=3的标签时才可以点击选择标签
            if(!hasKind3Tag){
                bindTagClicks();
            }
        }
    }

    /**
     * 默认标签选中
     */
    private void selectDefaultTag() {
            //有kind=3的标签时默认选中它
            if(hasKind3Tag){
                // Selects only the first kind "3" tag. For example, kinds ["2","3","3"] select
                // index 1, and its activity_name becomes activityName.
                for (int i = 0; i < tagViews.size(); i++) {
                    if (CurLiveInfo.publishTags.get(i).activity_kind.equals("3")) {
                        activityName = CurLiveInfo.publishTags.get(i).activity_name;
                        tagViews.get(i).setSelected(true);
                        styleTag(tagViews.get(i));
                        break;
                    }
                }
            }else if(hasKind2Tag){//否则有kind=2的标签时默认选中它
                // Reached only when no kind "3" tag exists; selects the first kind "2" tag. Unlike
                // the kind "3" case, the user can still change it afterwards.
                for (int i = 0; i < tagViews.size(); i++) {
                    if (CurLiveInfo.publishTags.get(i).activity_kind.equals("2")) {
                        activityName = CurLiveInfo.publishTags.get(i).activity_name;
                        tagViews.get(i).setSelected(true);
                        styleTag(tagViews.get(i));
                        break;
                    }
                }
            }else{//都没有,默认空

                activityName="";
            }

    }


    /**
     * 绑定标签点击，点击已选中的标签取消选中，否则单选
     */
    private void bindTagClicks() {
        // Single-choice toggle: tapping the selected tag clears all selection, while tapping
        // another first deselects every tag and then selects the tapped one. Each change is
        // restyled and activityName is recomputed.
        for (TextView tagView : tagViews) {
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tagView.isSelected()) {
                        tagView.setSelected(false);
                        styleTag(tagView);
                    } else {
                        // clear others
                        for (TextView tv : tagViews) {
                            tv.setSelected(false);
                            styleTag(tv);
                        }

                        tagView.setSelected(true);
                        styleTag(tagView);
                    }

                    updateSelectedTagName();
                }
            });
        }
    }

    /**
     * 更新标签名称
     */
    private void updateSelectedTagName() {
        // Takes the activity_name of the first selected tag by index, or "" when none is selected;
        // the index mapping depends on tagViews matching publishTags order.
        activityName="";
        for (int i = 0; i < tagViews.size(); i++) {
            if (tagViews.get(i).isSelected()) {
                this.activityName = CurLiveInfo.publishTags.get(i).activity_name;
                break;
            }else{
                this.activityName = "";
            }
        }
    }

    /**
     * 自定义的活动标签样式
     */
    private void styleTag(TextView textView) {
        // A new background is built on every call from the view's current selected state, so
        // callers must call setSelected before styleTag for the look to match.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(AppUtil.dp2px(5));
        if (textView.isSelected()) {
            bg.setColor(Color.parseColor("#33000000"));
            bg.setStroke(AppUtil.dp2px(1), Color.parseColor("#99FF705D"));
            textView.setTextColor(Color.parseColor("#FFFF7B6D"));
        } else {
            bg.setColor(Color.parseColor("#4d000000"));
            textView.setTextColor(Color.WHITE);
        }

        textView.setBackground(bg);
    }

    /**
     * Starts the bouncing beauty tip only when it is not already visible, so repeated calls never
     * stack animators; when the preference is off, it hides the tip and cancels any animator.
     */
    private void updateBeautyTip() {
        if (MyPreference.INSTANCE.isNeedShowLiveBeautyTip()) {
            if (beautyTipView.getVisibility() != View.VISIBLE) {
                beautyTipView.setVisibility(View.VISIBLE);
                beautyTipAnimator = ObjectAnimator.ofFloat(beautyTipView, "translationY", 0, -15).setDuration(800);
                beautyTipAnimator.setRepeatCount(ValueAnimator.INFINITE);
                beautyTipAnimator.setRepeatMode(ValueAnimator.REVERSE);
                beautyTipAnimator.start();
            }
        } else {
            if (beautyTipView.getVisibility() == View.VISIBLE) {
                beautyTipView.setVisibility(View.GONE);
                if (beautyTipAnimator != null) {
                    beautyTipAnimator.cancel();
                }
            }
        }
    }

    /**
     * 获取封面图片路径
     */
    private void loadCoverFromExtras() {
        // Both the photo URL and its etag must be present; the image is then treated as already on
        // the server, so logoNeedUpload is false and submit skips the upload. coverSet lets the
        // start button pass its cover check.
        if (!TextUtils.isEmpty(intentPhotoUrl)&&!TextUtils.isEmpty(logoEtag)){
            this.uploadPath = intentPhotoUrl;
            logoNeedUpload = false;
            ImageLoader.loadImageFromServer(this, intentPhotoUrl, R.drawable.placeholder_100_100, anchorPhotoView);
            addPhotoLayout.setVisibility(View.GONE);
            coverLayout.setVisibility(View.VISIBLE);
            coverSet = true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_start_live:
                onStartLiveClicked();
                break;
            case R.id.cb_secret:
                // Toggles the private flag; onPreExecute in submitLive reads it to send kind
                // "private" or "public".
                secretView.setSelected(!secretView.isSelected());
                break;
            case R.id.cb_wechat:
                toggleShareIcon(wechatView);
                break;
            case R.id.cb_pengyouquan:
                toggleShareIcon(wxQuanView);
                break;
            case R.id.cb_qq:
                toggleShareIcon(qqView);
                break;
            case R.id.cb_qzone:
                toggleShareIcon(qzoneView);
                break;
            case R.id.iv_close:
                onCloseRequested();
                break;
            case R.id.iv_anchor_photo:
            // The empty add-photo button and the existing cover image both open the same
            // take-photo/gallery chooser.
            case R.id.iv_add_photo:
                showPhotoPopup();
                break;
            case R.id.set_beauty:
                setBeautyMode(true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the close button, so back first leaves beauty mode
        // and only closes the page when beauty mode is off.
        onCloseRequested();
    }

    private void onCloseRequested() {
        if (beautyMode) {
            setBeautyMode(false);
        } else {
            // Called before finish whenever the page is closed from here.
            cameraController.allowFrameRender();
            this.finish();
        }
    }

    /**
     * Any call, including leaving beauty mode, turns off the beauty-tip preference and hides the
     * tip. Entering beauty mode lazily creates one dialog. Dismissing that dialog routes through
     * onCloseRequested, which sees beautyMode true and calls this with false to restore the hidden
     * controls.
     */
    private void setBeautyMode(boolean beautyMode) {
        MyPreference.INSTANCE.setNeedShowLiveBeautyTip(false);
        updateBeautyTip();
        if (beautyMode) {
            if (beautyDialog == null) {
                beautyDialog = new LiveBeautyDialog(this);
                beautyDialog.setListener(this);
                beautyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onCloseRequested();
                    }
                });
            }
            beautyDialog.show();
        }

        // The field is updated after the dialog is shown; the visibility below hides the mask,
        // private toggle, cover/title area, share row and tags while the beauty panel is open.
        this.beautyMode = beautyMode;
        int visibility = beautyMode ? View.GONE : View.VISIBLE;
        this.maskView.setVisibility(visibility);
        this.secretView.setVisibility(visibility);
        this.addPhotoTitleLayout.setVisibility(visibility);
        this.sharePublishLayout.setVisibility(visibility);
        this.tagsLayout.setVisibility(visibility);
    }

    private void toggleShareIcon(ImageView view) {
        if (shareTipAnimator != null) {
            shareTipAnimator.cancel();
        }
        shareTipView.setVisibility(View.GONE);
        // Any share-icon tap disarms the moments confirmation, even if moments stays selected, so
        // the confirm dialog appears only when the preselected state is left untouched.
        wxQuanShare = false;

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.titleInput.getWindowToken(), 0);
        // Keeps at most one platform selected: other icons are cleared and the tapped one flips.
        // For example, tapping the selected QQ icon leaves none selected, so no share is made.
        for (int i = 0; i < shareIcons.length; i++) {
            if (view != shareIcons[i]) {
                shareIcons[i].setSelected(false);
            } else {
                shareIcons[i].setSelected(!shareIcons[i].isSelected());
            }
        }
    }

    /**获取分享平台*/
    private String getShareChannel() {
        // Checked in a fixed order and returns the first selected platform's code, or null when
        // none is selected; submitLive treats null as "don't share".
        if (wechatView.isSelected()) {
            return "2";
        } else if (wxQuanView.isSelected()) {
            return "1";
        } else if (qqView.isSelected()) {
            return "6";
        } else if (qzoneView.isSelected()) {
            return "7";
        } else {
            return null;
        }
    }

    /**
     * Packs the cover URL, its etag and the bind-phone flag into the extras that onCreate reads. A
     * launch from a push goes through PushHelper.openInNewTask instead of a plain startActivity.
     */
    public static void start(Context context, String photoUrl, String url, String logoEtag, boolean isFromPush, boolean bindPhone) {
        // 发布直播页面
        Intent intent = new Intent(context, LivePublishActivity.class);
        intent.putExtra("photourl", photoUrl);
        intent.putExtra("shareUrl", url);
        intent.putExtra("logoetag", logoEtag);
        intent.putExtra("bindphone", bindPhone);

        if (isFromPush) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    private void watchKeyboard() {
        // 视图树状态修改监听
        final View content = this.getWindow().getDecorView().findViewById(android.R.id.content);
        // Detects the soft keyboard from layout changes and adjusts the layout only on state
        // transitions, using a 300 pixel threshold in both directions.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                content.getWindowVisibleDisplayFrame(r);
                // The gap between the content height and the visible window frame is taken as the
                // keyboard height. For example, with content 1920 and a visible frame 1100 tall,
                // the gap is 820, which is over 300, so the keyboard counts as shown.
                int heightDiff = content.getHeight() - (r.bottom - r.top);
                if (keyboardShown) {
                    if (heightDiff < 300) {
                        keyboardShown = false;
                        adjustLayoutForKeyboard();
                    }
                } else {
                    if (heightDiff > 300) {
                        keyboardShown = true;
                        adjustLayoutForKeyboard();
                    }
                }
            }
        });
    }

    /**
     * On show, the cover/title block moves up 60dp and the share row is placed 80dp below the
     * block's untranslated top. For example, with tops 400 and 900 and 80dp equal to 240px, delta
     * is 500 and the translation is -260, putting the share row at 640. This relies on both
     * translations being 0 when delta is measured, which the hide branch restores.
     */
    private void adjustLayoutForKeyboard() {
        int delta;
        if (keyboardShown) {
            delta = (int) (sharePublishLayout.getY() - addPhotoTitleLayout.getY());
            addPhotoTitleLayout.setTranslationY(AppUtil.dp2px(-60));
            sharePublishLayout.setTranslationY(AppUtil.dp2px(80) - delta);
        } else {
            sharePublishLayout.setTranslationY(delta = 0);
            addPhotoTitleLayout.setTranslationY(delta);
        }
    }

    /**选择照片还是拍照*/
    private void showPhotoPopup() {
        final List<PopStringItem> items = new ArrayList<PopStringItem>();
        items.add(new PopStringItem("open_camera", MyApplication.getResString(R.string.btn_take_photo)));
        items.add(new PopStringItem("pic_photo", MyApplication.getResString(R.string.btn_pic_photo)));
        items.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel),
                getResources().getColor(R.color.v4_outstanding)));

        final BottomPopDialog dialog = new BottomPopDialog(this);
        dialog.setItems(items);
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                // Dispatches on the string ids given to the items above; each branch dismisses the
                // sheet itself.
                switch (item.getId()) {
                    case "open_camera":
                        openPhotoSource(100);// 100==摄像头
                        dialog.dismiss();
                        break;
                    case "pic_photo":
                        openPhotoSource(200);// 200==图库
                        dialog.dismiss();
                        break;
                    case "cancel":
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    private void openPhotoSource(int source) {
        switch (source) {
            case 200: {// 200==图库
                // A null path tells the crop screen to pick an image itself rather than crop a
                // given file.
                this.startCoverCrop(null);
                break;
            }
            case 100: {// 100==摄像头
                if (null != cameraController) {
                    // Releases the preview camera before handing the capture to an external camera
                    // app.
                    cameraController.releaseCamera();
                }
                // The file name is derived from the user id and the source code, so each new
                // capture replaces the previous one: an existing file is deleted and recreated
                // empty. An IOException is only printed, and the capture intent is still sent.
                String fileName = MySelfInfo.getInstance().getId() + source + ".jpg";
                File photoFile = new File(AppConfig.rootDir + "photos/", fileName);
                File parentFile = photoFile.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    parentFile.mkdirs();
                }
                try {
                    if (photoFile.exists()) {
                        photoFile.delete();
                    }
                    photoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // imagePath must survive until onActivityResult, which passes it to the crop
                // screen.
                imagePath = photoFile.getPath();
                imageUri = UriUtils.file2Uri(photoFile);
                this.startActivityForResult(IntentUtils.getCaptureIntent(imageUri), 100);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with request code 100 (camera capture) continues to cropping;
        // cancelled captures and other codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100: {// 100==打开摄像机
                    startCoverCrop(imagePath);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Opens the crop screen with a fresh UUID and a 480x640 target, then registers a dispatch
     * listener under that same UUID. The crop screen's result reaches onDone or onBack through
     * ActivityDispatchManager instead of onActivityResult.
     */
    public void startCoverCrop(String imagePath) {
        final String uuid = AppUtil.getUUID();
        Intent intent = new Intent(this, StudioCoverCropActivity.class);
        intent.putExtra(BaseActivity.actCodeExtra, uuid);
        intent.putExtra("width", 480);
        intent.putExtra("height", 640);
        if (imagePath != null) {
            intent.putExtra("image_path", imagePath);
        }
        this.startActivity(intent);

        ActivityDispatchManager.INS.setDispatchListener(uuid, new ActivityDispatchManager.DispatchListener() {
            @Override
            public void onDone(BaseActivity activity, Object bitmap) {
                // The listener finishes the crop screen itself in both callbacks.
                activity.finish();

                Bitmap bitmapObj=(Bitmap)bitmap;
                // A new random file name is used for each crop, under the user image directory
                // relative to AppConfig.rootDir; the relative form is what gets uploaded and
                // submitted.
                String photoPath = "photos/" + AppConfig.userImageDir + "/" + AppUtil.getUUID() + ".jpg";
                // Saves at quality 80. On success the cover switches to the new bitmap, logoEtag
                // becomes the saved file's MD5, and logoNeedUpload forces an upload on the next
                // submit.
                if (ImageUtil.INS.saveBitmapToFile(bitmapObj, AppConfig.rootDir + photoPath, 80)) {//存储文件加载图片成功
                    LogController.logVerbose(LogModule.LIVE, "保存裁剪后的图片成功");
                    uploadPath = photoPath;//封面图片相对地址
                    addPhotoLayout.setVisibility(View.GONE);
                    coverLayout.setVisibility(View.VISIBLE);
                    anchorPhotoView.setImageBitmap(bitmapObj);
                    logoEtag = Md5Util.fileMd5(AppConfig.rootDir + LivePublishActivity.this.uploadPath);//文件md5
                    logoNeedUpload = true;
                    coverSet = true;
                } else {//存储文件加载图片失败
                    LogController.logError(LogModule.LIVE, "保存裁剪后的图片失败");
                    // A failed save clears the cover state, so the start button asks for a cover
                    // again.
                    coverSet = false;
                    uploadPath = null;
                    logoEtag = null;
                }

            }

            @Override
            public void onBack(BaseActivity activity) {
                activity.finish();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bindPhoneEvent(BindPhoneSuccessEvent event) {
        // Only the "live" message clears the flag; it matches the tag this page passes to
        // BindPhoneActivity.start.
        if ("live".equals(event.getMsg())) {
            bindPhone = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraController != null) {
            cameraController.resumeIfPaused();
        }
        // The flag is cleared before opening the live page, so it fires only once per share.
        if (launchPending) {
            launchPending = false;
            openLiveNew();
        }

    }

    private void openLiveNew() {
        Intent intent = new Intent(this, LiveNewActivity.class);
        // Hands the current title and relative cover path to CurLiveInfo, then finishes this page,
        // so back from the live page does not return here.
        CurLiveInfo.livePublishByEdit(title, uploadPath);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // cameraController is created in initViews during onCreate, so it is set by the time this
        // runs; permissionSettings exists only if the settings dialog's positive button was used.
        cameraController.destroy();
        if (permissionSettings != null) {
            permissionSettings.release();
        }
    }

    /**
     * The checks run in order: phone binding first, then the cover, then the moments confirmation.
     * Each earlier failure returns before any submit.
     */
    private void onStartLiveClicked() {
        // action go live
        //绑定手机
        if (bindPhone) {
            BindPhoneActivity.start(this, "live", false);
            return;
        }
        //没有封面
        if (!coverSet) {
            ToastUtil.showToast(this, MyApplication.getResString(R.string.set_cover));
            return;
        }

        if (wxQuanShare) {//朋友圈分享时先确认
                MessageDialog dialog = new MessageDialog(this);
                dialog.setContentText("将要打开'微信朋友圈'分享直播？");
                dialog.setLeftText("取消");
                dialog.setRightText("确定");
                dialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        // Confirming keeps moments selected, so the submit will share there.
                        submitLive();
                    }

                    @Override
                    public void onNegative() {
                        // Declining deselects moments before submitting; with no other icon
                        // selected, getShareChannel returns null and the live opens without
                        // sharing.
                        wxQuanView.setSelected(false);
                        submitLive();
                    }
                });
                dialog.show();
        } else {//不是微信分享
            submitLive();
        }
    }

    /**提交直播*/
    private void submitLive() {
        // The upload and the submit are two AsyncTasks started with execute, which runs them one
        // after another on AsyncTask's serial executor, so the upload finishes before submit runs
        // in the background. The progress dialog, though, appears at once from onPreExecute.
        if (logoNeedUpload) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Success sets logoNeedUpload to false; failure leaves it true, so a later
                    // submit retries the upload.
                    logoNeedUpload = !CloudAdapter.INSTANCE.writeFile(uploadPath);//上传封面图片
                    return null;
                }
            }.execute();
        }
        new AsyncTask<String, Void, Integer>() {
            private ShareHelper shareHelper;

            private ShareObject shareObject;
            private Live live;
            private Dialog progressDialog;

            @Override
            protected Integer doInBackground(String... params) {
                return submit(params);
            }

            @Override
            protected void onPostExecute(Integer submitResult) {
                onSubmitted(submitResult);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = AppUtil.showProgressDialog(LivePublishActivity.this, MyApplication.getResString(R.string.submit_room_info));
                // The Live request is built on the main thread from the current field and view
                // state, before the background work starts.
                live = new Live();
                live.setRoom_id(CurLiveInfo.room_id);
                live.setLogoPath(uploadPath);//图片相对路径
                live.setLogoEtag(logoEtag);//封面图片的md5
                live.setName(title);
                live.setKind(secretView.isSelected()?"private":"public");
                live.setActivity_name(activityName);
            }

            // Returns null when startLive gives null, 1 when a share object was fetched and is
            // ready, and 2 otherwise. A 2 covers both "no platform selected" and a failed or
            // non-200 share request, so a failed share request still opens the live.
            protected Integer submit(String... params) {
                if (LiveApi.startLive(live) != null) {
                    String shareChannel = getShareChannel();//获取直播分享到的平台
                    if (shareChannel != null) {//如果分享到其他平台
                        RequestShareBody body = new RequestShareBody();
                        body.id = "" + CurLiveInfo.room_id;
                        body.channel = getShareChannel();
                        body.kind = "live";
                        Call<BaseResponse<ShareObject>> call = RetrofitManager.getInstance().getApi().requestShare(body, getShareChannel());
                        try {
                            Response<BaseResponse<ShareObject>> response = call.execute();
                            if (response.body() != null && response.body().state == 200) {
                                shareHelper = new ShareHelper(LivePublishActivity.this);
                                // The mini image path is the cover path with ".jpg" replaced, for
                                // example "photos/u/abc.jpg" becomes "photos/u/abc_mini.jpg"; a
                                // compressed copy is cached there for the share.
                                String miniPath = uploadPath.replace(".jpg", "_mini.jpg");
                                shareHelper.cacheCompressedImage(uploadPath, miniPath);
                                shareObject = response.body().data;
                                shareObject.channel = getShareChannel();
                                shareObject.mini_path = miniPath;
                                return 1;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return 2;
                } else {//no
                    return null;
                }
            }

            // Always dismisses the progress dialog. A null result keeps the user on this page with
            // no message.
            protected void onSubmitted(Integer submitResult) {
                super.onPostExecute(submitResult);

                AppUtil.safeDismiss(progressDialog);

                if (submitResult != null) {
                    switch (submitResult) {
                        case 1: {
                            // Set before sharing so that onResume, after the share screen returns,
                            // opens the live page.
                            launchPending = true;
                            shareHelper.share(shareObject);//分享直播
                            break;
                        }
                        // don't share
                        case 2: {
                            openLiveNew();//进入直播页面
                        }
                        break;
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1. 权限处理
        if (requestCode == 100) {
            // Stops at the first denied permission: it shows a toast for that one and finishes the
            // page, so later denials get no toast.
            for (int index = 0; index < permissions.length; index++) {
                int grantResult = grantResults[index];
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    String permissionType = permissions[index];
                    switch (permissionType) {
                        case Manifest.permission.CAMERA:
                            ToastUtil.showToast(this, "请先打开相机权限");
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            ToastUtil.showToast(this, "请先打开sd卡权限");
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            ToastUtil.showToast(this, "请先打开录音权限");
                            break;
                    }
                    finish();
                    return;
                }
            }
        }
    }

    /**摄像头权限回调或者麦克风权限
     * @param cameraOpened  摄像头
     * @param audioOpened   麦克风
     */
    @Override
    public void onRecordChanged(boolean cameraOpened, boolean audioOpened) {

        // The camera is checked before the microphone, so at most one permission dialog is shown
        // per call; audio recording is enabled only when both pass.
        if (!cameraOpened) {
            showPermissionDialog(MyApplication.getResString(R.string.app_camera_permission));
        } else if (!permissionChecker.checkMicrophone()) {//录制音频错误显示
            showPermissionDialog(MyApplication.getResString(R.string.apply_audio_permission));
        } else {//两个权限开启
            cameraController.setAudioEnabled(true);//开启音频录制
        }
    }

    public void showPermissionDialog(String message) {
        // Dismisses any earlier permission dialog first, so repeated callbacks replace it instead
        // of stacking dialogs. The new one is not cancelable, so the user must pick go-to-settings
        // or cancel, and cancel releases the camera and closes the page.
        AppUtil.safeDismiss(permissionDialog);
        permissionDialog = new MessageDialog(this);
        permissionDialog.setTitleText(MyApplication.getResString(R.string.apply_permission));
        permissionDialog.setLeftText(MyApplication.getResString(R.string.cancel));
        permissionDialog.setRightText(MyApplication.getResString(R.string.go_open));
        permissionDialog.setContentText(message);
        permissionDialog.setCancelable(false);
        permissionDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // The helper is created lazily on first use and released in onDestroy.
                if (null == permissionSettings) {
                    permissionSettings = new PermissionHelper(LivePublishActivity.this);
                }
                permissionSettings.openSettings();
            }

            @Override
            public void onNegative() {
                cameraController.releaseCamera();
                LivePublishActivity.this.finish();
            }
        });
        permissionDialog.show();
    }

    @Override
    public void onPauseChanged(boolean isPausing) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onLevelSelected(LiveBeautyBean.LiveBeauty beauty) {
        // A null preset is ignored. White, eye and face levels are divided by 10 into the filter's
        // float range while blur is passed as is: white 5 becomes colorLevel 0.5, blur 5 stays 5.
        // This applies the preset without changing curLiveBeauty.
        if (null == beauty) {
            return;
        }
        cameraController.getBeautyFilter().colorLevel = beauty.white / 10.0f;//美白
        cameraController.getBeautyFilter().blurLevel = beauty.blur;//磨皮
        cameraController.getBeautyFilter().eyeEnlarging = beauty.eye / 10.0f;//大眼
        cameraController.getBeautyFilter().cheekThinning = beauty.face / 10.0f;//瘦脸
    }

    @Override
    public void onWhiteChanged(int level) {
        // Each slider change updates curLiveBeauty first, so the values persist on LiveBeautyBean,
        // and then applies the level live, using the same divide-by-10 scale as onLevelSelected.
        LiveBeautyBean.curLiveBeauty.white = level;
        cameraController.getBeautyFilter().colorLevel = level / 10.0f;//美白
    }

    @Override
    public void onBlurChanged(int level) {
        LiveBeautyBean.curLiveBeauty.blur = level;
        // Blur alone is not scaled, matching onLevelSelected.
        cameraController.getBeautyFilter().blurLevel = level;//磨皮
    }

    @Override
    public void onEyeChanged(int level) {
        LiveBeautyBean.curLiveBeauty.eye = level;
        cameraController.getBeautyFilter().eyeEnlarging = level / 10.0f;//大眼
    }

    @Override
    public void onFaceChanged(int level) {
        LiveBeautyBean.curLiveBeauty.face = level;
        cameraController.getBeautyFilter().cheekThinning = level / 10.0f;//瘦脸
    }

    /**
     * Applies the current local preset right away, then the server response replaces the preset
     * list and applies the new current preset. On failure or an empty body, the local values stay
     * in effect.
     */
    private void  loadBeautyConfig() {
        final List<LiveBeautyBean.LiveBeauty> list = LiveBeautyBean.liveBeautys;
        Call<BaseResponse<LiveBeautyBean>> call = RetrofitManager.getInstance().getApi().getLiveBeauty();
        call.enqueue(new Callback<BaseResponse<LiveBeautyBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveBeautyBean>> call, Response<BaseResponse<LiveBeautyBean>> response) {
                if (response != null && response.body() != null && response.body().data != null) {
                    LiveBeautyBean bean = response.body().data;
                    // Applies the server's current preset right after resetting the list;
                    // onLevelSelected ignores a null preset.
                    LiveBeautyBean.resetLiveBeautys(bean.list, bean.live_beauty);
                    onLevelSelected(LiveBeautyBean.curLiveBeauty);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveBeautyBean>> call, Throwable t) {
                // do nothing currently
            }
        });
        onLevelSelected(LiveBeautyBean.curLiveBeauty);
    }
}
