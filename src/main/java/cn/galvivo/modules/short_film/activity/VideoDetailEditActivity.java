/*
 * Hosts the editor for one short-film scene: the static start method records which scene and type
 * to edit, and onCreate loads that scene through VideoDetailEditManager, builds up to four tab
 * fragments and starts a preview of the scene. Edits reach the renderer through
 * FilmRenderManager.updateUserData, which is called when the keyboard closes, when a crop or
 * video-trim event arrives over EventBus, and when the user confirms. The confirm button pushes
 * the scene data and finishes; the back and cancel paths roll the change back or delete a newly
 * added scene. The static fields carry launch arguments and keyboard state, so start must run
 * before the activity is created.
 */
package cn.galvivo.modules.short_film.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.short_film.bean.CustomJSONBean;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.TailJSONBean;
import cn.galvivo.modules.short_film.bean.TextJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.BgVideo;
import cn.galvivo.modules.short_film.event.HeaderCropEvent;
import cn.galvivo.modules.short_film.event.VideoUpdateEvent;
import cn.galvivo.modules.short_film.fragment.VideoDetailEditFilterFragment;
import cn.galvivo.modules.short_film.fragment.VideoDetailEditMainEditorFragment;
import cn.galvivo.modules.short_film.fragment.VideoDetailEditSpecialEffectFragment;
import cn.galvivo.modules.short_film.fragment.VideoDetailEditTransformFragment;
import cn.galvivo.modules.short_film.fragment.video_detail_edit_text_editor.EditorPage1VideoFragment;
import cn.galvivo.modules.short_film.manager.FilmRenderManager;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.manager.VideoDetailEditManager;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.modules.short_film.util.FilmPreviewScreen;
import cn.galvivo.modules.short_film.util.SceneTypeMapper;
import cn.galvivo.modules.short_film.util.ShortFilmJsonUtil;
import cn.galvivo.modules.short_film.util.TimeFormatter;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.modules.short_film.view.VideoDetailEditTopBar;
import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.animation.KeyboardVisibilityListener;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener for the tabs and the top bar, and as the listener for the preview
 * box's prepare, seek, full-screen and volume callbacks.
 */
public class VideoDetailEditActivity extends BaseActivity
        implements View.OnClickListener, EditorPage1VideoFragment.VolumeChangeListener,
        BaseFilmPreviewBox.FullScreenListener, BaseFilmPreviewBox.PrepareListener,
        BaseFilmPreviewBox.SeekListener {

    /**
     * One-shot flag: when true, the next keyboard-hidden callback only clears it and skips the
     * renderer update and preview refresh.
     */
    public static boolean ignoreKeyboardEvent;
    /**
     * Index of the scene being edited; set by start and read by onCreate, the tab setup, preview
     * ranges, title and delete.
     */
    private static int sceneIndex;
    /**
     * Local scene type, one of the values listed on start; it picks the tabs, the title suffix,
     * the bean cast for header-crop events and the statistics events.
     */
    private static String localType;
    /**
     * Server-side name of the same type, mapped from localType by SceneTypeMapper and passed to
     * the editor and effect fragments.
     */
    private static String serverType;

    private BaseFilmPreviewBox previewBox;
    private FragmentManager fragmentManager;
    /**
     * Tab fragments keyed "0" (editor), "1" (effect), "2" (filter) and "3" (transition); keys "1"
     * and "3" are absent when their tabs are hidden.
     */
    private HashMap<String, Fragment> fragmentMap;
    private LinearLayout editBtn;
    private LinearLayout specialEffectBtn;
    private LinearLayout filterBtn;
    private LinearLayout transferBtn;
    private ImageView editBtnImage;
    private ImageView specialEffectBtnImage;
    private TextView specialEffectBtnText;
    private ImageView filterBtnImage;
    private ImageView transferBtnImage;
    private TextView editBtnText;
    private TextView filterBtnText;
    private TextView transferBtnText;
    /**
     * Key of the selected tab in fragmentMap; starts on the editor tab.
     */
    private String currentTab = "0";
    private Handler handler;
    private VideoDetailEditTopBar topBar;
    private LoadingDialog progressDialog;
    private int currentScenarioIndex;
    private ScenariosJSONBean scenario;
    /**
     * Time of the last throttled touch, compared in dispatchTouchEvent against a 500 ms window.
     */
    private long lastTouchTime;
    private View contentView;
    private View pagerView;
    /**
     * True while the preview is full screen, so that back leaves full screen instead of closing
     * the editor.
     */
    private boolean fullScreen;

    /*
     * localType = "photo", "video", "text", "header", "ae"
     */
    public static void start(BaseActivity activity, int index, String type, boolean addMode) {
        // The launch is asynchronous, so the statics assigned after this call are already set when
        // onCreate later reads them on the main thread.
        activity.startActivityForResult(new Intent(activity, VideoDetailEditActivity.class), 0);
        sceneIndex = index;
        localType = type;
        serverType = SceneTypeMapper.toSceneType(type);
        VideoDetailEditActivity.addMode = addMode;
    }

    public static boolean addMode;
    public static boolean keyboardVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so runnables posted from the delete worker thread run on the
        // main thread and can call finish.
        handler = new Handler();
        lastTouchTime = 0;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Keeps the screen on while the preview plays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showProgressDialog();
        // Loads the scene before the layout and fragments are built, because scenario and
        // scenarioIndex are read right after it and the fragments take their arguments from the
        // scenario.
        VideoDetailEditManager.INS.init(sceneIndex, addMode);
        setContentView(R.layout.activity_video_detail_edit);
        scenario = VideoDetailEditManager.INS.getScenario();
        currentScenarioIndex = VideoDetailEditManager.INS.scenarioIndex;

        // Both flags are static and outlive earlier instances, so they are reset for each new
        // editor.
        ignoreKeyboardEvent = false;
        keyboardVisible = false;

        initViews();
        showPreview();

        setupFragments();
        // Registered after the fragments exist, because the sticky VideoUpdateEvent can be
        // delivered as soon as registration happens and its handler reloads the preview.
        EventBus.getDefault().register(this);

        KeyboardVisibilityListener.attach(this, new KeyboardVisibilityListener.KeyboardCallback() {
            @Override
            public void onKeyboardShown(int i) {
                keyboardVisible = true;
            }

            @Override
            public void onKeyboardHidden(int i) {
                keyboardVisible = false;
                if (ignoreKeyboardEvent) {
                    ignoreKeyboardEvent = false;
                    return;
                }

                // Push the edited scenario to the renderer once the keyboard closes
                FilmRenderManager.getInstance().updateUserData(
                        ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(scenario.data)),
                        currentScenarioIndex);
                // Reloads the preview range so the new user data is visible.
                refreshPreview();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        refreshPreview();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the tab fragments from the static launch values. The effect tab is left out for "ae"
     * scenes and the transition tab for the first scene, because a transition needs a scene before
     * it.
     */
    private void setupFragments() {
        fragmentManager = getSupportFragmentManager();
        fragmentMap = new HashMap<>();

        VideoDetailEditMainEditorFragment mainEditorFragment = new VideoDetailEditMainEditorFragment();
        Bundle arguments = new Bundle();
        arguments.putString("local_type", localType);
        arguments.putString("server_type", serverType);
        mainEditorFragment.setArguments(arguments);
        fragmentMap.put("0", mainEditorFragment);

        if (!localType.equals("ae")) {
            VideoDetailEditSpecialEffectFragment specialEffectFragment = new VideoDetailEditSpecialEffectFragment();
            Bundle effectArguments = new Bundle();
            effectArguments.putString("local_type", localType);
            effectArguments.putString("server_type", serverType);
            // Starts the effect picker on the effect index already stored in the scene.
            effectArguments.putInt("index", scenario.special_effect_index);
            specialEffectFragment.setArguments(effectArguments);
            fragmentMap.put("1", specialEffectFragment);
            specialEffectBtn.setVisibility(View.VISIBLE);
        } else {
            specialEffectBtn.setVisibility(View.GONE);
        }

        fragmentMap.put("2", new VideoDetailEditFilterFragment());

        if (sceneIndex != 0) {
            VideoDetailEditTransformFragment transformFragment = new VideoDetailEditTransformFragment();
            Bundle transformArguments = new Bundle();
            // Starts the transition picker on the transition index already stored in the scene.
            transformArguments.putInt("index", scenario.transform_index);
            transformArguments.putString("local_type", localType);
            transformFragment.setArguments(transformArguments);
            fragmentMap.put("3", transformFragment);
        } else {
            transferBtn.setVisibility(View.GONE);
        }

        // Adds every fragment to the same container at once and hides all but the editor, so later
        // tab switches only show and hide and never re-create fragments.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (String key : fragmentMap.keySet()) {
            Fragment fragment = fragmentMap.get(key);
            fragmentTransaction.add(R.id.content_view, fragment);

            if (key.equals("0")) {
                fragmentTransaction.show(fragment);
            } else {
                fragmentTransaction.hide(fragment);
            }
        }
        // commitAllowingStateLoss lets the commit go through even after the state has been saved,
        // at the cost of possibly losing this change on restore.
        fragmentTransaction.commitAllowingStateLoss();
        // Marks the current tab as selected and, through showFragment, sets the visibility hints.
        updateTabSelection();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops preview playback while the editor is in the background; onResume restarts it
        // through refreshPreview.
        previewBox.pausePlayback();
    }

    /**
     * Handles the sticky trim, crop and rotate result for a video scene. It updates the
     * VideoJSONBean, pushes it to the renderer and reloads the preview range.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(VideoUpdateEvent event) {
        // Removes the sticky copy so the same event is not delivered again the next time this
        // class registers.
        EventBus.getDefault().removeStickyEvent(event);
        // Only video scenes carry these fields; for any other scene type the event is dropped.
        if (!(VideoDetailEditManager.INS.getScenario().data instanceof VideoJSONBean)) return;
        // The duration label comes from the trimmed span: for example start 1000 and end 6000 give
        // formatDuration(5000).
        VideoDetailEditManager.INS.getScenario().duration = TimeFormatter.formatDuration(
                (long) (event.getEndTime() - event.getStartTime()));
        VideoJSONBean videoJSONBean = (VideoJSONBean) VideoDetailEditManager.INS.getScenario().data;
        videoJSONBean.rect = event.getRect();
        videoJSONBean.start = event.getStartTime();
        videoJSONBean.end = event.getEndTime();
        videoJSONBean.rotate = event.getRotateDegree();

        JsonValue userData = ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(videoJSONBean));
        FilmRenderManager.getInstance().updateUserData(userData, VideoDetailEditManager.INS.scenarioIndex);

        // With a transition and a scene after the first, the range starts one scene earlier:
        // sceneIndex 3 loads scenes 2 to 3, otherwise 3 to 3.
        boolean canPlaySingle = !VideoDetailEditManager.INS.hasTransition || sceneIndex == 0;
        if (canPlaySingle) previewBox.loadVideo(null, sceneIndex, sceneIndex);
        else previewBox.loadVideo(null, sceneIndex - 1, sceneIndex);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(HeaderCropEvent event) {
        boolean isCancel = event.getMsg().equals("cancel-headerCropEvent");

        JsonValue userData = null;

        // Each branch casts scenario.data to the bean for its localType. A "video" scene matches
        // no case, leaves userData null and still reaches the update below.
        switch (localType) {
            case "photo": {
                PhotoJSONBean detailBean = (PhotoJSONBean) scenario.data;
                if (isCancel) detailBean.background_video = null;
                else {
                    if (detailBean.background_video == null)
                        detailBean.background_video = new BgVideo();
                    detailBean.background_video = event.bgVideo;
                    // The stored path is made relative by stripping the draft base path, so the
                    // saved JSON does not hold the absolute location.
                    detailBean.background_video.path = DraftPathUtil.stripBasePath(detailBean.background_video.path);
                }
                userData = ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(detailBean));
                break;
            }
            case "header": {
                ScenariosJSONBean.HeadJSONBean detailBean = (ScenariosJSONBean.HeadJSONBean) scenario.data;
                if (isCancel) detailBean.background_video = null;
                else {
                    if (detailBean.background_video == null)
                        detailBean.background_video = new BgVideo();
                    detailBean.background_video = event.bgVideo;
                    detailBean.background_video.path = DraftPathUtil.stripBasePath(detailBean.background_video.path);
                }
                userData = ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(detailBean));
                break;
            }
            case "text": {
                TextJSONBean detailBean = (TextJSONBean) scenario.data;
                if (isCancel) detailBean.background_video = null;
                else {
                    if (detailBean.background_video == null)
                        detailBean.background_video = new BgVideo();
                    detailBean.background_video = event.bgVideo;
                    detailBean.background_video.path = DraftPathUtil.stripBasePath(detailBean.background_video.path);
                }
                userData = ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(detailBean));
                break;
            }
            case "ae": {
                CustomJSONBean detailBean = (CustomJSONBean) scenario.data;
                if (isCancel) detailBean.background_video = null;
                else {
                    if (detailBean.background_video == null)
                        detailBean.background_video = new BgVideo();
                    detailBean.background_video = event.bgVideo;
                    detailBean.background_video.path = DraftPathUtil.stripBasePath(detailBean.background_video.path);
                }
                userData = ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(detailBean));
                break;
            }
        }

        // Updates the renderer at the manager's scenario index, the same index that onCreate
        // copied into currentScenarioIndex.
        FilmRenderManager.getInstance().updateUserData(userData, VideoDetailEditManager.INS.scenarioIndex);

        boolean canPlaySingle = !VideoDetailEditManager.INS.hasTransition || sceneIndex == 0;
        if (canPlaySingle) previewBox.loadVideo(null, sceneIndex, sceneIndex);
        else previewBox.loadVideo(null, sceneIndex - 1, sceneIndex);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so that no event is delivered to a destroyed
        // activity, and dismisses the dialog so it does not outlive the window.
        EventBus.getDefault().unregister(this);
        dismissProgressDialog();
        super.onDestroy();
        // Clears the static flag so that it does not carry over to the next editor.
        ignoreKeyboardEvent = false;
    }

    private void showPreview() {
        // Same range rule as in the event handlers: start one scene earlier only when there is a
        // transition and this is not scene 0.
        boolean canPlaySingle = !VideoDetailEditManager.INS.hasTransition || sceneIndex == 0;

        if (canPlaySingle) previewBox.loadVideo(null, sceneIndex, sceneIndex);
        else previewBox.loadVideo(null, sceneIndex - 1, sceneIndex);
    }

    private void initViews() {
        pagerView = findViewById(R.id.pager_view);
        contentView = findViewById(R.id.content_view);
        // The top bar id comes from a different R class than the rest of the layout.
        topBar = (VideoDetailEditTopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        // All three top-bar buttons go to onClick, which tells them apart by view id (delete_btn,
        // right_btn, left_btn) and not by reference.
        topBar.getTopBarDeleteButton().setOnClickListener(this);
        topBar.getTopBarEnsureButton().setOnClickListener(this);
        topBar.getTopBarReturnButton().setOnClickListener(this);
        updateTitle();

        previewBox = (BaseFilmPreviewBox) findViewById(R.id.preview_player_view);
        previewBox.setOnPrepareCallback(this);
        previewBox.setOnProgressBarChangedCallback(this);
        previewBox.setOnFullScreenClickCallback(this);
        editBtn = (LinearLayout) findViewById(R.id.edit_btn);
        editBtn.setOnClickListener(this);

        specialEffectBtn = (LinearLayout) findViewById(R.id.special_effect_btn);
        specialEffectBtn.setOnClickListener(this);

        filterBtn = (LinearLayout) findViewById(R.id.filter_btn);
        filterBtn.setOnClickListener(this);

        transferBtn = (LinearLayout) findViewById(R.id.transfer_btn);
        transferBtn.setOnClickListener(this);

        editBtnImage = (ImageView) findViewById(R.id.edit_btn_image);
        specialEffectBtnImage = (ImageView) findViewById(R.id.special_effect_btn_image);
        filterBtnImage = (ImageView) findViewById(R.id.filter_btn_image);
        transferBtnImage = (ImageView) findViewById(R.id.transfer_btn_image);

        editBtnText = (TextView) findViewById(R.id.edit_btn_text);
        specialEffectBtnText = (TextView) findViewById(R.id.special_effect_btn_text);
        filterBtnText = (TextView) findViewById(R.id.filter_btn_text);
        transferBtnText = (TextView) findViewById(R.id.transfer_btn_text);
    }

    private void updateTitle() {
        // Subtraction binds before the string concatenation, so a list size of 5 gives "4", not
        // "51". Scene index 1 of a "video" scene then gives "2/4" followed by the separator and
        // the video suffix.
        String title = ShortFilmJSONManager.INS.getScenariosSize() - 1 + "";
        title = (sceneIndex + 1) + "/" + title;
        // An unmatched type leaves the suffix empty, so the title ends with the separator alone.
        String suffix = "";
        switch (localType) {
            case "photo":
                suffix = "照片集";
                break;
            case "video":
                suffix = "视频";
                break;
            case "text":
                suffix = "字幕";
                break;
            case "header":
                suffix = "片头";
                break;
            case "ae":
                suffix = "预览定制";
                break;
        }

        title += "·" + suffix;
        topBar.setTitle(title);

    }

    /**
     * Clears the selected state on all four tabs, then selects the one named by currentTab and
     * shows its fragment. The hidden buttons are reset as well, because their views always exist.
     */
    private void updateTabSelection() {
        editBtnImage.setSelected(false);
        specialEffectBtnImage.setSelected(false);
        filterBtnImage.setSelected(false);
        transferBtnImage.setSelected(false);

        setTabTextColor(editBtnText, false);
        setTabTextColor(specialEffectBtnText, false);
        setTabTextColor(filterBtnText, false);
        setTabTextColor(transferBtnText, false);

        switch (currentTab) {
            case "0":
                editBtnImage.setSelected(true);
                setTabTextColor(editBtnText, true);
                // showFragment runs only for the four known keys; any other currentTab only clears
                // the selection.
                showFragment(currentTab);
                break;
            case "1":
                specialEffectBtnImage.setSelected(true);
                setTabTextColor(specialEffectBtnText, true);
                showFragment(currentTab);
                break;
            case "2":
                filterBtnImage.setSelected(true);
                setTabTextColor(filterBtnText, true);
                showFragment(currentTab);
                break;
            case "3":
                transferBtnImage.setSelected(true);
                setTabTextColor(transferBtnText, true);
                showFragment(currentTab);
                break;
        }
    }

    /**
     * Shows the fragment whose key matches and hides the rest. setUserVisibleHint passes the same
     * visibility to each fragment, so a fragment can tell whether it is on screen while hidden
     * ones stay attached.
     */
    private void showFragment(String currentTab) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (String key : fragmentMap.keySet()) {
            Fragment value = fragmentMap.get(key);
            if (key.equals(currentTab)) {
                fragmentTransaction.show(value);
                value.setUserVisibleHint(true);
            } else {
                fragmentTransaction.hide(value);
                value.setUserVisibleHint(false);
            }
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void setTabTextColor(TextView textView, boolean isSelected) {
        if (isSelected) {
            // White for the selected tab and grey for the others, both fully opaque.
            textView.setTextColor(Color.parseColor("#FFFFFFFF"));
        } else {
            textView.setTextColor(Color.parseColor("#FF999999"));
        }
    }

    @Override
    public void onBackPressed() {
        if (fullScreen) {
            previewBox.exitFullScreen();
            return;
        }
        if (validateFragments()) return;

        // A newly added scene is deleted outright; an existing one gets its edits rolled back.
        if (addMode) {
            VideoDetailEditManager.INS.deleteAddText(sceneIndex);
        } else {
            VideoDetailEditManager.INS.rollbackChanges();
        }
        // Every path that finishes the editor sets the same result code 666 for the caller.
        VideoDetailEditActivity.this.setResult(666);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == editBtn) {
            // Each tab button rebuilds the selection only when it is not already current, then
            // records a statistics event chosen by localType; "ae" scenes record none.
            if (currentTab != "0") {
                currentTab = "0";
                updateTabSelection();
            }
            switch (localType) {
                case "photo":
                    StatUtils.recordEvent(20409);
                    break;
                case "header":
                    StatUtils.recordEvent(20603);
                    break;
                case "text":
                    StatUtils.recordEvent(20503);
                    break;
                case "video":
                    StatUtils.recordEvent(20303);
                    break;
            }
        } else if (v == specialEffectBtn) {
            if (currentTab != "1") {
                currentTab = "1";
                updateTabSelection();
            }
            switch (localType) {
                case "photo":
                    StatUtils.recordEvent(20410);
                    break;
                case "header":
                    StatUtils.recordEvent(20604);
                    break;
                case "text":
                    StatUtils.recordEvent(20504);
                    break;
                case "video":
                    StatUtils.recordEvent(20304);
                    break;
            }
        } else if (v == filterBtn) {
            if (currentTab != "2") {
                currentTab = "2";
                updateTabSelection();
            }
            switch (localType) {
                case "photo":
                    StatUtils.recordEvent(20411);
                    break;
                case "header":
                    StatUtils.recordEvent(20605);
                    break;
                case "text":
                    StatUtils.recordEvent(20505);
                    break;
                case "video":
                    StatUtils.recordEvent(20305);
                    break;
            }
        } else if (v == transferBtn) {
            if (currentTab != "3") {
                currentTab = "3";
                updateTabSelection();
            }
            switch (localType) {
                case "photo":
                    StatUtils.recordEvent(20412);
                    break;
                case "header":
                    StatUtils.recordEvent(20606);
                    break;
                case "text":
                    StatUtils.recordEvent(20506);
                    break;
                case "video":
                    StatUtils.recordEvent(20306);
                    break;
            }
        } else if (v.getId() == R.id.delete_btn) {
            // Deleting asks for confirmation first. The statistics event below is recorded as soon
            // as the dialog is shown, whatever the user answers.
            MessageDialog.showConfirm(this, "确定删除？", new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    showProgressDialog();
                    // The removal runs on a worker thread while the progress dialog is up; finish
                    // is posted back through the main-thread handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ShortFilmJSONManager.INS.removeScenario(sceneIndex);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    VideoDetailEditActivity.this.setResult(666);
                                    finish();
                                }
                            });
                        }
                    }).start();
                }

                @Override
                public void onNegative() {
                }
            });
            switch (localType) {
                case "photo":
                    StatUtils.recordEvent(20407);
                    break;
                case "header":
                    StatUtils.recordEvent(20601);
                    break;
                case "text":
                    StatUtils.recordEvent(20501);
                    break;
                case "video":
                    StatUtils.recordEvent(20301);
                    break;
            }
        } else if (v.getId() == R.id.right_btn) {
            // Confirm runs in order: check the effect and transition choices, require text where
            // needed, then push the scene to the renderer and finish.
            if (validateFragments()) return;
            // A newly added scene or any text scene must have non-blank text in the editor
            // fragment; otherwise a toast asks for it and the editor stays open.
            if (addMode || localType.equals("text")) {
                //如果是新建文字 则必须输入文字
                if (fragmentMap.get("0") instanceof VideoDetailEditMainEditorFragment) {
                    if (EmptyCheckUtil.isBlankText(((VideoDetailEditMainEditorFragment) fragmentMap.get("0")).getText())) {
                        ToastUtil.showToast(this, "请输入文字内容");
                        return;
                    }
                }
            }

            showProgressDialog();
            // Pushes the edited data at currentScenarioIndex, the manager's index saved in
            // onCreate.
            FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(scenario.data)), currentScenarioIndex);
            setResult(666);
            finish();
            // finish only marks the activity to close, so the statistics event below still runs in
            // this call.
            switch (localType) {
                case "photo":
                    StatUtils.recordEvent(20408);
                    break;
                case "header":
                    StatUtils.recordEvent(20602);
                    break;
                case "text":
                    StatUtils.recordEvent(20502);
                    break;
                case "video":
                    StatUtils.recordEvent(20302);
                    break;
            }
        } else if (v.getId() == R.id.left_btn) {
            // Cancel behaves like back without the full-screen step: it deletes an added scene or
            // rolls back an existing one.
            if (validateFragments()) return;
            if (addMode) {
                VideoDetailEditManager.INS.deleteAddText(sceneIndex);
            } else {
                VideoDetailEditManager.INS.rollbackChanges();
            }
            VideoDetailEditActivity.this.setResult(666);
            finish();
            switch (localType) {
                case "photo":
                    StatUtils.recordEvent(20406);
                    break;
                case "header":
                    StatUtils.recordEvent(20600);
                    break;
                case "text":
                    StatUtils.recordEvent(20500);
                    break;
                case "video":
                    StatUtils.recordEvent(20300);
                    break;
            }
        }
    }

    /**
     * Returns true when leaving must be blocked because the effect or transition fragment reports
     * that its choice is not selected. It then opens the membership dialog titled with that
     * choice. The instanceof checks also cover the case where the tab's key is missing from the
     * map.
     */
    private boolean validateFragments() {
        // The effect choice is checked first, so when both are unselected only its dialog appears.
        Fragment effectEntry = fragmentMap.get("1");
        if (effectEntry instanceof VideoDetailEditSpecialEffectFragment) {
            VideoDetailEditSpecialEffectFragment effectFragment = (VideoDetailEditSpecialEffectFragment) effectEntry;
            if (!effectFragment.isEffectSelected()) {
                showVipDialog(effectFragment.getSelectedEffectName());
                return true;
            }
        }
        Fragment transformEntry = fragmentMap.get("3");
        if (transformEntry instanceof VideoDetailEditTransformFragment) {
            VideoDetailEditTransformFragment transformFragment = (VideoDetailEditTransformFragment) transformEntry;
            if (!transformFragment.isTransitionSelected()) {
                showVipDialog(transformFragment.getTransitionName());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onVolumeChanged(float volume) {
        // Applies the new volume to this scene's channel in the preview; the check covers calls
        // that come before initViews has set previewBox.
        if (previewBox != null)
            previewBox.setChannelVolume(sceneIndex, volume);
    }

    /**
     * Pushes the current scene data at sceneIndex, while the other update calls use the manager's
     * scenario index.
     */
    public void saveScenario() {
        FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(scenario.data)), sceneIndex);
    }

    /**
     * Saves the scene, then also re-sends the tail data at the tail index that
     * ShortFilmJSONManager reports.
     */
    public void saveAll() {
        saveScenario();
        TailJSONBean tailData = ShortFilmJSONManager.INS.getTailData();
        FilmRenderManager.getInstance().updateUserData(ShortFilmJsonUtil.parseJsonValue(ShortFilmJsonUtil.toJson(tailData)), ShortFilmJSONManager.INS.getTailIndex());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch within 500 ms of lastTouchTime is consumed and never reaches the views, which
        // refreshes lastTouchTime to the time of that touch.
        long currentTime = System.currentTimeMillis();
        long touchInterval = currentTime - lastTouchTime;
        if (touchInterval < 500) {
            lastTouchTime = currentTime;
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Shows the loading dialog, then starts playback of the same range rule on a new thread;
     * onPrepared dismisses the dialog.
     */
    public void refreshPreview() {
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (VideoDetailEditManager.INS.hasTransition && sceneIndex != 0) {
                    previewBox.playRange(sceneIndex - 1, sceneIndex);
                } else {
                    previewBox.playRange(sceneIndex, sceneIndex);
                }
            }
        }).start();
    }

    @Override
    public void onPrepared() {
        dismissProgressDialog();
        if (scenario != null && previewBox != null) {
            scenario.duration = previewBox.getTotalDuration();
        }
    }

    @Override
    public void onPreparing() {
        showProgressDialog();
    }

    public void showProgressDialog() {
        // Returns early while a dialog is already showing, so repeated calls from onPreparing,
        // onSeekFinished and refreshPreview do not stack dialogs.
        if (progressDialog != null && progressDialog.isShowing()) return;

        if (Looper.myLooper() == null) {
            Looper.prepare();
            Looper.loop();
        }
        // The dialog can be cancelled by the user and uses the application's loading string.
        progressDialog = AppUtil.getCancelableProgressDialog(this,
                MyApplication.getContext().getString(R.string.loading));
        AppUtil.safeShow(progressDialog);
    }

    /**
     * Clears the reference so that the next showProgressDialog builds a new dialog rather than
     * reusing a dismissed one.
     */
    private void dismissProgressDialog() {
        AppUtil.safeDismiss(progressDialog);
        progressDialog = null;
    }

    @Override
    public void onSeekFinished() {
        showProgressDialog();
    }

    @Override
    public void onFullScreenEnter() {
        StatUtils.recordEvent(20100);
        fullScreen = true;
        hideChrome();
        FilmPreviewScreen.INSTANCE.enterFullscreen(this, previewBox);
    }

    @Override
    public void onFullScreenExit() {
        StatUtils.recordEvent(20101);
        fullScreen = false;
        showChrome();
        FilmPreviewScreen.INSTANCE.exitFullscreen(this, previewBox);
    }

    private void hideChrome() {
        topBar.setVisibility(View.GONE);
        pagerView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
    }

    private void showChrome() {
        topBar.setVisibility(View.VISIBLE);
        pagerView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Confirm opens the membership center with "template" as its argument; cancel only closes the
     * dialog, and the editor stays open.
     */
    private void showVipDialog(String title) {
        MessageDialog.showConfirm(this, title, new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                VipCenterActivity.start(VideoDetailEditActivity.this, "template");
            }

            @Override
            public void onNegative() {
            }
        });
    }
}
