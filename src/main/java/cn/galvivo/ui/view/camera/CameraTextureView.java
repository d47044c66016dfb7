/*
 * Shows a camera preview in a TextureView and records it, with microphone audio, to a file. Once
 * the surface exists, start spawns a render thread that creates the display EGL, an external
 * texture and its SurfaceTexture, then starts preview with three rotating callback buffers. Each
 * onFrameAvailable wakes the loop, which updates the texture, drops frames above the configured
 * rate, and has the TextureRenderer draw the preview and, while recording, a second copy into the
 * video encoder's surface. AudioRecorder chunks pass through the optional AudioRenderer into the
 * AAC encoder on the audio thread. stop and stopRecording block until the render thread
 * acknowledges on threadLock or recordingLock.
 */
package cn.galvivo.ui.view.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLExt;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.AttributeSet;
import android.view.TextureView;

import cn.galvivo.modules.av.media.BeautyItemLoader;
import cn.galvivo.modules.studio.util.gl.BitmapSource;
import cn.galvivo.modules.studio.util.gl.egl.EglContextManager;
import cn.galvivo.modules.studio.util.gl.egl.EglCore;
import cn.galvivo.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class CameraTextureView extends TextureView implements
        TextureView.SurfaceTextureListener, Camera.PreviewCallback,
        SurfaceTexture.OnFrameAvailableListener, Runnable, AudioRecorder.Callback2 {
    /**
     * AudioRecorder reuses one instance across callbacks. data may be longer than length, and
     * timestamp is in microseconds since the first captured chunk.
     */
    public static class AudioFrame {
        public byte[] data;
        public int length;
        public long timestamp;
    }

    /**
     * onStart, renderPreview, renderRecording and releaseRenderer run on the render thread.
     * onAttach, onDetach, onUpdate and onSizeChanged come from setTextureRenderer or the
     * SurfaceTextureListener callbacks.
     */
    public interface TextureRenderer {

        int getWidth(CameraTextureView view);

        int getHeight(CameraTextureView view);

        void onStart(CameraTextureView view);

        void releaseRenderer(CameraTextureView view, boolean release);

        void onUpdate(CameraTextureView view);

        void onAttach(CameraTextureView view);

        boolean onDetach(CameraTextureView view);

        void onSizeChanged(CameraTextureView view);

        /**
         * The returned texture id is passed back to renderRecording as its last argument for the
         * same frame.
         */
        int renderPreview(CameraTextureView view, SurfaceTexture surfaceTexture, int textureId, byte[] frameBuffer);

        void renderRecording(CameraTextureView view, SurfaceTexture surfaceTexture, int textureId, byte[] frameBuffer, int textureId2);

        void setBeautyItemLoader(BeautyItemLoader loader);
    }

    /**
     * isAvailable decides at startRecording whether audio is captured. processAudio runs on the
     * audio thread, and its returned frame is what gets encoded.
     */
    public interface AudioRenderer {
        boolean isAvailable();

        AudioFrame processAudio(AudioFrame frame);
    }

    public CameraTextureView(Context context) {
        this(context, null);
    }

    public CameraTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Caps rendering at 15 fps through the throttle in run.
        setFrameRate(15.0);
        beautyItemLoader = new BeautyItemLoader(context, this);
        setSurfaceTextureListener(this);
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public void setFrameRate(double rate) {
        frameRate = rate;
        // For example, 15 fps gives round(66,666,666.7) = 66,666,667 ns between rendered frames.
        frameIntervalNs = Math.round(1000000000. / rate);
    }

    public double getFrameRate() {
        return frameRate;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setTextureRenderer(TextureRenderer textureRenderer) {
        this.textureRenderer = textureRenderer;
        // Attaches at once only when the surface already exists; otherwise
        // onSurfaceTextureAvailable attaches it.
        if (surfaceTexture != null && textureRenderer != null) {
            textureRenderer.onAttach(this);
            textureRenderer.setBeautyItemLoader(beautyItemLoader);
        }
    }

    public void setAudioRenderer(AudioRenderer audioRenderer) {
        this.audioRenderer = audioRenderer;
    }

    // width and height are swapped relative to the camera's preview size
    public int getCameraPreviewWidth() {
        // For example, a 1280x720 camera preview reports 720 wide and 1280 high.
        return previewHeight;
    }

    public int getCameraPreviewHeight() {
        return previewWidth;
    }

    public int getRealWidth() {
        // Unswapped preview dimensions, matching the layout of the byte frames from
        // onPreviewFrame.
        return previewWidth;
    }

    public int getRealHeight() {
        return previewHeight;
    }

    public void setCamera(Camera c) {
        // Sizes are read once here, so the preview size must be configured before this call and
        // this call must come before start. They drive the callback buffer sizes and the renderer
        // geometry.
        camera = c;
        previewWidth = camera.getParameters().getPreviewSize().width;
        previewHeight = camera.getParameters().getPreviewSize().height;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setECGLContextManager(EglContextManager manager) {
        contextManager = manager;
    }

    public EglContextManager getECGLContextManager() {
        return contextManager;
    }

    /**
     * Starts camera preview and rendering.
     */
    public void start() {
        // Needs setCamera, a TextureRenderer and an available surface first, because the render
        // thread uses all three directly.
        synchronized (lock) {
            if (renderThread == null) {
                renderThread = new Thread(this);
                stopRequested = false;
                // Resetting frameCount restarts the frame-rate clock at the thread's first
                // rendered frame.
                frameCount = 0;
                renderThread.start();
            }
        }
    }

    /**
     * Stops camera preview and rendering.
     */
    public void stop() {
        synchronized (lock) {
            if (renderThread == null)
                return;
            // The interrupt wakes the render thread out of lock.wait in waitForFrame, so it sees
            // stopRequested promptly.
            renderThread.interrupt();
            renderThread = null;
            threadExited = false;
            stopRequested = true;
        }
        // Blocks until run calls notifyThreadExited after it has released GL, the camera and any
        // recording.
        synchronized (threadLock) {
            if (threadExited == false) {
                try {
                    threadLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isRecording() {
        synchronized (lock) {
            return recording;
        }
    }

    /**
     * Starts recording.
     */
    public void startRecording(File output) {
        synchronized (lock) {
            if (recording)
                return;

            // Audio is recorded when there is no AudioRenderer or the renderer reports available,
            // and only if the microphone initialized.
            boolean audioEnabled = audioRenderer != null ? audioRenderer.isAvailable() : true;
            audioRecorder = null;
            if (audioEnabled) {
                audioRecorder = new AudioRecorder();
                if (audioRecorder.isNoiseSuppressed() == false) {
                    audioRecorder = null;
                    audioEnabled = false;
                }
            }
            // The encoder size comes from the renderer; for GlRenderer that is the swapped,
            // upright preview size.
            recordingSession = new RecordingSession(textureRenderer.getWidth(this),
                    textureRenderer.getHeight(this), audioEnabled, output);
            recordingSession.start();
            if (audioRecorder != null) {
                audioRecorder.setCallback(this);
                audioRecorder.startRecording();
            }
            // The render thread sees this on its next rendered frame and creates the recording EGL
            // surface there.
            recording = true;
        }

    }

    /**
     * Stops recording.
     */
    public void stopRecording() {
        synchronized (lock) {
            if (recording == false)
                return;

            // Stopping audio first blocks until the audio thread exits, so its final
            // onRecordingStopped drain happens before the session stops.
            if (audioRecorder != null)
                audioRecorder.stopRecording();

            recording = false;
            recordingDone = false;
            // Wakes the render loop so it runs finishRecording without waiting for the next camera
            // frame.
            if (renderThread != null)
                renderThread.interrupt();
        }
        // Waits for finishRecording on the render thread, which stops the encoders and the muxer.
        synchronized (recordingLock) {
            if (recordingDone == false) {
                try {
                    recordingLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected EglCore createDisplayEgl(EglContextManager manager) {
        EglCore egl = manager.createEglCore();
        egl.setSurface(getSurfaceTexture());
        return egl;
    }

    protected EglCore createRecordingEgl(EglContextManager manager, RecordingSession session) {
        // Targets the video encoder's input surface, so whatever is drawn with this core becomes
        // encoder input.
        EglCore egl = manager.createRecordableEglCore(true);
        egl.setSurface(session.getVideoEncoder().getInputSurface());
        return egl;
    }


// ==================== Interface callbacks ==================== \\

    /**
     * {@link SurfaceTexture.OnFrameAvailableListener} implementation
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            // wake up even when run thread is not waiting for frame
            frameAvailable = true;
            lock.notifyAll();
        }
        DebugLog.debugTagged("onFrameAvailable", "   " + System.currentTimeMillis());
    }

    /**
     * {@link SurfaceTextureListener} implementation
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // initGl binds the display EGL to this texture, so the render thread must start after this
        // callback.
        this.surfaceTexture = surfaceTexture;
        surfaceWidth = width;
        surfaceHeight = height;
        // setupPreview runs on this thread while it exists. The thread is quit in
        // onSurfaceTextureDestroyed.
        handlerThread = new HandlerThread("CameraPreivew", Process.THREAD_PRIORITY_URGENT_AUDIO);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        if (textureRenderer != null) {
            textureRenderer.onAttach(this);
            textureRenderer.setBeautyItemLoader(beautyItemLoader);
        }
    }

    /**
     * {@link SurfaceTextureListener} implementation
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        this.surfaceTexture = surfaceTexture;
        surfaceWidth = width;
        surfaceHeight = height;
        if (textureRenderer != null)
            textureRenderer.onSizeChanged(this);
    }

    /**
     * {@link SurfaceTextureListener} implementation
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        // Recording is finished first because stopRecording waits on the render loop, which stop
        // then ends. stop itself waits for the GL and camera release.
        stopRecording();
        stop();
        boolean detached = true;
        if (textureRenderer != null)
            detached = textureRenderer.onDetach(this);
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
            handler = null;
        }
        // With GlRenderer this is true, letting TextureView release the SurfaceTexture itself.
        return detached;
    }

    /**
     * {@link SurfaceTextureListener} implementation
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        if (textureRenderer != null) {
            textureRenderer.onUpdate(this);
        }
    }

    /**
     * {@link Camera.PreviewCallback} implementation
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Keeps the newest bytes for the renderer and hands the same array straight back to the
        // camera. Its contents are therefore replaced when the camera cycles back round the three
        // buffers.
        frameBuffer = data;
        this.camera.addCallbackBuffer(data);
    }

    /**
     * Called when record finished
     */
    @Override
    public void onRecordingStopped() {
        // Runs on the audio thread after its read loop ends, draining encoded audio one last time.
        recordingSession.getAudioEncoder().drain(false);
    }

    @Override
    public void onAudioSample(AudioFrame frame) {
        if (audioRenderer != null)
            frame = audioRenderer.processAudio(frame);
        recordingSession.getAudioEncoder().encodeAudio(frame.data, frame.length,
                frame.timestamp);
        recordingSession.getAudioEncoder().drain(false);
    }

// ==================== Private functions ==================== \\

    private void notifyThreadExited() {
        synchronized (threadLock) {
            threadExited = true;
            threadLock.notifyAll();
        }
    }

    private void ensureContextManager() {
        // Falls back to a default manager when none was supplied through setECGLContextManager.
        if (contextManager == null) {
            contextManager = new EglContextManager();
        }
    }

    private void setupPreview() {
        previewTexture.setOnFrameAvailableListener(this);
        try {
            // For example, a 1280x720 NV21 preview at 12 bits per pixel needs 1280*720*12/8 =
            // 1,382,400 bytes per buffer.
            int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat()) / 8;
            frameBuffers = new byte[bufferCount][bufferSize];
            camera.setPreviewCallbackWithBuffer(this);
            // Every buffer is queued before preview starts, and onPreviewFrame re-queues each one
            // as it comes back.
            for (int i = 0; i < bufferCount; ++i) {
                camera.addCallbackBuffer(frameBuffers[i]);
            }

            camera.setPreviewTexture(previewTexture);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initGl() {
        // Runs on the render thread: the display EGL is made current here and stays bound to this
        // thread.
        displayEgl = createDisplayEgl(contextManager);
        displayEgl.makeCurrent();
        GLES20.glViewport(0, 0, getSurfaceWidth(), getSurfaceHeight());
        // An external OES texture receives camera frames through previewTexture.
        textureId = BitmapSource.createTexture();
        BitmapSource.bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        previewTexture = new SurfaceTexture(textureId);
        // Camera setup is posted to the handler thread when the surface callback created one, so
        // it does not run on the render thread.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setupPreview();
                }
            });
        else
            setupPreview();
    }

    /**
     * Called while holding lock, and wait releases it so onFrameAvailable can set the flag.
     * Returns false once stop is requested. The one-second timeout and interrupts let the loop
     * recheck the recording state even when no frame arrives.
     */
    private boolean waitForFrame() {
        if (stopRequested)
            return false;
        if (frameAvailable == false) {
            try {
                lock.wait(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return stopRequested ? false : true;
    }

    private int renderFrame() {
        // At most one queued task runs per rendered frame, on the render thread with the display
        // EGL current, so queued GL work sees that context.
        if (pendingTasks != null) {
            Runnable task = pendingTasks.poll();
            if (task != null)
                task.run();
        }
        int result = textureRenderer.renderPreview(this, previewTexture, textureId, frameBuffer);
        GLES20.glFinish();
        displayEgl.swapBuffers();
        return result;
    }

    private void startRecordingEgl() {
        // A session's recording EGL is kept as retiredEgl after finishRecording and is released
        // here when the next recording begins, or when the thread exits.
        releaseRetiredEgl();
        recordingEgl = createRecordingEgl(contextManager, recordingSession);
        // The preview timestamp in nanoseconds at the first recorded frame is the zero point for
        // presentation times.
        recordingStartTimestamp = previewTexture.getTimestamp();
    }

    private void releaseRetiredEgl() {
        if (retiredEgl != null) {
            retiredEgl.release();
            retiredEgl = null;
        }
    }

    /**
     * Runs on the render thread: it stops the encoders and the muxer, then wakes the thread
     * waiting in stopRecording.
     */
    private void finishRecording() {
        if (recordingEgl != null)
            retiredEgl = recordingEgl;
        recordingEgl = null;
        recordingSession.stop();
        recordingSession = null;
        synchronized (recordingLock) {
            recordingDone = true;
            recordingLock.notifyAll();
        }
    }

    private void drawRecordingFrame(int textureId) {
        // Drains pending encoder output before the next frame is submitted.
        recordingSession.getVideoEncoder().drain(false);
        recordingEgl.makeCurrent();
        textureRenderer.renderRecording(this, previewTexture, this.textureId, frameBuffer,
                textureId);
        GLES20.glFinish();
        // Presentation time is in nanoseconds relative to the first recorded frame; a frame
        // 40,000,000 ns after it is stamped 40 ms.
        EGLExt.eglPresentationTimeANDROID(recordingEgl.getEglEnvironment().getDisplay(),
                recordingEgl.getWindowSurface().getEglSurface(),
                previewTexture.getTimestamp() - recordingStartTimestamp);
        recordingEgl.swapBuffers();
    }

    private void releaseDisplay() {
        previewTexture.setOnFrameAvailableListener(null);
        previewTexture.release();
        previewTexture = null;
        BitmapSource.deleteTexture(textureId);
        textureId = 0;
        displayEgl.release();
        displayEgl = null;
    }

    /**
     * Exceptions are printed and swallowed so shutdown continues. The camera passed to setCamera
     * is released here when the render thread exits.
     */
    private void releaseCamera() {
        try {
            camera.stopPreview();
            camera.setPreviewTexture(null);
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            frameBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

// ==================== Thread handlers ==================== \\

    @Override
    public void run() {
        synchronized (lock) {
            // stop ran before this thread took the lock, so the thread only signals its exit.
            if (stopRequested) {
                notifyThreadExited();
                return;
            }
            ensureContextManager();
            initGl();
            textureRenderer.onStart(this);
        }
        for (; ; ) {
            synchronized (lock) {
                if (waitForFrame()) {
                    if (frameAvailable) {
                        // The recording EGL may still be current from the previous frame, so the
                        // display context is bound again first.
                        displayEgl.makeCurrent();

                        // Updated for every available frame, including those skipped below, so the
                        // texture always holds the newest camera image.
                        previewTexture.updateTexImage();
                        long nsecs = System.nanoTime();
                        if (frameCount == 0)
                            startTimeNs = nsecs;
                        // skip frames arriving faster than the configured frame rate
                        if (frameCount * frameIntervalNs <= nsecs - startTimeNs) {
                            // For example, at 15 fps a frame 33 ms after the first fails
                            // 1*66,666,667 <= 33,000,000 and is skipped. A frame at 67 ms passes
                            // and becomes the second rendered frame.
                            ++frameCount;
                            int textureId = renderFrame();
                            if (recording) {
                                if (recordingEgl == null)
                                    startRecordingEgl();
                                drawRecordingFrame(textureId);
                            }
                        }
                        // Cleared even for skipped frames, so the next wait blocks until a newer
                        // frame arrives.
                        frameAvailable = false;
                    }
                    // Reached after stopRecording clears recording, including wake-ups from its
                    // interrupt or from the one-second timeout.
                    if (recording == false && recordingSession != null)
                        finishRecording();
                    continue;
                }
            }
            // Shutdown order is renderer resources, then the display EGL and texture, then the
            // camera, so the renderer frees its GL objects before the display EGL is released.
            textureRenderer.releaseRenderer(this, releaseOnStop);
            releaseDisplay();
            releaseCamera();
            synchronized (lock) {
                // If recording is still active when the loop ends, audio is stopped here before
                // the session is finished.
                if (recording && audioRecorder != null)
                    audioRecorder.stopRecording();
                recording = false;
            }
            if (recordingSession != null)
                finishRecording();
            releaseRetiredEgl();
            // Comes last, so stop returns only after everything above is released.
            notifyThreadExited();
            return;
        }
    }

    /**
     * Number of preview callback buffers cycled with the camera.
     */
    private final int bufferCount = 3;
    private Handler handler;
    private Context mContext;
    private RecordingSession recordingSession;
    private AudioRecorder audioRecorder;
    private long recordingStartTimestamp;
    private SurfaceTexture surfaceTexture;
    private SurfaceTexture previewTexture;
    /**
     * lock guards the render-thread handshake, the recording state and the frame flag. threadLock
     * and recordingLock carry the acknowledgements for stop and stopRecording.
     */
    private Object lock = new Object();
    private Object recordingLock = new Object();
    private Object threadLock = new Object();
    private int surfaceWidth;
    private int surfaceHeight;
    private double frameRate;
    private long frameIntervalNs;
    private long startTimeNs;
    private int frameCount;
    private int previewWidth;
    private int previewHeight;
    private int textureId;
    private EglContextManager contextManager;
    private Thread renderThread;
    private EglCore displayEgl;
    private EglCore recordingEgl;
    private EglCore retiredEgl;
    private Camera camera;
    /**
     * Latest preview bytes from onPreviewFrame; null until the first frame and after
     * releaseCamera.
     */
    private byte[] frameBuffer;
    private byte[][] frameBuffers;
    private TextureRenderer textureRenderer;
    private AudioRenderer audioRenderer;
    private BeautyItemLoader beautyItemLoader;
    private HandlerThread handlerThread;
    private volatile boolean stopRequested;
    private volatile boolean threadExited;
    private volatile boolean frameAvailable;
    private volatile boolean recording;
    private volatile boolean recordingDone;
    /**
     * Passed to releaseRenderer when the render thread exits; GlRenderer destroys its beauty
     * loader when this is true and pauses it otherwise.
     */
    public boolean releaseOnStop;
    /**
     * Set by a camera controller once tap-to-focus may be used on this view.
     */
    public boolean focusEnabled;

    /**
     * Created by the first queueTask call, and renderFrame polls one task from it per frame. Null
     * tasks are not queued.
     */
    public Queue<Runnable> pendingTasks;

    public void queueTask(Runnable task) {
        if (pendingTasks == null)
            pendingTasks = new LinkedList<Runnable>();
        if (task != null) {
            pendingTasks.offer(task);
        }
    }

    public BeautyItemLoader getFuCameraFilter() {
        return beautyItemLoader;
    }
}
