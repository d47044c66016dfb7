package cn.galvivo.renderer.android;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import cn.galvivo.renderer.library.foundation.NativeObject;
import cn.galvivo.renderer.library.glkit.GLDrawable;
import cn.galvivo.renderer.renderer.core.RenderContext;

/**
 * The thread that owns a render context's GL work. post() queues work; run() queues it and waits
 * until it has run (at once when called on this thread). Work queued before exit() still runs.
 */
public class AndroidRendererWorkThread extends NativeObject {

    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final AtomicInteger workCount = new AtomicInteger();
    private final Runnable exitMark = new Runnable() {
        @Override
        public void run() {
        }
    };
    private RenderContext renderContext;
    private GLDrawable surface;
    private Thread thread;

    public AndroidRendererWorkThread init(RenderContext renderContext, String name) {
        this.renderContext = renderContext;
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, name);
        return this;
    }

    public RenderContext getRenderContext() {
        return renderContext;
    }

    public void setSurface(GLDrawable surface) {
        this.surface = surface;
    }

    public GLDrawable getSurface() {
        return surface;
    }

    public void start() {
        thread.start();
    }

    /**
     * Work queued or running.
     */
    public int getWorkCount() {
        return workCount.get();
    }

    public void post(Runnable work) {
        workCount.incrementAndGet();
        queue.add(work);
    }

    public void run(final Runnable work) {
        if (Thread.currentThread() == thread || !thread.isAlive()) {
            work.run();
            return;
        }
        final Object done = new Object();
        final boolean[] finished = new boolean[1];
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } finally {
                    synchronized (done) {
                        finished[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            while (!finished[0] && thread.isAlive()) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void exit() {
        queue.add(exitMark);
    }

    private void loop() {
        while (true) {
            Runnable work;
            try {
                work = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (work == exitMark) {
                return;
            }
            try {
                work.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                workCount.decrementAndGet();
            }
        }
    }
}
