/*
 * Drives an album video preview: it hosts seven option fragments (template, music, subtitle, and
 * four subtitle-style tabs), gathers their selections into a text config JSON, and pushes that
 * with the template into the shared AlbumRenderContext before rebuilding the PreviewPlayer.
 * Fragment changes arrive as EventBus messages, each of which shows a loading overlay and, 100 ms
 * later, runs collectAndApplyConfig, which goes through applyTemplate and applyTemplateAndPrepare.
 * Player callbacks then drive playback: surface availability triggers the first apply,
 * prepare-ready starts playback and sets duration and seek range, and each drawn frame updates
 * progress and detects the end. Nothing touches the player until surfaceReady is true. State
 * shared with other screens lives in MediaSingleInstance.INSTANCE and AlbumSessionManager, which
 * is released in onDestroy, and first-run guide overlays are gated by MyPreference flags.
 */
package cn.galvivo.modules.album_new.ui.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseFullScreenActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.album_new.media.AlbumSessionManager;
import cn.galvivo.modules.album_new.media.DraftFactory;
import cn.galvivo.modules.album_new.media.UploadPayloadBuilder;
import cn.galvivo.modules.album_new.media.VideoUtils;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.model.bean.MusicUpdateEvent;
import cn.galvivo.modules.album_new.model.bean.MvChangeEvent;
import cn.galvivo.modules.album_new.model.bean.StudioSoundInfo;
import cn.galvivo.modules.album_new.model.bean.SubTitleTypeFaceBody;
import cn.galvivo.modules.album_new.model.bean.TemplateChangeEvent;
import cn.galvivo.modules.album_new.model.bean.TextChangeEvent;
import cn.galvivo.modules.album_new.model.bean.TextColorEvent;
import cn.galvivo.modules.album_new.model.bean.TextEffectEvent;
import cn.galvivo.modules.album_new.model.bean.TypeFaceEvent;
import cn.galvivo.modules.album_new.model.bean.VideoTextStyleEvent;
import cn.galvivo.modules.album_new.ui.dialog.ShareLimitDialog;
import cn.galvivo.modules.album_new.ui.dialog.VideoHdSelectDialog;
import cn.galvivo.modules.album_new.ui.dialog.VideoHdTipDialog;
import cn.galvivo.modules.album_new.ui.fragment.StudioMusicFragment;
import cn.galvivo.modules.album_new.ui.fragment.StudioSubTitleFragment;
import cn.galvivo.modules.album_new.ui.fragment.SubTitleColorFragment;
import cn.galvivo.modules.album_new.ui.fragment.SubTitleEffectFragment;
import cn.galvivo.modules.album_new.ui.fragment.SubTitleTypefaceFragment;
import cn.galvivo.modules.album_new.ui.fragment.SubtitleVideoEffectFragment;
import cn.galvivo.modules.album_new.ui.fragment.TemplateFragment;
import cn.galvivo.net.ServerApi;
import cn.galvivo.renderer.PreviewPlayer;
import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.renderer.renderer.album.AlbumRenderContext;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.server.bootstrap.AppInitTask;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.SDCardUtil;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.event.ForegroundDetector;
import cn.galvivo.util.event.StatSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single activity acts as click, seek bar, subtitle style and player listener, so all callbacks
 * meet in one place and share the fields below.
 */
public class StudioPreviewActivity
        extends BaseFullScreenActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, StudioSubTitleFragment.StyleClickListener, PreviewPlayer.Listener {
    private RelativeLayout mainLayout;
    private RelativeLayout subLayout;
    private RelativeLayout playerContainer;
    private RelativeLayout clickLayout;
    private ImageView studioBackView;
    private ImageView subtitleBackView;
    private ImageView coverImage;
    private View coverView;
    /**
     * Banner shown by updateShareLimitUi when the duration exceeds a share limit; tapping it may
     * open ShareLimitDialog.
     */
    private LinearLayout shareLimitLayout;
    private TextView limitDescText;
    private TextView limitTipText;
    private ImageView limitCloseView;
    private LinearLayout bottomBar;
    private ImageView playPauseView;
    private TextView playTimeText;
    private SeekBar playSeekBar;
    private ImageView createButton;
    private TextView draftButton;
    private LinearLayout index0Layout;
    private LinearLayout index1Layout;
    private LinearLayout index2Layout;
    /**
     * Fourth tab, visible only in subtitle mode, where it selects the video text style fragment.
     */
    private LinearLayout indexAddLayout;
    private TextView index0Text;
    private TextView index1Text;
    private TextView index2Text;
    private TextView indexAddText;
    private View index0Line;
    private View index1Line;
    private View index2Line;
    private View indexAddLine;
    /**
     * The loading box and its background are shown together by showLoadingMessage and hidden
     * together by hideLoading.
     */
    private View loadingBox;
    private View loadingBg;
    private TextView loadingInfoText;

    /** template-tab. */
    private TemplateFragment templateFragment;
    /** music-tab. */
    private StudioMusicFragment musicFragment;
    /** subtitle-tab. */
    private StudioSubTitleFragment subTitleFragment;
    /** subtitle-effect-tab. */
    private SubTitleEffectFragment subTitleEffectFragment;
    /** subtitle-typeface-tab. */
    private SubTitleTypefaceFragment subTitleTypefaceFragment;
    /** subtitle-color-tab. */
    private SubTitleColorFragment subTitleColorFragment;
    /** video-text-style-tab. */
    private SubtitleVideoEffectFragment videoTextEffectFragment;

    /** tab-list. */
    private List<Fragment> fragmentList;
    /**
     * Used both to add all fragments once in bindViews and to show or hide them in selectTab.
     */
    private FragmentManager fragmentManager;

    /** setup player. */
    private AlbumRenderContext renderContext;
    /**
     * Taken from AlbumSessionManager in initAlbumConfig, with its audio and resource directories
     * pointed at AppConfig.rootDir.
     */
    private ArgumentSet argumentSet;
    /**
     * The PreviewPlayer is a view found in bindViews. It is destroyed and set up again on each
     * template apply, so every call on it is guarded by surfaceReady or a null check.
     */
    private PreviewPlayer player;
    /**
     * Start frame passed to prepare when applyTemplateAndPrepare runs with resume true; reset to 0
     * by a non-resume apply and by restartPlayback.
     */
    private int resumeFrameIndex = 0;
    /**
     * Set false by showControls and true by hideControls, mirroring the play button state.
     */
    private volatile boolean paused;
    /** mark template which may be modified. */
    private volatile boolean needsRefresh;

    /**
     * While true, drawn frames do not move the seek bar. It is set when the user starts dragging
     * and cleared in onStopTrackingTouch only if the surface is ready.
     */
    private boolean seeking; // seekbar seeking.

    /**
     * Read from the "topic_id" extra with -1 as default and passed on to NewVideoShareActivity.
     * The static start method does not set this extra, so activities launched through it get -1.
     */
    private int topicId;
    /**
     * When true, leaving the activity reopens EditPhotoAndVideoActivity before finishing.
     */
    private boolean isEdit;

    private String version;
    /**
     * Set true and false by ForegroundDetector's onForeground and onBackground callbacks
     * registered in registerKeyboardListener.
     */
    private boolean keyboardVisible = false;
    /**
     * Switches the tab bar between the three main tabs and the four subtitle-style tabs. selectTab
     * adds 3 to the tab index in this mode.
     */
    private boolean inSubtitleMode;

    /**
     * Absolute index into fragmentList (0 to 6). It starts at -1 so the first selectTab(0) call is
     * not skipped by the same-tab check.
     */
    private int currentTab = -1;
    private int selectedTextColor = Color.WHITE;
    private int normalTextColor = Color.parseColor("#797979");

    /**
     * Cancelled in hideControls when it is not null.
     */
    private ValueAnimator collapseAnimator;

    /**
     * Container for all guide overlays. Each show method makes it visible, and only some hide
     * methods hide it again, so the next guide can follow without a flicker.
     */
    private View guideBox;

    /**
     * Created with the activity on the main thread, so every post and postDelayed below runs on
     * the main looper.
     */
    private Handler handler = new Handler();

    /**
     * Frame count of the prepared video, cached by updateDurationFromFrames. At 50 ms per frame it
     * gives the duration, and frameCount - 1 is the frame that marks the end of playback.
     */
    private int frameCount = 0;

    /**
     * Order matters here: the render context must be fetched before bindViews hands it to the
     * player, and EventBus registration comes after bindViews because every event handler
     * dereferences the fragment fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_studio_preview);
        AppUtil.keepScreenOn(this);

        registerKeyboardListener();

        // AppInitTask runs on its own thread so it does not block the UI. Nothing here waits for
        // it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new AppInitTask().run();
            }
        }).start();

        isEdit = getIntent().getBooleanExtra("is_edit", false);
        topicId = getIntent().getIntExtra("topic_id", -1);

        initAlbumConfig();

        // The render context and argument set come from the same AlbumSessionManager instance,
        // which onDestroy releases.
        renderContext = AlbumSessionManager.getInstance().getRenderContext();
        version = renderContext.getVersion();

        bindViews();
        EventBus.getDefault().register(this);

        saveDraft();

        initGuide();

        // Marks in the shared singleton that the new album flow was entered.
        MediaSingleInstance.INSTANCE.isToNewAlbum = true;
    }

    private void initAlbumConfig() {
        // Audio and resource directories are both AppConfig.rootDir, the same root used later to
        // resolve font and MV config paths.
        argumentSet = AlbumSessionManager.getInstance().getArgumentSet();
        argumentSet.setAudioDir(AppConfig.rootDir);
        argumentSet.setResDir(AppConfig.rootDir);
    }

    /**
     * A text effect change first calls restoreSelection(true) on the color fragment and then
     * reapplies with ignoreNone true. Nothing is saved and playback restarts from frame 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TextEffectEvent event) {
        needsRefresh = true;
        showLoadingMessage("正在应用字体特效");
        subTitleColorFragment.restoreSelection(true);
        // The 100 ms delay lets the overlay made visible above be drawn before the rebuild runs on
        // the same main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                collectAndApplyConfig(false, false, true);
            }
        }, 100L);
    }

    /**
     * Typeface, video text style and color changes follow the same pattern: flag a refresh, show a
     * message, then reapply the current selections without saving.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TypeFaceEvent event) {
        needsRefresh = true;
        showLoadingMessage("正在应用字体");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                collectAndApplyConfig(false, false, true);
            }
        }, 100L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoTextStyleEvent event) {
        needsRefresh = true;
        showLoadingMessage("正在应用视频字幕");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                collectAndApplyConfig(false, false, true);
            }
        }, 100L);
    }

    private void showLoadingMessage(String str) {
        loadingBox.setVisibility(View.VISIBLE);
        loadingBg.setVisibility(View.VISIBLE);
        loadingInfoText.setText(str);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TextColorEvent event) {
        needsRefresh = true;
        showLoadingMessage("正在应用颜色...");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                collectAndApplyConfig(false, false, true);
            }
        }, 100L);
    }

    /**
     * When musicDataChange is true, the whole preview is rebuilt and saved. Otherwise only the
     * original video sound is switched, so the player is not rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MusicUpdateEvent event) {
        DebugLog.debugTagged("MusicUpdateEvent", "      " + System.currentTimeMillis());
        if (event.musicDataChange) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    needsRefresh = true;
                    showLoadingMessage("正在应用音乐");
                    applyConfigs(true, false);
                }
            }, 100L);
        } else {
            // videoOpen true means the video's own audio plays, so the player is muted when it is
            // false.
            StudioSoundInfo soundInfo = musicFragment.getSoundInfo();
            MediaSingleInstance.INSTANCE.videoOpen = soundInfo.videoOpen;
            if (player != null) {
                player.setMute(!MediaSingleInstance.INSTANCE.videoOpen);
            }
        }
    }

    /**
     * Template, subtitle text and MV changes rebuild through applyConfigs(true, false). The text
     * config is stored in MediaSingleInstance and playback restarts at frame 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TemplateChangeEvent event) {
        needsRefresh = true;
        showLoadingMessage("正在切换模板");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyConfigs(true, false);
            }
        }, 100L);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TextChangeEvent event) {
        needsRefresh = true;
        showLoadingMessage("正在更改字幕");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyConfigs(true, false);
            }
        }, 100L);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MvChangeEvent event) {
        needsRefresh = true;
        showLoadingMessage("正在更改MV字幕");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyConfigs(true, false);
            }
        }, 100L);
    }

    /**
     * Only the subtitle confirm button calls this, with saveConfig true. The resume flag picks
     * both the overlay message and whether prepare restarts at resumeFrameIndex.
     */
    private void applyWithProgress(final boolean saveConfig, final boolean resume) {
        if (resume) {
            showLoadingMessage("正在调整进度");
        } else {
            showLoadingMessage("正在更改样式");
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyConfigs(saveConfig, resume);
            }
        }, 100L);
    }

    /**
     * Uses the fragments' saveConfig-aware getters (ignoreNone false), in contrast to the style
     * event handlers that read the current selection as it is.
     */
    private void applyConfigs(boolean saveConfig, boolean resume) {
        collectAndApplyConfig(saveConfig, resume, false);
    }

    // 收集字幕相关的配置(字体, 文字特效, 颜色, 视频字幕样式), 应用到渲染引擎.
    private void collectAndApplyConfig(boolean saveConfig, boolean resume, boolean ignoreNone) {
        // Builds one JSON object with up to four keys: "font" (the font config file contents as a
        // string), "style" and "color" (JSON objects), and "video_text_style" (an int). It then
        // applies that object with the selected template. ignoreNone picks which getter each
        // fragment is asked through, and saveConfig decides whether the result is stored in
        // MediaSingleInstance.textConfigJsonObject.
        final JSONObject appConfig = new JSONObject();
        JSONObject config;
        SubTitleTypeFaceBody.SubTitleTypeFace type;
        if (ignoreNone) {
            type = subTitleTypefaceFragment.getSelectedTypeface();
        } else {
            type = subTitleTypefaceFragment.getTypefaceSelection(saveConfig);
        }
        if (type != null && EmptyCheckUtil.hasText(type.config_path)) {
            try {
                // The path is resolved against rootDir with every ".gz" removed, so a config_path
                // of "font/a.json.gz" reads rootDir + "font/a.json". A JSONException here only
                // leaves out the font key.
                String configPath = AppConfig.rootDir + type.config_path;
                configPath = configPath.replace(".gz", "");

                // 字体
                appConfig.put("font", FileUtil.INS.readFile2String(new File(configPath)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (ignoreNone) {
            config = subTitleEffectFragment.getConfigJson();
        } else {
            config = subTitleEffectFragment.getSelectedConfig(saveConfig);
        }
        if (config != null) {
            try {
                // The effect key is added only when the fragment returns a non-null config. The
                // color key below follows the same rule.
                appConfig.put("style", config); // 文字特效
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (ignoreNone) {
            config = subTitleColorFragment.getSelectedJson();
        } else {
            config = subTitleColorFragment.buildSelectedJson(saveConfig);
        }
        if (config != null) {
            try {
                appConfig.put("color", config); // 文字颜色
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int videoTextStyleId = videoTextEffectFragment.getStyleId(ignoreNone);
        try {
            // Unlike the other keys, this one is added with whatever id getStyleId returns, so the
            // object always carries a video text style.
            appConfig.put("video_text_style", videoTextStyleId); // 视频字幕样式
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The template JSON comes from the template fragment. When it is null,
        // applyTemplateAndPrepare only resizes the player container and returns.
        if (appConfig.has("font") || appConfig.has("style")
                || appConfig.has("color") || appConfig.has("video_text_style")) {
            applyTemplate(templateFragment.loadSelectedConfig(), appConfig, resume);
            if (saveConfig) {
                MediaSingleInstance.INSTANCE.textConfigJsonObject = appConfig;
            }
        } else {
            applyTemplate(templateFragment.loadSelectedConfig(), null, resume);
            if (saveConfig) {
                MediaSingleInstance.INSTANCE.textConfigJsonObject = null;
            }
        }
    }

    /**
     * Used when the subtitle panel is left by back. It restores each subtitle fragment's selection
     * first, then reapplies with saveConfig false, whereas the confirm button applies with
     * saveConfig true.
     */
    private void applyAllAndRefresh() {
        showLoadingMessage("正在应用");

        subTitleEffectFragment.restoreSelection();

        subTitleColorFragment.restoreSelection(false);

        subTitleTypefaceFragment.resetSelection();

        videoTextEffectFragment.refreshSelection();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyConfigs(false, false);
            }
        }, 100L);
    }

    /**
     * Runs once the surface exists. It applies and saves the current selections, which gives the
     * first prepare of the preview.
     */
    private void applyDefaultConfig() {
        applyConfigs(true, false);
    }

    /**
     * One dispatcher for every clickable view, keyed on view id. Guide "next" buttons chain to the
     * following guide, and the preference flags make each guide show only once.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_studio_back) {
            exitActivity();
        } else if (id == R.id.iv_subtitle_back) {
            exitSubtitleMode();
        } else if (id == R.id.iv_confirm) {
            // inSubtitleMode must be cleared before selectTab(2), so the index maps to the main
            // subtitle tab (absolute 2) instead of the color tab (absolute 5).
            mainLayout.setVisibility(View.VISIBLE);
            subLayout.setVisibility(View.GONE);

            indexAddLayout.setVisibility(View.GONE);
            inSubtitleMode = false;
            selectTab(2);
            applyWithProgress(true, false);
            StatUtils.recordEvent(40011);

            saveDraft();
        } else if (id == R.id.iv_play_pause) {
            // The selected state is toggled first and then read back. Newly selected either
            // restarts playback (after the last frame was reached) or resumes; newly unselected
            // pauses, unless a restart is still waiting for its first frame.
            playPauseView.setSelected(!playPauseView.isSelected());
            if (playPauseView.isSelected()) {
                if (playbackStopped) {
                    restartPlayback();
                } else {
                    showControls(true);
                }
            } else if (!restarting) {
                hideControls();
            }
        } else if (id == R.id.tv_studio_draft) {
            Analytics.reportStatus(149, null);
            saveDraftToFile();
        } else if (id == R.id.tv_studio_create) {
            Analytics.reportStatus(151, null);
            // Duration stays 0 until a prepare has finished and updateDurationFromFrames has run,
            // so creating needs a preview first.
            if (MediaSingleInstance.INSTANCE.duration > 0) {
                onCreateClicked();
                // 发送状态埋点
                StatSender.reportParams(Pair.create("event_id", "10018"),
                                        Pair.create("template_id", MediaSingleInstance.INSTANCE.templateId));
            } else {
                ToastUtil.showToast(this, "还没有预览呢");
            }
        } else if (id == R.id.ll_index0) {
            selectTab(0);
        } else if (id == R.id.ll_index1) {
            selectTab(1);
            // The original-music guide appears only from the main tabs and only until its
            // preference flag is set in hideMusicVoiceGuide.
            if (!inSubtitleMode
                    && !MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_switch_origin_music)) {
                showMusicVoiceGuide();
            }
        } else if (id == R.id.ll_index2) {
            selectTab(2);

            if (!inSubtitleMode) {
                boolean guide3 = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_text_edit);
                boolean guide4 = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_text_style);
                if (!guide3) {
                    showTextEditGuide();
                } else if (!guide4) {
                    showEffectGuide();
                } else {
                    guideBox.setVisibility(View.GONE);
                }
            }
        } else if (id == R.id.ll_index_add) {
            selectTab(3);
        } else if (id == R.id.rl_click) {
            if (!restarting) {
                hideControls();
            }
        } else if (id == R.id.iv_cover) {
            // The cover image acts as a play button: it restarts from frame 0 after the end was
            // reached, and otherwise resumes.
            if (playbackStopped) {
                restartPlayback();
            } else {
                showControls(true);
            }
        } else if (id == R.id.guide_next_template) {
            MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_template, true);
            hideTemplateGuide();
            showMusicGuide();
        } else if (id == R.id.guide_next_music) {
            MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_music, true);
            hideMusicGuide();
            showCreateGuide();
        } else if (id == R.id.guide_next_create) {
            MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_create, true);
            hideCreateGuide();
        } else if (id == R.id.guide_next_music_voice) {
            hideMusicVoiceGuide();
        } else if (id == R.id.guide_next_text_edit) {
            hideTextEditGuide();
            showEffectGuide();
        } else if (id == R.id.guide_next_effect) {
            hideEffectGuide();
        } else if (id == R.id.guide_next_type_face) {
            hideTypeFaceGuide();
            showSubConfirmGuide();
        } else if (id == R.id.guide_next_sub_confirm) {
            MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_text_confirm, true);
            hideSubConfirmGuide();
        } else if (id == R.id.ll_share_limit) {
            // The dialog opens only when the tip text is visible, which updateShareLimitUi does in
            // its non-VIP branch.
            showShareLimitDialog();
        } else if (id == R.id.iv_limit_close) {
            shareLimitLayout.setVisibility(View.GONE);
            limitCloseView.setVisibility(View.GONE);
        }
    }

    /**
     * "normal" exports at standard quality. "hd" exports only when the dialog reports hdEnabled,
     * and otherwise shows VideoHdTipDialog. The isHD flag is left in MediaSingleInstance for the
     * share screen.
     */
    private void showQualityPicker() {
        StatUtils.recordEvent(40012);
        final VideoHdSelectDialog dialog = new VideoHdSelectDialog(this);
        dialog.show();
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                if (item.getId().equals("normal")) {
                    MediaSingleInstance.INSTANCE.isHD = false;
                    startExport();
                    StatSender.reportEventId(10010);
                } else if (item.getId().equals("hd")) {
                    ColorvEvent.record(103000, ColorvEvent.EVENT_SER_BUY_VIP_11.values().length,
                            ColorvEvent.EVENT_SER_BUY_VIP_11.video_hd_create.ordinal());
                    if (dialog.hdEnabled) {
                        MediaSingleInstance.INSTANCE.isHD = true;
                        startExport();
                    } else {
                        VideoHdTipDialog d = new VideoHdTipDialog(StudioPreviewActivity.this);
                        d.show();
                        StatSender.reportEventId(10023);
                    }
                    StatSender.reportEventId(10011);
                }

            }
        });
    }

    private void showShareLimitDialog(){
        // Both the banner and its tip must be visible, which is the over-share-limit branch of
        // updateShareLimitUi.
        if(shareLimitLayout.getVisibility() == View.VISIBLE && limitTipText.getVisibility() == View.VISIBLE){
            ColorvEvent.record(102900, ColorvEvent.EVENT_SER_BUY_VIP_10.values().length,
                    ColorvEvent.EVENT_SER_BUY_VIP_10.share_limit_out.ordinal());
            ShareLimitDialog shareLimitDialog = new ShareLimitDialog(this);
            shareLimitDialog.show();
            shareLimitDialog.updateShareTip(SlidePrivilegeHandler.INS.getVideoShareTimeLimit(), SlidePrivilegeHandler.INS.getSSVipVideoShareTimeLimit(), MediaSingleInstance.INSTANCE.duration);
        }
    }

    /**
     * Starts true so the first play tap goes through restartPlayback. It becomes false after
     * prepare succeeds and true again when the last frame is drawn.
     */
    private boolean playbackStopped = true;
    /**
     * Set by restartPlayback and cleared by the first willDrawFrame that runs while not seeking.
     * Until then, taps that would pause are ignored.
     */
    private boolean restarting;

    /**
     * Does nothing before the surface exists. It stops the player and prepares from frame 0, and
     * onPrepareReady then starts it.
     */
    private synchronized void restartPlayback() {
        if (surfaceReady) {
            restarting = true;
            resumeFrameIndex = 0;
            lastFrameIndex = 0;
            player.stop();
            player.prepare(0);
            playbackStopped = false;
        }
    }

    /**
     * Back inside the subtitle panel only leaves the panel, discarding the unconfirmed style
     * changes through applyAllAndRefresh.
     */
    @Override
    public void onBackPressed() {
        if(inSubtitleMode){
            exitSubtitleMode();
        }else {
            exitActivity();
        }
    }

    /**
     * applyAllAndRefresh only posts its apply for later, so clearing inSubtitleMode after it still
     * happens before the rebuild. The flag must be false before selectTab(2) for the main-tab
     * mapping.
     */
    private void exitSubtitleMode(){
        mainLayout.setVisibility(View.VISIBLE);
        subLayout.setVisibility(View.GONE);
        applyAllAndRefresh();
        inSubtitleMode = false;

        indexAddLayout.setVisibility(View.GONE);
        selectTab(2);

        saveDraft();
    }

    /**
     * When editing, the edit activity is reopened before this one finishes.
     */
    private void exitActivity(){
        Analytics.reportStatus(148, null);
        StatUtils.recordEvent(40010);
        if(isEdit) {
            EditPhotoAndVideoActivity.start(this, false);
        }
        finish();
    }

    /**
     * Stops when checkTemplateAvailable returns true. Otherwise the duration is compared with the
     * create limit first and then the share limit, each with 1 second of tolerance: with a create
     * limit of 300 s, 301 s passes and 302 s only shows a toast. Above the share limit a
     * confirmation dialog comes before the quality picker.
     */
    private void onCreateClicked() {
        if (templateFragment.checkTemplateAvailable()) {
            return;
        }

        if (MediaSingleInstance.INSTANCE.duration > SlidePrivilegeHandler.INS.getCreateTime() + 1) {
            ToastUtil.showToast(this, DateUtils.formatDuration(SlidePrivilegeHandler.INS.getCreateTime(), MyApplication.getResString(R.string.no_sc)));
        } else if (MediaSingleInstance.INSTANCE.duration > SlidePrivilegeHandler.INS.getVideoShareTimeLimit() + 1) {
            String content = DateUtils.formatDuration(SlidePrivilegeHandler.INS.getVideoShareTimeLimit(),
                                                      MyApplication.getResString(R.string.not_share_));

            MessageDialog dialog = new MessageDialog(this);
            dialog.setContentText(content);
            dialog.setLeftText("取消");
            dialog.setRightText("确定");
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    showQualityPicker();
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        } else {
            showQualityPicker();
        }
    }

    /**
     * Shows a progress dialog and, 200 ms later, checks free storage before leaving. The player is
     * stopped and stoppedForShare set, so onResume prepares it again on return.
     */
    private void startExport() {
        final LoadingDialog progress = AppUtil.showProgressDialog(this, "正在准备...");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtil.safeDismiss(progress);
                if (!SDCardUtil.INS.sdcardHasEnoughSize()) {
                    ToastUtil.showToast(StudioPreviewActivity.this, MyApplication.getResString(R.string.kj_n));
                    return;
                }
                if (player != null && surfaceReady) {
                    player.stop();
                    stoppedForShare = true;
                }

                NewVideoShareActivity.startWithTopic(StudioPreviewActivity.this, false, null, topicId);
            }
        }, 200L);
    }

    /**
     * resume false is used by onPrepareReady, where start() has already run. Resuming is skipped
     * while a template rebuild has destroyed the player.
     */
    private void showControls(boolean resume) {
        coverImage.setVisibility(View.GONE);
        coverView.setVisibility(View.GONE);
        clickLayout.setVisibility(View.VISIBLE);
        playPauseView.setSelected(true);

        paused = false;

        if (resume && surfaceReady && !updatingTemplate) {
            player.resume();
        }
    }

    /**
     * Shows the cover and restores the panel layout for the current mode, then pauses the player
     * unless it is being rebuilt.
     */
    private void hideControls() {
        coverImage.setVisibility(View.VISIBLE);
        coverView.setVisibility(View.VISIBLE);
        clickLayout.setVisibility(View.GONE);
        if (collapseAnimator != null) {
            collapseAnimator.cancel();
        }

        if (inSubtitleMode) {
            mainLayout.setVisibility(View.GONE);
            subLayout.setVisibility(View.VISIBLE);

            indexAddLayout.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            subLayout.setVisibility(View.GONE);
            indexAddLayout.setVisibility(View.GONE);
        }
        playPauseView.setSelected(false);

        paused = true;

        if (player != null && surfaceReady && !updatingTemplate) {
            player.pause();
        }
    }

    /**
     * True only inside the applyTemplate runnable while the player is destroyed and rebuilt.
     * resume, pause and the onResume prepare check it.
     */
    private volatile boolean updatingTemplate = false;

    // 发送给渲染引擎
    private void applyTemplate(final JSONObject content, final JSONObject textConfig, final boolean resume) {
        // Posting queues the rebuild behind work already waiting on the main thread. The old
        // player is destroyed before the render context is updated and the player set up again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    updatingTemplate = true;
                    player.destroy();
                }

                applyTemplateAndPrepare(content, textConfig, resume);
                updatingTemplate = false;
            }
        });
    }

    /**
     * Resizes the player even when nothing else can run. It needs a non-null template, a ready
     * surface and a non-null project JSON. The template, then the user config, MV and text configs
     * are pushed into the render context before setup and prepare.
     */
    private void applyTemplateAndPrepare(JSONObject content, JSONObject textConfig, boolean resume) {
        adjustPlayerSize(content);
        if (content != null && surfaceReady) {
            // templateJsonObject and templateId are stored before the project JSON is built, and
            // they stay stored even if buildProjectJson returns null and the method exits.
            MediaSingleInstance.INSTANCE.templateJsonObject = content;
            MediaSingleInstance.INSTANCE.templateId = content.optString("template_id");
            String config = content.toString();
            JSONObject projectConfig = UploadPayloadBuilder.buildProjectJson();
            if (projectConfig == null) return;
            String userConfig = projectConfig.toString();

            // 更新模板配置及用户配置信息
            renderContext.updateTemplateConfig(config);
            // The parsed JsonValue is destroyed with __destroy__ only after all render context
            // updates, just before setup.
            JsonValue userJson = JsonValue.parse(userConfig);
            renderContext.updateUserConfig(userJson);

            String mvPath = MediaSingleInstance.INSTANCE.mvTemplatePath;
            // MV config is used only when isMvMusic is set and the path is non-empty. The ".gz"
            // suffix is stripped as for fonts; in every other case the MV config is cleared.
            if (MediaSingleInstance.INSTANCE.isMvMusic && EmptyCheckUtil.hasText(mvPath)) {
                mvPath = mvPath.replace(".gz", "");
                renderContext.updateMvConfig(FileUtil.INS.readFile2String(new File(AppConfig.rootDir + mvPath)));
            } else {
                renderContext.clearMvConfig();
            }

            // When textConfig is null, the font, style, color and video text settings are neither
            // updated nor cleared, so the render context keeps its earlier values.
            if (textConfig != null) {
                if (textConfig.has("font")) {
                    String fontName = textConfig.optString("font");
                    renderContext.updateTextFontConfig(fontName);
                } else {
                    renderContext.clearTextFontConfig();
                }
                if (textConfig.has("style")) {
                    JSONObject style = textConfig.optJSONObject("style");
                    String styleName = style.toString();
                    renderContext.updateTextStyleConfig(styleName);
                } else {
                    renderContext.clearTextStyleConfig();
                }
                if (textConfig.has("color")) {
                    JSONObject color = textConfig.optJSONObject("color");
                    String colorName = color.toString();
                    renderContext.updateTextColorConfig(colorName);
                } else {
                    renderContext.clearTextColorConfig();
                }
                if (textConfig.has("video_text_style")) {
                    int styleId = textConfig.optInt("video_text_style");
                    renderContext.updateVideoTextTypeConfig(styleId);
                } else {
                    renderContext.clearVideoTextTypeConfig();
                }
            }

            userJson.__destroy__();
            player.setup();

            // A non-resume apply also resets lastFrameIndex, so progress restarts from 0 with the
            // new template.
            if (resume) {
                player.prepare(resumeFrameIndex);
            } else {
                resumeFrameIndex = 0;
                lastFrameIndex = 0;
                player.prepare(0);
            }

            needsRefresh = false;
        }
    }

    /**
     * Each frame is 50 ms, and integer division gives whole seconds: 245 frames gives 12250 / 1000
     * = 12 s. That value then drives the share-limit banner and the create checks.
     */
    private void updateDurationFromFrames() {
        if (surfaceReady) {
            frameCount = player.getFrameCount();
            MediaSingleInstance.INSTANCE.duration = frameCount * 50 / 1000;
            updateShareLimitUi();
        }
    }

    private void updateShareLimitUi() {
        int video_duration = MediaSingleInstance.INSTANCE.duration;
        // VIP status means the current user's getVip() equals "3". A logged-out user or a null
        // user is treated as non-VIP.
        boolean vipUser = ServerApi.isLoggedIn() && ServerApi.getCurrentUser() != null
                            && ServerApi.getCurrentUser().getVip().equals("3");

        // A VIP user above the VIP share limit gets the banner without the tip. Any user above the
        // normal share limit, VIP users below their own limit included, gets the banner with the
        // tappable tip; otherwise the banner is hidden.
        if(video_duration > SlidePrivilegeHandler.INS.getSSVipVideoShareTimeLimit()
                && vipUser) {
            shareLimitLayout.setVisibility(View.VISIBLE);
            limitCloseView.setVisibility(View.VISIBLE);
            limitTipText.setVisibility(View.GONE);

            limitDescText.setText("视频时长超过分享上限，请裁剪作品");
        } else if (video_duration > SlidePrivilegeHandler.INS.getVideoShareTimeLimit()) {
            shareLimitLayout.setVisibility(View.VISIBLE);
            limitCloseView.setVisibility(View.VISIBLE);
            limitTipText.setVisibility(View.VISIBLE);

            limitDescText.setText("视频超分享时长上限，无法分享");
        }
        else {
            shareLimitLayout.setVisibility(View.GONE);
            limitCloseView.setVisibility(View.GONE);
        }
    }

    /**
     * Progress is applied only when the drag ends, so this stays empty.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
        Analytics.reportStatus(157, null);
    }

    /**
     * After prepare, the seek bar max equals the frame count, so progress maps to a frame: 200
     * frames with progress 100 of 200 gives frame 100. The target is capped at frameCount - 3, so
     * a drag to 200 becomes 197. If the surface is not ready, nothing runs and seeking stays true.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (surfaceReady) {
            showLoadingMessage("正在加载...");
            player.stop();
            int frame = player.getFrameCount() * seekBar.getProgress() / seekBar.getMax();
            if (frame > player.getFrameCount() - 3) {
                frame = player.getFrameCount() - 3;
            }
            player.prepare(frame);
            seeking = false;
        }
    }

    /**
     * Set when startExport stops the player, and cleared at the end of the next onResume.
     */
    private boolean stoppedForShare = false;

    @Override
    protected void onResume() {
        super.onResume();

        // 从NewVideoShareActivity回来接着播放
        if (surfaceReady && stoppedForShare && !playbackStopped && !updatingTemplate) {
            // The seek bar progress is a frame index here, so preparing at it continues from where
            // the export was started.
            player.prepare(playSeekBar.getProgress());
        }

        if (surfaceReady && !playbackStopped) {
            showControls(true);
        }

        if (stoppedForShare) stoppedForShare = false;
    }

    /**
     * Leaving the screen always pauses and shows the cover.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Only toggles keyboardVisible from the ForegroundDetector callbacks.
     */
    private void registerKeyboardListener() {
        ForegroundDetector.getInstance().addListener(new ForegroundDetector.ForegroundListener() {
            @Override
            public void onForeground() {
                keyboardVisible = true;
            }

            @Override
            public void onBackground() {
                keyboardVisible = false;
            }
        });
    }

    /**
     * Unregisters from EventBus before the fragments go away, then releases the session manager
     * that owns the render context and argument set.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        AlbumSessionManager.getInstance().release();
    }

    /**
     * Frame index read back from the player after prepare. It is reset by restartPlayback and by
     * non-resume applies.
     */
    private int lastFrameIndex = 0;

    /**
     * Returns before the first prepare, while frameCount is 0. Times are truncated seconds at 0.05
     * s per frame: with 245 frames and frame 40 the text is formatSeconds(2) + "/" +
     * formatSeconds(12).
     */
    private void updateProgress(int frameIndex) {
        if (frameCount <= 0)return;
        if (playSeekBar != null) {
            if (!seeking) {
                playSeekBar.setProgress(frameIndex);
            }
        }
        double totalPlayTime = frameCount * 0.05;
        String timeStr = VideoUtils.formatSeconds((long) totalPlayTime);
        double playTime = frameIndex * 0.05;
        String currentTimeStr = VideoUtils.formatSeconds((long) playTime);
        if (playTimeText != null) {
            playTimeText.setText(currentTimeStr + "/" + timeStr);
        }
    }

    /**
     * Called by the subtitle fragment. It enters subtitle mode, where selectTab(0) maps to
     * absolute tab 3, the effect fragment. It then shows the typeface guide or the confirm guide
     * if either has not been seen yet.
     */
    @Override
    public void onStyleClick() {
        if (!inSubtitleMode) {
            mainLayout.setVisibility(View.GONE);
            subLayout.setVisibility(View.VISIBLE);

            indexAddLayout.setVisibility(View.VISIBLE);
            inSubtitleMode = true;
            selectTab(0);

            boolean guide5 = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_text_effect);
            boolean guide6 = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_text_confirm);
            if(!guide5){
                showTypeFaceGuide();
            } else if (!guide6) {
                showSubConfirmGuide();
            } else {
                guideBox.setVisibility(View.GONE);
            }
        }
    }


    /**
     * No "topic_id" extra is added, so topicId falls back to -1.
     */
    public static void start(Context c, boolean isEdit, boolean rotate) {
        Intent i = new Intent(c, StudioPreviewActivity.class);
        i.putExtra("is_edit", isEdit);
        PushHelper.startActivity(c, i, rotate);
    }

    /**
     * Set by the surface texture callbacks. Every player operation checks it because the draw
     * thread exists only while the surface does.
     */
    private volatile boolean surfaceReady = false;

    /**
     * The first apply happens here rather than in onCreate, because preparing needs the surface.
     */
    @Override
    public void onSurfaceTextureAvailable() {
        surfaceReady = true;
        if (player != null) {
            player.setupDrawThread();
        }
        applyDefaultConfig();
    }

    /**
     * Setting the seek bar max to the frame count makes progress a frame index. The rest is
     * posted: duration and banner, controls shown without a second resume, and the starting
     * progress.
     */
    @Override
    public void onPrepareReady() {
        playbackStopped = false;

        playSeekBar.setMax(player.getFrameCount());
        playSeekBar.setProgress(player.getFrameIndex());
        player.start();

        hideLoading();

        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDurationFromFrames();
                showControls(false);
                lastFrameIndex = player.getFrameIndex();
                updateProgress(0 + lastFrameIndex);
            }
        });
    }


    /**
     * Posts its UI updates. Drawing the frame at frameCount - 1 ends playback: playbackStopped is
     * set, the time text resets to 0 and the cover is shown, so the next play tap restarts from
     * frame 0.
     */
    @Override
    public void willDrawFrame(final int frameIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!seeking) {
                    restarting = false;
                    playSeekBar.setProgress(frameIndex);
                    updateProgress(frameIndex);
                }
                if (frameIndex == frameCount - 1) {
                    playbackStopped = true;
                    updateProgress(0);
                    hideControls();
                }
            }
        });
    }

    /**
     * Destroying the player and its draw thread here pairs with setupDrawThread in
     * onSurfaceTextureAvailable.
     */
    @Override
    public void onSurfaceTextureDestroyed() {
        surfaceReady = false;
        if (null != player) {
            player.destroy();
            player.destroyDrawThread();
        }
    }

    /**
     * Posted so it runs on the main handler after work already queued there.
     */
    private void hideLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingBox.setVisibility(View.GONE);
                loadingBg.setVisibility(View.GONE);
            }
        });
    }

    /**
     * index is relative to the visible tab bar. src is the fragmentList index: 0 to 2 in the main
     * mode (template, music, subtitle) and 3 to 6 in subtitle mode (effect, typeface, color, video
     * text). For example, index 3 in subtitle mode gives 6, the video text fragment. Re-selecting
     * the current tab does nothing.
     */
    private void selectTab(int index) {
        int offsetIndex = inSubtitleMode ? 3 : 0;
        int src = index + offsetIndex;
        if (currentTab == src) return;

        // 埋点
        if (src == 3) {
            // Reports analytics for certain absolute tabs before the UI switch.
            Analytics.reportStatus(162, null);
        } else if (src == 4) {
            Analytics.reportStatus(163, null);
        } else if (src == 5) {
            Analytics.reportStatus(164, null);
        } else if (src == 1) {
            StatUtils.recordEvent(40013);
        } else if (src == 1) {
            StatUtils.recordEvent(40014);
        }

        currentTab = src;

        index0Text.setTextColor(normalTextColor);
        index1Text.setTextColor(normalTextColor);
        index2Text.setTextColor(normalTextColor);
        indexAddText.setTextColor(normalTextColor);

        index0Line.setVisibility(View.GONE);
        index1Line.setVisibility(View.GONE);
        index2Line.setVisibility(View.GONE);
        indexAddLine.setVisibility(View.GONE);

        // Labels are rewritten on every switch because the same three or four text views serve
        // both modes. The fourth label is set only in subtitle mode, when its layout is visible.
        if(inSubtitleMode){
            index0Text.setText("照片字幕");
            index1Text.setText("字体");
            index2Text.setText("颜色");
            indexAddText.setText("视频字幕");
        }else {
            index0Text.setText("模板");
            index1Text.setText("配乐");
            index2Text.setText("字幕");
        }

        if (index == 0) {
            index0Text.setTextColor(selectedTextColor);
            index0Line.setVisibility(View.VISIBLE);
        } else if (index == 1) {
            index1Text.setTextColor(selectedTextColor);
            index1Line.setVisibility(View.VISIBLE);
        } else if (index == 2) {
            index2Text.setTextColor(selectedTextColor);
            index2Line.setVisibility(View.VISIBLE);
        } else if (index == 3) {
            indexAddText.setTextColor(selectedTextColor);
            indexAddLine.setVisibility(View.VISIBLE);
        }

        // Every fragment is hidden except src, and the user-visible hint is set to match.
        // commitAllowingStateLoss keeps this from throwing if it runs after the state is saved.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragmentList.size(); i++) {
            if (i == src) {
                fragmentTransaction.show(fragmentList.get(i));
                fragmentList.get(i).setUserVisibleHint(true);
            } else {
                fragmentTransaction.hide(fragmentList.get(i));
                fragmentList.get(i).setUserVisibleHint(false);
            }
        }

        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Sets DraftHandler's save flag before asking it to save. This runs on the main thread, unlike
     * saveDraftToFile.
     */
    private void saveDraft(){
        DraftHandler.INS.setSaveDraft(true);
        DraftHandler.INS.saveDraft();
    }

    /**
     * DraftFactory.saveDraft runs on a background thread. A null result means success, and any
     * other string is appended to the failure message, which is posted back to the main thread.
     */
    private void saveDraftToFile(){
        final LoadingDialog progress = AppUtil.getProgressDialog(this,
                                         MyApplication.getResString(R.string.keep));
        AppUtil.safeShow(progress);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String ret = DraftFactory.saveDraft();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.safeDismiss(progress);
                        ToastUtil.showToast(getBaseContext(), ret == null ?
                                                              MyApplication.getResString(R.string.yi_save) :
                                                              MyApplication.getResString(R.string.yi_save_f) + ret);
                    }
                });
            }
        }).start();
    }

    /**
     * Binds views and click listeners, adds all seven fragments hidden in one transaction, and
     * then shows tab 0. The fragment order here defines the absolute indices used by selectTab.
     */
    private void bindViews() {
        mainLayout = this.findViewById(R.id.rl_main);
        subLayout = this.findViewById(R.id.rl_sub);
        playerContainer = this.findViewById(R.id.rl_player_container);
        clickLayout = this.findViewById(R.id.rl_click);
        studioBackView = this.findViewById(R.id.iv_studio_back);
        subtitleBackView = this.findViewById(R.id.iv_subtitle_back);
        View subtitleConfirm = this.findViewById(R.id.iv_confirm);
        coverImage = this.findViewById(R.id.iv_cover);
        shareLimitLayout = this.findViewById(R.id.ll_share_limit);
        limitDescText = this.findViewById(R.id.tv_limit_desc);
        limitTipText = this.findViewById(R.id.tv_limit_tip);
        limitCloseView = this.findViewById(R.id.iv_limit_close);
        coverView = this.findViewById(R.id.view_cover);
        createButton = this.findViewById(R.id.tv_studio_create);
        draftButton = this.findViewById(R.id.tv_studio_draft);
        index0Layout = this.findViewById(R.id.ll_index0);
        index1Layout = this.findViewById(R.id.ll_index1);
        index2Layout = this.findViewById(R.id.ll_index2);
        indexAddLayout = this.findViewById(R.id.ll_index_add);
        index0Text = this.findViewById(R.id.tv_index0);
        index1Text = this.findViewById(R.id.tv_index1);
        index2Text = this.findViewById(R.id.tv_index2);
        indexAddText = this.findViewById(R.id.tv_index_add);
        index0Line = this.findViewById(R.id.v_index0);
        index1Line = this.findViewById(R.id.v_index1);
        index2Line = this.findViewById(R.id.v_index2);
        indexAddLine = this.findViewById(R.id.v_index_add);
        bottomBar = this.findViewById(R.id.ll_play_bottom_bar);
        playPauseView = this.findViewById(R.id.iv_play_pause);
        playSeekBar = this.findViewById(R.id.play_seekbar);
        // 1000 is only a range until onPrepareReady sets the max to the frame count.
        playSeekBar.setMax(1000);
        playTimeText = this.findViewById(R.id.tv_play_time);
        loadingBox = this.findViewById(R.id.loading_box);
        loadingInfoText = this.findViewById(R.id.loading_info);
        loadingBg = this.findViewById(R.id.load_view_bg);
        loadingBg.setOnClickListener(this);
        studioBackView.setOnClickListener(this);
        subtitleBackView.setOnClickListener(this);
        subtitleConfirm.setOnClickListener(this);
        shareLimitLayout.setOnClickListener(this);
        limitCloseView.setOnClickListener(this);
        createButton.setOnClickListener(this);
        draftButton.setOnClickListener(this);
        index0Layout.setOnClickListener(this);
        index1Layout.setOnClickListener(this);
        index2Layout.setOnClickListener(this);
        indexAddLayout.setOnClickListener(this);
        playPauseView.setOnClickListener(this);
        clickLayout.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        playSeekBar.setOnSeekBarChangeListener(this);

        fragmentManager = getSupportFragmentManager();
        fragmentList = new ArrayList<>();

        templateFragment = new TemplateFragment();
        musicFragment = new StudioMusicFragment();
        subTitleFragment = new StudioSubTitleFragment();
        subTitleFragment.setStyleListener(this);
        subTitleEffectFragment = new SubTitleEffectFragment();
        subTitleTypefaceFragment = new SubTitleTypefaceFragment();
        subTitleColorFragment = new SubTitleColorFragment();
        videoTextEffectFragment = new SubtitleVideoEffectFragment();

        fragmentList.add(templateFragment);
        fragmentList.add(musicFragment);
        fragmentList.add(subTitleFragment);
        fragmentList.add(subTitleEffectFragment);
        fragmentList.add(subTitleTypefaceFragment);
        fragmentList.add(subTitleColorFragment);
        fragmentList.add(videoTextEffectFragment);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragmentList.size(); i++) {
            fragmentTransaction.add(R.id.rl_fragment_container, fragmentList.get(i));
            fragmentTransaction.hide(fragmentList.get(i));
        }
        fragmentTransaction.commitAllowingStateLoss();

        selectTab(0);

        // The player is set up with the render context obtained in onCreate, which is why that
        // must run before bindViews.
        player = this.findViewById(R.id.ppl_view);
        player.setRenderContext(renderContext);
        player.setListener(this);
    }

    /**
     * Fits a 4:3 (960/720) portrait box into the screen minus 167 dp. If the remaining area is
     * taller than 1.3 times its width, the width is kept and the height computed: 1080 wide by
     * 1800 high gives 1440. Otherwise the height is kept and the width computed: 1080 by 1200
     * gives a width of 900.
     */
    private void adjustPlayerSize(JSONObject templateJsonObject){
        int screenWidth = MyApplication.getScreenRect().width();
        int screenHeight = MyApplication.getScreenRect().height();

        screenHeight -= AppUtil.dp2px(53 + 100 + 14);

        float rate = 960*1.0f / 720;

        float screenRate = (screenHeight * 1.0f) / screenWidth;
        if(screenRate > 1.3){
            screenHeight = (int)(screenWidth * rate);
        }else{
            screenWidth = (int)(screenHeight / rate);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
        params.width = screenWidth;
        params.height = screenHeight;

        playerContainer.setLayoutParams(params);

    }

    // ================================== 操作引导
    private void initGuide(){
        // Shows the first guide not yet seen, in the order template, music, create. The guide
        // box's clicks go to onClick, which has no case for it, so taps on the overlay itself do
        // nothing.
        boolean guide1 = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_template);
        boolean guide2 = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_music);
        boolean guide7 = MyPreference.INSTANCE.getBooleanDefaultFalse(MyPreference.INSTANCE.guide_new_album_create);

        guideBox = this.findViewById(R.id.guide_box);
        guideBox.setOnClickListener(this);

        if (!guide1){
            showTemplateGuide();
        } else if (!guide2) {
            showMusicGuide();
        } else if (!guide7){
            showCreateGuide();
        } else {
            guideBox.setVisibility(View.GONE);
        }
    }

    /**
     * Last guide of the main chain. Its preference flag is written in onClick when the next button
     * is pressed.
     */
    private void showCreateGuide(){
        guideBox.setVisibility(View.VISIBLE);
        findViewById(R.id.guide_info_create).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_create).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_create).setOnClickListener(this);
        findViewById(R.id.guide_create_img).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_save_tv).setVisibility(View.VISIBLE);
    }

    private void hideCreateGuide(){
        guideBox.setVisibility(View.GONE);
        findViewById(R.id.guide_info_create).setVisibility(View.GONE);
        findViewById(R.id.guide_next_create).setVisibility(View.GONE);
        findViewById(R.id.guide_create_img).setVisibility(View.GONE);
        findViewById(R.id.guide_save_tv).setVisibility(View.GONE);
    }

    private void showMusicGuide(){
        guideBox.setVisibility(View.VISIBLE);
        findViewById(R.id.guide_info_music).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_music_text).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_music).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_music).setOnClickListener(this);
    }

    /**
     * Leaves guideBox visible because onClick shows the create guide right after.
     */
    private void hideMusicGuide(){
        findViewById(R.id.guide_info_music).setVisibility(View.GONE);
        findViewById(R.id.guide_next_music).setVisibility(View.GONE);
        findViewById(R.id.guide_music_text).setVisibility(View.GONE);
    }

    private void showTemplateGuide(){
        guideBox.setVisibility(View.VISIBLE);
        findViewById(R.id.guide_info_template).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_template).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_template).setOnClickListener(this);
    }

    /**
     * Keeps guideBox visible for the music guide that follows.
     */
    private void hideTemplateGuide(){
        findViewById(R.id.guide_info_template).setVisibility(View.GONE);
        findViewById(R.id.guide_next_template).setVisibility(View.GONE);
    }

    private void showMusicVoiceGuide(){
        guideBox.setVisibility(View.VISIBLE);
        findViewById(R.id.guide_image_music_voice).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_info_music_voice).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_music_voice).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_music_voice).setOnClickListener(this);
    }

    /**
     * Writes the original-music guide flag itself, so the guide is not shown again from the music
     * tab.
     */
    private void hideMusicVoiceGuide(){
        guideBox.setVisibility(View.GONE);
        findViewById(R.id.guide_image_music_voice).setVisibility(View.GONE);
        findViewById(R.id.guide_info_music_voice).setVisibility(View.GONE);
        findViewById(R.id.guide_next_music_voice).setVisibility(View.GONE);
        MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_switch_origin_music, true);
    }

    private void showTextEditGuide(){
        guideBox.setVisibility(View.VISIBLE);
        findViewById(R.id.guide_image_text_edit).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_info_text_edit).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_text_edit).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_text_edit).setOnClickListener(this);
    }

    /**
     * Keeps guideBox visible and marks the text edit guide seen before the effect guide is shown.
     */
    private void hideTextEditGuide(){
        findViewById(R.id.guide_image_text_edit).setVisibility(View.GONE);
        findViewById(R.id.guide_info_text_edit).setVisibility(View.GONE);
        findViewById(R.id.guide_next_text_edit).setVisibility(View.GONE);
        MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_text_edit, true);
    }

    private void showEffectGuide(){
        guideBox.setVisibility(View.VISIBLE);
        findViewById(R.id.guide_image_effect).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_info_effect).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_effect).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_effect).setOnClickListener(this);
    }

    /**
     * Ends the subtitle tab chain and hides the whole overlay.
     */
    private void hideEffectGuide(){
        guideBox.setVisibility(View.GONE);
        findViewById(R.id.guide_image_effect).setVisibility(View.GONE);
        findViewById(R.id.guide_info_effect).setVisibility(View.GONE);
        findViewById(R.id.guide_next_effect).setVisibility(View.GONE);
        MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_text_style, true);
    }

    private void showTypeFaceGuide(){
        guideBox.setVisibility(View.VISIBLE);
        findViewById(R.id.guide_image_type_face).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_info_type_face).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_type_face).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_type_face).setOnClickListener(this);
    }

    /**
     * Marks the typeface guide seen and keeps the overlay up for the confirm guide.
     */
    private void hideTypeFaceGuide(){
        findViewById(R.id.guide_image_type_face).setVisibility(View.GONE);
        findViewById(R.id.guide_info_type_face).setVisibility(View.GONE);
        findViewById(R.id.guide_next_type_face).setVisibility(View.GONE);
        MyPreference.INSTANCE.setBoolean(MyPreference.INSTANCE.guide_new_album_text_effect, true);
    }


    private void showSubConfirmGuide(){
        guideBox.setVisibility(View.VISIBLE);
        findViewById(R.id.guide_info_sub_confirm).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_sub_confirm).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_next_sub_confirm).setOnClickListener(this);
    }

    /**
     * Closes the subtitle-mode chain. Its flag is written in onClick before this runs.
     */
    private void hideSubConfirmGuide(){
        guideBox.setVisibility(View.GONE);
        findViewById(R.id.guide_info_sub_confirm).setVisibility(View.GONE);
        findViewById(R.id.guide_next_sub_confirm).setVisibility(View.GONE);
    }

}
