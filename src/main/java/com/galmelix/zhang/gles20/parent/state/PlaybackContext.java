/*
 * Mutable data shared by every state and the renderer: configuration set once in the renderer
 * constructor, per-run fields filled by PrepareState and advanced by PlayingState, and flags
 * through which other threads ask a running playback to stop.
 */
package com.galmelix.zhang.gles20.parent.state;

import android.content.Context;
import android.graphics.Rect;

import com.galmelix.zhang.gles20.bean.FrameItem;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.callback.SectionCallback;
import com.galmelix.zhang.gles20.parent.FrameSource;
import com.galmelix.zhang.gles20.parent.GLES20Decoder;
import com.galmelix.zhang.gles20.utils.FrameTimer;

import java.util.List;

public class PlaybackContext {

    public Context context;

    public int frameRate;

    public Rect viewport;

    public PlaybackController controller;

    public SectionCallback encodeTarget;

    public SectionGroup procedure;

    public FrameSource listener;

    public List<FrameItem> sections;

    /**
     * Section where playback begins; sectionIndex starts here and frameOffset is computed from it.
     */
    public int startIndex;

    public boolean encoding;

    public int sectionIndex;

    public int totalFrames;

    /**
     * Frames already played across all sections, advanced once per successful draw and passed to
     * the decoders and progress callbacks.
     */
    public int frameOffset;

    public FrameTimer frameTimer;

    public boolean firstFrameOnly;

    public int bitRate;

    public FrameItem currentSection;

    public GLES20Decoder decoder;

    public FrameItem nextSection;

    public GLES20Decoder nextDecoder;

    public FrameBuffer frameBuffer;

    /**
     * 运行时临时信息
     */
    public boolean drawing = false;
    /**
     * Set by ImageState.stop and polled by PrepareState between its preparation steps.
     */
    public boolean aborted = false;
    /**
     * Set by PlayingState.stop and acted on after the frame being drawn finishes.
     */
    public boolean stopRequested = false;

    /**
     * 每次准备都需要重置运行时状态
     */
    public void reset() {
        encodeTarget = null;
        procedure = null;
        listener = null;
        sections = null;
        startIndex = 0;
        firstFrameOnly = false;
        sectionIndex = 0;
        totalFrames = 0;
        frameOffset = 0;
        bitRate = 0;
        frameTimer = null;
        currentSection = null;
        decoder = null;
        nextSection = null;
        nextDecoder = null;
        aborted = false;
        stopRequested = false;
    }
}
