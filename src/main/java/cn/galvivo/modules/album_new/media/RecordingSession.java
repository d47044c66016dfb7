/*
 * Ties one muxer to a video encoder and, when requested, an AAC audio encoder, registering each
 * with the muxer at construction. start prepares and starts the video track, then the audio track.
 * stop stops both tracks before stopping the muxer.
 */
package cn.galvivo.modules.album_new.media;

import android.media.MediaFormat;

import cn.galvivo.ui.view.camera.MediaMuxerWrapper;

import java.io.File;

public class RecordingSession {

    private MediaMuxerWrapper muxer;
    private SurfaceVideoEncoder videoTrack;
    private AacAudioTrack audioTrack;

    /**
     * audioTrack stays null when writeAudio is false, and start and stop then skip it.
     */
    public RecordingSession(int w, int h, boolean writeAudio, File outputFile) {
        muxer = new MediaMuxerWrapper(outputFile);
        videoTrack = new SurfaceVideoEncoder(w, h);
        muxer.addEncoder(videoTrack);
        if (writeAudio) {
            audioTrack = new AacAudioTrack();
            muxer.addEncoder(audioTrack);
        }
    }

    public SurfaceVideoEncoder getVideoTrack() {
        return videoTrack;
    }

    private final FrameSync frameSync = new FrameSync();

    /**
     * Whether the frame last drawn to the video track's input surface has been handed on.
     */
    public FrameSync getFrameSync() {
        return frameSync;
    }

    /**
     * The flag is volatile, so a value set on one thread is seen by another without locking.
     */
    public static class FrameSync {
        private volatile boolean ready;

        public boolean isReady() {
            return ready;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
        }
    }

    /**
     * audioTrackFormat is ignored when the session has no audio track.
     */
    public void start(MediaFormat videoTrackFormat, MediaFormat audioTrackFormat) {
        videoTrack.prepare(videoTrackFormat);
        videoTrack.start();
        if (audioTrack != null) {
            audioTrack.prepare(audioTrackFormat);
            audioTrack.start();
        }
    }

    /**
     * The tracks are stopped before the muxer they feed.
     */
    public void stop() {
        videoTrack.stop();
        if (audioTrack != null) {
            audioTrack.stop();
        }
        muxer.stop();
    }

}
