/*
 * Runs the screen where a newly assembled slideshow video is produced, described, given a cover
 * and shared. Creation first asks the server whether to render in the cloud. If it agrees, the
 * source media and music are hashed, converted or clipped where the server asks, uploaded and
 * submitted, and the render state is then polled every five seconds. Any failure on that path
 * falls back to an on-device ExportTask that writes to outputPath. Once generated is true, a share
 * tap checks the description, cover, duration, login and phone binding, uploads the mp4 and cover
 * as needed, saves the record and hands a ShareObject to ShareHelper. State is shared through many
 * fields and the MediaSingleInstance singleton, and worker threads post UI work back through the
 * main handler.
 */
package cn.galvivo.modules.album_new.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.BaseScreenOnActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.bean.eventbus.BindPhoneSuccessEvent;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.SelectGroupOrUserPostEvent;
import cn.galvivo.bean.eventbus.SelectPhotoEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.consts.FilmDefaults;
import cn.galvivo.modules.album_new.export.ExportTask;
import cn.galvivo.modules.album_new.media.AlbumSessionManager;
import cn.galvivo.modules.album_new.media.AudioConverter;
import cn.galvivo.modules.album_new.media.DraftFactory;
import cn.galvivo.modules.album_new.media.UploadPayloadBuilder;
import cn.galvivo.modules.album_new.model.bean.CloudAskRequest;
import cn.galvivo.modules.album_new.model.bean.DraftBean;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.model.bean.MusicBean;
import cn.galvivo.modules.album_new.model.bean.SourceUploadRequest;
import cn.galvivo.modules.album_new.transcode.VideoTranscoder;
import cn.galvivo.modules.album_new.ui.dialog.ShareLimitDialog;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.CheckNeedBindPhone;
import cn.galvivo.modules.main.model.bean.EventVideoHotTag;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.modules.main.ui.activity.HotTagSelectActivity;
import cn.galvivo.modules.main.ui.activity.LocalAndDraftActivity;
import cn.galvivo.modules.main.ui.activity.MainActivity;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.topic.activity.SelectTopicActivity;
import cn.galvivo.modules.topic.bean.TopicBaseBean;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.TaskInfo;
import cn.galvivo.ui.activity.FriendActivity;
import cn.galvivo.ui.activity.PostAndGroupActivity;
import cn.galvivo.ui.activity.UploadActivity;
import cn.galvivo.ui.activity.hanlder.MediaPaths;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;
import cn.galvivo.ui.handler.ErrorLogger;
import cn.galvivo.ui.handler.FilmCacheHelper;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.RoundProgressBar;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.DeviceProfileUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.event.ForegroundDetector;
import cn.galvivo.util.event.StatSender;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements TextWatcher for the description counter, OnClickListener for its own buttons,
 * ExportTask.ExportListener to receive local generation callbacks, and ShareHelper.ShareCallback
 * to learn when a share has been handled.
 */
public class NewVideoShareActivity extends BaseScreenOnActivity implements TextWatcher,
        View.OnClickListener, ExportTask.ExportListener, ShareHelper.ShareCallback {

    private RoundProgressBar progressBar;

    private View progressBox;

    private TextView progressText;

    /**
     * Absolute path of the locally exported mp4, built in startGenerate from AppConfig.rootDir
     * plus a path from a fresh UUID; saveDraft strips the rootDir prefix before storing it on the
     * record, and only does so while isGenerating is true.
     */
    public String outputPath;

    private ImageView videoImage;

    /**
     * Baseline description used by isChanged; it starts as the prefixed name and prepareShare
     * resets it to the current text after each share, so an unedited field after a share counts as
     * unchanged.
     */
    public String originalName;

    /**
     * Cover image path. Where this class derives it from a full file path it stores it relative to
     * AppConfig.rootDir, and it is joined back with rootDir for hashing, cropping and image
     * loading.
     */
    public String coverPath;

    private View maskView;

    private TextView coverLabel;

    private EditText contentEdit;

    private TextView inputCount;

    private TextView hotTagButton;

    private TextView hotTagText;

    private TextView closeAdText;

    private BaseRecyclerView<TaskInfo, ShareItemListener.ShareViewHolder> shareRecycler;

    private LoadingDialog progressDialog;

    private Activity hostActivity;

    /**
     * Category and tag chosen last from the hot-tag picker, passed back into HotTagSelectActivity
     * so the picker can open on the current choice.
     */
    private int categoryId;

    private int hotTagId;

    /**
     * Record being produced and shared. It comes from the intent extra or from
     * MediaSingleInstance.createdVideo, or it is created lazily by prepareVideo or
     * markReadyToShare when neither exists.
     */
    private Video video;

    /**
     * True while the mp4 is expected to come from the local ExportTask; startUpload and
     * markReadyToShare set it false for the cloud path. Upload completion callbacks only advance
     * when it is false, saveDraft only records outputPath when it is true, and dispatchShare marks
     * the video as not uploaded when it is true.
     */
    private boolean isGenerating = true;

    /**
     * Gates sharing (onItemClicked refuses until true) and decides which exit dialog confirmExit
     * shows; set by a local export success, a finished cloud render, or on entry with an already
     * saved video.
     */
    private boolean generated;

    /**
     * Set when opening an already stored video or after saveDraft; together with isChanged it lets
     * confirmExit leave without asking.
     */
    private boolean saved;

    /**
     * True when re-sharing MediaSingleInstance.createdVideo; dispatchShare then asks whether to
     * overwrite the server copy, and clears the flag either way.
     */
    private boolean editingExisting;

    /**
     * Either flag makes isChanged true; logoChanged also makes the cover be uploaded again at
     * share time. prepareShare clears both.
     */
    private boolean logoChanged;

    private boolean tagChanged;

    /**
     * Set only when the user abandons an unfinished generation from confirmExit; onDestroy clears
     * createdVideo on the singleton only when this stays false.
     */
    private boolean destroyed = false;

    /**
     * Maps a file MD5 to the selected media item, filled in startGenerate. uploadSources removes
     * entries the server already holds or gives no verdict for, so what is left is what
     * uploadPhotos sends. Two items backed by the same file share one key, and the later one wins.
     */
    private Map<String, MediaInfo> mediaByEtag;

    /**
     * Same MD5-to-item map for music tracks; it stays null when no music was selected, which
     * uploadAudio treats like an empty map.
     */
    private Map<String, MusicBean> musicByEtag;

    /**
     * Recipient ids for the friend and group share targets; onSelectEvent fills them and
     * prepareShare clears them after each share so the next share asks again.
     */
    private RequestShareBody shareBody;

    private ShareHelper shareHelper;

    /**
     * Local export task, replaced on each startCloudTask call and cancelled by confirmExit if the
     * user leaves before generation finishes.
     */
    private ExportTask cloudTask;

    /**
     * Value from the cloudAsk response, passed as the position argument when requesting upload
     * signatures for source media and music.
     */
    private String position;

    /**
     * Temporary server id from cloudAsk, replaced by the id returned from uploadSource; copied to
     * video.tempId, which polling and cancelTempRequest read.
     */
    private String tempId;

    /**
     * The phone-binding check runs until the server reports no binding is needed or a
     * BindPhoneSuccessEvent arrives, after which share taps go straight to dispatchShare.
     */
    private boolean checkBindPhone = true;

    /**
     * Set once a share has been launched; onRestart and onShareHandled then leave for the studio
     * screen.
     */
    private boolean returnAfterShare;

    /**
     * Weighted parts of the upload dialog progress for the two-file case in uploadCoverAndVideo
     * and uploadAndSave.
     */
    private int videoProgress;

    private int coverProgress;

    /**
     * Last success flag reported by a source upload's onFinish; the music side uses audioUploadOk
     * the same way.
     */
    private boolean uploadOk = true;

    /**
     * Failure counter shared by uploadPhotos and uploadMusic: once it is above zero both loops
     * stop starting new uploads, and only the first failure triggers the prepareVideo fallback.
     */
    private int uploadAttempts = 0;

    private String storageType;

    /**
     * Base address from cloudAsk that verifyUpload passes to the remote MD5 lookup.
     */
    private String cdnUrl;

    /**
     * Count of uploads that finished and passed verifyUpload; reaching the list size marks the
     * video uploaded.
     */
    private int uploadedCount = 0;

    /**
     * HD flag read from the singleton, forced false for a video passed in the intent;
     * startGenerate turns it into hd 20 or 10 on the cloud request.
     */
    private boolean isHd;

    private ForegroundDetector.ForegroundListener screenListener;

    private boolean videoReady;

    private boolean newVideo;

    /**
     * Share target chosen in onItemClicked; its state string is the channel code used by
     * dispatchShare and prepareShare.
     */
    private TaskInfo shareChannel;

    /**
     * Topic attached to the video at share time, set from the topic_id lookup or the topic picker
     * and cleared by the reset button.
     */
    private TopicBaseBean topic;

    private RelativeLayout topicLayout;

    private TextView topicSelectText;

    private TextView topicNameText;

    private ImageView topicClearBtn;

    private RelativeLayout tagLayout;

    private TextView hdTip;

    /**
     * Request built in startGenerate; uploadAudio and uploadSources write remote paths into its
     * audio and segment entries for files already on the server before submitSourceRequest hands
     * it to UploadPayloadBuilder.
     */
    private CloudAskRequest cloudAskRequest;

    /**
     * Set by a VideoTranscoder listener; the source worker thread loops until it becomes true
     * before handling the next entry.
     */
    private boolean clipDone;

    /**
     * Decode profile given to ExportTask.start; taken from the cloudAsk response, or from
     * DeviceProfileUtil when still null.
     */
    private DeviceProfileUtil.DeviceProfile videoParam;

    /**
     * Set when the music or source side finishes; submitSourceRequest only proceeds when both are
     * true.
     */
    private boolean audioDone;

    private boolean sourceDone;

    private boolean audioUploadOk = true;

    private boolean sourceReady = true;

    /**
     * One-shot guard so submitSourceRequest sends the upload request once, even though several
     * completion paths call it.
     */
    private boolean sourceRequestSent;

    /**
     * Base value to which pollVideoState adds half of the server's render progress.
     */
    private int progressValue;

    /**
     * Length checked against the share time limits; taken from the singleton, or from the intent
     * video when one is passed.
     */
    private int videoDuration;

    private TextView progressInfo;

    /**
     * Progress of the source and music halves, each 0 to 100; refreshProgress shows the lower of
     * the two.
     */
    private float sourceProgress;

    private float audioProgress;

    /**
     * Timer behind pollVideoState; cancelPolling nulls it and the timer task checks for null so a
     * cancelled poll stops acting.
     */
    private Timer pollTimer;

    /**
     * Topic id from the intent, -1 when absent; values of zero or less hide the topic row.
     */
    private int topicId;

    /**
     * Opens the screen for an existing video placed under the "video" extra; finish is passed on
     * to PushHelper.startActivity.
     */
    public static void start(Context context, boolean finish, Video video) {
        Intent intent = new Intent(context, NewVideoShareActivity.class);
        intent.putExtra("video", video);
        PushHelper.startActivity(context, intent, finish);
    }

    /**
     * Same as start but also passes topic_id, which onCreate uses to load and preselect that
     * topic.
     */
    public static void startWithTopic(Context context, boolean finish, Video video, int topicId) {
        Intent intent = new Intent(context, NewVideoShareActivity.class);
        intent.putExtra("video", video);
        intent.putExtra("topic_id", topicId);
        PushHelper.startActivity(context, intent, finish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // HD and duration come from the singleton first; both are overridden below when an
        // existing video arrives in the intent.
        isHd = MediaSingleInstance.INSTANCE.isHD;
        videoDuration = MediaSingleInstance.INSTANCE.duration;
        // 全屏显示，隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hostActivity = this;
        // An intent video is treated as not HD, keeps its own duration, and has its temp id
        // cleared, so cancelTempRequest does nothing until a new temp id is assigned.
        video = (Video) getIntent().getSerializableExtra("video");
        if (video != null) {
            newVideo = false;
            isHd = false;
            videoDuration = video.getDuration();
            video.tempId = null;
        } else {
            newVideo = true;
        }
        // Default -1 so a missing extra falls into the hidden-row branch below.
        topicId = getIntent().getIntExtra("topic_id", -1);
        setContentView(R.layout.activity_new_video_share);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        progressBar = (RoundProgressBar) findViewById(R.id.progress_bar);
        progressBox = findViewById(R.id.progress_text_box);
        progressText = (TextView) findViewById(R.id.progress_text);
        videoImage = (ImageView) findViewById(R.id.video_image);
        tagLayout = (RelativeLayout) findViewById(R.id.rl_tag);
        tagLayout.setOnClickListener(this);
        progressInfo = (TextView) findViewById(R.id.progress_text_info);
        coverLabel = (TextView) findViewById(R.id.edit_logo);
        hdTip = (TextView) findViewById(R.id.tv_hd_tip);
        if (isHd) {
            hdTip.setVisibility(View.VISIBLE);
        } else {
            hdTip.setVisibility(View.GONE);
        }
        coverLabel.setOnClickListener(this);

        topicLayout = (RelativeLayout) findViewById(R.id.rl_tag);
        topicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewVideoShareActivity.this, SelectTopicActivity.class);
                intent.putExtra("type", "new_album");
                startActivityForResult(intent, 3333);
            }
        });
        if(topicId <= 0){
            topicLayout.setVisibility(View.GONE);
        } else {
            topicLayout.setVisibility(View.VISIBLE);
            // Loads the topic asynchronously; a 200 state with data shows the name and reset
            // button, while any other result or a network failure hides the row.
            RetrofitManager.getInstance().getApi().getTopicInfo(topicId).enqueue(new Callback<BaseResponse<TopicBaseBean>>() {
                @Override
                public void onResponse(Call<BaseResponse<TopicBaseBean>> call, Response<BaseResponse<TopicBaseBean>> response) {
                    if(response.body() != null && response.body().state == 200 && response.body().data != null){
                        topic = response.body().data;
                        topicClearBtn.setVisibility(View.VISIBLE);
                        topicSelectText.setVisibility(View.VISIBLE);
                        topicNameText.setVisibility(View.VISIBLE);
                        topicNameText.setText(topic.name);
                    } else {
                        topicLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse<TopicBaseBean>> call, Throwable t) {
                    topicLayout.setVisibility(View.GONE);
                }
            });

        }
        topicSelectText = (TextView) findViewById(R.id.tv_select_topic);
        topicNameText = (TextView) findViewById(R.id.tv_topic_tag);
        topicClearBtn = (ImageView) findViewById(R.id.iv_reset_topic);
        // Clearing drops the topic so onItemClicked attaches none, and hides the name and reset
        // button.
        topicClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topic = null;
                topicClearBtn.setVisibility(View.INVISIBLE);
                topicNameText.setVisibility(View.INVISIBLE);
            }
        });
        // Applies the initial topic visibility; topic is filled in later by the lookup callback or
        // by onActivityResult.
        if (topic == null) {
            topicClearBtn.setVisibility(View.INVISIBLE);
            topicNameText.setVisibility(View.INVISIBLE);
        } else {
            topicClearBtn.setVisibility(View.VISIBLE);
            topicSelectText.setVisibility(View.VISIBLE);
            topicNameText.setVisibility(View.VISIBLE);
            topicNameText.setText(topic.name);
        }

        maskView = findViewById(R.id.view_mask);
        contentEdit = (EditText) findViewById(R.id.edit_content);
        contentEdit.addTextChangedListener(this);
        inputCount = (TextView) findViewById(R.id.input_count);
        hotTagButton = (TextView) findViewById(R.id.tv_hot);
        hotTagButton.setOnClickListener(this);
        hotTagText = (TextView) findViewById(R.id.tv_hot_tag);
        hotTagText.setOnClickListener(this);
        closeAdText = (TextView) findViewById(R.id.tv_close_ad);
        closeAdText.setOnClickListener(this);
        User user = ServerApi.getCurrentUser();
        // Any VIP value other than "0" swaps the remove-ads label for the text saying the member
        // privilege already applies.
        if (user != null && !user.getVip().equals("0")) {
            closeAdText.setText("已享受会员去广告特权");
        }
        initShareList();
        shareHelper = new ShareHelper(this);
        // Registered here and unregistered in onDestroy; the @Subscribe handlers below deliver
        // photo, tag, VIP, recipient and phone-binding results from other screens.
        EventBus.getDefault().register(this);


        // Three entry modes: a created video on the singleton is being edited again and is
        // regenerated, an intent video is already generated and saved so no work starts, and
        // otherwise a brand-new video is generated.
        if (MediaSingleInstance.INSTANCE.createdVideo != null) {
            editingExisting = true;
            video = MediaSingleInstance.INSTANCE.createdVideo;
            startGenerate();
        } else if (video != null) {
            generated = true;
            saved = true;
            maskView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressBox.setVisibility(View.GONE);
            coverLabel.setVisibility(View.VISIBLE);
            coverPath = video.getRealLogoPath();
        } else {
            // A brand-new video opens the keyboard on the description so the user can type while
            // generation runs.
            AppUtil.showKeyBoard(contentEdit);
            editingExisting = false;
            startGenerate();
        }

        if (video != null) {
            // The singleton prefix is prepended to the stored name and becomes the baseline for
            // isChanged; for example prefix "#a " and name "trip" give "#a trip", with the cursor
            // placed at the end.
            originalName = MediaSingleInstance.INSTANCE.prefix + video.getName();
            video.setName(originalName);
            contentEdit.setText(originalName);
            contentEdit.setSelection(contentEdit.getText().length());
            // The tag row is restored only when both the tag id and tag text are present on the
            // record.
            if (EmptyCheckUtil.hasText(video.videoTagId) && EmptyCheckUtil.hasText(video.videoTagText)) {
                hotTagButton.setSelected(true);
                hotTagText.setVisibility(View.VISIBLE);
                hotTagText.setText(video.videoTagText);
            }
            ImageLoader.loadImageWithPrefix(hostActivity, AppConfig.rootDir, video.getLogoPath(),
                    R.drawable.placeholder_100_100, videoImage);
        } else {
            // Without a record, a non-empty prefix alone seeds the description and the baseline.
            if (EmptyCheckUtil.hasText(MediaSingleInstance.INSTANCE.prefix)) {
                originalName = MediaSingleInstance.INSTANCE.prefix;
                contentEdit.setText(MediaSingleInstance.INSTANCE.prefix);
                contentEdit.setSelection(contentEdit.getText().length());
            }
        }
        // Logs foreground and background transitions; the listener is removed again in onDestroy.
        screenListener = new ForegroundDetector.ForegroundListener() {
            @Override
            public void onForeground() {
                ErrorLogger.logMessage("NewVideoShareActivity", "界面进入前台");
            }

            @Override
            public void onBackground() {
                ErrorLogger.logMessage("NewVideoShareActivity", "界面进入后台");
            }
        };
        ForegroundDetector.getInstance().addListener(screenListener);
    }

    /**
     * Creates a new ExportTask on each call, so the retry button in onGenerateFailed starts a
     * fresh export to the same outputPath. A profile already supplied by cloudAsk is kept;
     * otherwise the device decode profile is used.
     */
    private void startCloudTask() {
        cloudTask = new ExportTask(outputPath, this);
        if (videoParam == null) {
            videoParam = DeviceProfileUtil.getDecodeProfile();
        }
        cloudTask.start(videoParam);
        Analytics.reportStatus(166, (JSONObject) null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Export progress is posted to the main handler because setProgressValue touches views.
     */
    @Override
    public void onProgress(final int progress) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                setProgressValue(progress);
            }
        });
    }

    /**
     * Marks the local export complete on the main thread, which unlocks sharing and hides the
     * progress overlay.
     */
    @Override
    public void onGenerateSuccess() {
        Analytics.reportStatus(167, (JSONObject) null);
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                generated = true;
                maskView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressBox.setVisibility(View.GONE);
                coverLabel.setVisibility(View.VISIBLE);
            }
        });
        StatSender.reportEventId(10006);
    }


    /**
     * Reports the error message, resets the bar to 0 and shows a dialog that cannot be cancelled.
     * Confirming restarts the export; declining leaves generated false, so sharing stays blocked
     * and confirmExit asks before leaving.
     */
    @Override
    public void onGenerateFailed(String msg) {
        JSONObject params = new JSONObject();
        try {
            params.put("error_msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Analytics.reportStatus(177, params);
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                setProgressValue(0);
                MessageDialog dialog = new MessageDialog(hostActivity);
                dialog.setContentText("生成失败，是否重新生成？");
                dialog.setCancelable(false);
                dialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        startCloudTask();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                dialog.show();
            }
        });
        StatSender.reportEventId(10007);
    }


    /**
     * Prepares for generation: picks the output path, hashes every selected media file and music
     * track on a pool thread, picks and crops a cover, then asks the server via cloudAsk whether
     * to render in the cloud. A cloud answer leads to startUpload; a refusal, bad response or
     * network failure leads to prepareVideo.
     */
    private void startGenerate() {
        // On Android M and newer the profile type starts at 1; a successful cloudAsk response
        // overwrites it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MediaSingleInstance.INSTANCE.profile_type = 1;
        }
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(AppConfig.rootDir);
        pathBuilder.append(MediaPaths.buildVideoPath(AppUtil.getUUID()));
        outputPath = pathBuilder.toString();
        progressDialog = AppUtil.showProgressDialog(this, "正在准备生成...");
        mediaByEtag = new HashMap<>();
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {
                List<MediaInfo> selectMediaList = MediaSingleInstance.INSTANCE.selectMediaList;
                if (EmptyCheckUtil.hasCollectionItems(selectMediaList)) {
                    for (int i = 0; i < selectMediaList.size(); i++) {
                        MediaInfo m = selectMediaList.get(i);
                        // A video's MD5 comes from its temp path when it has one, otherwise from
                        // its original path, and becomes its key in mediaByEtag.
                        if (m.type.equals("type_video")) {
                            if (EmptyCheckUtil.hasText(m.videoTempPath)) {
                                m.videoTempEtag = Md5Util.fileMd5(m.videoTempPath);
                            } else {
                                m.videoTempEtag = Md5Util.fileMd5(m.videoPath);
                            }
                            mediaByEtag.put(m.videoTempEtag, m);
                        } else if (m.type.equals("type_photo")) {
                            // When no cover is set yet, the first photo whose temp or crop path
                            // contains AppConfig.rootDir supplies it, stored without the root
                            // prefix; for example rootDir "/r/" and "/r/img/a.jpg" give
                            // "img/a.jpg".
                            if (EmptyCheckUtil.isBlankText(coverPath)) {
                                String rootDir = AppConfig.rootDir;
                                if (EmptyCheckUtil.hasText(m.imageTempPath) && m.imageTempPath.contains(rootDir)) {
                                    coverPath = m.imageTempPath.substring(rootDir.length());
                                } else if (EmptyCheckUtil.hasText(m.imageCropPath) && m.imageCropPath.contains(rootDir)) {
                                    coverPath = m.imageCropPath.substring(rootDir.length());
                                }
                            }
                            // A photo's MD5 prefers the temp path over the crop path; a photo with
                            // neither is left out of mediaByEtag and so is never checked or
                            // uploaded.
                            String imgEtag = null;
                            if (EmptyCheckUtil.hasText(m.imageTempPath)) {
                                imgEtag = Md5Util.fileMd5(m.imageTempPath);
                            } else if (EmptyCheckUtil.hasText(m.imageCropPath)) {
                                imgEtag = Md5Util.fileMd5(m.imageCropPath);
                            }
                            if (imgEtag != null) {
                                m.imageTempEtag = imgEtag;
                                mediaByEtag.put(imgEtag, m);
                            }
                        }
                    }
                }

                // The music map is only created when tracks exist, so musicByEtag stays null
                // otherwise.
                List<MusicBean> musicBeanList = MediaSingleInstance.INSTANCE.musicBeanList;
                if (EmptyCheckUtil.hasCollectionItems(musicBeanList)) {
                    musicByEtag = new HashMap<>();
                    for (int i = 0; i < musicBeanList.size(); i++) {
                        MusicBean musicBean = musicBeanList.get(i);
                        musicBean.etag = Md5Util.fileMd5(musicBean.musicPath);
                        musicByEtag.put(musicBean.etag, musicBean);
                    }
                }
                cloudAskRequest = CloudAskRequest.getCloudAskBean();
                // The HD choice goes to the server as hd 20, and standard quality as hd 10.
                if (isHd) {
                    cloudAskRequest.hd = 20;
                } else {
                    cloudAskRequest.hd = 10;
                }
                // Crops the cover centrally to 720 by 960; a successful crop replaces coverPath
                // with the cropped file's path relative to rootDir, while a null result keeps the
                // original.
                if (EmptyCheckUtil.hasText(coverPath)) {
                    String coverCropPath = SlidePhotoHandler.cropBitmapBySizeCenterCrop(AppConfig.rootDir + coverPath,
                            720, 960);
                    if (coverCropPath != null) {
                        coverPath = coverCropPath.substring(AppConfig.rootDir.length());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Runs on the main thread: updates the label to set or change the cover, shows the
                // cover, then sends cloudAsk.
                if (EmptyCheckUtil.hasText(coverPath)) {
                    coverLabel.setText("修改封面");
                } else {
                    coverLabel.setText("设置封面");
                }
                ImageLoader.loadImageWithPrefix(hostActivity, AppConfig.rootDir, coverPath,
                        R.drawable.placeholder_100_100, videoImage);

                RetrofitManager.getInstance().getApi().cloudAsk(cloudAskRequest).enqueue(new Callback<BaseResponse<CloudAskResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<CloudAskResponse>> call, Response<BaseResponse<CloudAskResponse>> response) {
                        AppUtil.safeDismiss(progressDialog);
                        if (response.body() != null && response.body().state == 200 && response.body().data != null) {
                            CloudAskResponse cloudAskResponse = response.body().data;
                            position = cloudAskResponse.position;
                            tempId = cloudAskResponse.temp_id;
                            videoParam = cloudAskResponse.video_param;
                            // Output bit rate and pixel size are copied to the singleton only when
                            // all three are non-zero, so a partial answer keeps the singleton's
                            // own values.
                            if (cloudAskResponse.bit_rate != 0 && cloudAskResponse.width_pixel != 0 && cloudAskResponse.height_pixel != 0) {
                                MediaSingleInstance.INSTANCE.bitRate = cloudAskResponse.bit_rate;
                                MediaSingleInstance.INSTANCE.createWidthPixel = cloudAskResponse.width_pixel;
                                MediaSingleInstance.INSTANCE.createHeightPixel = cloudAskResponse.height_pixel;
                            }
                            MediaSingleInstance.INSTANCE.profile_type = cloudAskResponse.profile_type;
                            MediaSingleInstance.INSTANCE.hardware = cloudAskResponse.hardware;
                            cdnUrl = cloudAskResponse.cdn_url;
                            // The server's cloud flag decides the path: true uploads sources for
                            // cloud rendering, false renders on the device.
                            if (cloudAskResponse.cloud) {
                                startUpload(cloudAskResponse);
                            } else {
                                prepareVideo();
                            }
                        } else {
                            // A non-200 state, a missing body or missing data all fall back to
                            // local rendering, as does a network failure below.
                            prepareVideo();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<CloudAskResponse>> call, Throwable t) {
                        prepareVideo();
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Switches to the cloud path and starts both upload halves. Each side with no check entries is
     * marked done at 100; when both are empty the source request is submitted at once, because no
     * upload method will do it.
     */
    private void startUpload(final CloudAskResponse cloudAskResponse) {
        isGenerating = false;
        progressInfo.setText("上传中");
        sourceProgress = 0;
        audioProgress = 0;
        if (cloudAskResponse.source_check != null && cloudAskResponse.source_check.size() > 0) {
            uploadSources(cloudAskResponse);
        } else {
            sourceProgress = 100;
            sourceDone = true;
        }
        if (cloudAskResponse.audio_check != null && cloudAskResponse.audio_check.size() > 0) {
            uploadAudio(cloudAskResponse);
        } else {
            audioProgress = 100;
            audioDone = true;
        }
        if ((cloudAskResponse.audio_check == null || cloudAskResponse.audio_check.size() == 0)
                && (cloudAskResponse.source_check == null || cloudAskResponse.source_check.size() == 0)) {
            sourceDone = true;
            audioDone = true;
            submitSourceRequest();
        }
    }

    /**
     * Runs on its own thread over musicByEtag. Tracks the server already holds get their remote
     * path written into the cloud request and are dropped; tracks without a verdict are dropped;
     * tracks marked for conversion are converted first. The rest are left for uploadMusic, and a
     * failed conversion abandons the cloud path for local rendering.
     */
    private void uploadAudio(final CloudAskResponse response) {
        final Map<String, CheckResult> audioCheck = response.audio_check;
        if (musicByEtag != null && musicByEtag.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Walks the key set with an explicit Iterator so entries can be removed from
                    // the map while looping.
                    Iterator<String> iterator = NewVideoShareActivity.this.musicByEtag.keySet().iterator();
                    boolean convertFailed = false;
                    while (iterator.hasNext()) {
                        String etag = iterator.next();
                        CheckResult check = audioCheck.get(etag);
                        MusicBean musicBean = musicByEtag.get(etag);
                        if (check != null) {
                            // Already on the server: the matching audio entry in cloudAskRequest
                            // takes the remote path and the track is removed so it is not uploaded
                            // again.
                            if (EmptyCheckUtil.hasText(check.remotePath)) {
                                // 已上传
                                if (cloudAskRequest != null && cloudAskRequest.user_data != null && cloudAskRequest.user_data.audios != null) {
                                    for (CloudAskRequest.Audio audio : cloudAskRequest.user_data.audios) {
                                        if (etag.equals(audio.etag)) {
                                            audio.path = check.remotePath;
                                        }
                                    }
                                }
                                iterator.remove();
                                continue;
                            } else if (check.needsConvert) {
                                // 转码
                                String filePrefix = AppConfig.rootDir + System.currentTimeMillis();
                                String oldPath = filePrefix + ".mp4";
                                String newPath = filePrefix + ".m4a";
                                boolean success = false;
                                try {
                                    new AudioConverter().convert(musicBean.musicPath, oldPath);
                                    File convertFile = new File(oldPath);
                                    if (convertFile.exists() && convertFile.length() > 0) {
                                        convertFile.renameTo(new File(newPath));
                                        success = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Each converted track adds an equal share of the first 50 points;
                                // for example two tracks in the map add 25 each.
                                audioProgress += 50.0f / musicByEtag.size();
                                refreshProgress();
                                // The track now points at the converted file and gets a fresh MD5,
                                // which uploadMusic uses for the remote path; the map key keeps
                                // the hash of the original file.
                                if (success) {
                                    musicBean.musicPath = newPath;
                                    musicBean.etag = Md5Util.fileMd5(musicBean.musicPath);
                                } else {
                                    convertFailed = true;
                                    MyApplication.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            prepareVideo();
                                        }
                                    });
                                    break;
                                }
                            }
                        }

                        // A track with no verdict from the server is dropped from the map and
                        // never uploaded.
                        if (check == null) {
                            iterator.remove();
                            continue;
                        }

                    }
                    // uploadMusic is started from the main thread and starts its own worker
                    // thread.
                    if (!convertFailed) {
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                uploadMusic();
                            }
                        });
                    }

                    // After the check pass the music side sits at 50, leaving the upper half for
                    // the upload itself.
                    audioProgress = 50;
                    refreshProgress();
                }
            }).start();
        } else {
            audioDone = true;
            audioProgress = 100;
            refreshProgress();
            submitSourceRequest();
        }
    }

    /**
     * Shows the lower of the two halves, clamped to 0 to 100, so the bar only reaches the end when
     * both sides have. For example music at 100 and sources at 37.5 show 37.
     */
    private void refreshProgress() {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                float progress = (audioProgress > sourceProgress) ? sourceProgress : audioProgress;
                progress = (progress < 0) ? 0 : progress;
                progress = (progress > 100) ? 100 : progress;
                setProgressValue((int) progress);
            }
        });
    }

    /**
     * Same check pass as uploadAudio for photos and videos on a worker thread: media already on
     * the server are recorded and dropped, media without a verdict are dropped, and videos marked
     * for conversion are transcoded one at a time before uploadPhotos sends the remainder. With no
     * media, the source side is marked complete at once.
     */
    private void uploadSources(final CloudAskResponse cloudAskResponse) {
        final Map<String, CheckResult> sourceCheck = cloudAskResponse.source_check;
        if (mediaByEtag != null && mediaByEtag.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Iterator<String> iterator = NewVideoShareActivity.this.mediaByEtag.keySet().iterator();
                    while (iterator.hasNext()) {
                        String etag = iterator.next();
                        CheckResult check = sourceCheck.get(etag);
                        MediaInfo media = mediaByEtag.get(etag);
                        if (check != null) {
                            // Already on the server: the matching segment in cloudAskRequest takes
                            // the remote path, and the item is removed so it is not uploaded.
                            if (EmptyCheckUtil.hasText(check.remotePath)) {
                                // 云端存在
                                if (cloudAskRequest != null && cloudAskRequest.user_data != null && cloudAskRequest.user_data.segments != null) {
                                    for (CloudAskRequest.Photo photo : cloudAskRequest.user_data.segments) {
                                        if (etag.equals(photo.etag)) {
                                            photo.path = check.remotePath;
                                        }
                                    }
                                }
                                iterator.remove();
                            } else if (check.needsConvert && check.needsClip) {
                                clipDone = false;
                                final String videoPath = AppConfig.rootDir + System.currentTimeMillis() + ".mp4";
                                String oldPath = EmptyCheckUtil.hasText(media.videoTempPath) ?
                                        media.videoTempPath : media.videoPath;
                                VideoTranscoder trans = new VideoTranscoder(oldPath, videoPath, media.videoClipStart, media.videoClipEnd, check.degree);
                                trans.setListener(new VideoTranscoder.TranscodeListener() {
                                    @Override
                                    public void onProgress(long downloadSize, long totalSize) {

                                    }

                                    @Override
                                    public void onFinished(String remotePath) {
                                        clipDone = true;
                                        media.videoTempPath = videoPath;
                                        // The top offset is rescaled from the source's short edge
                                        // to the height of FilmDefaults.portrait720Frame, with
                                        // integer division; for example an offset of 100 on a
                                        // 1080-pixel short edge becomes 100 times that height
                                        // divided by 1080.
                                        if (media.videoTop > 0) {
                                            int shortEdge = media.height > media.width ? media.width : media.height;
                                            media.videoTop = media.videoTop * FilmDefaults.portrait720Frame.height() / shortEdge;
                                        }
                                        media.videoDegree = 0;
                                        media.videoCrop = false;
                                        // The output already holds just the clip, so the window is
                                        // shifted to start at zero; for example start 2000 and end
                                        // 7000 become start 0, end 5000 and a crop duration of
                                        // 5000.
                                        media.videoClipEnd -= media.videoClipStart;
                                        media.videoClipStart = 0;
                                        media.cropDuration = media.videoClipEnd;
                                    }
                                });
                                try {
                                    trans.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Blocks this worker thread until the transcoder listener sets
                                // clipDone, so files are transcoded one after another.
                                while (!clipDone) {

                                }
                            } else if (check.needsConvert) {
                                clipDone = false;
                                final String videoPath = AppConfig.rootDir + System.currentTimeMillis() + ".mp4";
                                String oldPath = EmptyCheckUtil.hasText(media.videoTempPath) ?
                                        media.videoTempPath : media.videoPath;
                                VideoTranscoder trans = new VideoTranscoder(oldPath, videoPath, 0, 0, check.degree);
                                trans.setListener(new VideoTranscoder.TranscodeListener() {
                                    @Override
                                    public void onProgress(long downloadSize, long totalSize) {

                                    }

                                    @Override
                                    public void onFinished(String remotePath) {
                                        clipDone = true;
                                        media.videoTempPath = null;
                                        if (media.videoTop > 0) {
                                            int shortEdge = media.height > media.width ? media.width : media.height;
                                            media.videoTop = media.videoTop * FilmDefaults.portrait720Frame.height() / shortEdge;
                                        }
                                        media.videoPath = videoPath;
                                        media.videoDegree = 0;
                                        media.videoCrop = false;
                                    }
                                });
                                try {
                                    trans.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                while (!clipDone) {

                                }
                            }
                        } else {
                            iterator.remove();
                        }
                        // Each checked entry adds an equal share of the first 50 points; for
                        // example four entries add 12.5 each, and the value is then fixed at 50
                        // before uploading.
                        sourceProgress += 50.0f / mediaByEtag.size();
                        refreshProgress();
                    }
                    sourceProgress = 50.0f;
                    uploadPhotos();
                }
            }).start();
        } else {
            sourceProgress = 100.0f;
            refreshProgress();
            sourceDone = true;
            submitSourceRequest();
        }
    }

    /**
     * Uploads the media left in mediaByEtag on a new thread. Each file's remote path is built from
     * its MD5, signatures are requested with position, and each file is written through
     * CloudAdapter. The last file in the list finishing the source side leads to
     * submitSourceRequest, and the first failure falls back to local rendering.
     */
    public void uploadPhotos() {
        uploadOk = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Iterator<String> iterator = NewVideoShareActivity.this.mediaByEtag.keySet().iterator();
                final List<UploadFile> uploadFiles = new ArrayList<>();
                while (iterator.hasNext()) {
                    String etag = iterator.next();
                    MediaInfo m = mediaByEtag.get(etag);
                    // Photos use the temp path when present, otherwise the crop path; videos use
                    // the temp path when present, otherwise the original path. Items of any other
                    // type are skipped.
                    if (m.type.equals("type_photo")) {
                        UploadFile up = new UploadFile();
                        up.showMsg = "图片";
                        if (EmptyCheckUtil.hasText(m.imageTempPath)) {
                            up.setLocalPath(m.imageTempPath);
                            up.path = MediaPaths.renderPhotoPath(Md5Util.fileMd5(m.imageTempPath));
                        } else {
                            up.setLocalPath(m.imageCropPath);
                            up.path = MediaPaths.renderPhotoPath(Md5Util.fileMd5(m.imageCropPath));
                        }
                        uploadFiles.add(up);
                    } else if (m.type.equals("type_video")) {
                        UploadFile up = new UploadFile();
                        up.showMsg = "视频";
                        if (EmptyCheckUtil.hasText(m.videoTempPath)) {
                            up.setLocalPath(m.videoTempPath);
                            up.path = MediaPaths.renderVideoPath(Md5Util.fileMd5(m.videoTempPath));
                        } else {
                            up.setLocalPath(m.videoPath);
                            up.path = MediaPaths.renderVideoPath(Md5Util.fileMd5(m.videoPath));
                        }
                        uploadFiles.add(up);
                    }
                }
                // Nothing left to upload means the source side is done at once.
                if (EmptyCheckUtil.isEmptyCollection(uploadFiles)) {
                    sourceDone = true;
                    submitSourceRequest();
                    return;
                }
                // A failed signature request gives up on the cloud path and renders locally.
                boolean serverOk = ServerApi.requestUploadSignsWithPosition(uploadFiles, position);
                if (serverOk) {
                    final int total = uploadFiles.size();
                    for (final UploadFile file : uploadFiles) {
                        // Stops starting new uploads once any failure has been counted, including
                        // one from the music side.
                        if (uploadAttempts > 0) {
                            break;
                        }
                        CloudAdapter.INSTANCE.writeFile(file, new CloudAdapter.UploadListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(int percent) {
                                // The in-flight file's progress is added only for display and then
                                // taken back out, so the running total changes only when a file
                                // finishes; for example two files at 60 percent show 15 extra
                                // points.
                                sourceProgress += 1.0f * percent / (total * 2);
                                refreshProgress();
                                sourceProgress -= 1.0f * percent / (2 * total);
                            }

                            @Override
                            public void onFinish(boolean success) {
                                NewVideoShareActivity.this.uploadOk = success;
                                // Completion counts only on the cloud path. The file at the last
                                // list position finishes the source side at 100; any other file
                                // adds 50/total, for example 12.5 each with four files.
                                if (success && !isGenerating) {
                                    if (uploadFiles.indexOf(file) == (uploadFiles.size() - 1)) {
                                        MyApplication.getMainHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sourceDone = true;
                                                sourceProgress = 100;
                                                refreshProgress();
                                                submitSourceRequest();
                                            }
                                        });
                                    } else {
                                        sourceProgress += 50.0f / total;
                                        refreshProgress();
                                    }
                                }
                            }

                            @Override
                            public void onError(String errorMsg) {

                            }
                        });
                        // A failure reported through uploadOk is counted; only the first one posts
                        // the local fallback, and this loop stops either way.
                        if (!uploadOk) {
                            uploadAttempts++;
                            if (uploadAttempts == 1) {
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        prepareVideo();
                                    }
                                });
                            }
                            break;
                        }
                    }
                } else {
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            prepareVideo();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Music counterpart of uploadPhotos: every track still in musicByEtag is uploaded under a
     * remote path built from its current etag, and completion of the last list entry finishes the
     * music side and calls submitSourceRequest.
     */
    public void uploadMusic() {
        audioUploadOk = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Iterator<String> iterator = NewVideoShareActivity.this.musicByEtag.keySet().iterator();
                final List<UploadFile> uploadFiles = new ArrayList<>();
                List<MusicBean> musicList = new ArrayList<>();
                while (iterator.hasNext()) {
                    String etag = iterator.next();
                    MusicBean musicBean = musicByEtag.get(etag);
                    UploadFile up = new UploadFile(MyApplication.getResString(R.string.music),
                            MediaPaths.renderAudioPath(musicBean.etag), UploadActivity.FILE_TYPE.song);
                    up.setLocalPath(musicBean.musicPath);
                    uploadFiles.add(up);
                    musicList.add(musicBean);
                }
                if (EmptyCheckUtil.isEmptyCollection(uploadFiles)) {
                    audioDone = true;
                    submitSourceRequest();
                    return;
                }
                boolean serverOk = ServerApi.requestUploadSignsWithPosition(uploadFiles, position);
                final int total = uploadFiles.size();
                if (serverOk) {
                    for (final UploadFile file : uploadFiles) {
                        if (uploadAttempts > 0) {
                            break;
                        }
                        CloudAdapter.INSTANCE.writeFile(file, new CloudAdapter.UploadListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(int percent) {
                                audioProgress += (1.0f * percent) / (total * 2);
                                refreshProgress();
                                audioProgress -= 1.0f * percent / (2 * total);
                            }

                            @Override
                            public void onFinish(boolean success) {
                                audioUploadOk = success;
                                if (success && !isGenerating) {
                                    if (uploadFiles.indexOf(file) == (uploadFiles.size() - 1)) {
                                        MyApplication.getMainHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                audioDone = true;
                                                audioProgress = 100;
                                                refreshProgress();
                                                submitSourceRequest();
                                            }
                                        });
                                    } else {
                                        // Non-last tracks add 50/(2*total); for example two tracks
                                        // add 12.5 for the first one.
                                        audioProgress += 50.0f / (2 * total);
                                        refreshProgress();
                                    }
                                }
                            }

                            @Override
                            public void onError(String errorMsg) {

                            }
                        });
                        if (!audioUploadOk) {
                            uploadAttempts++;
                            if (uploadAttempts == 1) {
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        prepareVideo();
                                    }
                                });
                            }
                            break;
                        }
                    }
                } else {
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            prepareVideo();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Negative values are ignored; there is no upper clamp here, so callers keep the value in
     * range themselves.
     */
    private void setProgressValue(int progress) {
        if (progress < 0) {
            return;
        }
        progressBar.setProgress(progress);
        progressText.setText(progress + "");
    }

    /**
     * Local rendering fallback, reachable from any failure on the cloud path. It resets the flags
     * to the local path, creates the record when missing, clears any cloud mp4 URL and version,
     * sets the storage name and duration, copies the current temp id, re-hashes the cover and
     * marks it changed so it is uploaded at share time, then starts the export.
     */
    private void prepareVideo() {
        progressInfo.setText("生成中");
        AppUtil.safeDismiss(progressDialog);
        isGenerating = true;
        videoReady = false;
        if (video == null) {
            video = new Video();
            video.setUploaded(false);
            video.setRace("new_album");
            video.setMp4Width(MediaSingleInstance.INSTANCE.createWidthPixel);
            video.setMp4Height(MediaSingleInstance.INSTANCE.createHeightPixel);
        }
        video.setPublished(true);
        video.setRenderer(AppConfig.chatPort);
        video.cloudVersion = null;
        storageType = UploadFile.TERMINAL.qiniu.name();
        video.setStorage(storageType);
        video.setDuration(MediaSingleInstance.INSTANCE.duration);
        video.setMp4Url(null);
        video.tempId = tempId;
        if (EmptyCheckUtil.hasText(coverPath)) {
            video.setLogoPath(coverPath);
            video.setLogoEtag(Md5Util.fileMd5(AppConfig.rootDir + coverPath));
            logoChanged = true;
            ImageLoader.loadImageWithPrefix(hostActivity, AppConfig.rootDir, video.getLogoPath(),
                    R.drawable.placeholder_100_100, videoImage);
        }
        startCloudTask();
    }

    /**
     * Prepares the record for the cloud path: isGenerating false means saveDraft records no local
     * mp4 path. A record created here also gets a new UUID slide code and the renderer port, and
     * the cover is hashed and marked changed.
     */
    public void markReadyToShare() {
        isGenerating = false;
        if (video == null) {
            video = new Video();
            video.setUploaded(false);
            video.setRace("new_album");
            video.setMp4Width(MediaSingleInstance.INSTANCE.createWidthPixel);
            video.setMp4Height(MediaSingleInstance.INSTANCE.createHeightPixel);
            video.setSlideCode(AppUtil.getUUID());
            video.setRenderer(AppConfig.chatPort);
        }
        video.setPublished(true);
        if (EmptyCheckUtil.hasText(coverPath)) {
            video.setLogoPath(coverPath);
            video.setLogoEtag(Md5Util.fileMd5(AppConfig.rootDir + coverPath));
            logoChanged = true;
        }
    }

    /**
     * Builds the eight share targets in a four-column grid, with 11 dp above and below each cell.
     * dispatchShare compares the chosen item's state with "16" and "18", matching two of the codes
     * passed here.
     */
    private void initShareList() {
        shareBody = new RequestShareBody();
        List<TaskInfo> socialList = new ArrayList<>();
        socialList.add(new TaskInfo("微信", R.drawable.selector_share_wechat, "2"));
        socialList.add(new TaskInfo("朋友圈", R.drawable.selector_share_wexin_fri, "1"));
        socialList.add(new TaskInfo("QQ", R.drawable.selector_share_qq, "6"));
        socialList.add(new TaskInfo("空间", R.drawable.selector_share_qzone, "7"));
        socialList.add(new TaskInfo("微博", R.drawable.selector_share_weibo, "4"));
        socialList.add(new TaskInfo("彩友圈", R.drawable.selector_share_caiyouquan, "15"));
        socialList.add(new TaskInfo("彩友", R.drawable.selector_share_caiyou, "16"));
        socialList.add(new TaskInfo("群组", R.drawable.selector_share_craw, "18"));
        shareRecycler = (BaseRecyclerView<TaskInfo, ShareItemListener.ShareViewHolder>) findViewById(R.id.share_recycler);
        shareRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        ShareItemListener listener = new ShareItemListener();
        shareRecycler.setUnifyListener(listener);
        shareRecycler.getItemAdapter().setItems(socialList);
        shareRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int topBottom = AppUtil.dp2px(11);

                outRect.top = topBottom;
                outRect.bottom = topBottom;

            }
        });
    }

    @Override
    public void onClick(View v) {
        // The cover button opens the photo picker and its result returns as a SelectPhotoEvent.
        // The hot-tag button turns a selected tag off, or opens the picker whose result returns as
        // an EventVideoHotTag; tapping the tag text reopens the picker on the current category and
        // tag.
        switch (v.getId()) {
            case R.id.topBarLeftBtn:
                confirmExit();
                break;
            case R.id.edit_logo:
                Analytics.reportStatus(165, (JSONObject) null);
                PhotoSelectActivity.start(this, false);
                break;
            case R.id.tv_close_ad:
                VipCenterActivity.start(this, "new_video_share");
                StatSender.reportEventId(10026);
                StatUtils.recordEvent(40020);
                break;
            case R.id.tv_hot:
                if (hotTagButton.isSelected()) {
                    hotTagText.setVisibility(View.GONE);
                    hotTagButton.setSelected(false);
                    tagChanged = true;
                } else {
                    HotTagSelectActivity.startWithPlace(this, "new_video");
                    StatUtils.recordEvent(40019);
                }
                break;
            case R.id.tv_hot_tag:
                StatUtils.recordEvent(40019);
                HotTagSelectActivity.start(this, "new_video", categoryId, hotTagId);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    /**
     * Shows the current length against 60, for example "12/60" for twelve characters; the limit is
     * only displayed here, not enforced.
     */
    @Override
    public void afterTextChanged(Editable s) {
        int length = s.length();
        inputCount.setText(length + "/60");
    }


    public static class SourceCheckRequest implements BaseBean {
        public List<String> source_etag;
    }


    public static class SourceCheckResponse implements BaseBean {
        public Map<?, ?> source_check;
    }

    /**
     * Server verdict for one file MD5: a non-empty remotePath means the file is already stored;
     * needsConvert and needsClip choose the transcoding branch in uploadSources, and degree is
     * passed to the transcoder.
     */
    public static class CheckResult {
        public String remotePath;
        public int degree;
        public boolean needsConvert;
        public boolean needsClip;
    }

    /**
     * Answer to cloudAsk: cloud picks the render path; position, temp_id and cdn_url feed later
     * uploads and checks; the two check maps carry per-MD5 verdicts; the remaining fields tune
     * encoding.
     */
    public static class CloudAskResponse implements BaseBean {
        public String cdn_url;
        public String temp_id;
        public String position;
        public Map<String, CheckResult> source_check;
        public Map<String, CheckResult> audio_check;
        public DeviceProfileUtil.DeviceProfile video_param;
        public int profile_type;
        public boolean hardware;
        public int width_pixel;
        public int height_pixel;
        public int bit_rate;
        public boolean cloud;
    }

    /**
     * A VIP purchase made elsewhere updates the remove-ads label while this screen is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        closeAdText.setText("已享受会员去广告特权");
    }

    /**
     * A picked cover is accepted only when its crop path contains AppConfig.rootDir; it is stored
     * relative to the root, hashed, shown and marked changed. The label is updated in every case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SelectPhotoEvent event) {
        if (EmptyCheckUtil.hasText(event.imageCropPath)) {
            String rootDir = AppConfig.rootDir;
            if (event.imageCropPath.contains(rootDir)) {
                coverPath = event.imageCropPath.substring(rootDir.length());
                video.setLogoPath(coverPath);
                video.setLogoEtag(Md5Util.fileMd5(AppConfig.rootDir + coverPath));
                ImageLoader.loadImageWithPrefix(hostActivity, AppConfig.rootDir, video.getLogoPath(),
                        R.drawable.placeholder_100_100, videoImage);
                logoChanged = true;
            }
        }
        if (EmptyCheckUtil.hasText(coverPath)) {
            coverLabel.setText("修改封面");
        } else {
            coverLabel.setText("设置封面");
        }
    }

    /**
     * Shows the tag as "category | tag" and selects the button. The record's tag id and text, and
     * tagChanged, are only updated when the event carries a tag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void videoTagEvent(EventVideoHotTag videoEvent) {
        hotTagText.setVisibility(View.VISIBLE);
        hotTagButton.setSelected(true);
        String br = null;
        if (videoEvent.cateGory != null) {
            categoryId = videoEvent.cateGory.category_id;
            br = videoEvent.cateGory.category_title;
        }
        String title = null;
        if (videoEvent.tag != null) {
            tagChanged = true;
            hotTagId = videoEvent.tag.tag_id;
            title = videoEvent.tag.tag_title;
            br = br + " | " + title;
            if (video != null) {
                video.videoTagId = String.valueOf(hotTagId);
                video.videoTagText = br;
            }
        }
        hotTagText.setText(br);
    }

    /**
     * Coming back from the app a share went to returns to the studio once a share has been
     * launched.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (returnAfterShare) {
            returnToStudio();
        }
    }

    @Override
    public void onShareHandled() {
        if (returnAfterShare) {
            returnToStudio();
        }
    }

    /**
     * Clears the album session, finishes every activity except MainActivity, opens the local and
     * draft list, then closes this screen.
     */
    private void returnToStudio() {
        AlbumSessionManager.getInstance().clear();
        ActManager.INS.finishAllBut(MainActivity.class);
        LocalAndDraftActivity.start(hostActivity, false);
        finish();
    }

    /**
     * Adapter glue for the share grid: binds each TaskInfo into a ShareViewHolder and routes taps
     * to onItemClicked.
     */
    public class ShareItemListener implements BaseRecyclerView.ItemViewListener {

        @Override
        public void onBindViewHolder(Object holder, int pos, Object item, int headerCount) {
            bindItem((ShareViewHolder) holder, pos, (TaskInfo) item, headerCount);
        }

        @Override
        public void onItemClick(View view, Object item) {
            onItemClicked(view, (TaskInfo) item);
        }

        @Override
        public Object onNewViewHolder(View view) {
            return createViewHolder(view);
        }

        public ShareViewHolder createViewHolder(View view) {
            return new ShareViewHolder(view);
        }

        /**
         * The item's size field supplies the drawable and its id field the label; the logo is
         * always shown in its selected state.
         */
        public void bindItem(ShareViewHolder viewHolder, int pos, TaskInfo item, int headerCount) {
            viewHolder.logoView.setImageResource(item.size);
            viewHolder.nameView.setText(item.id);
            viewHolder.logoView.setSelected(true);
        }

        /**
         * Checks in this order before sharing: a non-blank description, a cover, a finished video,
         * then the two duration limits. It then records the channel, the name and the topic, and
         * continues with the login and binding check.
         */
        public void onItemClicked(View view, TaskInfo item) {
            if (isRapidClick()) {
                return;
            }
            String videoName = contentEdit.getText().toString();
            if (EmptyCheckUtil.isBlankText(videoName)) {
                ToastUtil.showToast(hostActivity, "您还没有添加作品描述呢！");
                return;
            }
            if (EmptyCheckUtil.isBlankText(coverPath)) {
                ToastUtil.showToast(hostActivity, "您还没有添加作品封面呢！");
                return;
            }
            if (!generated) {
                ToastUtil.showToast(hostActivity, "作品还没生成完呢！");
                return;
            }
            // A duration over the higher limit is blocked with a toast built from the lower limit,
            // while one over only the lower limit opens the upgrade dialog; for example with
            // limits 300 and 600, a 450 length shows the dialog and a 700 length the toast.
            if (videoDuration > SlidePrivilegeHandler.INS.getSSVipVideoShareTimeLimit()) {
                String s = DateUtils.formatDuration(
                        Integer.valueOf(SlidePrivilegeHandler.INS.getVideoShareTimeLimit()),
                        "此短片时长超过{m}分{s}秒，不允许通过彩视分享");
                ToastUtil.showToast(hostActivity, s);
                return;
            }
            if (videoDuration > SlidePrivilegeHandler.INS.getVideoShareTimeLimit()) {
                ColorvEvent.report(102900,
                        ColorvEvent.EVENT_SER_BUY_VIP_10.values().length,
                        ColorvEvent.EVENT_SER_BUY_VIP_10.share_limit_out.ordinal());
                ShareLimitDialog shareLimitDialog = new ShareLimitDialog(hostActivity);
                shareLimitDialog.show();
                shareLimitDialog.updateShareTip(
                        SlidePrivilegeHandler.INS.getVideoShareTimeLimit(),
                        SlidePrivilegeHandler.INS.getSSVipVideoShareTimeLimit(),
                        videoDuration);
                return;
            }
            shareChannel = item;
            video.setName(videoName);
            try {
                JSONObject params = new JSONObject();
                params.put("channel", item.state);
                Analytics.reportStatus(171, params);
                Map<String, String> params2 = new HashMap<>();
                params2.put("channel", item.state);
                StatUtils.recordEventWithParams(40021, params2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A chosen topic is attached to the record; clearing the topic does not remove one
            // attached by an earlier tap.
            if(topic != null){
                video.setTopicBaseBean(topic);
            }

            checkLoginAndShare();
        }

        @Override
        public int getItemLayoutResource() {
            return R.layout.item_share;
        }

        public class ShareViewHolder extends RecyclerView.ViewHolder {

            private ImageView logoView;

            private TextView nameView;

            public ShareViewHolder(View itemView) {
                super(itemView);
                logoView = (ImageView) itemView.findViewById(R.id.share_logo);
                nameView = (TextView) itemView.findViewById(R.id.share_name);
            }
        }

    }

    /**
     * Sends logged-out users to login. Otherwise asks the server once whether phone binding is
     * needed before sharing: binding opens BindPhoneActivity, a negative answer turns the check
     * off and shares, and a network failure only dismisses the dialog so the user can tap again.
     */
    private void checkLoginAndShare() {
        if (!ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start10(hostActivity, true, false);
        } else {
            if (checkBindPhone) {
                progressDialog = AppUtil.showProgressDialog(hostActivity,
                        MyApplication.getResString(R.string.submit));
                RetrofitManager.getInstance().getApi().checkNeedBindPhone("video_share").
                        enqueue(new Callback<BaseResponse<CheckNeedBindPhone>>() {
                            @Override
                            public void onResponse(Call<BaseResponse<CheckNeedBindPhone>> call, Response<BaseResponse<CheckNeedBindPhone>> response) {
                                AppUtil.safeDismiss(progressDialog);
                                if (response.body() != null && response.body().data != null) {
                                    if (response.body().data.need_bind_phone) {
                                        BindPhoneActivity.start(hostActivity, "video_share", false);
                                    } else {
                                        checkBindPhone = false;
                                        dispatchShare();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResponse<CheckNeedBindPhone>> call, Throwable t) {
                                AppUtil.safeDismiss(progressDialog);
                            }
                        });
            } else {
                dispatchShare();
            }
        }
    }

    /**
     * Friend and group targets first need recipients: with none chosen yet they open a picker
     * whose result comes back through onSelectEvent. Otherwise a video already on the server that
     * is being re-edited asks whether to overwrite before submitVideo.
     */
    private void dispatchShare() {
        if (shareChannel.state.equals("16") && EmptyCheckUtil.isEmptyCollection(shareBody.user_ids)) {
            Intent i = new Intent(hostActivity, FriendActivity.class);
            i.putExtra("byUserId", ServerApi.getCurrentUserId());
            i.putExtra("topTitle", getString(R.string.my_friend));
            startActivity(i);
        } else if (shareChannel.state.equals("18")
                && EmptyCheckUtil.isEmptyCollection(shareBody.post_ids)
                && EmptyCheckUtil.isEmptyCollection(shareBody.group_ids)) {
            PostAndGroupActivity.launchShared(hostActivity, true, ServerApi.getCurrentUserId());
        } else {
            if (video.getIdInServer() != null && editingExisting) {
                MessageDialog dialog = new MessageDialog(hostActivity);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentText("是否覆盖原作品？");
                dialog.show();
                dialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        // Overwriting keeps the server id; while the mp4 comes from the local
                        // export the record is marked not uploaded so the new file is sent.
                        editingExisting = false;
                        if (isGenerating) {
                            video.setUploaded(false);
                        }
                        submitVideo();
                        StatSender.reportEventId(10019);
                    }

                    @Override
                    public void onNegative() {
                        // Keeping the old work clears the local id, server id and slide code so a
                        // new record is created; saveDraft then assigns a new slide code.
                        editingExisting = false;
                        video.setId(null);
                        video.setIdInServer(null);
                        video.setSlideCode(null);
                        if (isGenerating) {
                            video.setUploaded(false);
                        }
                        submitVideo();
                        StatSender.reportEventId(10020);
                    }
                });
            } else {
                submitVideo();
            }
        }
    }

    /**
     * Compares the server-side MD5 of file.path under baseDir with the local file's MD5,
     * case-insensitively, accepting when the remote value contains the local one; a remote reply
     * of "server_error" also counts as verified, while a null remote or local hash fails.
     */
    private boolean verifyUpload(UploadFile file, String baseDir) {
        String remoteHash = HttpHelper.getInstance().fetchMd5(baseDir, file.path);
        boolean serverError = false;
        if (remoteHash != null && remoteHash.equals("server_error")) {
            serverError = true;
        }
        String localHash = Md5Util.fileMd5(file.localPath());
        if (serverError || (localHash != null && remoteHash != null && remoteHash.toLowerCase().contains(localHash.toLowerCase()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills in missing track MD5s and stores the rendered audio paths joined with commas, each
     * followed by one, so two tracks give "a,b,".
     */
    private void attachAudioEtags() {
        if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.musicBeanList)) {
            StringBuilder etagBuilder = new StringBuilder();
            for (int i = 0; i < MediaSingleInstance.INSTANCE.musicBeanList.size(); i++) {
                MusicBean audio = MediaSingleInstance.INSTANCE.musicBeanList.get(i);
                if (EmptyCheckUtil.isBlankText(audio.etag)) {
                    audio.etag = Md5Util.fileMd5(audio.musicPath);
                }
                etagBuilder.append(MediaPaths.renderAudioPath(audio.etag));
                etagBuilder.append(",");
            }
            video.setAudio(etagBuilder.toString());
        }
    }

    /**
     * Submits before sharing. A record with a positive server id is pushed again only when
     * isChanged, and otherwise only stored locally; either way uploadAndSave follows. A record
     * without a server id is saved as a draft and goes through uploadCoverAndVideo.
     */
    private void submitVideo() {
        video.template_id = MediaSingleInstance.INSTANCE.templateId;
        progressDialog = AppUtil.showProgressDialog(hostActivity, "正在提交视频...");
        if (video.getIdInServer() != null && video.getIdInServer() > 0) {
            new AsyncTask<String, Void, Integer>() {
                @Override
                protected Integer doInBackground(String... strings) {
                    // A failed push stops here; onPostExecute only dismisses the dialog.
                    if (isChanged()) {
                        saveDraft();
                        boolean success = ServerApi.pushVideo(video);
                        if (success) {
                            uploadAndSave(true);
                        }
                    } else {
                        // Nothing changed: the record is stored locally and uploads run without
                        // saving the slide to the server again.
                        VideoDao.getInstance().createOrUpdate(video);
                        uploadAndSave(false);
                    }
                    return -1;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    AppUtil.safeDismiss(progressDialog);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AsyncTask<String, Void, Integer>() {
                private String message;

                @Override
                protected Integer doInBackground(String... strings) {
                    saveDraft();
                    uploadCoverAndVideo();
                    return -1;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    AppUtil.safeDismiss(progressDialog);
                    if (EmptyCheckUtil.hasText(message)) {
                        ToastUtil.showToast(hostActivity, message);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * True when the tag or cover changed, or when the description differs from originalName.
     */
    private boolean isChanged() {
        return tagChanged || logoChanged || !contentEdit.getText().toString().equals(originalName);
    }

    /**
     * Runs on a pool thread. When the mp4 is not uploaded yet or the cover changed, it uploads the
     * video (if needed) and the cover, verifies each, and after the last verified file saves the
     * slide and prepares the share. An already uploaded record with a server id goes straight to
     * sharing; an uploaded one without a server id is saved as a slide first.
     */
    private void uploadCoverAndVideo() {
        if (!video.getUploaded() || logoChanged) {
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = AppUtil.showProgressDialog(hostActivity, "");
                    }
                    if (!video.getUploaded()) {
                        progressDialog.setMessage("正在上传视频和封面");
                    } else {
                        progressDialog.setMessage("正在上传封面");
                    }
                }
            });
            coverProgress = 0;
            videoProgress = 0;
            final List<UploadFile> uploadFiles = new ArrayList<>();
            uploadedCount = 0;
            // List order matters below: the video, when present, is at index 0 and the cover after
            // it.
            if (!video.getUploaded()) {
                UploadFile videoFile = new UploadFile(MyApplication.getResString(R.string.video), video.getMp4Path(), UploadActivity.FILE_TYPE.sp);
                uploadFiles.add(videoFile);
            }
            UploadFile coverFile = new UploadFile(MyApplication.getResString(R.string.cover_photo), video.getLogoPath(), UploadActivity.FILE_TYPE.fmtp);
            uploadFiles.add(coverFile);
            // The record's storage name is passed as the position argument for these signatures.
            boolean serverOk = ServerApi.requestUploadSignsWithPosition(uploadFiles, video.getStorage());
            if (serverOk) {
                for (final UploadFile file : uploadFiles) {
                    CloudAdapter.INSTANCE.writeFile(file, new CloudAdapter.UploadListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(final int percent) {
                            if (progressDialog == null) {
                                return;
                            }
                            MyApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // With two files, the one at index 0 contributes up to 80
                                    // points and the other up to 20; for example 50 percent and
                                    // 100 percent show 40 + 20 = 60. A single file shows its
                                    // percent directly.
                                    if (uploadFiles.size() > 1) {
                                        if (uploadFiles.indexOf(file) == 0) {
                                            coverProgress = (int) (0.8 * percent);
                                        } else {
                                            videoProgress = (int) (0.2 * percent);
                                        }
                                        progressDialog.setProgress(coverProgress + videoProgress);
                                    } else {
                                        progressDialog.setProgress(percent);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFinish(boolean success) {
                            if (success) {
                                boolean verified = verifyUpload(file, cdnUrl);
                                if (verified) {
                                    uploadedCount++;
                                    // Only when every file has finished and passed verifyUpload is
                                    // the record marked uploaded, stored, saved on the server and
                                    // shared.
                                    if (uploadedCount == uploadFiles.size()) {
                                        video.setUploaded(true);
                                        VideoDao.getInstance().createOrUpdate(video);
                                        try {
                                            boolean serverOk = ServerApi.saveSlide(video);
                                            if (serverOk) {
                                                MyApplication.getMainHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        prepareShare();
                                                    }
                                                });
                                            }
                                        } catch (ServerInterfaceException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    MyApplication.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtil.safeDismiss(progressDialog);
                                            ToastUtil.showToast(hostActivity, "上传失败，请重试");
                                            showRetryUpload();
                                        }
                                    });
                                }
                            } else {
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtil.safeDismiss(progressDialog);
                                        ToastUtil.showToast(hostActivity, "上传失败，请重试");
                                        showRetryUpload();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {

                        }
                    });
                }
                // Dismisses the dialog once the writes have been started; prepareShare shows a new
                // one if needed.
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.safeDismiss(progressDialog);
                    }
                });
            } else {
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.safeDismiss(progressDialog);
                        ToastUtil.showToast(hostActivity, "上传获取签名失败");
                    }
                });
            }
        } else if (video.getIdInServer() != null && video.getIdInServer() > 0) {
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.safeDismiss(progressDialog);
                    prepareShare();
                }
            });
        } else {
            // Uploaded but without a server id, as after a cloud render: the record is stored and
            // saved as a slide; prepareShare runs only when that save reports success.
            video.setUploaded(true);
            VideoDao.getInstance().createOrUpdate(video);
            try {
                boolean serverOk = ServerApi.saveSlide(video);
                if (serverOk) {
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtil.safeDismiss(progressDialog);
                            prepareShare();
                        }
                    });
                }
            } catch (ServerInterfaceException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only shown while the activity is neither finishing nor destroyed; confirming reruns
     * submitVideo from the start.
     */
    private void showRetryUpload() {
        if (hostActivity != null && !(hostActivity.isDestroyed() || hostActivity.isFinishing())) {
            MessageDialog dialog = new MessageDialog(hostActivity);
            dialog.setContentText("上传失败，是否重新上传？");
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    submitVideo();
                }

                @Override
                public void onNegative() {

                }
            });
        }
    }

    /**
     * Upload step for records already on the server; same file list, weighting and verification as
     * uploadCoverAndVideo. When onServer is true the slide is saved again before sharing, and its
     * boolean result is not checked. With nothing to upload it goes straight to prepareShare.
     */
    private void uploadAndSave(final boolean onServer) {
        if (!video.getUploaded() || logoChanged) {
            Analytics.reportStatus(168, (JSONObject) null);
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = AppUtil.showProgressDialog(hostActivity, "");
                    }
                    if (!video.getUploaded()) {
                        progressDialog.setMessage("正在上传视频和封面");
                    } else {
                        progressDialog.setMessage("正在上传封面");
                    }
                }
            });
            coverProgress = 0;
            videoProgress = 0;
            final List<UploadFile> uploadFiles = new ArrayList<>();
            uploadedCount = 0;
            if (!video.getUploaded()) {
                UploadFile videoFile = new UploadFile(MyApplication.getResString(R.string.video), video.getMp4Path(), UploadActivity.FILE_TYPE.sp);
                uploadFiles.add(videoFile);
            }
            UploadFile coverFile = new UploadFile(MyApplication.getResString(R.string.cover_photo), video.getLogoPath(), UploadActivity.FILE_TYPE.fmtp);
            uploadFiles.add(coverFile);
            boolean serverOk = ServerApi.requestUploadSignsWithPosition(uploadFiles, video.getStorage());
            if (serverOk) {
                for (final UploadFile file : uploadFiles) {
                    CloudAdapter.INSTANCE.writeFile(file, new CloudAdapter.UploadListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(final int percent) {
                            if (progressDialog == null) {
                                return;
                            }
                            MyApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (uploadFiles.size() > 1) {
                                        if (uploadFiles.indexOf(file) == 0) {
                                            coverProgress = (int) (0.8 * percent);
                                        } else {
                                            videoProgress = (int) (0.2 * percent);
                                        }
                                        progressDialog.setProgress(coverProgress + videoProgress);
                                    } else {
                                        progressDialog.setProgress(percent);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFinish(boolean success) {
                            if (success) {
                                boolean verified = verifyUpload(file, cdnUrl);
                                if (verified) {
                                    uploadedCount++;
                                    if (uploadedCount == uploadFiles.size()) {
                                        video.setUploaded(true);
                                        VideoDao.getInstance().createOrUpdate(video);
                                        Analytics.reportStatus(169, (JSONObject) null);
                                        if (onServer) {
                                            try {
                                                ServerApi.saveSlide(video);
                                                MyApplication.getMainHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        prepareShare();
                                                    }
                                                });
                                            } catch (ServerInterfaceException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            MyApplication.getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    prepareShare();
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    MyApplication.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtil.safeDismiss(progressDialog);
                                            ToastUtil.showToast(hostActivity, "上传失败，请重试");
                                            showRetryUpload();
                                        }
                                    });
                                }
                            } else {
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtil.safeDismiss(progressDialog);
                                        ToastUtil.showToast(hostActivity, "上传失败，请重试");
                                        showRetryUpload();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {

                        }
                    });
                }
            } else {
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.safeDismiss(progressDialog);
                        ToastUtil.showToast(hostActivity, "上传获取签名失败");
                    }
                });
            }
        } else {
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    prepareShare();
                }
            });
        }
    }

    /**
     * Resets the change baselines so the current state counts as unchanged, then asks the server
     * for the share content on a pool thread. A compressed cover is written beside the original as
     * "_mini.jpg", and the content is tagged with the channel before ShareHelper sends it.
     */
    public void prepareShare() {
        originalName = contentEdit.getText().toString();
        tagChanged = false;
        logoChanged = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage("正在准备分享...");
        } else {
            progressDialog = AppUtil.showProgressDialog(hostActivity, "正在准备分享...");
        }
        new AsyncTask<String, Void, Integer>() {
            private ShareObject shareObject;

            @Override
            protected Integer doInBackground(String... params) {
                shareObject = ServerApi.shareVideo(video.getIdInServer(),
                        shareChannel.state, true, true, true, null, shareBody, null, "new_album");
                if (shareObject != null) {
                    String smallPath = video.getLogoPath() + "_mini.jpg";
                    shareHelper.cacheCompressedImage(video.getLogoPath(), smallPath);
                    shareObject.mini_path = smallPath;
                    shareObject.channel = shareChannel.state;
                    shareObject.share_type = "normal";
                    return 1;
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Recipient lists are cleared whatever the result, so the next friend or group
                // share asks for recipients again.
                shareBody.post_ids = null;
                shareBody.user_ids = null;
                shareBody.group_ids = null;
                AppUtil.safeDismiss(progressDialog);
                if (result == 1) {
                    // Set before sharing so that returning to this screen, or the share callback,
                    // leads back to the studio.
                    returnAfterShare = true;
                    shareHelper.share(shareObject, NewVideoShareActivity.this);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEvent(SelectGroupOrUserPostEvent event) {
        if (EmptyCheckUtil.hasCollectionItems(event.groupIds)) {
            shareBody.group_ids = event.groupIds;
            submitVideo();
        } else if (EmptyCheckUtil.hasCollectionItems(event.postIds)) {
            shareBody.post_ids = event.postIds;
            submitVideo();
        } else if (EmptyCheckUtil.hasCollectionItems(event.userIds)) {
            shareBody.user_ids = event.userIds;
            submitVideo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEvent(BindPhoneSuccessEvent event) {
        checkBindPhone = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 择视讯话题回传
        if (requestCode == 3333 && resultCode == Activity.RESULT_OK) {
            String bundle = data.getStringExtra("topic");
            if (EmptyCheckUtil.hasText(bundle)) {
                Gson gson = new Gson();
                topic = gson.fromJson(bundle, TopicBaseBean.class);
                topicNameText.setText(topic.name);
                topicNameText.setVisibility(View.VISIBLE);
                topicSelectText.setVisibility(View.VISIBLE);
                topicClearBtn.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Unregisters from EventBus, stops polling and removes the foreground listener; the
     * singleton's created video is cleared unless the user abandoned an unfinished generation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        cancelPolling();
        if (!destroyed) {
            MediaSingleInstance.INSTANCE.createdVideo = null;
        }
        ForegroundDetector.getInstance().removeListener(screenListener);
    }


    /**
     * Stores draft state on the record: a slide code when missing, the creation time, the local
     * mp4 path and MD5 while isGenerating, and the audio list. When media are selected, the
     * session is written as a .ser file beside the mp4 path, then DraftFactory is cleared.
     */
    public void saveDraft() {
        if (video.getSlideCode() == null) {
            video.setSlideCode(AppUtil.getUUID());
        }
        video.setCreatedAt(new Date());
        // The cloud path records no local mp4 here; pollVideoState sets the mp4 path from the
        // server instead.
        if (isGenerating && EmptyCheckUtil.hasText(outputPath)) {
            video.setMp4Path(outputPath.substring(AppConfig.rootDir.length()));
            video.setMp4Etag(Md5Util.fileMd5(outputPath));
        }
        attachAudioEtags();
        if (EmptyCheckUtil.hasCollectionItems(MediaSingleInstance.INSTANCE.selectMediaList)) {
            String draftName = video.getMp4Path().replace(".mp4", ".ser");
            String cachePath = AppConfig.rootDir + draftName;
            DraftBean draftBean = new DraftBean();
            draftBean.mediaInfoSingleInstanceToDraft();
            FilmCacheHelper.saveObject(draftBean, cachePath);
        }
        saved = true;
        DraftFactory.clear();

    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Asks the server to drop the temporary render; the reply is not used and a failure only
     * cancels the call.
     */
    private void cancelTempRequest() {
        if (video == null || video.tempId == null) {
            return;
        }
        RetrofitManager.getInstance().getApi().cancelTempVideo(video.tempId). enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                response.body();
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                call.cancel();
            }
        });
    }

    /**
     * Three exit cases: generation unfinished asks before abandoning, a saved and unchanged record
     * goes straight to the studio, and anything else asks whether to keep the work locally.
     */
    private void confirmExit() {
        Analytics.reportStatus(172, (JSONObject) null);
        StatUtils.recordEvent(40018);
        if (!generated) {
            MessageDialog dialog = new MessageDialog(hostActivity);
            dialog.setContentText("作品未生成完成，是否返回工作室？");
            dialog.setLeftText("取消");
            dialog.setRightText("确定");
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // Abandoning cancels an export still running, deletes the partial output,
                    // cancels the server temp and sets destroyed, so onDestroy leaves the
                    // singleton's created video in place.
                    if (cloudTask != null && !generated) {
                        Analytics.reportStatus(178, (JSONObject) null);
                        cloudTask.cancel();
                    }
                    FileUtil.INS.deleteFileOnExsit(outputPath);
                    cancelTempRequest();
                    destroyed = true;
                    finish();
                    StatUtils.recordEvent(40023);
                    StatSender.reportEventId(10012);
                }


                @Override
                public void onNegative() {
                    StatSender.reportEventId(10013);
                    StatUtils.recordEvent(40022);
                }
            });
            dialog.show();
        } else if (saved && !isChanged()) {
            AlbumSessionManager.getInstance().clear();
            ActManager.INS.finishAllBut(MainActivity.class);
            LocalAndDraftActivity.start(hostActivity, false);
            finish();
        } else {
            MessageDialog dialog = new MessageDialog(hostActivity);
            dialog.setContentText("是否保存作品到本地？");
            dialog.setListener(new MessageDialog.ButtonCallback() {

                @Override
                public void onPositive() {
                    // Saving needs a cover. The name falls back to the record's name, then to a
                    // placeholder text, and the draft and record are written on a worker thread
                    // before leaving for the studio.
                    if (EmptyCheckUtil.isBlankText(coverPath)) {
                        ToastUtil.showToast(hostActivity, "请先修改作品封面");
                    } else {
                        StatUtils.recordEvent(40025);
                        progressDialog = AppUtil.showProgressDialog(hostActivity, "正在保存...");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String videoName = contentEdit.getText().toString();
                                if (EmptyCheckUtil.isBlankText(videoName)) {
                                    videoName = video.getName();
                                }
                                if (EmptyCheckUtil.isBlankText(videoName)) {
                                    videoName = "暂无描述";
                                }
                                video.setName(videoName);
                                saveDraft();
                                VideoDao.getInstance().createOrUpdate(video);
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtil.safeDismiss(progressDialog);
                                        AlbumSessionManager.getInstance().clear();
                                        ActManager.INS.finishAllBut(MainActivity.class);
                                        LocalAndDraftActivity.start(hostActivity, false);
                                        NewVideoShareActivity.this.finish();
                                    }
                                });
                            }
                        }).start();
                        StatSender.reportEventId(10015);
                    }
                }

                @Override
                public void onNegative() {
                    // Discarding clears the draft and session and returns to MainActivity without
                    // opening the studio list.
                    DraftFactory.clear();
                    AlbumSessionManager.getInstance().clear();
                    ActManager.INS.finishAllBut(MainActivity.class);
                    finish();
                    StatUtils.recordEvent(40024);
                    StatSender.reportEventId(10014);
                }
            });
            dialog.show();
        }
    }

    public void onDismissed() {

    }

    /**
     * Called from each path that completes a half; it proceeds only once both halves are done, and
     * only once. It resets both halves to 0 for the render phase, prepares the record, and sends
     * the payload built from the cloud request and the remaining media and music. A fail state, a
     * bad response or a network failure falls back to local rendering, and a normal state starts
     * polling.
     */
    private void submitSourceRequest() {
        if (sourceDone && audioDone && !sourceRequestSent) {
            sourceRequestSent = true;
            audioProgress = 0;
            sourceProgress = 0;
            refreshProgress();
            markReadyToShare();
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    progressInfo.setText("生成中");
                }
            });
            SourceUploadRequest request = UploadPayloadBuilder.buildSourceUpload(cloudAskRequest, mediaByEtag, musicByEtag, tempId);
            if (request != null) {
                RetrofitManager.getInstance().getApi().uploadSource(request)
                        .enqueue(new Callback<BaseResponse<SourceUploadRequest.SourceUploadResponse>>() {
                            @Override
                            public void onResponse(Call<BaseResponse<SourceUploadRequest.SourceUploadResponse>> call,
                                    Response<BaseResponse<SourceUploadRequest.SourceUploadResponse>> response) {
                                if (response.body() != null && response.body().state == 200 && response.body().data != null) {
                                    SourceUploadRequest.SourceUploadResponse uploadResponse = response.body().data;
                                    if (EmptyCheckUtil.hasText(uploadResponse.error_msg)) {
                                        ToastUtil.showToast(hostActivity, uploadResponse.error_msg);
                                    }
                                    // The response's temp id replaces the one from cloudAsk, on
                                    // both the field and the record, so polling and cancellation
                                    // use it.
                                    video.tempId = uploadResponse.temp_id;
                                    tempId = uploadResponse.temp_id;
                                    int videoState = uploadResponse.video_state;
                                    if (videoState == SourceUploadRequest.VIDEO_STATE_FAIL) {
                                        prepareVideo();
                                    } else if (videoState == SourceUploadRequest.VIDEO_STATE_NORMAL) {
                                        pollVideoState();
                                    }
                                } else {
                                    prepareVideo();
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResponse<SourceUploadRequest.SourceUploadResponse>> call,
                                    Throwable t) {
                                prepareVideo();
                            }
                        });
            }
        }
    }

    /**
     * Checks the cloud render every 5000 ms, first after 5000 ms, with a blocking call on the
     * timer thread. State 1 adds half the reported progress to progressValue, state 2 falls back
     * to local rendering, and state 3 copies the finished mp4 data onto the record and unlocks
     * sharing. A bad response stops polling and falls back; an IOException only skips that round.
     */
    private void pollVideoState() {
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A poll already running when cancelPolling nulled the timer does nothing.
                if (pollTimer == null) {
                    return;
                }
                Call<BaseResponse<VideoCheckResponse>> call = RetrofitManager.getInstance().getApi().checkVideoState(video.tempId);
                try {
                    Response<BaseResponse<VideoCheckResponse>> response = call.execute();
                    if (response.body() != null && response.body().state == 200 && response.body().data != null && pollTimer != null) {
                        final VideoCheckResponse checkResponse = response.body().data;
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (checkResponse.video_state == 1) {
                                    // For example a reported progress of 80 adds 40 to
                                    // progressValue.
                                    int add = (int) (0.5 * checkResponse.progress);
                                    setProgressValue(progressValue + add);
                                } else if (checkResponse.video_state == 2) {
                                    cancelPolling();
                                    prepareVideo();
                                } else if (checkResponse.video_state == 3) {
                                    AppUtil.safeDismiss(progressDialog);
                                    videoReady = true;
                                    generated = true;
                                    cancelPolling();
                                    maskView.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    progressBox.setVisibility(View.GONE);
                                    coverLabel.setVisibility(View.VISIBLE);
                                    video.setUploaded(true);
                                    video.setDuration(checkResponse.duration);
                                    video.setMp4Path(checkResponse.mp4_path);
                                    video.setMp4Etag(checkResponse.mp4_etag);
                                    video.setMp4Url(checkResponse.mp4_url);
                                    // The output size is copied only when both dimensions are
                                    // non-zero, otherwise the earlier values stay.
                                    if (checkResponse.mp4_width != 0 && checkResponse.mp4_height != 0) {
                                        video.setMp4Width(checkResponse.mp4_width);
                                        video.setMp4Height(checkResponse.mp4_height);
                                    }
                                    video.setRenderer(checkResponse.renderer);
                                    video.cloudVersion = checkResponse.version;
                                    storageType = checkResponse.storage;
                                    video.setStorage(storageType);
                                    // Uploads the cover in the background using the storage name
                                    // the server returned, with no listener, so its result is not
                                    // observed here.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UploadFile file = new UploadFile(MyApplication.getResString(R.string.cover_photo),
                                                    video.getLogoPath(),
                                                    UploadActivity.FILE_TYPE.fmtp);
                                            List<UploadFile> list = new ArrayList<>();
                                            list.add(file);
                                            boolean res = ServerApi.requestUploadSignsWithPosition(list, video.getStorage());
                                            if (res) {
                                                CloudAdapter.INSTANCE.writeFile(file, null);
                                            }
                                        }
                                    }).start();
                                }
                            }
                        });
                    } else {
                        cancelPolling();
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                prepareVideo();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 5000, 5000);
    }

    /**
     * Poll answer handled in pollVideoState: video_state 1 carries progress, 2 means failure and 3
     * means finished with the mp4 fields, storage, renderer and version filled in.
     */
    public static class VideoCheckResponse implements BaseBean {
        public int duration;
        public int video_state;
        public String mp4_path;
        public String mp4_url;
        public String mp4_etag;
        public int mp4_width;
        public int mp4_height;
        public String cdn;
        public String storage;
        public String version;
        public int renderer;
        public int progress;
    }

    /**
     * Nulls the timer after cancelling it so a timer task already running sees the change and
     * stops acting.
     */
    public void cancelPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }
}
