/*
 * Renders the current story to a video file. start records the output path and share options, and
 * startRecording then configures the render arguments, picks a recorder implementation and starts
 * it. Progress and completion from the recorder become percentages and completion calls on an
 * optional RecordCallback, and both cancel and stop cancel the running recorder.
 */
package cn.galvivo.modules.story.render;

import android.os.Build;

import cn.galvivo.base.Base;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.story.manager.StoryRenderContextManager;
import cn.galvivo.modules.story.model.bean.StoryDataPool;
import cn.galvivo.modules.story.ui.activity.StoryVideoShareActivity;
import cn.galvivo.renderer.android.AndroidRecorder;
import cn.galvivo.renderer.android.FFMpegRecorder;
import cn.galvivo.renderer.android.Recorder;
import cn.galvivo.renderer.renderer.argument.ArgumentSet;
import cn.galvivo.renderer.renderer.core.RenderContext;
import cn.galvivo.util.FileUtil;

public class StoryRecorder extends Base {
    private ArgumentSet argumentSet;
    private RenderContext renderContext;
    private Recorder recorder;

    private String outputPath;
    private StoryVideoShareActivity.StoryShareOptions shareOptions;
    private long durationUs;

    private RecordCallback callback;
    private Recorder.Listener recorderListener;

    private int progress;

    private String audioPath = AppConfig.rootDir + "local/default_audio.m4a";
    private boolean mixAudio = false;

    public void start(String outputPath, StoryVideoShareActivity.StoryShareOptions shareOptions) {
        this.outputPath = outputPath;
        // Multiplies the pool duration by one million, for example 15 becomes 15,000,000.
        this.durationUs = StoryDataPool.INSTANCE.duration * 1000 * 1000;
        this.shareOptions = shareOptions;
        startRecording();
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    public void startRecording() {
        // Relies on outputPath having been set by start. Parent directories are created before the
        // recorder writes, and the output is fixed at 720x1280 with a bitrate of 1,000,000.
        FileUtil.mkParentDir(outputPath);
        renderContext = StoryRenderContextManager.INS.getRenderContext();
        argumentSet = StoryRenderContextManager.INS.getArgumentSet();
        argumentSet.setOutput(outputPath);
        argumentSet.setBitrate(1000000);
        argumentSet.setHeight(1280);
        argumentSet.setWidth(720);
        argumentSet.setDecodeDevice(0);
        recorder = new AndroidRecorder().init(renderContext);
        // The Main encoding profile is used on API 23 and above, and Baseline below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            argumentSet.setVideoEncodeProfile("Main");
        } else {
            argumentSet.setVideoEncodeProfile("Baseline");
        }

        // Without a device profile, the AndroidRecorder created above is kept.
        if (shareOptions != null && shareOptions.profile != null) {
            // The hardware flag selects AndroidRecorder and anything else selects FFMpegRecorder;
            // either replacement is initialised with the same render context.
            if (shareOptions.hardware) {
                recorder = new AndroidRecorder().init(renderContext);
            } else {
                recorder = new FFMpegRecorder().init(renderContext);
            }
        }
        recorderListener = new Recorder.Listener() {
            @Override
            public void onRecordProgress(Recorder recorder, int currentProgress, int total) {
                // Multiplying before dividing keeps integer precision, for example 45 of 180 gives
                // 4500/180 = 25; total must be non-zero because the division is on ints.
                progress = (int) ((currentProgress * 100) / total);
                notifyProgress();
            }

            @Override
            public void onRecordFinished(Recorder recorder, int code) {
                // Finish codes other than 0 and 1 notify nothing.
                if (code == 0) notifyFinished();
                if (code == 1) notifyError();
            }
        };
        recorder.setListener(recorderListener);
        recorder.start();
    }

    public void cancel() {
        // Does nothing before startRecording has created a recorder.
        if (recorder != null) recorder.cancel();
    }

    private void notifyProgress() {
        if (callback != null) callback.onProgress(progress);
    }

    private void notifyError() {
        // The error reported to the callback always carries an empty message.
        if (callback != null) callback.onError("");
    }

    private void notifyFinished() {
        if (callback != null) callback.onFinished();
    }

    public void stop() {
        cancel();
    }

    public interface RecordCallback {
        void onProgress(int progress);

        void onError(String msg);

        void onFinished();
    }
}
