/*
 * Captures 16-bit mono microphone audio at 44.1 kHz on its own thread and hands each chunk,
 * stamped relative to the first, to a Callback2 listener. startRecording spawns the thread only
 * when none is running. stopRecording sets a flag that the read loop checks between reads, then
 * blocks on stopLock until run has stopped and released the AudioRecord and notified.
 */
package cn.galvivo.ui.view.camera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;

public class AudioRecorder implements Runnable {
    public interface Callback2 {
        void onRecordingStopped();

        void onAudioSample(CameraTextureView.AudioFrame frame);
    }

    public AudioRecorder() {
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        // Four times the platform minimum, giving the recorder room to buffer when reads fall
        // behind.
        int bufferSize = 4 * AudioRecord.getMinBufferSize(44100, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // The flag is true whenever the AudioRecord reached STATE_INITIALIZED, and
        // CameraTextureView records no audio when it is false.
        noiseSuppressed = true;
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            noiseSuppressed = false;
        else
            NoiseSuppressor.create(audioRecord.getAudioSessionId());
    }

    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    public boolean isNoiseSuppressed() {
        return noiseSuppressed;
    }

    public void startRecording() {
        synchronized (lock) {
            if (thread == null) {
                stopRequested = false;
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    public void stopRecording() {
        synchronized (lock) {
            if (stopRequested == false)
                stopRequested = true;
            stopped = false;
            thread = null;
        }
        // Blocks the caller until run sets stopped and notifies. The loop only sees stopRequested
        // after the current read returns.
        synchronized (stopLock) {
            if (stopped == false) {
                try {
                    stopLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            byte[] buffer = new byte[1024];

            audioRecord.startRecording();
            try {
                // One frame object and one 1024-byte buffer are reused for every chunk, so a
                // callback must consume the data before it returns.
                CameraTextureView.AudioFrame frame = new CameraTextureView.AudioFrame();
                long t0 = -1;
                while (stopRequested == false) {
                    int length = audioRecord.read(buffer, 0, buffer.length);
                    // Zero or negative results are error codes and are skipped, and the loop reads
                    // again.
                    if (length <= 0)
                        continue;
                    // Microseconds: the first chunk gets timestamp 0, and a chunk read 23 ms later
                    // gets 23000.
                    long t1 = System.nanoTime() / 1000;
                    if (t0 == -1)
                        t0 = t1;
                    if (callback != null) {
                        frame.data = buffer;
                        frame.length = length;
                        frame.timestamp = t1 - t0;
                        callback.onAudioSample(frame);
                    }
                }
                // Reported on this thread before the recorder is stopped, so the listener can
                // flush its encoder.
                if (callback != null)
                    callback.onRecordingStopped();
            } finally {
                audioRecord.stop();
            }
        } finally {
            audioRecord.release();
        }
        // Signalled only after release, so stopRecording returns once the microphone is freed.
        synchronized (stopLock) {
            stopped = true;
            stopLock.notifyAll();
        }
    }

    private Object lock = new Object();
    private Object stopLock = new Object();
    private AudioRecord audioRecord;
    private boolean noiseSuppressed;
    private Callback2 callback;
    private Thread thread;
    private volatile boolean stopRequested;
    private volatile boolean stopped;
}
