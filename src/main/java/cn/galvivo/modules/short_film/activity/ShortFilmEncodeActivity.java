/*
 * Runs the publish screen for a short film. It first gets the video made, then uploads it and
 * hands it to a share channel. onCreate starts a CloudVideoUploader, which reports through the
 * upload callbacks. Either onVideoReady delivers a video already made in the cloud, or onError
 * falls back to local encoding in CreateVideoService. That service is driven by Messenger messages
 * with what 30000, and its replies come back to encodeHandler as what 30010. Tapping a share item
 * runs handleItemClick, then checkShareCondition, shareToChannel, startUpload, then uploadFiles or
 * uploadAndSubmit, and last shareVideo and ShareHelper. The flow shares the mutable videoRecord
 * and the flags encodeSuccess, shareReady, logoChanged and tagChanged, and upload threads hand UI
 * work back through the main handler.
 */
package cn.galvivo.modules.short_film.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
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

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.SelectGroupOrUserPostEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.activity.NewVideoShareActivity;
import cn.galvivo.modules.album_new.ui.dialog.ShareLimitDialog;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.EventVideoHotTag;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.ui.activity.HotTagSelectActivity;
import cn.galvivo.modules.main.ui.activity.LocalAndDraftActivity;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.short_film.bean.ShortFilmCache;
import cn.galvivo.modules.short_film.event.FinishShortFilmEvent;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.util.CloudLogUtil;
import cn.galvivo.modules.short_film.util.DraftPathUtil;
import cn.galvivo.modules.short_film.util.ShortFilmDraftManager;
import cn.galvivo.modules.topic.activity.SelectTopicActivity;
import cn.galvivo.modules.topic.bean.TopicBaseBean;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.bean.VideoCouldAskResponse;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.TaskInfo;
import cn.galvivo.ui.activity.FriendActivity;
import cn.galvivo.ui.activity.PostAndGroupActivity;
import cn.galvivo.ui.activity.UploadActivity;
import cn.galvivo.ui.activity.hanlder.CloudVideoUploader;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.activity.slide.SelectCoverActivity;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.DeviceProfileUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.service.CreateVideoService;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Takes part in two callback contracts. As the ShareHelper.ShareCallback it receives
 * onShareHandled. As the CloudVideoUploader.UploadCallback it receives onCheckResult, onError,
 * onProgress and onVideoReady.
 */
public class ShortFilmEncodeActivity extends BaseActivity implements View.OnClickListener, ShareHelper.ShareCallback,
        CloudVideoUploader.UploadCallback {
    /**
     * Full-screen overlay that is visible from initViews onward. It is hidden when generation
     * ends, when the cloud video is ready, or when the encode service disconnects.
     */
    private View encodingView;
    private TextView progressText;
    private View cancelButton;

    private ImageView coverImage;
    private TextView editLogoButton;
    private TextView hdTip;
    private Video videoRecord;
    private EditText contentInput;
    private TextView inputCountText;
    private TextView closeAdText;

    /**
     * Starts true and can be overwritten by onCheckResult. It is passed to the encode service as
     * the "hardware" bundle entry.
     */
    private boolean hardware = true;

    /**
     * Filled from the cloud check response. If it is still null when the encode request is built,
     * sendEncodeRequest fills it from DeviceProfileUtil.getEncodeProfile().
     */
    public DeviceProfileUtil.DeviceProfile videoParam;
    private CloudVideoUploader cloudEncoder;
    /**
     * Comes from the "ishd" extra. It selects the 1704x960 or 852x480 defaults in configResolution
     * and toggles the HD tip.
     */
    private boolean hdMode;
    private String videoPath;
    private int bitrate;
    private int videoWidth;
    private int videoHeight;
    private int profileType;
    /**
     * categoryId and tagId stay 0 until a hot-tag event arrives. Tapping the tag text only reopens
     * the selector when both are nonzero.
     */
    private int categoryId;
    private int tagId;
    /**
     * Set by a tag event or by clearing the hot tag, and reset by shareVideo. It is one of the
     * inputs to needsReupload.
     */
    private boolean tagChanged;
    /**
     * Upload storage position from the cloud check or from onVideoReady. createVideoRecord falls
     * back to a default terminal name when it is still null.
     */
    private String storage;
    private int videoDuration;
    /**
     * Guards createVideoRecord, so repeated onError calls start at most one local encode.
     */
    private boolean videoCreated;
    private String tempId;
    /**
     * Base address handed to verifyUploadedFile when the remote MD5 of an uploaded file is
     * fetched.
     */
    private String cdnUrl;
    /**
     * Becomes non-null only in onServiceConnected. queryEncodeProgress and cancelEncode skip
     * sending while it is null.
     */
    private Messenger serviceMessenger;
    private ServiceConnection serviceConnection;
    /**
     * Volatile because the encode-request thread reads it in a loop while the main thread writes
     * it from the ServiceConnection.
     */
    private volatile boolean serviceConnected;

    /**
     * Cover path relative to AppConfig.rootDir. setLogo sets it to null when the file does not
     * exist, and a blank value blocks sharing.
     */
    private String logoPath;
    /**
     * The tapped share item. Its state string is the channel code that is sent to the server and
     * matched against "16" and "18".
     */
    private TaskInfo shareChannel;

    // 分享
    private BaseRecyclerView<TaskInfo, ShareItemAdapter.ShareItemHolder> shareRecycler;
    private ShareHelper shareHelper;
    private LoadingDialog loadingDialog;
    private RequestShareBody shareBody;
    private TextView hotButton;
    private TextView hotTagText;
    private RelativeLayout topicLayout;
    private TextView selectTopicText;
    private TextView topicTagText;
    private ImageView resetTopicButton;
    /**
     * Topic to attach to the video. It is filled from the topic_id fetch or the
     * SelectTopicActivity result, and the reset button sets it back to null.
     */
    private TopicBaseBean topic;
    /**
     * Set true by setLogo whenever a cover file exists, including the first cover from
     * prepareLogo. This means the first upload always includes the cover. shareVideo clears it
     * again.
     */
    private boolean logoChanged = false;

    /**
     * Description captured at the last share. It is null before the first share, so needsReupload
     * reports a change until shareVideo records it.
     */
    private String originalText;
    /**
     * Becomes true once a share object has been built. From then on, back, onRestart and
     * onShareHandled all lead to openLocalDrafts.
     */
    private boolean shareReady = false;
    /**
     * Set by a finished local encode or by onVideoReady. Share items refuse to proceed until it is
     * true, and the exit dialog wording depends on it.
     */
    private boolean encodeSuccess = false;

    private boolean newVideoFlag = false; //是否重新生成
    private boolean overwriteOriginal = false; // 是否是覆盖原作品
    private Video originalVideo; // 原作品

    /**
     * Collects numbered markers (1 to 8), each followed by the slide code and server id at that
     * moment. The text is sent with ServerApi.reportLog when saveSlide throws.
     */
    private StringBuilder logBuilder = new StringBuilder();
    /**
     * Handler whose message 30001 drives the pollSubmitDialog watchdog. onDestroy removes pending
     * 30001 messages to stop the loop.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 30001) {
                pollSubmitDialog();
            }
        }
    };
    private int pollTimeoutCount = 0;

    /**
     * Set only by createDraftVideo, on the cloud-ready path. Together with overwriteOriginal, it
     * makes shareToChannel ask whether to overwrite the original work.
     */
    private boolean replacingVideo = false;

    /**
     * Receives the encode service replies through replyMessenger. Reply what 30010 with arg1 1
     * triggers a progress query. arg1 2 carries a Bundle with progress, success, fail and cancle.
     */
    private Handler encodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 30010) {
                if (msg.arg1 == 1) {
                    queryEncodeProgress();
                } else if (msg.arg1 == 2) {
                    Bundle data = msg.getData();
                    progressText.setText(" " + data.getInt("progress"));
                    encodeSuccess = data.getBoolean("success");
                    boolean fail = data.getBoolean("fail");
                    boolean cancle = data.getBoolean("cancle");
                    if (!encodeSuccess && !fail && !cancle) { //没生成完成，继续轮询
                        // Each progress reply schedules the next query 900 ms later, so only one
                        // query is outstanding at a time. Polling stops as soon as any of the
                        // three end flags is set.
                        encodeHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryEncodeProgress();
                            }
                        }, 900);
                    } else { //生成结束
                        hideEncodingView();

                        if (encodeSuccess) {
                            StatUtils.recordEvent(20249);
                            // On success the encoded file is saved through ShortFilmJSONManager.
                            // The callback repoints videoPath at the saved file. If the JSON
                            // changed while overwriting, it adopts the original work's server id
                            // and slide code so the later upload targets that work.
                            ShortFilmJSONManager.INS.saveVideo(videoRecord, ShortFilmEncodeActivity.this,
                                    new ShortFilmJSONManager.OnSaveListener() {
                                        @Override
                                        public void onSaved(String relativePath, boolean jsonChanged) {
                                            videoPath = AppConfig.rootDir + relativePath;
                                            if (jsonChanged && overwriteOriginal) {
                                                videoRecord.setIdInServer(originalVideo.getIdInServer());
                                                videoRecord.setSlideCode(originalVideo.getSlideCode());
                                                logBuilder.append("  1  " + videoRecord.getSlideCode() +
                                                        "/" + videoRecord.getIdInServer());
                                            } else {
                                                logBuilder.append("  2  " + videoRecord.getSlideCode() +
                                                        "/" + videoRecord.getIdInServer());
                                            }
                                            // Cleared after the first save either way. As a result
                                            // the overwrite question is not asked later on this
                                            // local path.
                                            overwriteOriginal = false;
                                        }
                                    });
                        } else if (fail) {
                            StatUtils.recordEvent(20250);
                            ToastUtil.showToast(ShortFilmEncodeActivity.this, "生成失败");
                        } else if (cancle) {
                            ToastUtil.showToast(ShortFilmEncodeActivity.this, "生成取消");
                        }
                    }
                }
            }

            super.handleMessage(msg);
        }
    };


    /**
     * Combined upload progress. The video contributes up to 80 and the cover up to 20, so video at
     * 50% and cover at 100% show 40 + 20 = 60.
     */
    private int videoUploadPercent;
    private int coverUploadPercent;
    /**
     * Counts files that finished uploading and passed verifyUploadedFile. The slide is submitted
     * when it equals the number of files queued.
     */
    private int uploadedCount;

    /**
     * Wraps encodeHandler, so every reply the encode service sends to replyTo is handled on the
     * thread that created encodeHandler.
     */
    private Messenger replyMessenger = new Messenger(encodeHandler);


    /**
     * Watchdog for the "正在提交视频..." dialog shown by startUpload, run every 2 s. Consecutive ticks
     * with that message increment the counter. On the 31st tick the dialog is dismissed, about 62
     * s after it appeared. Any other state resets the count, and the method always reschedules
     * itself.
     */
    private void pollSubmitDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            if ("正在提交视频...".equals(loadingDialog.getMessage())) {
                pollTimeoutCount += 1;
                if (pollTimeoutCount > 30) {
                    pollTimeoutCount = 0;
                    AppUtil.safeDismiss(loadingDialog);
                }
            } else {
                pollTimeoutCount = 0;
            }
        } else {
            pollTimeoutCount = 0;
        }
        if (pollHandler != null) {
            pollHandler.sendEmptyMessageDelayed(30001, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The "video" extra is the existing work that a new render may replace. overwriteOriginal
        // becomes true only when it has a server id above 0, so a null or 0 id means a new work.
        originalVideo = (Video) getIntent().getSerializableExtra("video");
        if (originalVideo != null && originalVideo.getIdInServer() != null && originalVideo.getIdInServer() > 0) {
            overwriteOriginal = true;
        } else {
            overwriteOriginal = false;
        }

        EventBus.getDefault().register(this);

        hdMode = getIntent().getBooleanExtra("ishd", false);
        // Records the quality in the shared short-film JSON as 20 for HD and 10 otherwise before
        // the MP4 path is read from the same manager.
        ShortFilmJSONManager.INS.getShortFilmJSON().hd = hdMode ? 20 : 10;
        videoPath = AppConfig.rootDir + ShortFilmJSONManager.INS.getVideoMp4Path();

        setContentView(R.layout.activity_short_film_encode);

        // initViews must come after setContentView. configResolution sets defaults before
        // startCloudQuery, so onCheckResult can override them. prepareLogo needs coverImage and
        // editLogoButton from initViews.
        initViews();
        configResolution();
        videoDuration = ShortFilmJSONManager.INS.getVideoDuration();

        AppUtil.keepScreenOn(this);

        startCloudQuery();

        prepareLogo();

        StatUtils.recordEvent(20248);

        // Starts the 2-second watchdog loop, which keeps running until onDestroy removes its
        // messages.
        pollSubmitDialog();
    }

    /**
     * Compresses the first scenario image into the video's logo path, bounded at 852 by 480, then
     * shows it through setLogo. With no images, setLogo uses whatever file already sits at that
     * path, or clears logoPath if there is none.
     */
    private void prepareLogo() {
        List<String> scenarioVistaPathList = ShortFilmJSONManager.INS.getScenariosVistaPathList();
        if (CollectionUtil.hasItems(scenarioVistaPathList)) { //有图片，生成封面图片
            ImageUtil.INS.compressImageWithLength(scenarioVistaPathList.get(0), AppConfig.rootDir + ShortFilmJSONManager.INS.getVideoLogoPath(), 852, 480);
        }
        setLogo(ShortFilmJSONManager.INS.getVideoLogoPath());

    }


    /**
     * Local-encode path, entered from onError. It builds a fresh record with the current
     * resolution, storage, duration and cover, then starts the service encode. newVideoFlag makes
     * fillVideoInfo later take the MP4 path and etag from the local file.
     */
    private void createVideoRecord() {
        if (videoCreated) {
            return;
        }
        newVideoFlag = true;
        videoCreated = true;
        videoRecord = new Video();
        videoRecord.setPublished(true);
        videoRecord.setUploaded(false);
        videoRecord.setRace("video");
        videoRecord.setMp4Width(videoWidth);
        videoRecord.setMp4Height(videoHeight);
        videoRecord.setSlideType(5);
        videoRecord.setRenderer(AppConfig.sessionPort);
        videoRecord.cloudVersion = null;
        videoRecord.tempId = tempId;
        // The cloud check may not have supplied a position. In that case a default terminal name
        // from UploadFile.TERMINAL is used and kept in the field for later uploads.
        if (storage == null) {
            storage = UploadFile.TERMINAL.qiniu.name();
        }
        videoRecord.setStorage(storage);
        videoRecord.setDuration(ShortFilmJSONManager.INS.getVideoDuration());
        videoRecord.setMp4Url(null);
        if (CollectionUtil.hasText(logoPath)) {
            videoRecord.setLogoPath(logoPath);
            videoRecord.setLogoEtag(Md5Util.fileMd5(AppConfig.rootDir + logoPath));
        }

        startEncoding();
    }

    /**
     * 为云端已生成的视频创建本地记录
     */
    public void createDraftVideo() {
        // Marks the cloud path. Unlike createVideoRecord, this does not set videoCreated, storage,
        // duration or MP4 data; onVideoReady fills those right after calling it.
        replacingVideo = true;
        videoRecord = new Video();
        videoRecord.setPublished(true);
        videoRecord.setUploaded(false);
        videoRecord.setRace("video");
        videoRecord.setMp4Width(videoWidth);
        videoRecord.setMp4Height(videoHeight);
        videoRecord.setSlideType(5);
        videoRecord.setRenderer(AppConfig.sessionPort);

        if (CollectionUtil.hasText(logoPath)) {
            videoRecord.setLogoPath(logoPath);
            videoRecord.setLogoEtag(Md5Util.fileMd5(AppConfig.rootDir + logoPath));
        }

        StatUtils.recordEvent(20249);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation logic as the top-bar back button.
        handleExit();
    }

    private void initViews() {
        encodingView = findViewById(R.id.encoding_view);
        encodingView.setVisibility(View.VISIBLE);
        progressText = (TextView) findViewById(R.id.tv_progress);
        cancelButton = findViewById(R.id.cancel_encoding_btn);
        cancelButton.setOnClickListener(this);
        encodingView.setOnClickListener(this);

        topicLayout = (RelativeLayout) findViewById(R.id.rl_topic);
        topicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShortFilmEncodeActivity.this, SelectTopicActivity.class);
                intent.putExtra("type", "video");
                startActivityForResult(intent, 3333);
            }
        });

        // The topic row shows only for a positive topic_id; the default is -1. The topic is
        // fetched asynchronously, and the row is hidden again if the reply is not state 200 with
        // data or the call fails.
        int topicId = getIntent().getIntExtra("topic_id", -1);
        if (topicId <= 0) {
            topicLayout.setVisibility(View.GONE);
        } else {
            topicLayout.setVisibility(View.VISIBLE);
            RetrofitManager.getInstance().getApi().getTopicInfo(topicId).enqueue(new Callback<BaseResponse<TopicBaseBean>>() {
                @Override
                public void onResponse(Call<BaseResponse<TopicBaseBean>> call, Response<BaseResponse<TopicBaseBean>> response) {
                    if (response.body() != null && response.body().state == 200
                            && response.body().data != null) {
                        topic = response.body().data;
                        resetTopicButton.setVisibility(View.VISIBLE);
                        selectTopicText.setVisibility(View.VISIBLE);
                        topicTagText.setVisibility(View.VISIBLE);
                        topicTagText.setText(topic.name);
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
        selectTopicText = (TextView) findViewById(R.id.tv_select_topic);
        topicTagText = (TextView) findViewById(R.id.tv_topic_tag);
        resetTopicButton = (ImageView) findViewById(R.id.iv_reset_topic);
        resetTopicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topic = null;
                resetTopicButton.setVisibility(View.INVISIBLE);
                topicTagText.setVisibility(View.INVISIBLE);
            }
        });

        // On first creation the fetch above has not returned yet, so topic is still null here and
        // the reset button and tag start invisible. The async callback makes them visible later.
        if (null == topic) {
            resetTopicButton.setVisibility(View.INVISIBLE);
            topicTagText.setVisibility(View.INVISIBLE);
        } else {
            resetTopicButton.setVisibility(View.VISIBLE);
            selectTopicText.setVisibility(View.VISIBLE);
            topicTagText.setVisibility(View.VISIBLE);
            topicTagText.setText(topic.name);
        }

        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);

        coverImage = (ImageView) findViewById(R.id.video_image);
        editLogoButton = (TextView) findViewById(R.id.edit_logo);
        hdTip = (TextView) findViewById(R.id.tv_hd_tip);
        if (hdMode) {
            hdTip.setVisibility(View.VISIBLE);
        } else {
            hdTip.setVisibility(View.GONE);
        }
        editLogoButton.setOnClickListener(this);
        editLogoButton.setVisibility(View.VISIBLE);
        contentInput = (EditText) findViewById(R.id.edit_content);
        contentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(20253);
            }
        });
        contentInput.addTextChangedListener(new TextWatcher() {
            @Override //编辑框的内容发生改变之前的回调方法
            public void beforeTextChanged(CharSequence chars, int start, int before, int count) {

            }

            @Override //编辑框的内容正在发生改变时的回调方法 >>用户正在输入
            public void onTextChanged(CharSequence chars, int start, int before, int count) {

            }

            @Override //编辑框的内容改变以后,用户没有继续输入时 的回调方法
            public void afterTextChanged(Editable s) {
                int number = s.length();
                inputCountText.setText(number + "/60");
            }
        });
        // Assigned before the prefix setText further down, because that setText fires
        // afterTextChanged, which writes to this view.
        inputCountText = (TextView) findViewById(R.id.input_count);

        hotButton = (TextView) findViewById(R.id.tv_hot);
        hotButton.setOnClickListener(this);

        hotTagText = (TextView) findViewById(R.id.tv_hot_tag);
        hotTagText.setOnClickListener(this);

        closeAdText = (TextView) findViewById(R.id.tv_close_ad);
        closeAdText.setOnClickListener(this);
        User user = ServerApi.getCurrentUser();
        if (user != null && !user.getVip().equals("0")) {
            closeAdText.setText("已享受会员去广告特权");
        }


        initShareList();

        shareHelper = new ShareHelper(ShortFilmEncodeActivity.this);

        // A description prefix left in MediaSingleInstance is used once. It is copied into the
        // input with the cursor at the end, then cleared so a later screen does not pick it up
        // again.
        if (CollectionUtil.hasText(MediaSingleInstance.INSTANCE.prefix)) {
            contentInput.setText(MediaSingleInstance.INSTANCE.prefix);
            contentInput.setSelection(contentInput.getText().length());
            MediaSingleInstance.INSTANCE.prefix = "";
        }
    }

    private void hideEncodingView() {
        encodingView.setVisibility(View.GONE);
    }


    private void startCloudQuery() {
        // The uploader reports back through onCheckResult, onProgress, onVideoReady or onError.
        // onError is the point where local encoding begins.
        CloudLogUtil.INSTANCE.writeLine("开始询问云端生成");
        cloudEncoder = new CloudVideoUploader();
        cloudEncoder.setCallback(this);
        cloudEncoder.start();
    }

    /**
     * Sets the defaults: 1704x960 at 2,000,000 for HD, otherwise 852x480 at 1,000,000. profileType
     * is 1 on API 23 and above, 0 below. onCheckResult may later replace any of these.
     */
    private void configResolution() {
        profileType = 0;
        if (hdMode) {
            videoWidth = 1704;
            videoHeight = 960;
            bitrate = 2000000;
        } else {
            bitrate = 1000000;
            videoWidth = 852;
            videoHeight = 480;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            profileType = 1;
        }
    }

    /**
     * Stores the path and, if a record exists, its logo path and MD5 etag. The image is decoded
     * into the cover view only if the file exists; otherwise logoPath is nulled. For example, a
     * missing file leaves "设置封面" on the button and logoChanged untouched.
     */
    private void setLogo(String logo) {
        logoPath = logo;
        if (CollectionUtil.hasText(logoPath) && this.videoRecord != null) {
            this.videoRecord.setLogoPath(logoPath);
            this.videoRecord.setLogoEtag(Md5Util.fileMd5(AppConfig.rootDir + logoPath));
        }
        if (new File(AppConfig.rootDir + logoPath).exists()) {
            coverImage.setImageBitmap(BitmapFactory.decodeFile(AppConfig.rootDir + logoPath));
        } else {
            logoPath = null;
        }
        if (EmptyCheckUtil.hasText(logoPath)) {
            editLogoButton.setText("修改封面");
            logoChanged = true;
        } else {
            editLogoButton.setText("设置封面");
        }
    }

    /**
     * Builds the eight share channels. Each TaskInfo is made from a label, a drawable and a
     * channel code, which bindItem reads back as id, size and state. A 4-column grid lays them out
     * in two rows with 11 dp above and below each item.
     */
    private void initShareList() {
        shareBody = new RequestShareBody();

        List<TaskInfo> shareItems = new ArrayList<>();
        shareItems.add(new TaskInfo("微信", R.drawable.selector_share_wechat, "2"));
        shareItems.add(new TaskInfo("朋友圈", R.drawable.selector_share_wexin_fri, "1"));
        shareItems.add(new TaskInfo("QQ", R.drawable.selector_share_qq, "6"));
        shareItems.add(new TaskInfo("空间", R.drawable.selector_share_qzone, "7"));
        shareItems.add(new TaskInfo("微博", R.drawable.selector_share_weibo, "4"));
        shareItems.add(new TaskInfo("彩友圈", R.drawable.selector_share_caiyouquan, "15"));
        shareItems.add(new TaskInfo("彩友", R.drawable.selector_share_caiyou, "16"));
        shareItems.add(new TaskInfo("群组", R.drawable.selector_share_craw, "18"));
        shareRecycler = (BaseRecyclerView) findViewById(R.id.share_recycler);
        shareRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        shareRecycler.setUnifyListener(new ShareItemAdapter());
        shareRecycler.getItemAdapter().setItems(shareItems);
        shareRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = outRect.bottom = AppUtil.dp2px(11f);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SelectCoverActivity leaves its result at the video logo path. It is copied to a new
        // UUID-named file under photos so each chosen cover gets its own path before setLogo
        // applies it. A failed copy leaves the old cover.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            String coverPath = AppConfig.rootDir + ShortFilmJSONManager.INS.getVideoLogoPath();
            if (new File(coverPath).exists()) {
                String targetLogoPath = "photos/" + AppConfig.userImageDir + "/" + AppUtil.getUUID() + ".jpg";
                if (FileUtil.INS.copyFile(coverPath, AppConfig.rootDir + targetLogoPath)) {
                    setLogo(targetLogoPath);
                }
            }
        }

        // The topic comes back as JSON and is parsed with Gson. An empty string leaves the current
        // topic unchanged.
        if (requestCode == 3333 && resultCode == RESULT_OK) {
            String strTopic = data.getStringExtra("topic");
            if (EmptyCheckUtil.hasText(strTopic)) {
                topic = new Gson().fromJson(strTopic, TopicBaseBean.class);
                topicTagText.setText(topic.name);
                topicTagText.setVisibility(View.VISIBLE);
                selectTopicText.setVisibility(View.VISIBLE);
                resetTopicButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pollHandler.removeMessages(30001);
        EventBus.getDefault().unregister(this);
        // Sends the cancel message to a connected encode service and cancels any cloud upload
        // still running.
        cancelEncode();
        // Before it connects, the encode thread still waits on the connection, so the binding is
        // released only once connected.
        if (serviceConnected) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Applies the cloud check. Bitrate and size replace the defaults only when positive. Profile
     * type, hardware flag, temp id and CDN base are copied as given. A null response keeps every
     * default.
     */
    @Override
    public void onCheckResult(VideoCouldAskResponse response) {
        if (response != null) {
            videoParam = response.video_param;
            storage = response.position;
            if (response.bit_rate > 0) {
                bitrate = response.bit_rate;
            }
            if (response.width_pixel > 0) {
                videoWidth = response.width_pixel;
            }
            if (response.height_pixel > 0) {
                videoHeight = response.height_pixel;
            }
            profileType = response.profile_type;
            hardware = response.hardware;
            tempId = response.temp_id;
            cdnUrl = response.cdn_url;
        }
    }

    @Override
    public void onError() {
        // The cloud cannot supply the video, so it is encoded locally. The videoCreated guard
        // inside makes a second call a no-op.
        createVideoRecord();
    }

    @Override
    public void onProgress(final int progress) {
        // Progress may arrive off the main thread, so the text update is posted to the main
        // handler.
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                progressText.setText("" + progress);
            }
        });
    }

    @Override
    public void onVideoReady(NewVideoShareActivity.VideoCheckResponse response, String tempId) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                hideEncodingView();
            }
        });

        createDraftVideo();
        encodeSuccess = true;
        videoRecord.setUploaded(true);
        videoRecord.setDuration(response.duration);
        String jsonPath = response.mp4_path.replace(".mp4", ".json");
        ShortFilmCache shortFilmCache = ShortFilmJSONManager.INS.getCurrentShortFilmCache();
        shortFilmCache.videoUUID = ShortFilmJSONManager.INS.getSlideCode();
        ShortFilmDraftManager.getInstance().saveDraftTo(shortFilmCache, DraftPathUtil.toAbsolutePath(jsonPath));
        videoRecord.setMp4Path(response.mp4_path);
        videoRecord.setMp4Etag(response.mp4_etag);
        videoRecord.setMp4Url(response.mp4_url);
        videoRecord.tempId = tempId;
        // Dimensions are taken from the response only when both are nonzero, otherwise the
        // requested size is kept.
        if (response.mp4_width != 0 && response.mp4_height != 0) {
            videoRecord.setMp4Width(response.mp4_width);
            videoRecord.setMp4Height(response.mp4_height);
        }
        videoRecord.setRenderer(response.renderer);
        videoRecord.setConfigPath(ShortFilmJSONManager.INS.getNoPrefixPath(jsonPath));

        videoRecord.cloudVersion = response.version;
        storage = response.storage;
        videoRecord.setStorage(storage);

        // Uploads the cover in the background with no listener. It needs upload signatures for the
        // record's storage first and is skipped if they cannot be obtained.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UploadFile up = new UploadFile(MyApplication.getAppString(R.string.cover_photo),
                        videoRecord.getLogoPath(), UploadActivity.FILE_TYPE.fmtp);
                List<UploadFile> ups = new ArrayList<>();
                ups.add(up);

                boolean done = ServerApi.requestUploadSignsWithPosition(ups, videoRecord.getStorage());
                if (done) {
                    CloudAdapter.INSTANCE.writeFile(up, null);
                }
            }
        }).start();
    }

    /**
     * Binding starts asynchronously, so the request thread started next waits for
     * onServiceConnected before it sends.
     */
    private void startEncoding() {
        bindEncodeService();
        sendEncodeRequest();
    }

    /**
     * Runs off the main thread. It waits until the service is connected, then sends what 30000
     * with arg1 1. The bundle carries path, HD flag, hardware flag, bitrate, size, profile type
     * and the three backends. The config JSON is written to a file under rootDir named by the
     * current milliseconds, and its path is passed as "config".
     */
    private void sendEncodeRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serviceConnected) {
                }
                Message msg = new Message();
                msg.what = 30000;
                msg.arg1 = 1;

                if (videoParam == null) {
                    videoParam = DeviceProfileUtil.getEncodeProfile();
                }
                Bundle encodeArgs = new Bundle();
                encodeArgs.putString("videoPath", videoPath);
                encodeArgs.putBoolean("hd", hdMode);
                encodeArgs.putBoolean("hardware", hardware);
                encodeArgs.putInt("bitrate", bitrate);
                encodeArgs.putInt("width", videoWidth);
                encodeArgs.putInt("height", videoHeight);
                encodeArgs.putInt("profiletype", profileType);
                encodeArgs.putString("BackgroundDecode", videoParam.encodeBackend);
                encodeArgs.putString("ForegroundDecode", videoParam.decodeBackend);
                encodeArgs.putString("UserDecode", videoParam.renderBackend);

                String configPath = AppConfig.rootDir + System.currentTimeMillis();
                String data = ShortFilmJSONManager.INS.getConfig();
                FileUtil.INS.writeString2File(new File(configPath), data);
                encodeArgs.putString("config", configPath);
                msg.setData(encodeArgs);
                CloudLogUtil.INSTANCE.writeLine("短片编码bundle " + encodeArgs.toString());
                CloudLogUtil.INSTANCE.writeLine("短片编码的Config" + data);

                // replyTo routes the service's progress and result messages to encodeHandler.
                msg.replyTo = replyMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends what 30000 with arg1 2 to ask for progress. The answer arrives in encodeHandler as
     * arg1 2. Nothing is sent before the service connects.
     */
    private void queryEncodeProgress() {
        Message message = new Message();
        message.what = 30000;
        message.arg1 = 2;
        message.replyTo = replyMessenger;
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends what 30000 with arg1 3 to a connected service and also cancels the cloud uploader. It
     * is called from the cancel dialog and again from onDestroy.
     */
    private void cancelEncode() {
        Message message = new Message();
        message.what = 30000;
        message.arg1 = 3;
        message.replyTo = replyMessenger;
        if (serviceMessenger != null) {
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (cloudEncoder != null) {
            cloudEncoder.cancelUpload();
        }
    }

    /**
     * Removes the stored draft found with 4396 and the current slide code from
     * ShortFilmJSONManager, if one exists.
     */
    private void deleteDraft() {
        Draft draft = DraftDao.getInstance().findByCode(4396,
                ShortFilmJSONManager.INS.getSlideCode());
        if (draft != null) {
            DraftDao.getInstance().delete(draft);
        }
    }

    private void bindEncodeService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The messenger is assigned before the volatile flag is set. The waiting request
                // thread therefore sees a non-null messenger once it sees the flag.
                serviceMessenger = new Messenger(service);
                serviceConnected = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A lost service ends generation. Both fields are reset and the overlay is
                // replaced by a failure toast on the main thread.
                serviceMessenger = null;
                serviceConnected = false;
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        hideEncodingView();
                        ToastUtil.showToast(ShortFilmEncodeActivity.this, "生成失败");
                    }
                });
            }
        };
        Intent service = new Intent(this, CreateVideoService.class);
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Builds the intent with the extras that onCreate and initViews read: "ishd", "video" and
     * "topic_id".
     */
    public static void start(Context context, boolean hd, Video video, int topicId) {
        Intent starter = new Intent(context, ShortFilmEncodeActivity.class);
        starter.putExtra("ishd", hd);
        starter.putExtra("video", video);
        starter.putExtra("topic_id", topicId);
        context.startActivity(starter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void videoTagEvent(EventVideoHotTag eventVideoTag) {
        hotTagText.setVisibility(View.VISIBLE);
        hotButton.setSelected(true);
        String text = null;
        if (eventVideoTag.cateGory != null) {
            categoryId = eventVideoTag.cateGory.category_id;
            text = eventVideoTag.cateGory.category_title;
        }
        if (eventVideoTag.tag != null) {
            tagChanged = true;
            tagId = eventVideoTag.tag.tag_id;
            text = text + " | " + eventVideoTag.tag.tag_title;
            if (videoRecord != null) {
                videoRecord.videoTagId = String.valueOf(tagId);
                videoRecord.videoTagText = text;
            }
        }
        hotTagText.setText(text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        closeAdText.setText("已享受会员去广告特权");
    }

    /**
     * Result of the friend or post/group pickers that shareToChannel opens. Only the first
     * non-empty list is used, in the order groups, posts, users, and it goes straight into
     * startUpload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEvent(SelectGroupOrUserPostEvent event) {
        if (EmptyCheckUtil.hasCollectionItems(event.groupIds)) {
            shareBody.group_ids = event.groupIds;
            startUpload();
        } else if (EmptyCheckUtil.hasCollectionItems(event.postIds)) {
            shareBody.post_ids = event.postIds;
            startUpload();
        } else if (EmptyCheckUtil.hasCollectionItems(event.userIds)) {
            shareBody.user_ids = event.userIds;
            startUpload();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_logo: {
                startActivityForResult(new Intent(this, SelectCoverActivity.class), 1001);
                StatUtils.recordEvent(20252);
            }
            break;
            case R.id.topBarLeftBtn: {
                handleExit();
            }
            break;
            // When a tag is shown, tapping hides it and marks tagChanged without clearing
            // categoryId or tagId. Otherwise it opens the hot-tag selector for "film".
            case R.id.tv_hot: {
                if (hotButton.isSelected()) {
                    hotTagText.setVisibility(View.GONE);
                    hotButton.setSelected(false);
                    tagChanged = true;
                } else {
                    HotTagSelectActivity.startWithPlace(this, "film");
                    StatUtils.recordEvent(20234);
                }
            }
            break;
            case R.id.tv_hot_tag: {
                if (categoryId != 0 && tagId != 0) {
                    HotTagSelectActivity.start(this, "film", categoryId, tagId);
                }
            }
            break;
            case R.id.cancel_encoding_btn: {
                // Confirming cancels the encode or cloud upload and closes the screen. Dismissing
                // only records a statistic.
                MessageDialog dialog = new MessageDialog(activity);
                dialog.setContentText("作品未生成完成，是否返回工作室？");
                dialog.setLeftText("取消");
                dialog.setRightText("确定");
                dialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        cancelEncode();
                        finish();
                        StatUtils.recordEvent(20254);
                    }

                    @Override
                    public void onNegative() {
                        StatUtils.recordEvent(20255);
                    }
                });
                dialog.show();
                StatUtils.recordEvent(20251);
            }
            break;
            case R.id.tv_close_ad: {
                if (ServerApi.isLoggedIn()) {
                    VipCenterActivity.start(this, "share");
                } else {
                    RegisterAndLoginActivity.start10(this, true, false);
                }
                StatUtils.recordEvent(20232);
            }
            break;
        }

    }

    /**
     * Gives the record a UUID slide code if it has none, then sets name and creation time. The MP4
     * path is taken from the local file only on the local-encode path: a videoPath of rootDir +
     * "v/a.mp4" is stored as "v/a.mp4" with its MD5 as etag.
     */
    public void fillVideoInfo() {
        if (videoRecord.getSlideCode() == null) {
            videoRecord.setSlideCode(AppUtil.getUUID());
            logBuilder.append("  3  " + videoRecord.getSlideCode() + "/" + videoRecord.getIdInServer());
        } else {
            logBuilder.append("  4  " + videoRecord.getSlideCode() + "/" + videoRecord.getIdInServer());
        }
        videoRecord.setName(contentInput.getText().toString());
        videoRecord.setCreatedAt(new Date());
        if (newVideoFlag && EmptyCheckUtil.hasText(videoPath)) {
            videoRecord.setMp4Path(videoPath.substring(AppConfig.rootDir.length()));
            videoRecord.setMp4Etag(Md5Util.fileMd5(videoPath));
        }
    }

    /**
     * Three outcomes. After a share was prepared it closes the flow via FinishShortFilmEvent. With
     * no record yet it just finishes. Otherwise it asks for confirmation, whose wording depends on
     * encodeSuccess.
     */
    private void handleExit() {
        StatUtils.recordEvent(20251);
        if (shareReady) {
            EventBus.getDefault().post(new FinishShortFilmEvent(""));
            finish();
        } else if (videoRecord == null) {
            finish();
        } else {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setContentText(encodeSuccess ? "确认放弃发布吗？" : "作品未生成完成，是否返回到工作室？");
            dialog.setLeftText("取消");
            dialog.setRightText("确定");
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    if (CollectionUtil.isBlank(videoRecord.getLogoPath()) && !new File(AppConfig.rootDir + videoRecord.getLogoPath()).exists()) {
                        ToastUtil.showToast(ShortFilmEncodeActivity.this, "请选择封面图片");
                    } else {
                        StatUtils.recordEvent(encodeSuccess ? 20256 : 20254);
                        // Giving up after a successful encode still keeps the work: the record is
                        // saved locally, the draft removed and the local drafts list opened.
                        if (encodeSuccess) {
                            videoRecord.setName(contentInput.getText().toString());
                            fillVideoInfo();
                            VideoDao.getInstance().createOrUpdate(videoRecord);
                            deleteDraft();
                            openLocalDrafts();
                        } else {
                            finish();
                        }
                    }
                }

                @Override
                public void onNegative() {
                    if (encodeSuccess) {
                        StatUtils.recordEvent(20257);
                    } else {
                        StatUtils.recordEvent(20255);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Logged-out users are sent to login and the share does not continue. shareChannel must
     * already be set by handleItemClick.
     */
    private void checkShareCondition() {
        if (ServerApi.isLoggedIn()) {
            shareToChannel();

            HashMap<String, String> params = new HashMap<>();
            params.put("channel", shareChannel.state);
            StatUtils.recordEventWithParams(20258, params);
        } else {
            RegisterAndLoginActivity.start10(this, true, false);
        }
    }

    /**
     * Channel "16" with no users chosen opens the friend list. Channel "18" with no posts or
     * groups opens the post/group picker. The picker's selection returns through onSelectEvent,
     * which calls startUpload. Other channels, or a second pass with recipients set, go on to
     * upload.
     */
    private void shareToChannel() {
        if (shareChannel.state.equals("16") && EmptyCheckUtil.isEmptyCollection(shareBody.user_ids)) {
            Intent intent = new Intent(activity, FriendActivity.class);
            intent.putExtra("byUserId", ServerApi.getCurrentUserId());
            intent.putExtra("topTitle", getString(R.string.my_friend));
            startActivity(intent);
        } else if (shareChannel.state.equals("18")
                && EmptyCheckUtil.isEmptyCollection(shareBody.post_ids)
                && EmptyCheckUtil.isEmptyCollection(shareBody.group_ids)) {
            PostAndGroupActivity.launchShared(activity, true, ServerApi.getCurrentUserId());
        } else if (replacingVideo && overwriteOriginal) {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setContentText("是否覆盖原作品？");
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    overwriteOriginal = false;
                    videoRecord.setIdInServer(originalVideo.getIdInServer());
                    videoRecord.setSlideCode(originalVideo.getSlideCode());
                    logBuilder.append("  5  " + videoRecord.getSlideCode() +
                            "/" + videoRecord.getIdInServer());
                    List<Video> videos = VideoDao.getInstance().findByCode(String.valueOf(originalVideo.getSlideCode()));
                    if (CollectionUtil.hasItems(videos)) {
                        Video video = videos.get(0);
                        VideoDao.getInstance().delete(video);
                    }
                    startUpload();
                }

                @Override
                public void onNegative() {
                    overwriteOriginal = false;
                    startUpload();
                }
            });
        } else {
            startUpload();
        }
    }

    /**
     * Shows the submit dialog that pollSubmitDialog watches, then works on a background thread. A
     * record that already has a server id is re-synced only when needsReupload says something
     * changed. Otherwise it is stored locally and passed to uploadAndSubmit(false). A record
     * without an id gets filled in and sent through uploadFiles.
     */
    private void startUpload() {
        AppUtil.safeDismiss(loadingDialog);
        loadingDialog = AppUtil.showProgressDialog(activity, "正在提交视频...");

        // 云端已有记录
        if (videoRecord.getIdInServer() != null && videoRecord.getIdInServer() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (needsReupload()) {
                        fillVideoInfo();
                        boolean isSuccess = ServerApi.syncSlideId(videoRecord);
                        if (isSuccess) {
                            // syncSlideId must succeed before files are uploaded and the slide
                            // saved. On failure only the loading dialog is dismissed.
                            uploadAndSubmit(true);
                        }
                    } else {
                        VideoDao.getInstance().createOrUpdate(videoRecord);
                        deleteDraft();
                        uploadAndSubmit(false);
                    }
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtil.safeDismiss(loadingDialog);
                        }
                    });
                }
            }).start();
        } else { // 上传封面和原视频
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fillVideoInfo();
                    uploadFiles();
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtil.safeDismiss(loadingDialog);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 标签、封面或描述是否有改动
     */
    private boolean needsReupload() {
        // Before the first share originalText is null, so an empty description "" still counts as
        // changed. After shareVideo records the text, only a new edit, tag change or cover change
        // returns true.
        return tagChanged || logoChanged
                || !contentInput.getText().toString().equals(originalText);
    }

    /**
     * Runs on a background thread. An uploaded video with an unchanged cover is shared straight
     * away. Otherwise the video, when not yet uploaded, is queued first and the cover last, so
     * index 0 is the video whenever two files are queued. Every file must finish and pass MD5
     * verification before the record is marked uploaded, saved and submitted with saveSlide.
     */
    private void uploadFiles() {
        if (videoRecord.getUploaded() && !logoChanged) {
            // 已上传且封面未改动，直接分享
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.safeDismiss(loadingDialog);
                    shareVideo();
                }
            });
            return;
        } else {
            // 上传视频及封面
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.safeDismiss(loadingDialog);
                    loadingDialog = AppUtil.showProgressDialog(activity, "");
                    if (!videoRecord.getUploaded()) {
                        loadingDialog.setMessage("正在上传视频和封面");
                    } else {
                        loadingDialog.setMessage("正在上传封面");
                    }
                }
            });
        }

        videoUploadPercent = 0;
        coverUploadPercent = 0;
        final List<UploadFile> uploadFiles = new ArrayList<>();
        uploadedCount = 0;
        if (!videoRecord.getUploaded()) {
            UploadFile uploadFile = new UploadFile(MyApplication.getAppString(R.string.video),
                    videoRecord.getMp4Path(), UploadActivity.FILE_TYPE.sp);
            uploadFiles.add(uploadFile);
        }
        UploadFile cover = new UploadFile(MyApplication.getAppString(R.string.cover_photo),
                videoRecord.getLogoPath(), UploadActivity.FILE_TYPE.fmtp);
        uploadFiles.add(cover);

        // One signature request covers all queued files for the record's storage. If it fails, no
        // upload starts and a toast reports it.
        boolean done = ServerApi.requestUploadSignsWithPosition(uploadFiles, videoRecord.getStorage());
        if (done) {
            for (final UploadFile up : uploadFiles) {
                CloudAdapter.INSTANCE.writeFile(up, new CloudAdapter.UploadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(final int percent) {
                        if (loadingDialog == null) {
                            return;
                        }
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // With two files the bar mixes 80% video and 20% cover. A lone
                                // file, the cover when the video is already uploaded, reports its
                                // own percent directly.
                                if (uploadFiles.size() > 1) {
                                    if (uploadFiles.indexOf(up) == 0) {
                                        videoUploadPercent = (int) (percent * 0.8);
                                    } else {
                                        coverUploadPercent = (int) (percent * 0.2);
                                    }
                                    loadingDialog.setProgress(videoUploadPercent + coverUploadPercent);
                                } else {
                                    loadingDialog.setProgress(percent);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                    }

                    @Override
                    public void onFinish(boolean isSuccess) {
                        if (isSuccess) {
                            // A finished transfer counts only after its remote MD5 matches. A
                            // mismatch dismisses the dialog and offers a full retry.
                            boolean verify = verifyUploadedFile(up, cdnUrl);
                            if (verify) {
                                uploadedCount += 1;
                                if (uploadedCount == uploadFiles.size()) {
                                    //开始提交信息
                                    videoRecord.setUploaded(true);
                                    VideoDao.getInstance().createOrUpdate(videoRecord);
                                    deleteDraft();
                                    try {
                                        logBuilder.append("  7  " + videoRecord.getSlideCode() +
                                                "/" + videoRecord.getIdInServer());
                                        boolean success = ServerApi.saveSlide((Slide) videoRecord);
                                        if (success) {
                                            MyApplication.getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    shareVideo();
                                                }
                                            });
                                        } else {
                                            toastOnUi("提交视频失败");
                                        }
                                    } catch (ServerInterfaceException e) {
                                        e.printStackTrace();
                                        toastOnUi(e.getMsg());
                                        ServerApi.reportLog("ytzandroidcodeyicunzai", logBuilder.toString() + e.getMsg());
                                    }
                                }
                            } else {
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtil.safeDismiss(loadingDialog);
                                        ToastUtil.showToast(activity, "上传失败，请重试");
                                        showRetryUploadDialog();
                                    }
                                });
                            }
                        } else {
                            MyApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtil.safeDismiss(loadingDialog);
                                    ToastUtil.showToast(activity, "上传失败，请重试");
                                    showRetryUploadDialog();
                                }
                            });
                        }
                    }
                });
            }
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.safeDismiss(loadingDialog);
                }
            });
        } else {
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.safeDismiss(loadingDialog);
                    ToastUtil.showToast(activity, "上传获取签名失败");
                }
            });
        }
    }

    /**
     * Lets background upload callbacks show a toast on the main thread.
     */
    private void toastOnUi(final String msg) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(getApplicationContext(), msg);
            }
        });
    }

    /**
     * Skipped when the activity is gone. Retrying restarts the whole startUpload flow, including
     * the server-id branch choice.
     */
    private void showRetryUploadDialog() {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setContentText("上传失败，是否重新上传？");
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                startUpload();
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * Fetches the remote MD5 for the file path from the CDN base. The marker "server_error" is
     * accepted as verified. Otherwise the check passes only if both hashes exist and the
     * lowercased remote value contains the lowercased local one, so "ABC1" matches local "abc1".
     */
    private boolean verifyUploadedFile(UploadFile file, String cdnUrl) {
        String path = file.path;
        String md5 = HttpHelper.getInstance().fetchMd5(cdnUrl, path);
        if (md5 != null && md5.equals("server_error")) {
            return true;
        }
        String localMd5 = Md5Util.fileMd5(file.localPath());
        return localMd5 != null && md5 != null && md5.toLowerCase().contains(localMd5.toLowerCase());
    }

    /**
     * Same upload and verification steps as uploadFiles, for records that already have a server
     * id. With record true the slide is saved again before sharing. With record false the files
     * are uploaded and the video shared without calling saveSlide.
     */
    private void uploadAndSubmit(final boolean record) {
        if (videoRecord.getUploaded() && !logoChanged) {
            // 已上传且封面未改动，直接分享
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    shareVideo();
                }
            });
            return;
        } else {
            // 上传视频及封面
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.safeDismiss(loadingDialog);
                    loadingDialog = AppUtil.showProgressDialog(activity, "");
                    if (!videoRecord.getUploaded()) {
                        loadingDialog.setMessage("正在上传视频和封面");
                    } else {
                        loadingDialog.setMessage("正在上传封面");
                    }
                }
            });
        }

        videoUploadPercent = 0;
        coverUploadPercent = 0;
        final List<UploadFile> uploadFiles = new ArrayList<>();
        uploadedCount = 0;
        if (!videoRecord.getUploaded()) {
            UploadFile uploadFile = new UploadFile(MyApplication.getAppString(R.string.video),
                    videoRecord.getMp4Path(), UploadActivity.FILE_TYPE.sp);
            uploadFiles.add(uploadFile);
        }
        UploadFile cover = new UploadFile(MyApplication.getAppString(R.string.cover_photo),
                videoRecord.getLogoPath(), UploadActivity.FILE_TYPE.fmtp);
        uploadFiles.add(cover);

        boolean done = ServerApi.requestUploadSignsWithPosition(uploadFiles, videoRecord.getStorage());
        if (done) {
            for (final UploadFile up : uploadFiles) {
                CloudAdapter.INSTANCE.writeFile(up, new CloudAdapter.UploadListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(final int percent) {
                        if (loadingDialog == null) {
                            return;
                        }
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (uploadFiles.size() > 1) {
                                    if (uploadFiles.indexOf(up) == 0) {
                                        videoUploadPercent = (int) (percent * 0.8);
                                    } else {
                                        coverUploadPercent = (int) (percent * 0.2);
                                    }
                                    loadingDialog.setProgress(videoUploadPercent + coverUploadPercent);
                                } else {
                                    loadingDialog.setProgress(percent);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                    }

                    @Override
                    public void onFinish(boolean isSuccess) {
                        if (isSuccess) {
                            boolean verify = verifyUploadedFile(up, cdnUrl);
                            if (verify) {
                                uploadedCount += 1;
                                if (uploadedCount == uploadFiles.size()) {
                                    //开始提交信息
                                    videoRecord.setUploaded(true);
                                    VideoDao.getInstance().createOrUpdate(videoRecord);
                                    deleteDraft();
                                    if (record) {
                                        try {
                                            logBuilder.append("  8  " + videoRecord.getSlideCode() +
                                                    "/" + videoRecord.getIdInServer());
                                            boolean success = ServerApi.saveSlide((Slide) videoRecord);
                                            if (success) {
                                                MyApplication.getMainHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        shareVideo();
                                                    }
                                                });
                                            } else {
                                                toastOnUi("提交视频失败了");
                                            }
                                        } catch (ServerInterfaceException e) {
                                            e.printStackTrace();
                                            toastOnUi(e.getMsg());
                                            ServerApi.reportLog("ytzandroidcodeyicunzai", logBuilder.toString() + e.getMsg());
                                        }
                                    } else {
                                        MyApplication.getMainHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                shareVideo();
                                            }
                                        });
                                    }
                                }
                            } else {
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtil.safeDismiss(loadingDialog);
                                        ToastUtil.showToast(activity, "上传失败，请重试");
                                        showRetryUploadDialog();
                                    }
                                });
                            }
                        } else {
                            MyApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtil.safeDismiss(loadingDialog);
                                    ToastUtil.showToast(activity, "上传失败，请重试");
                                    showRetryUploadDialog();
                                }
                            });
                        }
                    }
                });
            }
        } else {
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.safeDismiss(loadingDialog);
                    ToastUtil.showToast(activity, "上传获取签名失败");
                }
            });
        }
    }

    /**
     * Records the current description and clears tagChanged and logoChanged, so a repeat share
     * does not re-upload unless something is edited. The share object is then built on the thread
     * pool: ServerApi.shareVideo with the record's server id and channel code, plus a cached
     * compressed cover at "<logo>_mini.jpg".
     */
    public void shareVideo() {
        originalText = contentInput.getText().toString();
        tagChanged = false;
        logoChanged = false;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setMessage("正在准备分享...");
        } else {
            AppUtil.safeDismiss(loadingDialog);
            loadingDialog = AppUtil.showProgressDialog(activity, "正在准备分享...");
        }

        logoChanged = false;

        new AsyncTask<String, Integer, Integer>() {
            private ShareObject shareObject;

            @Override
            protected Integer doInBackground(String... params) {
                return buildShareObject(params);
            }

            @Override
            protected void onPostExecute(Integer status) {
                onShareReady(status);
            }

            protected Integer buildShareObject(String... params) {
                shareObject = ServerApi.shareVideo(videoRecord.getIdInServer(), shareChannel.state,
                        true, true, true, null, shareBody, null, "film");
                if (shareObject != null) {
                    String mini = videoRecord.getLogoPath() + "_mini.jpg";
                    shareHelper.cacheCompressedImage(videoRecord.getLogoPath(), mini);
                    shareObject.mini_path = mini;
                    shareObject.channel = shareChannel.state;
                    shareObject.share_type = "normal";
                    return 1;
                } else {
                    return -1;
                }
            }

            protected void onShareReady(Integer status) {
                // Recipients are cleared after every attempt, so picking channel "16" or "18"
                // again reopens its picker.
                shareBody.post_ids = null;
                shareBody.user_ids = null;
                shareBody.group_ids = null;

                AppUtil.safeDismiss(loadingDialog);
                // Only a built share object sets shareReady and hands it to ShareHelper. On -1 the
                // dialog is simply dismissed.
                if (status == 1) {
                    shareReady = true;
                    shareHelper.share(shareObject, ShortFilmEncodeActivity.this);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onShareHandled() {
        if (shareReady) {
            openLocalDrafts();
        }
    }

    /**
     * Tells the rest of the short-film flow to finish, opens the local works list and closes this
     * screen.
     */
    private void openLocalDrafts() {
        EventBus.getDefault().post(new FinishShortFilmEvent(""));
        LocalAndDraftActivity.start(activity, false);
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from an external share app after a share was prepared moves on to the drafts
        // list.
        if (shareReady) {
            openLocalDrafts();
        }
    }

    /**
     * Connects BaseRecyclerView to the share items by delegating each callback to a holder
     * factory, bindItem and handleItemClick.
     */
    public class ShareItemAdapter implements BaseRecyclerView.ItemViewListener<TaskInfo, ShareItemAdapter.ShareItemHolder> {

        @Override
        public ShareItemHolder onNewViewHolder(View itemView) {
            return createViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ShareItemHolder holder, int position, TaskInfo data, int itemType) {
            bindItem(holder, position, data, itemType);
        }

        @Override
        public int getItemLayoutResource() {
            return R.layout.item_share;
        }

        @Override
        public void onItemClick(View view, TaskInfo data) {
            handleItemClick(view, data);
        }

        public class ShareItemHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView nameText;

            public ShareItemHolder(View itemView) {
                super(itemView);

                icon = (ImageView) itemView.findViewById(R.id.share_logo);
                nameText = (TextView) itemView.findViewById(R.id.share_name);
            }
        }

        public ShareItemHolder createViewHolder(View itemView) {
            return new ShareItemHolder(itemView);
        }

        /**
         * TaskInfo fields are reused: size holds the drawable id and id holds the label. The icon
         * is forced into the selected state of its selector.
         */
        public void bindItem(ShareItemHolder holder, int position, TaskInfo data, int itemType) {
            holder.icon.setImageResource(data.size);
            holder.nameText.setText(data.id);
            holder.icon.setSelected(true);
        }

        /**
         * Checks run in order: rapid double taps, a non-blank description, a cover, and a finished
         * encode. Each failure shows a toast and stops.
         */
        public void handleItemClick(View view, TaskInfo data) {
            if (isRapidClick()) {
                return;
            }

            String desc = contentInput.getText().toString();
            if (CollectionUtil.isBlank(desc)) {
                ToastUtil.showToast(ShortFilmEncodeActivity.this.activity, "您还没有添加作品描述呢！");
                return;
            }

            if (CollectionUtil.isBlank(logoPath)) {
                ToastUtil.showToast(ShortFilmEncodeActivity.this.activity, "您还没有添加作品封面呢！");
                return;
            }

            if (!encodeSuccess) {
                ToastUtil.showToast(ShortFilmEncodeActivity.this.activity, "作品还没生成完呢！");
                return;
            }

            // 最长时间限制
            if (videoDuration > SlidePrivilegeHandler.INS.getSSVipVideoShareTimeLimit()) {
                // With limits of 300 and 600 from SlidePrivilegeHandler, a duration of 700 gets
                // this refusal toast, 450 gets the ShareLimitDialog instead, and 200 goes on to
                // share.
                String msg = DateUtils.formatDuration(SlidePrivilegeHandler.INS.getVideoShareTimeLimit(),
                        "此短片时长超过{m}分{s}秒，不允许通过彩视分享");
                ToastUtil.showToast(ShortFilmEncodeActivity.this.activity, msg);
                return;
            } else if (videoDuration > SlidePrivilegeHandler.INS.getVideoShareTimeLimit()) {
                ShareLimitDialog shareLimitDialog = new ShareLimitDialog(ShortFilmEncodeActivity.this.activity);
                shareLimitDialog.show();
                shareLimitDialog.updateShareTip(SlidePrivilegeHandler.INS.getVideoShareTimeLimit(),
                        SlidePrivilegeHandler.INS.getSSVipVideoShareTimeLimit(), videoDuration);
                return;
            }

            videoRecord.setName(desc);
            videoRecord.setUserText(ShortFilmJSONManager.INS.getUserInputTextAppendString());
            if (videoRecord.getSlideCode() == null) {
                videoRecord.setSlideCode(AppUtil.getUUID());
                logBuilder.append("  6  " + videoRecord.getSlideCode() + "/" + videoRecord.getIdInServer());
            }
            videoRecord.setCreatedAt(new Date());

            // The MP4 path comes from the local file only while the video is not uploaded; the
            // cloud path has already set an uploaded MP4.
            if (!videoRecord.getUploaded() && CollectionUtil.hasText(videoPath)) {
                videoRecord.setMp4Path(videoPath.substring(AppConfig.rootDir.length()));
                videoRecord.setMp4Etag(Md5Util.fileMd5(videoPath));
            }

            // shareChannel must be set before checkShareCondition, because both it and shareVideo
            // read its state as the channel code.
            shareChannel = data;
            videoRecord.setName(desc);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("channel", data.state);
                Analytics.reportStatus(171, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (topic != null) {
                videoRecord.setTopicBaseBean(topic);
            }

            checkShareCondition();
        }

    }

}
