/*
 * Renders a film through RenderDispatcher on a new thread, so start() returns at once, with
 * results arriving only through the DecodeCallback. MediaEncodeTask picks this class only for
 * hardware encoding with its view-encoder option on.
 */
package cn.galvivo.modules.studio.util.render.encoder;

import android.content.Context;

import com.galmelix.zhang.gles20.bean.ClipInfo;
import com.galmelix.zhang.gles20.bean.SectionGroup;
import com.galmelix.zhang.gles20.callback.DecodeCallback;
import com.galmelix.zhang.gles20.view.RenderDispatcher;

public class ThreadedViewEncoder implements Encoder {
    private SectionGroup<?,?> film;
    private RenderDispatcher view;
    private DecodeCallback listener;
    private Context context;
    private ClipInfo params;

    public ThreadedViewEncoder(Context context, SectionGroup<?,?> film, ClipInfo params, DecodeCallback listener) {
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
                view = new RenderDispatcher(context, params.getBounds());
                view.render(film, 0, params, listener);
            }
        }.start();
    }

    @Override
    public void stop() {
        // This check only passes once the render thread has assigned view, so a stop before that
        // releases nothing.
        if(null!=view) {
            view.release();
        }
    }
}
