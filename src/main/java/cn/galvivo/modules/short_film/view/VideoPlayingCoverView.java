/*
 * A text view that animates trailing dots after a fixed status string. A Handler message re-posts
 * itself every 800 ms. Attach starts that chain and detach removes the pending message. The
 * animating flag keeps repeated attaches from starting a second chain.
 */
package cn.galvivo.modules.short_film.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

public class VideoPlayingCoverView extends TextView {

    private String statusText = "播放中";
    /**
     * The no-argument Handler constructor binds to the creating thread's Looper, so the view must
     * be constructed on a thread with one, normally the main thread.
     */
    private Handler handler;
    private boolean animating;

    public VideoPlayingCoverView(Context context) {
        super(context);
        initHandler(context);
    }

    public VideoPlayingCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler(context);
    }

    public VideoPlayingCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHandler(context);
    }

    // cycles the trailing dots every 800 ms while the view is attached
    private void initHandler(Context context) {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The text steps through base, one, two and three dots, then wraps back to base.
                // statusText is not reset on detach, so a re-attached view resumes from its last
                // step.
                if (msg.what == 100) {
                    if ("播放中...".equals(statusText)) {
                        statusText = "播放中";
                    } else {
                        statusText += ".";
                    }
                    setText(statusText);
                    animating = true;
                    // Each message schedules the next one. Removing the single pending message
                    // therefore ends the whole chain.
                    handler.sendEmptyMessageDelayed(100, 800);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!animating) {
            // Nothing changes on screen until the first message fires 800 ms after attach. The
            // text then shows base plus one dot.
            handler.sendEmptyMessageDelayed(100, 800);
            animating = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeMessages(100);
        animating = false;
    }
}
