/*
 * Renders into this view's SurfaceTexture from a dedicated thread. When the texture becomes
 * available, the UI thread creates the EGL core, window surface and FrameDrawer, hands the
 * renderer its EGL-ready callback, then starts the thread if a renderer is set. The thread calls
 * onCreate, then waits on renderLock and draws one frame per pending requestRender, optionally
 * posting a bitmap of the view to the main thread. On texture destruction the UI thread asks the
 * thread to stop and blocks until it has called onDestroy and released EGL. The renderer's
 * onSurfaceDestroyed result decides whether the texture is released.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.AttributeSet;

import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.studio.util.gl.FrameDrawer;
import cn.galvivo.modules.studio.util.gl.egl.EglCore;
import cn.galvivo.modules.studio.util.gl.egl.EglReadyCallback;

/**
 * 参考android.view.TextureView。多线程渲染。
 */
public class TextureView extends android.view.TextureView implements android.view.TextureView.SurfaceTextureListener, Runnable {

    private Renderer renderer;
    private EglCore eglCore;
    private SurfaceTexture texture;
    private FrameDrawer frameDrawer;
    private Context context;

    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * renderLock serializes the render thread's GL work with flag changes from requestRender and
     * onSurfaceTextureDestroyed; exitLock serves only the exit handshake.
     */
    private Object renderLock = new Object();
    private Object exitLock = new Object();
    private Thread renderThread;
    private volatile boolean stopRequested;
    private volatile boolean threadExited;
    private volatile boolean renderRequested = false;

    private DrawFinishCallback drawFinishCallback;

    public interface DrawFinishCallback {
        void onFrameReady(Bitmap bitmap);
    }

    public TextureView(Context context) {
        this(context, null);
    }

    public TextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        setSurfaceTextureListener(this);
        this.context = context;
    }

    /**
     * 在渲染完成后，从GL读取一次像素的回调
     */
    public void setDrawFinishCallBack(DrawFinishCallback callback) {
        this.drawFinishCallback = callback;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public EglCore getECGLContext() {
        return eglCore;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return texture;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    /**
     * Kept protected so a subclass can supply its own EglCore.
     */
    protected EglCore createEglCore() {
        return EglCore.create();
    }

    @Override
    public void run() {
        // onCreate runs only if a renderer is set when the thread starts, with the context made
        // current on this thread.
        synchronized (renderLock) {
            if (renderer != null) {
                eglCore.makeCurrent();
                renderer.onCreate(this, frameDrawer);
            }
        }
        while (true) {
            synchronized (renderLock) {
                if (stopRequested) {
                    break;
                }
                // The wait is skipped when a request arrived while the previous frame was drawing
                // or before the thread started, so that request is not lost.
                if (!renderRequested) {
                    try {
                        renderLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Rechecked after waking, because onSurfaceTextureDestroyed sets stopRequested and
                // interrupts the wait.
                if (stopRequested) {
                    break;
                }
                if (renderRequested) {
                    eglCore.makeCurrent();
                    // The viewport is set every frame from the stored size, so a size change
                    // applies to the next frame drawn.
                    GLES20.glViewport(0, 0, getSurfaceWidth(), getSurfaceHeight());
                    if (renderer != null) {
                        renderer.onDrawFrame(this, frameDrawer);
                        eglCore.swapBuffers();
                        if (drawFinishCallback != null) {
                            // getBitmap runs later on the main thread, so the bitmap shows what
                            // the view displays then, not necessarily the frame just swapped.
                            MyApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    drawFinishCallback.onFrameReady(getBitmap());
                                }
                            });
                        }
                    }
                    // Several requestRender calls made before the thread wakes collapse into one
                    // frame.
                    renderRequested = false;
                }
            }
        }

        // The context is made current so onDestroy can free GL objects. Nulling eglCore and
        // frameDrawer makes the next onSurfaceTextureAvailable create fresh ones.
        synchronized (renderLock) {
            eglCore.makeCurrent();
            if (renderer != null) {
                renderer.onDestroy(this, frameDrawer);
            }
            eglCore.release();
            eglCore = null;
            frameDrawer = null;
        }

        synchronized (exitLock) {
            // Set under exitLock, which the UI thread also holds while checking it before waiting,
            // so the notification cannot be missed.
            threadExited = true;
            exitLock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (renderLock) {
            renderRequested = true;
            renderLock.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        texture = surface;
        surfaceWidth = width;
        surfaceHeight = height;

        if (eglCore == null) {
            eglCore = createEglCore();
        }
        eglCore.createWindowSurface(surface);

        if (frameDrawer == null) {
            frameDrawer = new FrameDrawer(context);
        }

        // Without a renderer no thread starts, and requestRender only sets the flag. The
        // renderThread null check keeps a second thread from starting.
        if (renderer != null) {
            renderer.onEglReady(this, eglCore.getReadyCallback());
            synchronized (renderLock) {
                if (renderThread == null) {
                    stopRequested = false;
                    renderThread = new Thread(this);
                    renderThread.start();
                }
            }
        }
    }

    /**
     * Only the stored size changes here; the render thread reads it at its next draw.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        texture = surface;
        surfaceWidth = width;
        surfaceHeight = height;

        if (renderer != null) {
            renderer.onSurfaceChanged(this);
        }
    }

    /**
     * With no renderer the texture is released.
     */
    private boolean shouldReleaseSurface(){
        boolean release = true;
        if (renderer != null) {
            release = renderer.onSurfaceDestroyed(this);
        }
        return release;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (renderLock) {
            // A repeated destroy call after a stop was already requested skips the handshake.
            // stopRequested stays true until the next thread start resets it.
            if (stopRequested) {
                return shouldReleaseSurface();
            }
            threadExited = false;
            stopRequested = true;
            if (renderThread != null) {
                renderThread.interrupt();
                // Clearing the reference lets the next onSurfaceTextureAvailable start a new
                // thread.
                renderThread = null;
            } else {
                // 渲染线程未启动，无需等待其退出
                threadExited = true;
            }
        }

        // renderLock is released before this wait because the render thread must take renderLock
        // for its teardown before it can signal exitLock.
        synchronized (exitLock) {
            if (!threadExited) {
                try {
                    exitLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return shouldReleaseSurface();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (renderer != null) {
            renderer.onSurfaceUpdated(this);
        }
    }

    /**
     * onEglReady, onSurfaceChanged, onSurfaceUpdated and onSurfaceDestroyed are called from the
     * texture listener callbacks. onCreate, onDrawFrame and onDestroy run on the render thread
     * with the EGL context current and renderLock held. onSurfaceDestroyed returns whether the
     * texture should be released.
     */
    public interface Renderer {
        void onEglReady(TextureView tv, EglReadyCallback callback);

        void onCreate(TextureView tv, FrameDrawer drawer);

        boolean onSurfaceDestroyed(TextureView tv);

        void onSurfaceChanged(TextureView tv);

        void onDrawFrame(TextureView tv, FrameDrawer drawer);

        void onSurfaceUpdated(TextureView tv);

        void onDestroy(TextureView tv, FrameDrawer drawer);
    }
}
