/*
 * View that plays a template preview on its own texture. A TemplatePreviewer renders on a separate
 * draw thread, and Choreographer frame callbacks on the main thread set the pace. doFrame uses
 * elapsed time and the frame rate to decide whether a frame is due, then drawFrame hands it to the
 * draw thread, which stops playback when rendering reports an error or returns false. Callers go
 * through setRenderContext, then setupDrawThread once the surface is available, then setup,
 * prepare, and start after onPrepareReady. mChoreographerStopped is the flag both threads use to
 * end the frame loop.
 */
package cn.galvivo.renderer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Choreographer;

import cn.galvivo.renderer.android.AndroidRendererWorkThread;
import cn.galvivo.renderer.renderer.core.RenderContext;
import cn.galvivo.renderer.renderer.core.TemplatePreviewer;
import cn.galvivo.renderer.renderer.core.TemplatePreviewerDelegate;

public class PreviewPlayer extends GLView implements Choreographer.FrameCallback, TemplatePreviewerDelegate {

    /**
     * onPrepareReady arrives on the main thread and willDrawFrame on the draw thread; the surface
     * callbacks arrive with the TextureView callbacks.
     */
    public interface Listener {
        void onPrepareReady();
        void onSurfaceTextureAvailable();
        void onSurfaceTextureDestroyed();
        void willDrawFrame(int frameIndex);
    }

    private RenderContext mRenderContext;
    private TemplatePreviewer mPreviewer;
    private AndroidRendererWorkThread mDrawThread;

    /**
     * True from surface availability until its destruction; lets setListener repeat the
     * availability event for a listener set late.
     */
    private boolean mViewIsReady = false;
    private Listener mListener;
    /**
     * Index of the next frame to draw; doFrame advances it only after a frame has been handed to
     * the draw thread.
     */
    private int mFrameIndex;

    private long mLastTimestamp;
    /**
     * Start of the current timeline in System.nanoTime; -1 tells the next doFrame to begin a new
     * timeline.
     */
    private long mStartTimestamp;
    /**
     * Frame index at the start of the current timeline, used to count the frames drawn since then.
     */
    private long mStartFrameIndex;
    private int mSeekFrameIndex;
    /**
     * Frames per second; setRenderContext replaces it with the render context's rate.
     */
    private double mFrameRate = 20.0;
    /**
     * Volatile because the draw thread sets it in drawFrame while the main thread reads it in
     * doFrame.
     */
    private volatile boolean mChoreographerStopped;

    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public PreviewPlayer(Context context) {
        super(context);
    }

    public PreviewPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFrameRate(double frameRate) {
        mFrameRate = frameRate;
    }

    public double getFrameRate() {
        return mFrameRate;
    }

    public void setRenderContext(RenderContext renderContext) {
        // Passing the same context does nothing; a null context is stored and the current
        // previewer is kept.
        if (renderContext != mRenderContext) {
            mRenderContext = renderContext;
            if (mRenderContext != null) {
                setFrameRate(mRenderContext.getFrameRate());

                if (mPreviewer != null) {
                    // Tears the old previewer down on the draw thread when one exists, or inline
                    // otherwise, before a new previewer bound to the new context replaces it.
                    final TemplatePreviewer oldPreviewer = mPreviewer;
                    Runnable release = new Runnable() {
                        @Override
                        public void run() {
                            oldPreviewer.stop();
                            oldPreviewer.destroy();
                            oldPreviewer.__destroy__();
                        }
                    };
                    if (mDrawThread != null) {
                        mDrawThread.run(release);
                    }
                    else {
                        release.run();
                    }
                }

                mPreviewer = new TemplatePreviewer().init(mRenderContext);
                mPreviewer.setDelegate(this);
            }
        }
    }

    public RenderContext getRenderContext() {
        return mRenderContext;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;

        // Repeats the availability event when the surface is already ready, so a listener set late
        // still receives it.
        if (mListener != null && mViewIsReady) {
            mListener.onSurfaceTextureAvailable();
        }
    }

    public int getFrameIndex() {
        return mFrameIndex;
    }

    public int getFrameCount() {
        // 0 until setRenderContext or setup has created a previewer.
        if (mPreviewer == null) {
            return 0;
        }

        return mPreviewer.getFrameCount();
    }

    public int getSegmentFrameCount(int startSegmentIndex, int endSegmentIndex) {
        // Calls the previewer with no null check, so a previewer must already exist.
        return mPreviewer.getSegmentFrameCount(startSegmentIndex, endSegmentIndex);
    }

    public int getStartFrameIndex(int segmentIndex) {
        if (mPreviewer == null) {
            return 0;
        }

        return mPreviewer.getStartFrameIndex(segmentIndex);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // First callback after start: begins the timeline now and lets the prepared frame through
        // without pacing.
        if (mStartTimestamp == -1) {
            mStartTimestamp = System.nanoTime();
            mLastTimestamp = mStartTimestamp;
            mFrameIndex = mSeekFrameIndex;
            mStartFrameIndex = mSeekFrameIndex;
        }
        else {
            long currentTimestamp = System.nanoTime();
            long playedTime = currentTimestamp - mStartTimestamp;
            // Time at which the current frame is due: frames since the timeline start times 1e9 /
            // frameRate ns; the 1.0 makes the arithmetic double. At 20 fps with 10 frames drawn
            // this gives 500,000,000 ns, so a callback at 450 ms only reposts itself.
            double correctTimeLine = ((mFrameIndex - mStartFrameIndex) * 1.0 * 1000 * 1000 * 1000) / mFrameRate;

            if (playedTime < correctTimeLine) {    // 太快
                postFrameCallback();
                return;
            }

            // One frame period in ns, 50,000,000 at 20 fps. A frame is also held back when less
            // than half of that, 25 ms here, has passed since the last frame let through, which
            // keeps two frames from landing within half a period.
            double interval = 1000 * 1000 * 1000 / mFrameRate;

            if (currentTimestamp - mLastTimestamp < interval * 0.5) {   // 误差太大
                postFrameCallback();
                return;
            }
            else {
                mLastTimestamp = currentTimestamp;
            }
        }

        if (!mChoreographerStopped) {
            // Draws only when getWorkCount reports zero; otherwise the index is not advanced and
            // the same frame is retried on a later callback, so work does not pile up on a slow
            // draw thread.
            if (mDrawThread.getWorkCount() == 0) {
                drawFrame();
                mFrameIndex++;
            }

            // Keeps the loop going; once the flag is set no further callback is posted and the
            // loop ends.
            postFrameCallback();
        }
    }
    
    public void setupDrawThread() {
        // Does nothing when a draw thread already exists. It binds the thread to getDrawable,
        // which is null until the surface is available, and to mRenderContext, so both should be
        // set first.
        if (mDrawThread == null) {
            mDrawThread = new AndroidRendererWorkThread().init(mRenderContext, "Draw Thread");
            mDrawThread.setSurface(getDrawable());
            mDrawThread.start();
        }
    }

    public void destroyDrawThread() {
        if (mDrawThread != null) {
            // Calls exit before __destroy__ and clears the field, so setupDrawThread can build a
            // new thread.
            mDrawThread.exit();
            mDrawThread.__destroy__();
            mDrawThread = null;
        }
    }

    public void setup() {
        // Creates the previewer if setRenderContext has not, then queues its setup on the draw
        // thread; with no draw thread the previewer is created but not set up.
        if (mPreviewer == null) {
            mPreviewer = new TemplatePreviewer().init(mRenderContext);
            mPreviewer.setDelegate(this);
        }

        if (mDrawThread != null) {
            mDrawThread.run(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The error flag is cleared before each attempt and set on any exception;
                        // drawFrame and stop read it to halt playback and rebuild the previewer.
                        mRenderContext.setHasError(false);
                        mPreviewer.setup();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mRenderContext.setHasError(true);
                    }
                }
            });
        }
    }

    public void prepare(final int frameIndex) {
        // Resets all three indices so that start and the next timeline begin at frameIndex. Unlike
        // the three-argument form, this one requires a draw thread.
        mSeekFrameIndex = frameIndex;
        mFrameIndex = mSeekFrameIndex;
        mStartFrameIndex = mSeekFrameIndex;

        // The previewer's start runs on the draw thread; its readiness comes back through onReady
        // as the listener's onPrepareReady.
        mDrawThread.post(new Runnable() {
            @Override
            public void run() {
                if (mPreviewer != null) {
                    mPreviewer.start(frameIndex);
                }
            }
        });
    }

    public void prepare(final int segmentIndex, final int subIndex, final int frameIndex) {
        // Without a draw thread, no index is changed.
        if (mDrawThread == null) {
            return;
        }

        mSeekFrameIndex = frameIndex;
        mFrameIndex = mSeekFrameIndex;
        mStartFrameIndex = mSeekFrameIndex;

        mDrawThread.post(new Runnable() {
            @Override
            public void run() {
                if (mPreviewer != null) {
                    mPreviewer.start(segmentIndex, subIndex, frameIndex);
                }
            }
        });
    }

    public void start() {
        // Without a draw thread or a previewer, start does nothing and posts no frame callback.
        if (mDrawThread == null || mPreviewer == null) {
            return;
        }

        // -1 tells the first doFrame to begin a new timeline from mSeekFrameIndex.
        mStartTimestamp = -1;
        mFrameIndex = mSeekFrameIndex;
        mStartFrameIndex = mSeekFrameIndex;
        mChoreographerStopped = false;

        // Renders one frame on the draw thread before the audio starts and the frame loop is
        // posted.
        mDrawThread.run(new Runnable() {
            @Override
            public void run() {
                if (mPreviewer != null) {
                    mPreviewer.renderNextVideoFrame(getDrawable());
                }
            }
        });

        if (mPreviewer != null) {
            mPreviewer.startAudio();
        }

        Choreographer.getInstance().postFrameCallback(this);
    }

    public void pause() {
        // Only sets the stop flag; a callback that is already posted sees it and ends the loop.
        // mFrameIndex is kept for resume.
        stopChoreographer();

        if (mPreviewer != null) {
            mPreviewer.pauseAudio();
        }
    }

    public void resume() {
        // Restarts the timeline at the paused frame. Without this, the paused time would count as
        // played, and doFrame would let frames through on every callback until it caught up.
        mStartTimestamp = System.nanoTime();
        mStartFrameIndex = mFrameIndex;
        startChoreographer();

        if (mPreviewer != null) {
            mPreviewer.resumeAudio();
        }
    }

    public void stop() {
        stopChoreographer();

        // After a render error the previewer is rebuilt through reset instead of being stopped;
        // mRenderContext must not be null here.
        if (mRenderContext.hasError()) {
            reset();
        }
        else {
            if (mDrawThread != null) {
                mDrawThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mPreviewer != null) {
                            mPreviewer.stop();
                        }
                    }
                });
            }
        }
    }

    public void reset() {
        // destroy queues the teardown on the draw thread and setup builds a previewer and sets it
        // up again; stop uses this to recover after an error.
        destroy();
        setup();
    }

    public void destroy() {
        stopChoreographer();

        // With no draw thread the previewer is left in place; the draw thread itself keeps running
        // until destroyDrawThread.
        if (mDrawThread != null) {
            mDrawThread.run(new Runnable() {
                @Override
                public void run() {
                    if (mPreviewer != null) {
                        mPreviewer.stop();
                        mPreviewer.destroy();
                        mPreviewer.__destroy__();
                        mPreviewer = null;
                    }
                }
            });
        }
    }

    private void drawFrame() {
        // Read before posting because doFrame increments mFrameIndex right after this call, so the
        // listener gets the index of the frame being drawn.
        final int frameIndex = mFrameIndex;

        if (mDrawThread == null || mPreviewer == null) {
            return;
        }

        mDrawThread.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.willDrawFrame(frameIndex);
                }

                // An error or a false result stops the loop at once from the draw thread, and stop
                // is posted to the main thread, where it either rebuilds or stops the previewer.
                if (mRenderContext.hasError() || !mPreviewer.renderNextVideoFrame(getDrawable())) {
                    stopChoreographer();

                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stop();
                        }
                    });
                }
            }
        });
    }

    public void drawNextFrame() {
        // Renders one frame on the draw thread without touching the frame index or the timeline.
        if (mDrawThread != null) {
            mDrawThread.run(new Runnable() {
                @Override
                public void run() {
                    if (mPreviewer != null) {
                        mPreviewer.renderNextVideoFrame(getDrawable());
                    }
                }
            });
        }
    }

    private void postFrameCallback() {
        // Posting only while running is what ends the loop after stopChoreographer.
        if (!mChoreographerStopped) {
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    private void stopChoreographer() {
        mChoreographerStopped = true;
    }

    private void startChoreographer() {
        mChoreographerStopped = false;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // super runs first so the drawable exists before the listener hears of the surface and,
        // for example, calls setupDrawThread.
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);

        mViewIsReady = true;

        if (mListener != null) {
            mListener.onSurfaceTextureAvailable();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The listener is told before super destroys the drawable, so work that uses the drawable
        // can still be stopped.
        mViewIsReady = false;
        if (mListener != null) {
            mListener.onSurfaceTextureDestroyed();
        }
        return super.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);
    }

    public void setMute(boolean mute) {
        if (mPreviewer != null) {
            mPreviewer.setMute(mute);
        }
    }

    public void setVolume(int volume, double progress) {
        if (mPreviewer != null) {
            mPreviewer.setVolume(volume, progress);
        }
    }

    @Override
    public void onReady(TemplatePreviewer previewer) {
        // Posts onPrepareReady to the main thread, reading the listener again inside the task
        // because it may be replaced or cleared before the task runs.
        if (mListener != null) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Listener listener = mListener;
                    if (listener != null) {
                        listener.onPrepareReady();
                    }
                }
            });
        }
    }
}
