package cn.galvivo.modules.im.util;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;

/**
 * Records a voice message from the microphone into a chat file; after stopRecording the file's
 * path and the length in whole seconds can be read.
 */
public class VoiceRecorder {

    private MediaRecorder recorder;
    private String path;
    private long startTime;
    private long duration;

    public void startRecording() {
        stopRecording();
        duration = 0;
        File file = FileUtil.createFile(FileUtil.FileType.AUDIO);
        if (file == null) {
            return;
        }
        path = file.getPath();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            startTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
        }
    }

    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
            duration = (SystemClock.elapsedRealtime() - startTime) / 1000;
        } catch (RuntimeException e) {
            duration = 0;
        }
        recorder.release();
        recorder = null;
    }

    public String getPath() {
        return path;
    }

    /** Seconds recorded, 0 when nothing was. */
    public long getDuration() {
        return duration;
    }
}
