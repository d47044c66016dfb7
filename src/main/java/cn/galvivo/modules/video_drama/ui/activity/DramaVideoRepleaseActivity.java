/*
 * Uploads the finished drama video and its cover, publishes the video to the server and opens the
 * share screen, showing upload progress over the cover image. onCreate starts one background
 * thread that runs uploadFiles, unless the static sUploading flag shows a thread is already
 * running. The cover is written first, and only if that succeeds is the video written, with
 * progress forwarded to the views through the main handler. Each outcome either finishes the
 * screen or opens LyricVideoShareActivity, and UI work goes to sActive, the instance alive at that
 * moment, falling back to the instance that started the thread.
 */
package cn.galvivo.modules.video_drama.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.activity.LyricVideoShareActivity;
import cn.galvivo.modules.video_drama.model.DramaVideoCreateEvent;
import cn.galvivo.modules.video_drama.model.DramaVideoData;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.UploadActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Md5Util;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DramaVideoRepleaseActivity extends BaseActivity {

    private ImageView coverView;
    private View progressOverlay;
    private TextView progressText;
    private ProgressBar progressBar;

    /**
     * Built on first publish with fixed defaults, then passed to the share screen.
     */
    private Video video;

    // The upload thread outlives a recreated screen, so it reports to whichever instance is shown.
    private static volatile DramaVideoRepleaseActivity sActive;
    /**
     * Set before the upload thread starts and cleared on every end path, so a recreated instance
     * reattaches instead of uploading a second time.
     */
    private static volatile boolean sUploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drama_video_replease);

        initViews();
        sActive = this;
        // A recreated instance only registers itself; the running thread already reports to it
        // through sActive.
        if (sUploading) {
            return;
        }
        sUploading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFiles();
            }
        }).start();
    }

    /**
     * Empty, so the back key cannot leave the screen during the upload.
     */
    @Override
    public void onBackPressed() {
    }

    private void initViews() {
        coverView = (ImageView) findViewById(R.id.iv_bg);

        // The cover preview is loaded only when a logo path is set.
        if (EmptyCheckUtil.hasText(DramaVideoData.INSTANCE.videoLogoPath)) {
            Glide.with(this)
                    .load(new File(DramaVideoData.INSTANCE.videoLogoPath))
                    .asBitmap()
                    .into(coverView);
        }

        progressOverlay = findViewById(R.id.view_fg);
        progressText = (TextView) findViewById(R.id.tv_create_progress);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
    }

    private void uploadFiles() {
        List<UploadFile> uploadFiles = new ArrayList<>();

        // Server paths are relative. substring drops the rootDir prefix, so rootDir + "v/a.mp4"
        // becomes "v/a.mp4", which requires both paths to start with rootDir.
        UploadFile mp4 = new UploadFile(MyApplication.getResString(R.string.video),
                DramaVideoData.INSTANCE.targetVideoPath.substring(AppConfig.rootDir.length()),
                UploadActivity.FILE_TYPE.sp
        );
        uploadFiles.add(mp4);
        UploadFile cover = new UploadFile(
                MyApplication.getResString(R.string.cover_photo),
                DramaVideoData.INSTANCE.videoLogoPath.substring(AppConfig.rootDir.length()),
                UploadActivity.FILE_TYPE.fmtp);
        uploadFiles.add(cover);
        // Upload signatures for both files must be granted before anything is written; a refusal
        // ends the screen.
        if (!ServerApi.requestUploadSigns(uploadFiles)) {
            closeActivity();
            return;
        }

        // 上传封面
        if (CloudAdapter.INSTANCE.writeFile(cover, null)) {
            // 上传视频
            CloudAdapter.INSTANCE.writeFile(mp4, new CloudAdapter.UploadListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int progress) {
                    updateProgress(progress);
                }

                @Override
                public void onFinish(boolean success) {
                    // publishVideo runs on whichever thread calls onFinish; it posts its UI work
                    // to the main handler.
                    if (success) {
                        publishVideo();
                    } else {
                        closeActivity();
                    }
                }

                @Override
                public void onError(String error) {
                }
            });

        } else {
            closeActivity();
        }
    }

    public void publishVideo() {
        if (video == null) {
            video = new Video();
            video.setRace("mod_opera");
            video.setMp4Width(720);
            video.setMp4Height(960);
            video.setSlideCode(AppUtil.getUUID());
            video.setRenderer(1);
        }

        video.setName(DramaVideoData.INSTANCE.videoName);

        video.setLogoPath(DramaVideoData.INSTANCE.videoLogoPath.substring(AppConfig.rootDir.length()));
        // The ETags are MD5 hashes of the local files, taken before those files are deleted
        // further down.
        video.setLogoEtag(Md5Util.fileMd5(DramaVideoData.INSTANCE.videoLogoPath));

        video.setMp4Path(DramaVideoData.INSTANCE.targetVideoPath.substring(AppConfig.rootDir.length()));
        video.setMp4Etag(Md5Util.fileMd5(DramaVideoData.INSTANCE.targetVideoPath));
        // The duration is truncated, so 12.8 becomes 12.
        video.setDuration((int) DramaVideoData.INSTANCE.videoDuration);
        video.setSlideType(23);

        boolean success = false;

        try {
            // A ServerInterfaceException leaves success false, which closes the screen.
            success = ServerApi.pushVideoWithAction(video, ApiConfig.videoPushAction);
        } catch (ServerInterfaceException e) {
            e.printStackTrace();
        }

        if (success) {
            ServerApi.shareVideo(video.getIdInServer(), "15", true, true, true, null, null, null,"lyric_video");
            //删除 视频
            new File(DramaVideoData.INSTANCE.targetVideoPath).delete();
            new File(DramaVideoData.INSTANCE.videoLogoPath).delete();

            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    DramaVideoRepleaseActivity current = sActive != null ? sActive : DramaVideoRepleaseActivity.this;
                    // The flag is cleared before the share screen opens, so a later visit can
                    // upload again.
                    sUploading = false;
                    LyricVideoShareActivity.launch(current, video, false);
                    //发送视频创建事件
                    EventBus.getDefault().post(new DramaVideoCreateEvent(""));
                    current.finish();
                }
            });
        } else {
            closeActivity();
        }
    }

    private void updateProgress(final int progress) {
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Values outside 0 to 100 are dropped without touching the views.
                if (progress < 0 || progress > 100) {
                    return;
                }

                DramaVideoRepleaseActivity current = sActive != null ? sActive : DramaVideoRepleaseActivity.this;
                current.progressText.setText("" + progress);
                current.progressBar.setProgress(progress);
            }
        });
    }

    private void closeActivity() {
        // Clears the flag on failure paths so a new instance can start its own upload.
        sUploading = false;
        DramaVideoRepleaseActivity current = sActive != null ? sActive : this;
        current.finish();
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
        // Clears the reference only when this instance is still the registered one, so the late
        // destroy of an older instance after recreation does not detach the newer one.
        if (sActive == this) {
            sActive = null;
        }
    }

    public static void start(Context context, boolean bInNewTask) {
        Intent intent = new Intent(context, DramaVideoRepleaseActivity.class);

        if (bInNewTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }
}
