/*
 * Drives a state machine of playback states from a GLSurfaceView renderer: the GL thread calls
 * onDrawFrame, which delegates to the current state, and public calls such as prepare, start,
 * pause and waitForStop are forwarded to the same state object. All states share one
 * PlaybackContext and move among the instances built in the constructor through setState. encode
 * runs playback on the caller's thread instead, calling draw() in its own loop and reading back
 * each frame for an encoder. Subclasses supply drawing, validation and decoder creation.
 */
package com.galmelix.zhang.gles20.parent.state;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.encoder.Encoder;
import com.galmelix.zhang.gles20.encoder.VideoEncoder;
import com.galmelix.zhang.gles20.callback.DecodeCallback;
import com.galmelix.zhang.gles20.callback.SectionCallback;
import com.galmelix.zhang.gles20.utils.CropUtils;
import com.galmelix.zhang.gles20.utils.GLESException;
import com.galmelix.zhang.gles20.utils.Logger;
import com.galmelix.zhang.gles20.utils.TypeStop;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 绘制会有两种情况，一种是单纯的播放，一种是一边播放一边编码
 */
public abstract class PlaybackRenderer implements GLSurfaceView.Renderer, PlaybackController {

    private GLSurfaceView surfaceView;

    protected Context context;

    private IdleState idleState;
    private PrepareState prepareState;
    private ImageState imageState;
    private StartState startState;
    private FailState failState;
    private PlayingState playingState;
    private PauseState pauseState;
    private ResumeState resumeState;
    private WaitState waitState;
    /**
     * Replaced through setState from the GL thread, the caller's thread and the background
     * preparing and finishing threads.
     */
    private PlaybackState state;

    protected PlaybackContext shared;

    public PlaybackRenderer(Context context, GLSurfaceView surfaceView, int frameRate) {
        this.context = context;
        this.surfaceView = surfaceView;
        shared = new PlaybackContext();
        shared.context = context;
        shared.frameRate = frameRate;
        shared.controller = this;
        idleState = new IdleState(this, shared);
        prepareState = new PrepareState(this, shared);
        imageState = new ImageState(this, shared);
        startState = new StartState(this, shared);
        failState = new FailState(this, shared);
        playingState = new PlayingState(this, shared);
        pauseState = new PauseState(this, shared);
        resumeState = new ResumeState(this, shared);
        waitState = new WaitState(this, shared);
        // Every request is ignored until the surface is created.
        state = idleState;
    }

    @Override
    public PlaybackState getState() {
        return state;
    }

    @Override
    public void setState(PlaybackState state) {
        this.state = state;
    }

    @Override
    public PrepareState getPrepareState() {
        return prepareState;
    }

    @Override
    public ImageState getImageState() {
        return imageState;
    }

    @Override
    public PlayingState getPlayingState() {
        return playingState;
    }

    @Override
    public PauseState getPauseState() {
        return pauseState;
    }

    @Override
    public ResumeState getResumeState() {
        return resumeState;
    }

    @Override
    public StartState getStartState() {
        return startState;
    }

    @Override
    public FailState getFailState() {
        return failState;
    }

    @Override
    public void setRenderMode(int mode) {
        if (surfaceView != null) {
            surfaceView.setRenderMode(mode);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface always resets to PrepareState, and on-demand rendering keeps the GL thread
        // idle until a state asks for continuous mode.
        state = prepareState;
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        try {
            CropUtils.checkGlError("glEnable type= " + GLES20.GL_TEXTURE_2D, GLES20.GL_INVALID_ENUM);
        } catch (GLESException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Used by ImageState for centering and by the frame readback for its size.
        shared.viewport = new Rect(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Each GL frame is whatever the current state does: ImageState spins the thumbnail,
        // PlayingState draws one decoded frame, and the other states only log.
        state.draw();
    }

    public void prepare(SectionCallback callback, SectionGroup procedure, int startIndex, boolean encoding, boolean isThumbnail, int bitRate) {
        state.prepare(callback, procedure, startIndex, encoding, isThumbnail, bitRate);
    }

    /**
     * Asks the current state to stop and, if it reports a stop in progress, polls every 10 ms
     * until PrepareState is current, giving up after 301 polls (about 3 s). States whose stop
     * returns false return at once.
     */
    public void waitForStop() {
        boolean found = state.stop();
        int count = 0;
        while (found && !(state instanceof PrepareState)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count++;
            if (count > 300) {
                break;
            }
        }
    }

    public void pause() {
        state.pause();
    }

    public void start() {
        state.start();
    }

    public boolean isPlaying() {
        // ImageState counts as playing because it animates the thumbnail while preparation runs.
        return state instanceof PlayingState || state instanceof ImageState;
    }

    public boolean isPaused() {
        return state instanceof PauseState;
    }

    /**
     * Prepares with encoding on, then polls every 100 ms until preparation reaches PlayingState
     * (success) or falls back to PrepareState (failure). While playing it draws frames itself,
     * passing the buffer from the previous draw (null before the first) to the callback before
     * each draw. The encoder is stopped on every path, and onFinish is called only after the loop
     * ends without an exception.
     */
    public void encode(SectionGroup procedure, int startIndex, Encoder encoder, DecodeCallback decoderCallback) {
        // Must be in place before prepare, because PlayingState.encodeFrame reads it and reset()
        // does not clear it.
        shared.frameBuffer = new FrameBuffer();
        shared.frameBuffer.encoder = encoder;
        shared.frameBuffer.listener = decoderCallback;
        // No section callback, no thumbnail-only mode and a bit rate of 0.
        prepare(null, procedure, startIndex, true, false, 0);
        try {
            try {
                boolean waited = false;
                encoder.start();
                while (true) {
                    if (state instanceof PlayingState) {
                        waited = true;
                        break;
                    }
                    // PrepareState here means prepare returned early on an empty or out-of-range
                    // request, or the run failed and finished back in PrepareState.
                    if (state instanceof PrepareState) {
                        break;
                    }
                    Thread.sleep(100);
                }
                if (waited) {
                    long startTime = System.currentTimeMillis();
                    while (state instanceof PlayingState) {
                        if (decoderCallback != null) {
                            FrameItem sectionItem = (FrameItem) procedure.getSections().get(shared.sectionIndex);
                            decoderCallback.onFrame(shared.frameBuffer.buffer, shared.sectionIndex, sectionItem.getRepeatCount(), shared.frameOffset, shared.totalFrames);
                        }
                        if (encoder instanceof VideoEncoder) {
                           ((VideoEncoder) encoder).recorder.getFrameSync().setReady(false);
                        }
                        // Each draw advances one frame; the loop ends once finishPlayback switches
                        // the state to ResumeState.
                        state.draw();
                    }
                    Logger.log("encode total cost: " + (System.currentTimeMillis() - startTime) + " ms");
                } else {
                    decoderCallback.onError(new Exception("prepare fail"));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (decoderCallback != null) {
                    decoderCallback.onError(e);
                }
                return;
            }
        } finally {
            // Runs even on the early returns above, so the encoder is stopped after both failure
            // and success.
            try {
                encoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (decoderCallback != null) {
            decoderCallback.onFinish();
        }
    }

    @Override
    public void notifyStart() {
        // Events reach the section callback only when prepare was given one; encode passes none.
        if (shared.encodeTarget != null) {
            shared.encodeTarget.onComplete();
        }
    }

    @Override
    public void notifySections(List<FrameItem> sections, int sectionIndex) {
        if (shared.encodeTarget != null) {
            shared.encodeTarget.onSectionsAdded(sections, sectionIndex);
        }
    }

    @Override
    public void stop(TypeStop action) {
        // Runs on the finishing thread, so waitForStop's wait for PrepareState also covers this
        // cleanup.
        if (shared.decoder != null) {
            shared.decoder.initPrograms();
        }
        if (shared.nextDecoder != null) {
            shared.nextDecoder.initPrograms();
        }
        if (shared.listener != null) {
            shared.listener.release();
        }
        if (shared.encodeTarget != null) {
            shared.encodeTarget.onStop(action);
        }
        System.gc();
    }

    @Override
    public void notifyProgress(int index, List<FrameItem> sections, int frameOffset, int totalFrames) {
        if (shared.encodeTarget != null) {
            shared.encodeTarget.onSectionsReady(index, sections, frameOffset, totalFrames);
        }
    }
}
