/*
 * Renders a film through EglHelper on a new thread, so start() returns at once. Progress,
 * completion and errors reach the caller only through the DecodeCallback. The helper is created on
 * that thread, and stop() releases it.
 */
package cn.galvivo.modules.studio.util.render.encoder;

import android.content.Context;

import com.galmelix.zhang.gles20.bean.ClipInfo;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.callback.DecodeCallback;
import com.galmelix.zhang.gles20.view.EglHelper;

public class ThreadedEncoder implements Encoder {
    private SectionGroup<?, ?> film;
    private EglHelper view;
    private ClipInfo params;
    private DecodeCallback listener;
    private Context context;

    public ThreadedEncoder(Context context, SectionGroup<?, ?> film, ClipInfo params, DecodeCallback listener) {
        this.context = context;
        this.film = film;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread() {
            @Override
            public void run() {
                view = new EglHelper(context, params.getBounds());
                view.render(film, 0, params, listener);
            }
        }.start();
    }

    @Override
    public void stop() {
        // This check only passes once the render thread has assigned view, so a stop before that
        // releases nothing.
        if (null != view) {
            view.release();
        }
    }
}
