/*
 * Records a drama clip as a series of camera segments timed against the music, appending one
 * VideoSegment per finished segment to the shared DramaVideoData list that the exporter reads.
 * updateRecording toggles between starting a new file and finishing the current one. While
 * recording, a 100 ms timer advances a speed-scaled position on the main thread and finishes the
 * segment automatically once the music runs out. Each segment's place in the recorded video and in
 * the speed-adjusted output is chained from the previous segment.
 */
package cn.galvivo.modules.video_drama.recording;

import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.shoot.callback.ProgressCallback;
import cn.galvivo.modules.video_drama.model.DramaVideoData;
import cn.galvivo.modules.video_drama.model.VideoSegment;
import cn.galvivo.ui.view.camera.CameraTextureView;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DramaRecorder extends Base {
    private CameraTextureView cameraView;

    private Timer timer;
    private long position; // 录制进度，单位毫秒

    private List<VideoSegment> segments;

    private long startTime;
    private float speed = 1f; // 拍摄时的播放速度
    private String fileName; // 拍摄时的文件名称

    private ProgressCallback listener;

    /**
     * Creates the drama directory and the shared segment list if they are absent; segments is that
     * same list object.
     */
    public DramaRecorder(CameraTextureView cameraView, ProgressCallback listener) {
        this.cameraView = cameraView;
        this.listener = listener;

        File dramaDir = new File(AppConfig.dramaDir);
        if (!dramaDir.exists()) {
            dramaDir.mkdirs();
        }
        if (DramaVideoData.INSTANCE.videoSegmentList == null) {
            DramaVideoData.INSTANCE.videoSegmentList = new ArrayList<>();
        }
        segments = DramaVideoData.INSTANCE.videoSegmentList;
    }

    // 切换录制状态
    public void updateRecording(float speed) {
        // 当音乐还有剩余，录制片段小于音乐时长，就开始录制
        if (!cameraView.isRecording()) {
            // position is in milliseconds and is compared with musicDuration scaled by 1000.
            if (position < DramaVideoData.INSTANCE.musicDuration * 1000f) {
                startRecording(speed);
            }
        } else {
            finishSegment(false, true);
        }
    }

    private void startRecording(float speed) {
        this.speed = speed;
        // Timestamp-based name; finishSegment builds the segment from it and then clears it.
        fileName = System.currentTimeMillis() + ".mp4";
        cameraView.startRecording(new File(AppConfig.dramaDir + fileName));

        if (listener != null) {
            listener.onPrepared();
        }

        startTimer();
    }

    private static final long CHECK_DURATION = 300; // 手动停止时忽略的时间范围，单位毫秒
    /**
     * eof is only forwarded to onSwitch; manual turns on the two 300 ms guards, so automatic and
     * release calls always stop.
     */
    public void finishSegment(boolean eof, boolean manual) {
        if (manual) {
            // 片段小于300毫秒时忽略停止
            if (System.currentTimeMillis() - startTime < CHECK_DURATION) {
                return;
            }
            // 剩余音乐小于300毫秒时忽略停止
            if (position >= DramaVideoData.INSTANCE.musicDuration * 1000f - CHECK_DURATION &&
                    position < DramaVideoData.INSTANCE.musicDuration * 1000f) {
                return;
            }
        }

        if (cameraView.isRecording()) {
            cameraView.stopRecording();
        }

        stopTimer();

        // fileName is cleared once a segment is saved, so a second call, such as from release,
        // stops the timer and notifies onSwitch but adds no segment.
        if (EmptyCheckUtil.hasText(fileName)) {
            VideoSegment segment = new VideoSegment();
            segment.name = fileName;
            segment.path = AppConfig.dramaDir + fileName;
            fileName = null;
            // 3,000 ms recorded at speed 2 gives endMillis 3,000,000 and startTime 1.5; after a
            // previous segment with duration 0, startTime 2.0, startMillis 0 and endMillis
            // 4,000,000, this one gets duration 2.0 and startMillis 4,000,000.
            long actualDuration = (System.currentTimeMillis() - startTime);
            segment.endMillis = actualDuration * 1000; // 这个片段的录制时长，单位为微秒
            segment.startTime = actualDuration * 1.0f / 1000 / speed; // 这个片段按速度换算后的时长，单位秒
            segment.speed = speed;
            if (segments.size() > 0) {
                VideoSegment videoSegment = segments.get(segments.size() - 1);
                segment.duration = videoSegment.duration + videoSegment.startTime; // 这个片段在成片中的起始时间，单位秒
                segment.startMillis = videoSegment.startMillis + videoSegment.endMillis; // 这个片段在录制视频中的起始时间，单位为微秒
            } else {
                segment.duration = 0;
                segment.startMillis = 0;
            }
            segments.add(segment);

            if (listener != null) {
                listener.onProgress(position, true);
            }
        }

        if (listener != null) {
            listener.onSwitch(eof);
        }
    }

    private void startTimer() {
        DebugLog.debug("timer start");
        startTime = System.currentTimeMillis();
        timer = new Timer();
        // 开启定时器
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 更新进度时间
                if (timer != null && listener != null) {
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked on the main thread because a tick can be queued before
                            // stopTimer clears the timer.
                            if (timer != null) {
                                // Each tick adds 100 / speed ms, 200 at speed 0.5 and 50 at speed
                                // 2; the float sum is truncated into the long.
                                position += 1000 * 0.1f / speed;

                                if (listener != null) {
                                    listener.onProgress(position, false);
                                }

                                // 当录制的视频时长大于音乐时长的、视频播放完毕
                                if (position > DramaVideoData.INSTANCE.musicDuration * 1000f) {
                                    finishSegment(true, false);
                                }
                            }
                        }
                    });
                }
            }
        }, 0, 100);
    }

    private void stopTimer() {
        // 停止定时器
        if (timer != null) {
            DebugLog.debug("timer cancel");
            timer.cancel();
            timer = null;
        }
    }

    public void seekTo(float progress) {
        // Moves the progress without touching segments; the float is truncated to whole
        // milliseconds.
        position = (long) progress;

        if (listener != null) {
            listener.onProgress(progress, false);
        }
    }

    /**
     * Removes only the newest segment and its file without changing position, and reports
     * onStopped when none remain.
     */
    public void deleteLastSegment() {
        if (EmptyCheckUtil.hasCollectionItems(segments)) {
            VideoSegment segment = segments.get(segments.size() - 1);

            String path = segment.path;
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }

            segments.remove(segment);
            if (EmptyCheckUtil.isEmptyCollection(segments) && listener != null) {
                listener.onStopped();
            }
        }
    }

    public void release() {
        // The listener is cleared first, so the forced finish stops recording and the timer
        // without firing callbacks.
        listener = null;
        finishSegment(false, false);
    }
}
