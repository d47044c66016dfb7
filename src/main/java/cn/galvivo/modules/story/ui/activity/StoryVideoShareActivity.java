/*
 * Shows the finished-story screen: it gets a rendered video for the current story, lets the user
 * set a cover and a description, then uploads the work and shares it to a chosen channel. On
 * create it asks the server (askCloud) whether to render in the cloud. The cloud path uploads any
 * music and segment files the server lacks, submits the sources and polls the render state every
 * five seconds. Any failure along the way falls back to StoryRecorder rendering on the device.
 * Both paths end by setting rendered and filling the shared video record, which share clicks
 * require. The cancelled flag, set when the user leaves mid-render, is checked at each stage so
 * pending callbacks stop.
 */
package cn.galvivo.modules.story.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.bean.eventbus.SelectGroupOrUserPostEvent;
import cn.galvivo.bean.eventbus.SelectPhotoEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.SourceUploadRequest;
import cn.galvivo.modules.album_new.ui.activity.NewVideoShareActivity;
import cn.galvivo.modules.album_new.ui.activity.PhotoSelectActivity;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.story.model.bean.StoryDataPool;
import cn.galvivo.modules.story.model.bean.StoryItem;
import cn.galvivo.modules.story.model.bean.StoryMusic;
import cn.galvivo.modules.story.model.bean.StorySaveConfig;
import cn.galvivo.modules.story.model.bean.StorySourceUploadRequest;
import cn.galvivo.modules.story.render.StoryRecorder;
import cn.galvivo.modules.story.request.StoryRequests;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.bean.VideoCouldAskRequest;
import cn.galvivo.ormlite.bean.VideoCouldAskResponse;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.TaskInfo;
import cn.galvivo.ui.activity.FriendActivity;
import cn.galvivo.ui.activity.PostAndGroupActivity;
import cn.galvivo.ui.activity.UploadActivity;
import cn.galvivo.ui.activity.hanlder.MediaPaths;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.ui.view.RoundProgressBar;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.AudioConverter;
import cn.galvivo.util.DeviceProfileUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.event.Analytics;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
 * Acts as its own text watcher for the description counter, its own click listener for the back,
 * cover and ad-free buttons, and its own StoryRecorder callback for progress and completion.
 */
public class StoryVideoShareActivity extends BaseActivity implements TextWatcher, View.OnClickListener, StoryRecorder.RecordCallback {

    /**
     * Non-null only while cloud render polling runs; the timer task checks it for null, so a run
     * already in flight stops posting after stopPolling.
     */
    private Timer pollTimer;
    private RoundProgressBar progressBar;
    private View progressTextBox;
    private TextView progressText;
    private ImageView videoImage;
    /**
     * Local path of the cover image. It starts as the first photo story item, is replaced by a
     * cropped pick, and must be non-empty before sharing.
     */
    public String coverPath;
    private View maskView;
    private TextView logoText;
    /**
     * Set once a video exists, either by cloud state 3 or by the local onFinished; it gates share
     * clicks and picks which exit dialog appears.
     */
    private boolean rendered;
    private EditText contentEdit;
    private TextView inputCount;
    /**
     * CDN base returned by the cloud render, used to build the audio url when the video is already
     * uploaded.
     */
    private String cdnUrl;
    private TextView closeAdText;
    /**
     * Target ids for in-app sharing, filled from the selection event and cleared after each share
     * attempt.
     */
    private RequestShareBody shareBody;
    private BaseRecyclerView<TaskInfo, ShareItemListener.ShareViewHolder> shareList;
    private TaskInfo shareChannel;
    private ShareHelper shareHelper;
    private LoadingDialog progressDialog;
    /**
     * Integer percentage for the cloud-path files that have finished; per-file upload progress is
     * added on top of it.
     */
    private int progressBase;
    /**
     * Counts failed uploads in the cloud path so that the local-render fallback is posted only on
     * the first failure.
     */
    private int finishCount;
    /**
     * Result of the most recent cloud-path upload, written by onFinish and read right after
     * writeFile returns.
     */
    private boolean uploadOk;
    /**
     * Weighted parts of the share-upload progress: the first file contributes up to 80 points and
     * the other files up to 20.
     */
    private int logoProgress;
    private int videoUploadProgress;
    /**
     * Set at the start of shareVideo; from then on, leaving the screen no longer warns that the
     * work will be lost.
     */
    private boolean shared;
    private Context context;
    /**
     * Percentage shown on the round progress bar. It is written from network, timer, upload and
     * recorder callbacks and drawn only through postProgress.
     */
    private int progress;
    /**
     * Set only by cancelRequests; once true, the cloud and local paths stop at their next check.
     */
    private boolean cancelled;
    private StoryRecorder recorder;
    /**
     * Successful uploads in the current uploadFiles batch; reaching the batch size triggers
     * shareVideo.
     */
    private int uploadedCount;
    /**
     * True once every share upload has succeeded, so later share clicks go straight to shareVideo.
     */
    private boolean uploadDone;
    /**
     * Absolute path of the locally rendered mp4, under AppConfig.rootDir.
     */
    public String outputPath;
    /**
     * Encoding settings from the askCloud reply, copied into StoryShareOptions for local
     * rendering; they keep Java defaults when the request gave no data.
     */
    public DeviceProfileUtil.DeviceProfile profile;
    public int bitRate;
    public int widthPixel;
    public int heightPixel;
    public int profileType;
    public boolean hardware;
    /**
     * Cloud render request built from the story. startUpload rewrites its audio and segment paths
     * to the uploaded copies, and uploadFiles rebuilds it when the video is not uploaded yet.
     */
    private VideoCouldAskRequest request;
    /**
     * Storage position returned by the server; local rendering resets it to the qiniu terminal
     * name.
     */
    private String storage;
    private TextView progressInfo;
    private String defaultMusicPath = AppConfig.rootDir + "audios/default_music.m4a";
    /**
     * Record of the work that is saved and shared; local rendering replaces it with a fresh
     * object.
     */
    private Video video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so SelectPhotoEvent and
        // SelectGroupOrUserPostEvent reach this screen only while it exists.
        EventBus.getDefault().register(this);
        context = this;
        setContentView(R.layout.activity_story_video_share);

        // Must exist before requestCloudAsk, whose later callbacks write tempId and the render
        // results into it.
        video = new Video();
        initViews();
        // The recorder reports back through this activity's onProgress, onFinished and onError.
        recorder = new StoryRecorder();
        recorder.setCallback(this);

        // Starts the render decision immediately; Retrofit's enqueue delivers the reply to the
        // Android main thread.
        requestCloudAsk();

        loadCoverFromStory();
    }

    private void loadCoverFromStory() {
        // Takes the first item of type phototype as the default cover. If there is none, coverPath
        // stays unset and a share click asks the user for a cover.
        for (StoryItem storyItem : StoryDataPool.INSTANCE.storyItems) {
            if ("phototype".equals(storyItem.type)) {
                coverPath = storyItem.storyPhoto.localPath;
                Glide.with(context).load(coverPath).into(videoImage);
                break;
            }
        }
    }

    private void initViews() {
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);
        progressBar = (RoundProgressBar) findViewById(R.id.progress_bar);
        progressTextBox = findViewById(R.id.progress_text_box);
        progressText = (TextView) findViewById(R.id.progress_text);
        videoImage = (ImageView) findViewById(R.id.video_image);
        progressInfo = (TextView) findViewById(R.id.progress_text_info);

        logoText = (TextView) findViewById(R.id.edit_logo);
        logoText.setOnClickListener(this);
        maskView = findViewById(R.id.view_mask);
        contentEdit = (EditText) findViewById(R.id.edit_content);
        contentEdit.addTextChangedListener(this);
        inputCount = (TextView) findViewById(R.id.input_count);
        closeAdText = (TextView) findViewById(R.id.tv_close_ad);
        closeAdText.setOnClickListener(this);
        User currentUser = ServerApi.getCurrentUser();
        // Any vip value other than "0" counts as a member, so the ad-removal button shows the
        // member notice instead.
        if (currentUser != null && !currentUser.getVip().equals("0")) {
            closeAdText.setText("已享受会员去广告特权");
        }
        initShareList();
        shareHelper = new ShareHelper(this);
        AppUtil.showKeyBoard(contentEdit);
    }

    /**
     * The posted runnable reads progress when it runs on the main thread, not when it is posted,
     * so any write in between is what gets drawn.
     */
    private void postProgress() {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
                progressText.setText(progress + "");
            }
        });
    }

    /**
     * Asks the server how to render. A non-200 or empty reply, a cloud flag of false, or a network
     * failure each lead to local recording; otherwise the cloud upload path starts. The encoding
     * fields are stored whenever data arrives, so local recording can use them either way.
     */
    private void requestCloudAsk() {
        request = StoryRequests.buildCloudRequest();
        Call<BaseResponse<VideoCouldAskResponse>> call = RetrofitManager.getInstance().getApi().askCloud(request);
        call.enqueue(new Callback<BaseResponse<VideoCouldAskResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<VideoCouldAskResponse>> call, Response<BaseResponse<VideoCouldAskResponse>> response) {
                if (response.body() != null && response.body().state == 200 && response.body().data != null) {
                    VideoCouldAskResponse responseData = response.body().data;
                    profile = responseData.video_param;
                    bitRate = responseData.bit_rate;
                    widthPixel = responseData.width_pixel;
                    heightPixel = responseData.height_pixel;
                    profileType = responseData.profile_type;
                    hardware = responseData.hardware;
                    if (responseData.cloud) {
                        // Skips the cloud path if the user already left while the request was
                        // pending.
                        if (cancelled) return;
                        storage = responseData.position;
                        startUpload(responseData);
                    } else {
                        //录制本地视频
                        startLocalRecording();
                    }
                } else {
                    //录制本地视频
                    startLocalRecording();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<VideoCouldAskResponse>> call, Throwable t) {
                //录制本地视频
                startLocalRecording();
            }
        });
    }

    /**
     * Takes the cropped image from the photo picker as the new cover. An empty crop path keeps the
     * old cover, but the button label is still refreshed to match whether any cover is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SelectPhotoEvent event) {
        if (EmptyCheckUtil.isNotEmpty(event.imageCropPath)) {
            coverPath = event.imageCropPath;
            Glide.with(context).load(coverPath).into(videoImage);
        }

        if (EmptyCheckUtil.isNotEmpty(coverPath))
            logoText.setText("修改封面");
        else
            logoText.setText("设置封面");
    }

    /**
     * Uploads whatever the server lacks before submitting the cloud render. audio_check and
     * source_check map keys to TransInfo: entries with a server path are reused, and the others
     * queue a local file. When both maps are empty it goes straight to requestSourceUpload on the
     * calling thread. Otherwise the work runs on a new thread, because it converts and hashes
     * files.
     */
    private void startUpload(final VideoCouldAskResponse response) {
        progressInfo.setText("上传中");
        progress = 0;
        postProgress();
        if ((response.audio_check != null && response.audio_check.size() != 0)
                || (response.source_check != null && response.source_check.size() != 0)) {
            // Files to upload, filled only on the worker thread below.
            final List<UploadFile> files = new ArrayList<>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (response.audio_check != null && response.audio_check.size() > 0) {
                        Map<String, VideoCouldAskResponse.TransInfo> audio_check = response.audio_check;
                        for (String key : audio_check.keySet()) {
                            VideoCouldAskResponse.TransInfo transInfo = audio_check.get(key);
                            if (transInfo != null) {
                                StoryMusic storyMusic = StoryDataPool.INSTANCE.storyMusic;
                                String audioPath = AppConfig.storyVideoDir + System.currentTimeMillis() + ".m4a";
                                // is_convert asks for an m4a copy of the story music under
                                // storyVideoDir, with a timestamp name. On success the first
                                // request audio is repointed at the hashed render path of that
                                // copy and the copy is queued; a failed conversion queues nothing
                                // and leaves the audio unchanged.
                                if (transInfo.is_convert) {
                                    boolean convert = AudioConverter.convertAudioToM4a(storyMusic.localPath, audioPath);
                                    if (convert) {
                                        UploadFile file = new UploadFile(MyApplication.getResString(R.string.music), MediaPaths.renderAudioPath(Md5Util.fileMd5(audioPath)), UploadActivity.FILE_TYPE.song);
                                        file.setLocalPath(audioPath);
                                        files.add(file);
                                        // Only the first audio entry of the request is updated,
                                        // whatever the map key is.
                                        VideoCouldAskRequest.Audio audio = request.user_data.audios.get(0);
                                        audio.path = MediaPaths.renderAudioPath(Md5Util.fileMd5(audioPath));
                                        audio.localPath = audioPath;
                                    }
                                } else {
                                    // Without conversion, a server path means the music is already
                                    // stored; otherwise the original local file is hashed and
                                    // queued under its render path.
                                    if (EmptyCheckUtil.isNotEmpty(transInfo.path)) {
                                        request.user_data.audios.get(0).path = transInfo.path;
                                    } else {
                                        VideoCouldAskRequest.Audio audio = request.user_data.audios.get(0);
                                        audio.path = MediaPaths.renderAudioPath(Md5Util.fileMd5(audio.localPath));
                                        UploadFile file = new UploadFile(MyApplication.getResString(R.string.music), audio.path, UploadActivity.FILE_TYPE.song);
                                        file.setLocalPath(audio.localPath);
                                        files.add(file);
                                    }
                                }
                            }
                        }
                    }
                    if (response.source_check != null && response.source_check.size() > 0) {
                        Map<String, VideoCouldAskResponse.TransInfo> source_check = response.source_check;
                        for (String key : source_check.keySet()) {
                            VideoCouldAskResponse.TransInfo transInfo = source_check.get(key);
                            // The server already holds this segment, so every segment whose etag
                            // equals the key is pointed at the stored path.
                            if (transInfo != null && EmptyCheckUtil.isNotEmpty(transInfo.path)) {
                                for (VideoCouldAskRequest.Source source : request.user_data.segments) {
                                    if (key.equals(source.etag))
                                        source.path = transInfo.path;
                                }
                            } else {
                                // Otherwise the matching segment's local file is queued under a
                                // hashed photo or video path; segments of any other type are left
                                // as they are.
                                for (VideoCouldAskRequest.Source source : request.user_data.segments) {
                                    if (key.equals(source.etag) && source.type.equals("photo")) {
                                        UploadFile file = new UploadFile();
                                        file.showMsg = "图片";
                                        file.setLocalPath(source.localPath);
                                        file.path = MediaPaths.renderPhotoPath(Md5Util.fileMd5(source.localPath));
                                        files.add(file);
                                        source.path = file.path;
                                    } else if (key.equals(source.etag) && source.type.equals("video")) {
                                        UploadFile file = new UploadFile();
                                        file.showMsg = "视频";
                                        file.setLocalPath(source.localPath);
                                        file.path = MediaPaths.renderVideoPath(Md5Util.fileMd5(source.localPath));
                                        files.add(file);
                                        source.path = file.path;
                                    }
                                }
                            }
                        }
                    }
                    // Nothing needs uploading, so sources are submitted on the main thread, since
                    // requestSourceUpload touches views.
                    if (EmptyCheckUtil.isEmpty(files)) {
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                requestSourceUpload();
                            }
                        });
                        return ;
                    }
                    if (cancelled) return;
                    // Fetches upload signatures for all files at the server-chosen storage; if
                    // that fails, the code falls back to local rendering.
                    if (ServerApi.requestUploadSignsWithPosition(files, storage)) {
                        // Each file is worth 100/size percent. With 3 files, progressBase goes to
                        // 33 and then 66 (the int field drops fractions), and the last file sets
                        // 100. Halfway through the second file, onProgress shows (int)(33 + 33.3 ×
                        // 0.5) = 49.
                        final int size = files.size();
                        for (final UploadFile file : files) {
                            if (cancelled) return;
                            // Stops queuing files once a failure has been counted.
                            if (finishCount > 0) return;
                            CloudAdapter.INSTANCE.writeFile(file, new CloudAdapter.UploadListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onError(String msg) {

                                }

                                @Override
                                public void onFinish(boolean success) {
                                    // Keeps the latest result in uploadOk for the check that
                                    // follows writeFile.
                                    uploadOk = success;
                                    if (success) {
                                        // The file at the last list position ends the batch:
                                        // progress is forced to 100 and the sources are submitted
                                        // on the main thread.
                                        if (files.indexOf(file) == files.size()-1) {
                                            MyApplication.getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBase = 100;
                                                    progress = progressBase;
                                                    postProgress();
                                                    requestSourceUpload();
                                                }
                                            });
                                        } else {
                                            // Earlier files add their share to progressBase; the
                                            // compound assignment narrows the float sum to int.
                                            progressBase += 100.0f / size;
                                            progress = progressBase;
                                            postProgress();
                                        }
                                    }
                                }

                                @Override
                                public void onProgress(int percent) {
                                    progress = (int)(progressBase + 100.0f / size * ((double)percent / 100.0d));

                                    postProgress();
                                }
                            });
                            // A false uploadOk at this point counts as a failure. Only the first
                            // failure posts the local-render fallback, and the loop ends either
                            // way.
                            if (!uploadOk) {
                                finishCount++;
                                if (finishCount == 1) {
                                    //本地渲染
                                    MyApplication.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            startLocalRecording();
                                        }
                                    });
                                }
                                return;
                            }
                        }
                    } else {
                        //获取token失败，本地录制
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                startLocalRecording();
                            }
                        });
                    }
                }
            }).start();
        } else {
            requestSourceUpload();
        }
    }

    /**
     * Sets defaults for a cloud-rendered record before the sources are submitted: a 720x1280 story
     * video, not yet uploaded, with a new slide code. The render reply later overwrites the size,
     * renderer and storage.
     */
    public void prepareVideoInfo() {
        video.setPublished(true);
        video.setUploaded(false);
        video.setRace("story");
        video.setMp4Width(720);
        video.setMp4Height(1280);
        video.setSlideCode(AppUtil.getUUID());
        video.setRenderer(AppConfig.chatPort);
        video.setPublished(true);
    }

    /**
     * Submits the rewritten request as a story source upload. A bad reply, a network failure or a
     * fail state each fall back to local rendering, and a normal state starts polling; any other
     * state ends the flow here. A non-empty error_msg is shown as a toast but does not stop the
     * flow.
     */
    private void requestSourceUpload() {
        progressInfo.setText("生成中");
        progress = 0;
        if (cancelled) return;
        postProgress();
        prepareVideoInfo();
        // Converts the request, with its paths already rewritten by startUpload, into the story
        // upload body.
        StorySourceUploadRequest uploadRequest = StoryRequests.toUploadRequest(request);
        Call<BaseResponse<SourceUploadRequest.SourceUploadResponse>> call = RetrofitManager.getInstance().getApi().uploadStorySource(uploadRequest);
        call.enqueue(new Callback<BaseResponse<SourceUploadRequest.SourceUploadResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<SourceUploadRequest.SourceUploadResponse>> call, Response<BaseResponse<SourceUploadRequest.SourceUploadResponse>> response) {
                if (response.body() == null || response.body().state != 200 || response.body().data == null) {
                    //开始本地录制
                    startLocalRecording();
                    return;
                }
                if (cancelled) return;
                SourceUploadRequest.SourceUploadResponse data = response.body().data;
                if (EmptyCheckUtil.isNotEmpty(data.error_msg)) {
                    ToastUtil.showToast(context, data.error_msg);
                }
                // tempId identifies the server-side render, both for polling and for cancellation
                // in cancelRequests.
                video.tempId = data.temp_id;
                final int state = data.video_state;
                if (state == SourceUploadRequest.VIDEO_STATE_FAIL) {
                    //本地渲染
                    startLocalRecording();
                } else if (state == SourceUploadRequest.VIDEO_STATE_NORMAL) {
                    //轮询生成结果
                    pollVideoState();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<SourceUploadRequest.SourceUploadResponse>> call, Throwable t) {
                //开始本地录制
                startLocalRecording();
            }
        });
    }

    /**
     * Polls checkVideoState with a blocking call on the timer thread, first after 5 seconds and
     * then every 5 seconds. State 1 reports progress, state 2 switches to local rendering, and
     * state 3 finishes: the views are revealed and the record takes the server's mp4 fields and is
     * marked uploaded, so sharing then uploads only the cover. A bad reply stops polling and
     * renders locally; an IOException is only logged, and the next tick retries.
     */
    private void pollVideoState() {
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer can fire once more after stopPolling cleared the field; in that case
                // this returns early.
                if (pollTimer == null) return;
                Call<BaseResponse<NewVideoShareActivity.VideoCheckResponse>> call = RetrofitManager.getInstance().getApi().checkVideoState(video.tempId);
                try {
                    final Response<BaseResponse<NewVideoShareActivity.VideoCheckResponse>> response = call.execute();
                    if (response.body() != null && response.body().state == 200 && response.body().data != null
                            && pollTimer != null) {
                        if (cancelled) return;
                        final NewVideoShareActivity.VideoCheckResponse result = response.body().data;
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.video_state == 1) {
                                    progress = result.progress;
                                    postProgress();
                                } else if (result.video_state == 2) {
                                    stopPolling();
                                    startLocalRecording();
                                } else if (result.video_state == 3) {
                                    //合成完成
                                    rendered = true;
                                    // Closes any dialog left from an earlier attempt before the
                                    // cover button appears.
                                    AppUtil.safeDismiss(progressDialog);
                                    stopPolling();
                                    maskView.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    progressTextBox.setVisibility(View.GONE);
                                    logoText.setVisibility(View.VISIBLE);

                                    cdnUrl = result.cdn;
                                    video.setUploaded(true);
                                    video.setDuration(result.duration);
                                    video.setMp4Path(result.mp4_path);
                                    video.setMp4Etag(result.mp4_etag);
                                    video.setMp4Url(result.mp4_url);
                                    // A zero width or height keeps the 720x1280 defaults from
                                    // prepareVideoInfo.
                                    if (result.mp4_width != 0 && result.mp4_height != 0) {
                                        video.setMp4Width(result.mp4_width);
                                        video.setMp4Height(result.mp4_height);
                                    }
                                    video.setRenderer(result.renderer);
                                    video.cloudVersion = result.version;
                                    // Later uploads use the storage where the cloud placed the
                                    // video.
                                    storage = result.storage;
                                    video.setStorage(storage);
                                }
                            }
                        });
                    } else {
                        //开始本地录制
                        stopPolling();
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                startLocalRecording();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 5000, 5000);
        // Stops the new timer straight away if the screen was already cancelled.
        if (cancelled) stopPolling();
    }

    /**
     * Does nothing when no timer is active, so every fallback path and onDestroy can call it.
     */
    public void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Carries the server's encoding settings to StoryRecorder.start.
     */
    public static class StoryShareOptions {
        public DeviceProfileUtil.DeviceProfile profile;
        public int bitRate;
        public int widthPixel;
        public int heightPixel;
        public int profileType;
        public boolean hardware;
    }

    /**
     * Renders the video on the device. Every cloud failure leads here, so it returns at once after
     * a cancel. The record is rebuilt from scratch, so no cloud temp id, url or version carries
     * over, and storage is reset to the qiniu terminal. Output goes to rootDir plus the path built
     * from the slide code, and the duration comes from the story pool.
     */
    private void startLocalRecording() {
        if (cancelled) return;
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                progressInfo.setText("生成中");
            }
        });
        progress = 0;
        postProgress();
        // Dismisses any progress dialog left open before rendering starts.
        AppUtil.safeDismiss(progressDialog);
        video = new Video();
        video.setPublished(true);
        video.setUploaded(false);
        video.setRace("story");
        video.setMp4Width(720);
        video.setMp4Height(1280);
        video.setPublished(true);
        video.setRenderer(AppConfig.chatPort);
        video.cloudVersion = null;
        storage = UploadFile.TERMINAL.qiniu.name();
        video.setStorage(storage);
        video.setSlideCode(AppUtil.getUUID());
        outputPath = AppConfig.rootDir + MediaPaths.buildVideoPath(video.getSlideCode());
        video.setDuration(StoryDataPool.INSTANCE.duration);
        video.setMp4Url(null);
        video.tempId = "";

        StoryShareOptions option = new StoryShareOptions();
        option.profile = profile;
        option.bitRate = bitRate;
        option.hardware = hardware;
        option.heightPixel = heightPixel;
        option.widthPixel = widthPixel;
        option.profileType = profileType;
        // Progress and completion come back through onProgress and onFinished.
        recorder.start(outputPath, option);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topBarLeftBtn:
                onBackPressed();
                break;

            // The picker's crop result returns later as a SelectPhotoEvent.
            case R.id.edit_logo:
                Analytics.reportStatus(165, (JSONObject)null);
                PhotoSelectActivity.start(this, false);
                break;

            case R.id.tv_close_ad:
                VipCenterActivity.start(this, "new_video_share");
                break;
        }
    }

    /**
     * Receives the friend, post or group selection for the in-app channels. Only the first
     * non-empty list, checked in group, post, user order, is stored; the share flow then resumes
     * through prepareUpload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEvent(SelectGroupOrUserPostEvent event) {
        if (EmptyCheckUtil.isNotEmpty(event.groupIds)) {
            shareBody.group_ids = event.groupIds;
            prepareUpload();
        }
        else if (EmptyCheckUtil.isNotEmpty(event.postIds)) {
            shareBody.post_ids = event.postIds;
            prepareUpload();
        }
        else if (EmptyCheckUtil.isNotEmpty(event.userIds)) {
            shareBody.user_ids = event.userIds;
            prepareUpload();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Shows the length against 30, e.g. a 12-character description shows "12/30".
     */
    @Override
    public void afterTextChanged(Editable s) {
        int count = s.length();
        inputCount.setText(count + "/30");
    }

    /**
     * Recorder progress replaces the shown value directly.
     */
    @Override
    public void onProgress(int progress) {
        this.progress = progress;
        postProgress();
    }

    /**
     * Marks the work rendered, then stores the mp4 path relative to rootDir (rootDir + "v/a.mp4"
     * becomes "v/a.mp4") and the file's md5 as the etag. The cover button is revealed on the main
     * thread.
     */
    @Override
    public void onFinished() {
        rendered = true;
        video.setMp4Path(outputPath.substring(AppConfig.rootDir.length()));
        video.setMp4Etag(Md5Util.fileMd5(outputPath));
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                maskView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressTextBox.setVisibility(View.GONE);
                logoText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onError(String message) {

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
        // Stops event delivery, the recorder and the poll timer along with the screen.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        recorder.stop();
        stopPolling();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Handles three cases. While the video is rendering, confirming cancels the recorder and the
     * server render. After rendering but before a share, the user is warned that the work is not
     * saved. After a share, the screen leaves directly. Every exit goes through goToEdit.
     */
    private void confirmExit() {
        if (!rendered) {
            MessageDialog messageDialog = new MessageDialog(context);
            messageDialog.setContentText("作品正在生成，将跳回活动界面？");
            messageDialog.setLeftText("取消");
            messageDialog.setRightText("确定");
            messageDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    cancelRequests();
                    goToEdit();
                }

                @Override
                public void onNegative() {

                }
            });
            messageDialog.show();
        } else if (!shared) {
            MessageDialog messageDialog = new MessageDialog(context);
            messageDialog.setContentText("作品未分享，返回将不会保存作品，确定返回吗？");
            messageDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    goToEdit();
                }

                @Override
                public void onNegative() {

                }
            });
            messageDialog.show();
        } else {
            goToEdit();
        }
    }

    /**
     * Sets cancelled so the cloud and local paths stop. It asks the server to drop the temp video
     * only when a temp id was assigned, and the reply is ignored.
     */
    private void cancelRequests() {
        if (recorder != null)
            recorder.cancel();
        cancelled = true;
        if (EmptyCheckUtil.isNotEmpty(video.tempId)) {
            RetrofitManager.getInstance().getApi().cancelTempVideo(video.tempId)
                    .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                            //什么也不做
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                            //什么也不做
                        }
                    });
        }
    }

    /**
     * Opens StoryEditActivity with the finish extra set to true, then closes this screen.
     */
    private void goToEdit() {
        Intent intent = new Intent(this, StoryEditActivity.class);
        intent.putExtra("finish", true);
        startActivity(intent);
        finish();
    }

    /**
     * When open is true the launch goes through PushHelper.openInNewTask; otherwise it is a normal
     * start from the given context.
     */
    public static void start(Context context, boolean open) {
        Intent intent = new Intent(context, StoryVideoShareActivity.class);
        if (open) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Builds eight share targets in a 4-column grid, which gives two rows. Each TaskInfo gets a
     * label, an icon selector and a code string, and a decoration adds 11dp above and below each
     * cell.
     */
    private void initShareList() {
        shareBody = new RequestShareBody();
        List<TaskInfo> share = new ArrayList<>();
        share.add(new TaskInfo("微信", R.drawable.selector_share_wechat, "2"));
        share.add(new TaskInfo("朋友圈", R.drawable.selector_share_wexin_fri, "1"));
        share.add(new TaskInfo("QQ", R.drawable.selector_share_qq, "6"));
        share.add(new TaskInfo("空间", R.drawable.selector_share_qzone, "7"));
        share.add(new TaskInfo("微博", R.drawable.selector_share_weibo, "4"));
        share.add(new TaskInfo("彩友圈", R.drawable.selector_share_caiyouquan, "15"));
        share.add(new TaskInfo("彩友", R.drawable.selector_share_caiyou, "16"));
        share.add(new TaskInfo("群组", R.drawable.selector_share_craw, "18"));

        shareList = (BaseRecyclerView<TaskInfo, ShareItemListener.ShareViewHolder>)findViewById(R.id.share_recycler);
        shareList.setLayoutManager(new GridLayoutManager(this, 4));
        shareList.setUnifyListener(new ShareItemListener());
        shareList.getItemAdapter().setItems(share);

        shareList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = outRect.bottom = AppUtil.dp2px(11f);
            }
        });
    }

    /**
     * If uploads are already done, this shares directly. Otherwise, on a pool thread, it copies
     * the cover next to the slide code, records its relative path and md5, saves the slide, and on
     * success runs uploadFiles on that same thread. A ServerInterfaceException message is shown as
     * a toast.
     */
    private void prepareUpload() {
        if (uploadDone) {
            shareVideo();
        } else {
            new AsyncTask<String, Void, Integer>() {
                private String errorMessage;

                @Override
                protected Integer doInBackground(String... strings) {
                    try {
                        String logoPath = AppConfig.rootDir + video.getSlideCode() + ".jpg";
                        FileUtil.INS.copyFile(coverPath, logoPath);
                        // Strips the root prefix so the record holds a relative path.
                        video.setLogoPath(logoPath.replace(AppConfig.rootDir, ""));
                        video.setLogoEtag(Md5Util.fileMd5(logoPath));
                        video.setRace("story");
                        boolean ok = ServerApi.saveSlide(video);
                        if (ok) {
                            uploadFiles();
                        }
                    }
                    catch (ServerInterfaceException e) {
                        e.printStackTrace();
                        errorMessage = e.getMessage();
                    }
                    return -1;
                }

                @Override
                protected void onPostExecute(Integer i) {
                    AppUtil.safeDismiss(progressDialog);
                    if (EmptyCheckUtil.isNotEmpty(errorMessage))
                        ToastUtil.showToast(context, errorMessage);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs on the prepareUpload background thread. While the video is still local it queues the
     * mp4 and, if the first audio's type is not "could" and its file exists, the music as well.
     * When the cloud already holds the video it only builds the audio url from cdnUrl. The cover
     * is always queued last. It then saves the story config, fetches signatures and writes each
     * file; once every file succeeds, shareVideo runs on the main thread.
     */
    private void uploadFiles() {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = AppUtil.showProgressDialog(context, "");
                }
                if (!video.getUploaded()) {
                    progressDialog.setMessage("正在上传视频和封面");
                } else {
                    progressDialog.setMessage("正在上传封面");
                }
            }
        });
        videoUploadProgress = 0;
        logoProgress = 0;

        final List<UploadFile> files = new ArrayList<>();
        uploadedCount = 0;
        if (!video.getUploaded()) {
            files.add(new UploadFile(MyApplication.getResString(R.string.video), video.getMp4Path(), UploadActivity.FILE_TYPE.sp));
            // The request is rebuilt from the story before its audio is rewritten for this upload.
            request = StoryRequests.buildCloudRequest();
            if (EmptyCheckUtil.isNotEmpty(request.user_data.audios)) {
                VideoCouldAskRequest.Audio audio = request.user_data.audios.get(0);
                if (!"could".equals(audio.type) && new File(audio.localPath).exists()) {
                    UploadFile file = new UploadFile(MyApplication.getResString(R.string.music), MediaPaths.renderAudioPath(Md5Util.fileMd5(audio.localPath)), UploadActivity.FILE_TYPE.song);
                    file.setLocalPath(audio.localPath);
                    files.add(file);
                    audio.path = file.path;
                    // The url joins the user root dir with the hashed render path.
                    audio.url = AppConfig.getUserRootDir() + audio.path;
                }
            }
        } else {
            // Requires at least one audio entry in the request; get(0) throws otherwise.
            VideoCouldAskRequest.Audio audio = request.user_data.audios.get(0);
            // A cdnUrl without a trailing separator gets one, so "base" plus "a.m4a" becomes
            // "base/a.m4a"; the change stays in the field for later calls.
            if (EmptyCheckUtil.isNotEmpty(cdnUrl) && !cdnUrl.endsWith(File.separator)) cdnUrl += File.separator;
            audio.url = cdnUrl + audio.path;
        }
        files.add(new UploadFile(MyApplication.getResString(R.string.cover_photo), video.getLogoPath(), UploadActivity.FILE_TYPE.fmtp));

        StorySaveConfig storySaveConfig = new StorySaveConfig();
        storySaveConfig.story_name = StoryDataPool.INSTANCE.topic;
        storySaveConfig.story_id = String.valueOf(StoryDataPool.INSTANCE.story_id);
        storySaveConfig.conf = StoryRequests.toStoryConfig(request);
        // Saved before the uploads with a blocking call; an IOException is only logged and the
        // uploads continue.
        Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi().saveStoryConfig(video.getIdInServer(), storySaveConfig);
        try {
            call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Signatures are requested for the record's storage, which is qiniu after local rendering
        // or the server's value after cloud rendering.
        boolean success = ServerApi.requestUploadSignsWithPosition(files, video.getStorage());
        if (success) {
            for (final UploadFile file : files) {
                CloudAdapter.INSTANCE.writeFile(file, new CloudAdapter.UploadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(String msg) {

                    }

                    @Override
                    public void onFinish(boolean success) {
                        if (success) {
                            uploadedCount++;
                            // Completion is counted, not indexed, so files that finish in any
                            // order trigger shareVideo when the count reaches the batch size.
                            if (uploadedCount == files.size()) {
                                video.setUploaded(true);
                                uploadDone = true;
                                MyApplication.getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        shareVideo();
                                    }
                                });
                            }
                        } else {
                            MyApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtil.safeDismiss(progressDialog);
                                    ToastUtil.showToast(context, "上传失败，请重试");
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(final int progress) {
                        // Without a dialog there is nowhere to show progress.
                        if (progressDialog == null) return;
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // With several files, the first one counts for 80 points and any
                                // later one writes the 20-point share. For example, the video at
                                // 50% and the cover at 100% show 40 + 20 = 60. A single file, such
                                // as the cover alone after a cloud render, shows its own
                                // percentage.
                                if (files.size() > 1) {
                                    if (files.indexOf(file) == 0) {
                                        videoUploadProgress = (int)(progress * 0.8);
                                    } else {
                                        logoProgress = (int)(progress * 0.2);
                                    }
                                    progressDialog.setProgress(videoUploadProgress + logoProgress);
                                } else {
                                    progressDialog.setProgress(progress);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.safeDismiss(progressDialog);
                    ToastUtil.showToast(context, "上传获取签名失败");
                }
            });
        }
    }

    /**
     * Marks the work as shared, reuses or opens the progress dialog and reports the channel. Then,
     * on a pool thread, it asks the server for a share object for the saved video. On success it
     * adds a compressed cover, the channel and a normal share type, and ShareHelper shares it on
     * the main thread. The in-app target ids are cleared after every attempt, so the next share
     * starts with none.
     */
    public void shareVideo() {
        shared = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage("正在准备分享...");
        } else {
            progressDialog = AppUtil.showProgressDialog(context, "正在准备分享...");
        }
        JSONObject extra = new JSONObject();
        try {
            extra.put("channel", shareChannel.state);
            Analytics.reportStatus(185, extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AsyncTask<String, Void, Integer>() {
            private ShareObject shareObject;

            @Override
            protected Integer doInBackground(String[] objects) {
                shareObject = ServerApi.shareVideo(video.getIdInServer(), shareChannel.state, true, true, true, null,
                        shareBody, null, "story");

                if (shareObject != null) {
                    // The compressed copy sits beside the cover, e.g. "c/x.jpg" becomes
                    // "c/x.jpg_mini.jpg".
                    String miniPath = video.getLogoPath() + "_mini.jpg";
                    shareHelper.cacheCompressedImage(video.getLogoPath(), miniPath);
                    shareObject.mini_path = miniPath;
                    shareObject.channel = shareChannel.state;
                    shareObject.share_type = "normal";
                    return 1;
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer i) {
                shareBody.post_ids = null;
                shareBody.user_ids = null;
                shareBody.group_ids = null;
                AppUtil.safeDismiss(progressDialog);
                if (i == 1) {
                    shareHelper.share(shareObject);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adapter callbacks for the share grid: builds holders from item_share, binds each TaskInfo's
     * icon and label, and routes clicks through the checks that come before sharing.
     */
    public class ShareItemListener implements BaseRecyclerView.ItemViewListener<TaskInfo, ShareItemListener.ShareViewHolder> {
        @Override
        public void onItemClick(View parent, TaskInfo bean) {
            handleShareClick(parent, bean);
        }

        @Override
        public ShareViewHolder onNewViewHolder(View itemView) {
            return createViewHolder(itemView);
        }

        @Override
        public int getItemLayoutResource() {
            return R.layout.item_share;
        }

        @Override
        public void onBindViewHolder(ShareViewHolder holder, int position, TaskInfo bottomShareInfo, int viewType) {
            bindItem(holder, position, bottomShareInfo, viewType);
        }

        public ShareViewHolder createViewHolder(View itemView) {
            return new ShareViewHolder(itemView);
        }

        public void bindItem(ShareViewHolder holder, int position, TaskInfo bottomShareInfo, int viewType) {
            // The icon resource comes from size and the label from id; every icon is drawn in its
            // selected state.
            holder.icon.setImageResource(bottomShareInfo.size);
            holder.name.setText(bottomShareInfo.id);
            holder.icon.setSelected(true);
        }

        /**
         * Checks in order for a non-empty topic plus description, a cover and a finished render,
         * and shows a toast for the first one that is missing. It then stores the clicked channel,
         * names the video with the topic followed by the description, and continues.
         */
        public void handleShareClick(View parent, TaskInfo bean) {
            String shareText = contentEdit.getText().toString();
            if (EmptyCheckUtil.isEmpty(StoryDataPool.INSTANCE.topic + shareText)) {
                ToastUtil.showToast(context, "您还没有添加作品描述呢！");
                return;
            }
            if (EmptyCheckUtil.isEmpty(coverPath)) {
                ToastUtil.showToast(context, "您还没有添加作品封面呢！");
                return;
            }
            if (!rendered) {
                ToastUtil.showToast(context, "作品还没生成完呢！");
                return;
            }
            shareChannel = bean;
            video.setName(StoryDataPool.INSTANCE.topic + shareText);
            checkLoginAndShare();
        }

        /**
         * When not logged in, this opens login and drops the click, so the user has to tap again.
         */
        private void checkLoginAndShare() {
            if (!ServerApi.isLoggedIn()) {
                RegisterAndLoginActivity.start10(context, true, false);
                return;
            }
            dispatchChannel();
        }

        /**
         * State "16" with no users chosen opens the friend list, and state "18" with no posts or
         * groups chosen opens the post and group picker; a later SelectGroupOrUserPostEvent then
         * calls prepareUpload. Other channels, or ones whose ids are already chosen, go straight
         * to prepareUpload.
         */
        private void dispatchChannel() {
            if (shareChannel.state.equals("16") && EmptyCheckUtil.isEmpty(shareBody.user_ids)) {
                Intent intent = new Intent(context, FriendActivity.class);
                intent.putExtra("byUserId", ServerApi.getCurrentUserId());
                intent.putExtra("topTitle", getString(R.string.my_friend));
                startActivity(intent);
            } else if (shareChannel.state.equals("18") && EmptyCheckUtil.isEmpty(shareBody.post_ids) && EmptyCheckUtil.isEmpty(shareBody.group_ids)) {
                PostAndGroupActivity.launchShared(context, true, ServerApi.getCurrentUserId());
            }else {
                prepareUpload();
            }
        }

        /**
         * Holds the icon and label views of one grid cell.
         */
        public class ShareViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView name;

            public ShareViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.share_logo);
                name = (TextView) itemView.findViewById(R.id.share_name);
            }
        }
    }
}
