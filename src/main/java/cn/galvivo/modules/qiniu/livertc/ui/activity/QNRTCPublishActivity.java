/*
 * Runs the setup screen shown before a live broadcast: a camera preview with adjustable beauty
 * filtering, a cover photo, a title of at most 20 characters, an activity tag, a private/public
 * toggle and at most one share channel. The cover either comes from the launch extras
 * (restoreCover) or is taken or picked and then cropped through StudioCoverCropActivity, whose
 * result arrives through ActivityDispatchManager. Pressing start checks phone binding and the
 * cover, may ask for confirmation, then submitLive uploads the cover if needed, posts the room
 * info and optionally fetches a share object. The live screen then opens right away, or, after
 * sharing, on the next onResume through the pendingStart flag. Tag lists, the room id and the
 * moments preselection are read from static LiveRoomState fields, and beauty presets are kept in
 * static LiveBeautyBean fields.
 */
package cn.galvivo.modules.qiniu.livertc.ui.activity;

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
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.eventbus.BindPhoneSuccessEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.model.bean.LiveBeautyBean;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.ui.dialog.LiveBeautyDialog;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.modules.shoot.capture.CameraController;
import cn.galvivo.modules.shoot.capture.MicrophoneChecker;
import cn.galvivo.modules.shoot.capture.PermissionHelper;
import cn.galvivo.modules.shoot.callback.RecordStateListener;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.activity.slide.StudioCoverCropActivity;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.AutoLinefeedLayout;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.camera.CameraTextureView;
import cn.galvivo.util.AppUtil;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles its own clicks, receives beauty changes from LiveBeautyDialog, and is handed to the
 * CameraController built in initViews, which is where the record-state callbacks below are
 * expected to come from.
 */
public class QNRTCPublishActivity extends BaseActivity implements View.OnClickListener, LiveBeautyDialog.BeautyChangeListener, RecordStateListener {

    private CameraTextureView cameraView;
    /**
     * Created once in initViews and used without null checks in handleBack, onDestroy and the
     * beauty callbacks, so initViews must run before any of them.
     */
    private CameraController cameraHelper;
    /**
     * Created lazily the first time the permission dialog's positive button is pressed, and
     * released in onDestroy only if it was created.
     */
    private PermissionHelper permissionHelper;
    private MicrophoneChecker audioChecker;

    private ImageView anchorPhoto;
    /**
     * Holds the four share checkboxes in the order moments, wechat, qq, qzone; toggleShareChannel
     * walks it to keep at most one of them selected.
     */
    private ImageView[] shareCheckBoxes = new ImageView[4];
    private ImageView secretCheck;
    private ImageView wechatCheck;
    private ImageView momentsCheck;
    private ImageView qqCheck;
    private ImageView qzoneCheck;
    /**
     * Trimmed text of titleInput, refreshed on every edit; it is sent as the room name and handed
     * to LiveRoomState.resetForNewRoom.
     */
    private String title = "";
    /**
     * Set when any publish tag has activity_kind "3"; such a tag is then preselected and no tag
     * gets a click listener, so the choice cannot be changed.
     */
    private Boolean hasPrimaryActivity = false;
    private Boolean hasSecondaryActivity = false;
    /**
     * Name of the selected tag, or an empty string when none is selected; selectDefaultActivity
     * sets it during onCreate, and it is sent as activity_name.
     */
    private String activityName;
    private EditText titleInput;
    private LinearLayout titleLayout;
    private LinearLayout addPhotoLayout;
    private RelativeLayout changeCoverLayout;
    private RelativeLayout shareLayout;
    private AutoLinefeedLayout tagsLayout;
    private List<TextView> activityViews = new ArrayList<>();
    /**
     * Absolute path of the file created for a camera capture; onActivityResult hands it to the
     * crop screen when the capture succeeds.
     */
    private String photoPath;
    /**
     * Comes from the launch extra, or is the MD5 of the saved cropped file; it is sent as
     * logo_etag and set to null when saving a crop fails.
     */
    private String logoEtag;
    private Uri photoUri;
    private String photoUrl;
    //上传图片路径
    private String logoPath;
    private TextView shareTipView;
    private View beautyTipView;
    private View maskView;
    /**
     * The start button refuses to proceed until this is true; a cover restored from the extras or
     * a successfully saved crop sets it.
     */
    private boolean coverSet;
    /**
     * Set once the share has been launched; onResume clears it and opens the live screen, so the
     * broadcast starts when the user comes back from sharing.
     */
    private boolean pendingStart;
    /**
     * Set to false when the cover came from the extras and to true after each new crop; the
     * background upload in submitLive clears it only when the write succeeds.
     */
    private boolean logoUploadNeeded = true;
    /**
     * True only while the preselection made by updateShareTip is untouched, because any share
     * toggle clears it; while true, starting asks for confirmation first.
     */
    private boolean shareToMoments;
    /**
     * Tracks the last keyboard state seen by the layout listener, so the layout is moved only when
     * that state changes.
     */
    private boolean keyboardShown;
    /**
     * Mirrors whether the beauty dialog is open; handleBack reads it to decide between closing the
     * dialog and leaving the screen.
     */
    private boolean beautyVisible;
    private boolean needBindPhone;

    private ObjectAnimator shareTipAnimator;
    private ObjectAnimator beautyTipAnimator;

    private String[] permissions = new String[]{
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Only one permission dialog is kept; showPermissionDialog dismisses the previous one before
     * building a new one.
     */
    private MessageDialog permissionDialog;
    private LiveBeautyDialog beautyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before restoreCover, and initViews runs before restoreCover and
        // initActivityTags because both touch the views it looks up. The keyboard listener is
        // attached first, but it only fires on later layout passes, after the views exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_live);
        // Registered so bindPhoneEvent can clear needBindPhone; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        photoUrl = getIntent().getStringExtra("photourl");
        logoEtag = getIntent().getStringExtra("logoetag");
        needBindPhone = getIntent().getBooleanExtra("bindphone", false);
        setupKeyboardListener();
        initViews();
        restoreCover();
        initActivityTags();
    }

    /**
     * Looks up the views and wires their listeners, builds the camera controller and microphone
     * checker, starts whichever hint should show, and applies the beauty levels.
     */
    private void initViews() {
        cameraView = findViewById(R.id.surface_view);
        cameraHelper = new CameraController(cameraView, this, true);
        audioChecker = new MicrophoneChecker();

        secretCheck = (ImageView) findViewById(R.id.cb_secret);
        secretCheck.setOnClickListener(this);

        ImageView closeView = (ImageView) findViewById(R.id.iv_close);
        ImageView addPhotoView = (ImageView) findViewById(R.id.iv_add_photo);
        titleInput = (EditText) findViewById(R.id.et_input_title);
        wechatCheck = (ImageView) findViewById(R.id.cb_wechat);
        wechatCheck.setOnClickListener(this);
        momentsCheck = (ImageView) findViewById(R.id.cb_pengyouquan);
        momentsCheck.setOnClickListener(this);
        qqCheck = (ImageView) findViewById(R.id.cb_qq);
        qqCheck.setOnClickListener(this);
        qzoneCheck = (ImageView) findViewById(R.id.cb_qzone);
        qzoneCheck.setOnClickListener(this);
        TextView startLiveView = (TextView) findViewById(R.id.tv_start_live);

        shareLayout = (RelativeLayout) findViewById(R.id.ll_share_publish);
        titleLayout = (LinearLayout) findViewById(R.id.ll_add_photo_title);
        changeCoverLayout = (RelativeLayout) findViewById(R.id.rl_change_cover);
        addPhotoLayout = (LinearLayout) findViewById(R.id.ll_add_photo);
        tagsLayout = (AutoLinefeedLayout) findViewById(R.id.all_tags);
        // Sets the horizontal and vertical gaps between tag chips as they wrap onto new lines.
        tagsLayout.setWidthspace(10);
        tagsLayout.setHeightspace(8);
        anchorPhoto = (ImageView) findViewById(R.id.iv_anchor_photo);

        // 设置分享框集合
        shareCheckBoxes[0] = momentsCheck;
        shareCheckBoxes[1] = wechatCheck;
        shareCheckBoxes[2] = qqCheck;
        shareCheckBoxes[3] = qzoneCheck;

        closeView.setOnClickListener(this);
        addPhotoView.setOnClickListener(this);
        wechatCheck.setOnClickListener(this);
        momentsCheck.setOnClickListener(this);
        qqCheck.setOnClickListener(this);
        qzoneCheck.setOnClickListener(this);
        startLiveView.setOnClickListener(this);
        anchorPhoto.setOnClickListener(this);
        findViewById(R.id.set_beauty).setOnClickListener(this);
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The limit applies to the trimmed text, so leading and trailing spaces are not
                // counted; for example "  abc " gives the title "abc".
                String name = s.toString().trim();
                title = name;
                if (title.length() > 20) {
                    String t = name.substring(0, 20);
                    // setText triggers afterTextChanged again, but that second pass sees exactly
                    // 20 characters and stops. So 22 typed characters are cut to the first 20, and
                    // the toast is shown once.
                    titleInput.setText(t);
                    // Moves the cursor to the end, since setText would otherwise put it at the
                    // start.
                    titleInput.setSelection(t.length());
                    ToastUtil.showToast(QNRTCPublishActivity.this, MyApplication.getResString(R.string.input_over));
                }
            }
        });

        maskView = findViewById(R.id.mask);
        beautyTipView = findViewById(R.id.live_beauty_tip);
        // The beauty hint is decided before the share hint, because updateShareTip only animates
        // its own hint when the beauty hint is not pending.
        updateBeautyTip();

        shareTipView = findViewById(R.id.tip_share_wx);
        updateShareTip();

        loadLiveBeauty();
    }

    /**
     * Preselects momentsCheck when LiveRoomState.wxQuanShare is set and marks shareToMoments so
     * that starting will ask for confirmation. The bouncing share hint is shown only when the
     * beauty hint is not due, which keeps the two hints from appearing together.
     */
    private void updateShareTip() {
        if (LiveRoomState.wxQuanShare) {
            shareToMoments = true;
            momentsCheck.setSelected(true);
            if (!MyPreference.INSTANCE.isNeedShowLiveBeautyTip()) {
                shareTipView.setVisibility(View.VISIBLE);
                // Moves the hint 15 px down over 800 ms and back, repeating forever until the
                // runnable below cancels it.
                shareTipAnimator = ObjectAnimator.ofFloat(shareTipView, "translationY", 0f, 15f).setDuration(800);
                shareTipAnimator.setRepeatCount(ValueAnimator.INFINITE);
                shareTipAnimator.setRepeatMode(ValueAnimator.REVERSE);
                shareTipAnimator.start();
                // After 5000 ms the animation is stopped and the hint hidden; toggleShareChannel
                // may already have done both, which does no harm.
                MyApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shareTipAnimator.cancel();
                        shareTipView.setVisibility(View.GONE);
                    }
                }, 5000);
            }
        } else {
            shareToMoments = false;
            momentsCheck.setSelected(false);
            shareTipView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one chip per LiveRoomState.publishTags entry, in list order, so index i of
     * activityViews always matches index i of publishTags. selectDefaultActivity and
     * updateSelectedActivity both rely on that match.
     */
    private void initActivityTags() {
        tagsLayout.removeAllViews();
        for (int i = 0; i < LiveRoomState.publishTags.size(); i++) {
            final TextView tag = new TextView(this);
            tag.setText(LiveRoomState.publishTags.get(i).activity_text);
            tag.setTextSize(14);
            // Gives 11 dp of padding left and right and 5 dp top and bottom, converted to pixels.
            tag.setPadding(AppUtil.dp2px(11.0F), AppUtil.dp2px(5.0F), AppUtil.dp2px(11.0F), AppUtil.dp2px(5.0F));
            tag.setGravity(Gravity.CENTER);
            styleTag(tag);
            // Only records whether tags of kind "3" or "2" exist; which chip gets preselected is
            // decided afterwards in selectDefaultActivity.
            if (LiveRoomState.publishTags.get(i).activity_kind.equals("3")) {
                hasPrimaryActivity = true;
            } else if (LiveRoomState.publishTags.get(i).activity_kind.equals("2")) {
                hasSecondaryActivity = true;
            }
            tagsLayout.addView(tag);
            activityViews.add(tag);
        }
        selectDefaultActivity();
        // With a kind "3" tag present the chips stay without listeners, so the preselected tag is
        // fixed; otherwise the user may pick or clear a tag.
        if (!hasPrimaryActivity) {
            bindTagClicks();
        }
    }

    //选中默认标签
    private void selectDefaultActivity() {
        if (hasPrimaryActivity) {
            for (int i = 0; i < activityViews.size(); i++) {
                if (LiveRoomState.publishTags.get(i).activity_kind.equals("3")) {
                    activityName = LiveRoomState.publishTags.get(i).activity_name;
                    activityViews.get(i).setSelected(true);
                    styleTag(activityViews.get(i));
                    break;
                }
            }
        } else if (hasSecondaryActivity) {
            for (int i = 0; i < activityViews.size(); i++) {
                if (LiveRoomState.publishTags.get(i).activity_kind.equals("2")) {
                    activityName = LiveRoomState.publishTags.get(i).activity_name;
                    activityViews.get(i).setSelected(true);
                    styleTag(activityViews.get(i));
                    break;
                }
            }
        } else {
            activityName = "";
        }
    }

    /**
     * Makes the chips act like radio buttons that can also be cleared: tapping the selected chip
     * deselects it, and tapping another chip deselects all of them and then selects the tapped
     * one. activityName is recomputed after every tap.
     */
    private void bindTagClicks() {
        for (final TextView tag : activityViews) {
            tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tag.isSelected()) {
                        tag.setSelected(false);
                        styleTag(tag);
                    } else {
                        for (TextView t : activityViews) {
                            t.setSelected(false);
                            styleTag(t);
                        }
                        tag.setSelected(true);
                        styleTag(tag);
                    }
                    updateSelectedActivity();
                }
            });
        }
    }

    /**
     * Takes the first selected chip; since at most one is ever selected, that is the user's
     * choice, and an empty string means none.
     */
    private void updateSelectedActivity() {
        activityName = "";
        for (int i = 0; i < activityViews.size(); i++) {
            if (activityViews.get(i).isSelected()) {
                activityName = LiveRoomState.publishTags.get(i).activity_name;
                break;
            }
        }
    }

    /**
     * Builds a fresh background each time from the current selection, so it must be called after
     * every setSelected or the chip keeps its old look. A selected chip gets a 0x33-alpha black
     * fill, a 1 dp reddish stroke and reddish text; an unselected chip gets a 0x4d-alpha black
     * fill and white text.
     */
    private void styleTag(TextView v) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(AppUtil.dp2px(5.0F));
        if (v.isSelected()) {
            background.setColor(Color.parseColor("#33000000"));
            background.setStroke(AppUtil.dp2px(1.0F), Color.parseColor("#99FF705D"));
            v.setTextColor(Color.parseColor("#FFFF7B6D"));
        } else {
            background.setColor(Color.parseColor("#4d000000"));
            v.setTextColor(Color.WHITE);
        }
        v.setBackground(background);
    }

    /**
     * Shows the bouncing beauty hint while the preference asks for it and hides it otherwise. The
     * visibility checks keep repeated calls from starting a second animator or cancelling one that
     * was never started.
     */
    private void updateBeautyTip() {
        if (MyPreference.INSTANCE.isNeedShowLiveBeautyTip()) {
            if (beautyTipView.getVisibility() != View.VISIBLE) {
                beautyTipView.setVisibility(View.VISIBLE);
                // Moves 15 px upward and back over 800 ms, repeating until the hint is hidden.
                beautyTipAnimator = ObjectAnimator.ofFloat(beautyTipView, "translationY", 0f, -15f).setDuration(800);
                beautyTipAnimator.setRepeatCount(ValueAnimator.INFINITE);
                beautyTipAnimator.setRepeatMode(ValueAnimator.REVERSE);
                beautyTipAnimator.start();
            }
        } else if (beautyTipView.getVisibility() == View.VISIBLE) {
            beautyTipView.setVisibility(View.GONE);
            if (beautyTipAnimator != null) {
                beautyTipAnimator.cancel();
            }
        }
    }

    /**
     * A cover is restored only when both the photoUrl and the logoEtag extras are non-empty, and
     * it is reused without an upload. If only one of them is present nothing is restored, coverSet
     * stays false and a new cover must be chosen.
     */
    private void restoreCover() {
        if (!TextUtils.isEmpty(photoUrl) && !TextUtils.isEmpty(logoEtag)) {
            logoPath = photoUrl;
            logoUploadNeeded = false;
            ImageLoader.loadImageFromServer(this, photoUrl, R.drawable.placeholder_100_100, anchorPhoto);
            addPhotoLayout.setVisibility(View.GONE);
            changeCoverLayout.setVisibility(View.VISIBLE);
            coverSet = true;
        }
    }

    @Override
    public void onClick(View v) {
        // Both the add button and the current cover open the same picker, and all four share
        // checkboxes go through toggleShareChannel.
        switch (v.getId()) {
            case R.id.iv_close:
                handleBack();
                break;
            case R.id.iv_add_photo:
            case R.id.iv_anchor_photo:
                showPhotoPicker();
                break;
            case R.id.cb_secret:
                // Only toggled here; submitLive reads it to send "private" or "public".
                secretCheck.setSelected(!secretCheck.isSelected());
                break;
            case R.id.cb_wechat:
            case R.id.cb_pengyouquan:
            case R.id.cb_qq:
            case R.id.cb_qzone:
                toggleShareChannel((ImageView) v);
                break;
            case R.id.tv_start_live:
                onStartLiveClicked();
                break;
            case R.id.set_beauty:
                setBeautyVisible(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Back and close first close the beauty panel if it is open; otherwise the camera controller's
     * allowFrameRender is called and the screen finishes.
     */
    private void handleBack() {
        if (beautyVisible) {
            setBeautyVisible(false);
        } else {
            cameraHelper.allowFrameRender();
            finish();
        }
    }

    /**
     * Any call clears the beauty-hint preference, so once the panel has been opened or closed the
     * hint never returns. The dialog is built once and reused. Its dismiss listener goes back
     * through handleBack, which calls this with false and brings the hidden form controls back.
     */
    private void setBeautyVisible(boolean visible) {
        MyPreference.INSTANCE.setNeedShowLiveBeautyTip(false);
        updateBeautyTip();
        if (visible) {
            if (beautyDialog == null) {
                beautyDialog = new LiveBeautyDialog(this);
                beautyDialog.setListener(this);
                beautyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handleBack();
                    }
                });
            }
            beautyDialog.show();
        }
        beautyVisible = visible;
        // While the panel is open the mask, privacy toggle, title area, share row and tags are
        // hidden so the preview is visible.
        int visibility = visible ? View.GONE : View.VISIBLE;
        maskView.setVisibility(visibility);
        secretCheck.setVisibility(visibility);
        titleLayout.setVisibility(visibility);
        shareLayout.setVisibility(visibility);
        tagsLayout.setVisibility(visibility);
    }

    /**
     * 切换分享渠道
     */
    private void toggleShareChannel(ImageView v) {
        if (shareTipAnimator != null) {
            shareTipAnimator.cancel();
        }
        shareTipView.setVisibility(View.GONE);
        shareToMoments = false;
        // Hides the soft keyboard, which the layout listener then notices, so the title and share
        // rows move back into place.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
        for (int i = 0; i < shareCheckBoxes.length; i++) {
            if (v != shareCheckBoxes[i]) {
                shareCheckBoxes[i].setSelected(false);
            } else {
                shareCheckBoxes[i].setSelected(!shareCheckBoxes[i].isSelected());
            }
        }

    }

    /**
     * Checks the boxes in the order wechat, moments, qq, qzone and returns the first selected
     * one's code; null means no share is made. It is called several times during submitLive, so
     * the selection should not change while that runs.
     */
    private String getShareChannel() {
        if (wechatCheck.isSelected()) {
            return "2";
        } else if (momentsCheck.isSelected()) {
            return "1";
        } else if (qqCheck.isSelected()) {
            return "6";
        } else if (qzoneCheck.isSelected()) {
            return "7";
        } else {
            return null;
        }
    }

    /**
     * @param context
     * @param photoUrl
     * @param shareThumb
     * @param logoEtag
     * @param startNewTop true: 在新任务中打开
     */
    public static void start(final Context context, String photoUrl, String shareThumb, String logoEtag, boolean startNewTop, boolean needBindPhone) {
        Intent intent = new Intent(context, QNRTCPublishActivity.class);
        intent.putExtra("photourl", photoUrl);
        intent.putExtra("shareUrl", shareThumb);
        intent.putExtra("logoetag", logoEtag);
        intent.putExtra("bindphone", needBindPhone);
        if (startNewTop) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Detects the soft keyboard by comparing the content view's height with the visible window
     * frame on every layout pass. A gap of more than 300 px counts as shown and less than 300 px
     * as hidden, and exactly 300 changes nothing. Example: height 1920 with a visible frame of
     * 1100 gives 820, so the keyboard is shown.
     */
    private void setupKeyboardListener() {
        final View content = getWindow().getDecorView().findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                content.getWindowVisibleDisplayFrame(r);
                int heightDiff = content.getHeight() - (r.bottom - r.top);
                // adjustLayoutForKeyboard is called only when the state flips, not on every layout
                // pass.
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
     * With the keyboard shown the title row moves up 60 dp and the share row is pulled to 80 dp
     * below the title row's resting position. For example, title y 400 and share y 900 with 80 dp
     * equal to 240 px give a translation of 240 - 500 = -260, so the share row lands at 640.
     * Translations go back to zero when the keyboard hides, so getY reads the resting positions
     * the next time.
     */
    private void adjustLayoutForKeyboard() {
        if (keyboardShown) {
            int margin = (int) (shareLayout.getY() - titleLayout.getY());
            titleLayout.setTranslationY(AppUtil.dp2px(-60.0F));
            shareLayout.setTranslationY(AppUtil.dp2px(80.0F) - margin);
        } else {
            shareLayout.setTranslationY(0);
            titleLayout.setTranslationY(0);
        }
    }

    /**
     * Offers take photo, choose photo and cancel; the first two map to request codes 100 and 200
     * in openImageSource.
     */
    private void showPhotoPicker() {
        List<PopStringItem> items = new ArrayList<>();
        items.add(new PopStringItem("open_camera", MyApplication.getResString(R.string.btn_take_photo)));
        items.add(new PopStringItem("pic_photo", MyApplication.getResString(R.string.btn_pic_photo)));
        items.add(new PopStringItem("cancel", MyApplication.getResString(R.string.cancel), getResources().getColor(R.color.v4_outstanding)));
        final BottomPopDialog popDialog = new BottomPopDialog(this);
        popDialog.setItems(items);
        popDialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "open_camera":
                        openImageSource(100);
                        popDialog.dismiss();
                        break;
                    case "pic_photo":
                        openImageSource(200);
                        popDialog.dismiss();
                        break;
                    case "cancel":
                        popDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        popDialog.show();
    }

    /**
     * Code 100 releases the preview camera, prepares an empty output file and starts the capture
     * intent, whose result comes back in onActivityResult. Code 200 opens the crop screen without
     * an image path.
     */
    private void openImageSource(int requestCode) {
        switch (requestCode) {
            case 100:
                if (cameraHelper != null) {
                    cameraHelper.releaseCamera();
                }
                // The name is derived only from the user id and the request code, so every capture
                // reuses and overwrites the same file.
                String fileName = MySelfInfo.getInstance().getId() + requestCode + ".jpg";
                File output = new File(AppConfig.rootDir + "photos/", fileName);
                File fileDir = output.getParentFile();
                if (fileDir != null && !fileDir.exists()) {
                    fileDir.mkdirs();
                }
                // Any old file is deleted and an empty one created before the capture writes into
                // it; an IOException here is only printed.
                try {
                    if (output.exists()) {
                        output.delete();
                    }
                    output.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                photoPath = output.getPath();
                photoUri = UriUtils.file2Uri(output);
                Intent intent = IntentUtils.getCaptureIntent(photoUri);
                startActivityForResult(intent, 100);
                break;
            case 200:
                startCoverCrop(null);
                break;
        }
    }


    /**
     * Only a successful capture moves on to cropping; a cancelled capture leaves the current cover
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            startCoverCrop(photoPath);
        }
    }

    /**
     * Each crop session gets a fresh UUID, passed to the crop activity and registered with
     * ActivityDispatchManager, so the result reaches the matching listener. The crop is asked for
     * 480 by 640, and an image path is added only for camera captures.
     */
    public void startCoverCrop(final String path) {
        final String code = AppUtil.getUUID();
        Intent intent = new Intent(this, StudioCoverCropActivity.class);
        intent.putExtra(BaseActivity.actCodeExtra, code);
        intent.putExtra("width", 480);
        intent.putExtra("height", 640);
        if (path != null) {
            intent.putExtra("image_path", path);
        }
        startActivity(intent);
        ActivityDispatchManager.INS.setDispatchListener(
                code,
                new ActivityDispatchManager.DispatchListener() {
                    @Override
                    public void onDone(BaseActivity act, Object data) {
                        act.finish();
                        Bitmap bitmap = (Bitmap) data;
                        // The path is kept relative, for example
                        // "photos/<userImageDir>/<uuid>.jpg", and the file goes to
                        // AppConfig.rootDir plus that path; logoPath stores the relative form.
                        String path = "photos/" + AppConfig.userImageDir + "/" + AppUtil.getUUID() + ".jpg";
                        boolean saved = ImageUtil.INS.saveBitmapToFile(bitmap, AppConfig.rootDir + path, 80);
                        if (saved) {
                            LogController.logVerbose(LogModule.LIVE, "保存裁剪后的图片成功");
                            logoPath = path;
                            addPhotoLayout.setVisibility(View.GONE);
                            changeCoverLayout.setVisibility(View.VISIBLE);
                            anchorPhoto.setImageBitmap(bitmap);
                            // The etag is the MD5 of the saved file, and a new upload is flagged
                            // because this cover is not on the server yet.
                            logoEtag = Md5Util.fileMd5(AppConfig.rootDir + logoPath);
                            coverSet = true;
                            logoUploadNeeded = true;
                        } else {
                            LogController.logError(LogModule.LIVE, "保存裁剪后的图片失败");
                            // A failed save also drops any cover chosen earlier, so the start
                            // button blocks until another crop succeeds.
                            coverSet = false;
                            logoPath = null;
                            logoEtag = null;
                        }
                    }

                    @Override
                    public void onBack(BaseActivity act) {
                        act.finish();
                    }
                }
        );
    }

    /**
     * 绑定手机号成功的消息处理
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bindPhoneEvent(BindPhoneSuccessEvent event) {
        if ("live".equals(event.getMsg())) {
            needBindPhone = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraHelper != null) {
            // Gives the camera controller a chance to resume after the capture intent or the
            // settings screen took over.
            cameraHelper.resumeIfPaused();
        }
        // The flag is cleared before the live screen starts, so returning from sharing opens it
        // only once.
        if (pendingStart) {
            pendingStart = false;
            startLiveActivity();
        }
    }

    /**
     * LiveRoomState is reset with the title and cover path before QNRTCLiveActivity starts, and
     * this screen finishes so back does not return to it.
     */
    private void startLiveActivity() {
        Intent intent = new Intent(this, QNRTCLiveActivity.class);
        LiveRoomState.resetForNewRoom(title, logoPath);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // cameraHelper is destroyed without a null check, relying on initViews having run in
        // onCreate.
        cameraHelper.destroy();
        if (permissionHelper != null) {
            permissionHelper.release();
        }
    }

    /**
     * The checks run in order: phone binding, then the cover, then the optional confirmation. A
     * missing binding opens BindPhoneActivity and stops here; the user must press start again
     * after binding.
     */
    private void onStartLiveClicked() {
        if (needBindPhone) {
            BindPhoneActivity.start(this, "live", false);
            return;
        }
        if (!coverSet) {
            ToastUtil.showToast(this, MyApplication.getResString(R.string.set_cover));
            return;
        }
        // Both buttons proceed. The negative one deselects momentsCheck first, and because
        // shareToMoments is true only while no other channel was toggled, no channel is left and
        // submitLive starts the live screen without sharing.
        if (shareToMoments) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setContentText("将要打开'微信朋友圈'分享直播？");
            dialog.setLeftText("取消");
            dialog.setRightText("确定");
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    submitLive();
                }

                @Override
                public void onNegative() {
                    momentsCheck.setSelected(false);
                    submitLive();
                }
            });
            dialog.show();
        } else {
            submitLive();
        }
    }

    /**
     * Starts a cover upload when needed, then a second task that posts the room info and may
     * request a share object. With AsyncTask.execute using the default serial executor, the upload
     * finishes before the room update begins.
     */
    private void submitLive() {
        if (logoUploadNeeded) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The flag stays set if the write fails, so a later submit tries the upload
                    // again.
                    logoUploadNeeded = !CloudAdapter.INSTANCE.writeFile(logoPath);
                    return null;
                }
            }.execute();
        }
        new AsyncTask<String, Void, Integer>() {
            ShareHelper shareHelper;
            ShareObject shareObject;
            Dialog dialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A progress dialog covers the request and is dismissed in onPostExecute whatever
                // the result.
                dialog = AppUtil.showProgressDialog(QNRTCPublishActivity.this, MyApplication.getResString(R.string.submit_room_info));
            }

            // Returns null when the room update throws or does not answer with state 200; 2 when
            // it succeeded but no channel is selected or the share request failed; 1 when a share
            // object is ready.
            @Override
            protected Integer doInBackground(String... params) {
                Map<String, String> map = new HashMap<>();
                map.put("logo_path", logoPath);
                map.put("logo_etag", logoEtag);
                map.put("name", title);
                // The privacy toggle decides the room kind: selected means "private", otherwise
                // "public".
                map.put("kind", secretCheck.isSelected() ? "private" : "public");
                map.put("activity_name", activityName);
                Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi().updateRoomInfo(LiveRoomState.roomId, map);
                Response<BaseResponse<EmptyResponse>> response = null;
                try {
                    response = call.execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response != null && response.body() != null && response.body().state == 200) {
                    if (getShareChannel() != null) {
                        RequestShareBody body = new RequestShareBody();
                        body.id = LiveRoomState.roomId + "";
                        body.channel = getShareChannel();
                        body.kind = "live";
                        Call<BaseResponse<ShareObject>> shareCall = RetrofitManager.getInstance().getApi().requestShare(body, getShareChannel());
                        try {
                            Response<BaseResponse<ShareObject>> shareResponse = shareCall.execute();
                            if (shareResponse.body() != null && shareResponse.body().state == 200) {
                                shareHelper = new ShareHelper(QNRTCPublishActivity.this);
                                String ministyle = "_mini";
                                // Example: "photos/d/abc.jpg" becomes "photos/d/abc_mini.jpg";
                                // String.replace changes every ".jpg" in the path, not only the
                                // extension.
                                String miniPath = logoPath.replace(".jpg", ministyle + ".jpg");
                                shareHelper.cacheCompressedImage(logoPath, miniPath);
                                shareObject = shareResponse.body().data;
                                // Sets the channel and the small image path on the returned object
                                // before onPostExecute hands it to ShareHelper.
                                shareObject.channel = getShareChannel();
                                shareObject.mini_path = miniPath;
                                return 1;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return 2;
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                super.onPostExecute(resultCode);
                AppUtil.safeDismiss(dialog);
                if (resultCode != null) {
                    if (resultCode == 1) {
                        pendingStart = true;
                        shareHelper.share(shareObject);
                    } else {
                        startLiveActivity();
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    switch (permissions[i]) {
                        case Manifest.permission.CAMERA:
                            ToastUtil.showToast(QNRTCPublishActivity.this, "请先打开相机权限");
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            ToastUtil.showToast(QNRTCPublishActivity.this, "请先打开录音权限");
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            ToastUtil.showToast(QNRTCPublishActivity.this, "请先打开sd卡权限");
                            break;
                        default:
                            break;
                    }
                    finish();
                    return;
                }
            }
        }
    }

    @Override
    public void onRecordChanged(boolean allowCamera, boolean allowMic) {
        if (!allowCamera) {
            showPermissionDialog(MyApplication.getResString(R.string.app_camera_permission));
        } else {
            boolean audioAllowed = audioChecker.checkMicrophone();
            if (audioAllowed) {
                cameraHelper.setAudioEnabled(true);
            } else {
                showPermissionDialog(MyApplication.getResString(R.string.apply_audio_permission));
            }
        }
    }

    @Override
    public void onPauseChanged(boolean allow) {

    }

    @Override
    public void onFinish() {

    }

    /**
     * The dialog cannot be dismissed by tapping outside, so one of the two buttons must be used.
     * The positive button opens settings through a lazily created PermissionHelper, and the
     * negative one releases the camera and closes the screen.
     */
    public void showPermissionDialog(String message) {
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
                if (permissionHelper == null) {
                    permissionHelper = new PermissionHelper(QNRTCPublishActivity.this);
                }
                permissionHelper.openSettings();
            }

            @Override
            public void onNegative() {
                cameraHelper.releaseCamera();
                finish();
            }
        });
        permissionDialog.show();
    }

    /**
     * 美颜等级
     *
     * @param beautyHandle
     */
    @Override
    public void onLevelSelected(LiveBeautyBean.LiveBeauty beautyHandle) {
        if (beautyHandle == null) {
            return;
        }
        cameraHelper.getBeautyFilter().colorLevel = beautyHandle.white / 10f;
        cameraHelper.getBeautyFilter().blurLevel = beautyHandle.blur;
        cameraHelper.getBeautyFilter().eyeEnlarging = beautyHandle.eye / 10f;
        cameraHelper.getBeautyFilter().cheekThinning = beautyHandle.face / 10f;
    }

    /**
     * 美白等级
     *
     * @param white
     */
    @Override
    public void onWhiteChanged(int white) {
        // Each slider change is also written into the shared LiveBeautyBean.curLiveBeauty, so the
        // levels survive this screen and are reapplied by onLevelSelected.
        LiveBeautyBean.curLiveBeauty.white = white;
        cameraHelper.getBeautyFilter().colorLevel = white / 10f;
    }

    /**
     * 磨皮等级
     *
     * @param blur
     */
    @Override
    public void onBlurChanged(int blur) {
        LiveBeautyBean.curLiveBeauty.blur = blur;
        cameraHelper.getBeautyFilter().blurLevel = blur;
    }

    /**
     * 大眼等级
     *
     * @param eye
     */
    @Override
    public void onEyeChanged(int eye) {
        LiveBeautyBean.curLiveBeauty.eye = eye;
        cameraHelper.getBeautyFilter().eyeEnlarging = eye / 10f;
    }

    /**
     * 瘦脸等级
     *
     * @param face
     */
    @Override
    public void onFaceChanged(int face) {
        LiveBeautyBean.curLiveBeauty.face = face;
        cameraHelper.getBeautyFilter().cheekThinning = face / 10f;
    }

    /**
     * 加载美颜数据
     */
    private void loadLiveBeauty() {
        List<LiveBeautyBean.LiveBeauty> beautys = LiveBeautyBean.liveBeautys;
        RetrofitManager.getInstance().getApi().getLiveBeauty().enqueue(new Callback<BaseResponse<LiveBeautyBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveBeautyBean>> call, Response<BaseResponse<LiveBeautyBean>> response) {
                if (response != null && response.body() != null && response.body().data != null) {
                    LiveBeautyBean liveBeautyBean = response.body().data;
                    // resetLiveBeautys receives the server's list and its live_beauty value before
                    // the resulting curLiveBeauty is applied.
                    LiveBeautyBean.resetLiveBeautys(liveBeautyBean.list, liveBeautyBean.live_beauty);
                    onLevelSelected(LiveBeautyBean.curLiveBeauty);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveBeautyBean>> call, Throwable t) {

            }
        });
        // Runs before the response arrives, so the preview shows the cached levels right away
        // instead of waiting for the network.
        onLevelSelected(LiveBeautyBean.curLiveBeauty);
    }
}
