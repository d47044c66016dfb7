/*
 * Plays an animated image resource with android.graphics.Movie. onDraw picks the frame from the
 * time since the first draw, taken modulo the movie's duration, and calls invalidate so drawing
 * repeats while a movie is loaded. setImageResource decodes the resource.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class MyGifView extends View {
    private Integer resourceId;
    private Movie movie;
    /**
     * 记录动画开始的时间
     */
    private long startTime;

    public MyGifView(Context context, AttributeSet attr) {
       super(context,attr);
        if (resourceId != null) {
            movie = Movie.decodeStream(getResources().openRawResource(resourceId));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long curTime = SystemClock.uptimeMillis();
        // The loop starts from the first draw. With a 1000ms duration and 2350ms elapsed, the
        // frame at 350ms is shown; a zero duration always shows frame 0.
        if (startTime == 0) {
            startTime = curTime;
        }
        if (movie != null) {
            int duration = movie.duration();
            int relTime = duration > 0 ? (int) ((curTime - startTime) % duration) : 0;
            movie.setTime(relTime);
            movie.draw(canvas, 0, 0);
            // Requesting a redraw from inside onDraw keeps the animation running for as long as a
            // movie is set.
            invalidate();
        }
        super.onDraw(canvas);
    }

    /**
     * 设置图片
     */
    public void setImageResource(int resId) {
        // Decodes right away but does not reset startTime or request a redraw.
        this.resourceId = resId;
        movie = Movie.decodeStream(getResources().openRawResource(resourceId));
    }

}
