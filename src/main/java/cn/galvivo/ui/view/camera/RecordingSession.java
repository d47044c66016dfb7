/*
 * Ties a muxer to a video encoder and, when asked, an AAC audio encoder. start prepares and starts
 * video before audio, and stop stops the encoders before the muxer.
 */
package cn.galvivo.ui.view.camera;

import android.media.MediaFormat;

import java.io.File;

public class RecordingSession {

    public RecordingSession(int width, int height, boolean requiresAudio,
                            File output) {
        muxer = new MediaMuxerWrapper(output);
        videoEncoder = new VideoEncoder(width, height);
        // Each encoder registers with the muxer before any encoder starts.
        muxer.addEncoder(videoEncoder);
        if (requiresAudio) {
            audioEncoder = new AacAudioEncoder();
            muxer.addEncoder(audioEncoder);
        }
    }

    /**
     * Returns null when the session was created without audio.
     */
    public AacAudioEncoder getAudioEncoder() {
        return audioEncoder;
    }

    public VideoEncoder getVideoEncoder() {
        return videoEncoder;
    }

    public void start() {
        if (audioEncoder != null)
            startEncoders(videoEncoder.createMediaFormat(),
                    audioEncoder.createAudioFormat());
        else
            startEncoders(videoEncoder.createMediaFormat(), null);
    }

    /**
     * audioFormat is ignored when there is no audio encoder, so null is accepted then.
     */
    public void startEncoders(MediaFormat format, MediaFormat audioFormat) {
        videoEncoder.prepare(format);
        videoEncoder.start();
        if (audioEncoder != null) {
            audioEncoder.prepare(audioFormat);
            audioEncoder.start();
        }
    }

    public void stop() {
        videoEncoder.stop();
        if (audioEncoder != null)
            audioEncoder.stop();
        muxer.stop();
    }

    private AacAudioEncoder audioEncoder;
    private VideoEncoder videoEncoder;
    private MediaMuxerWrapper muxer;
}
