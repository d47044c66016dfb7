package com.galmelix.zhang.videothumbbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The thumb bar: a window of the video's thumbnails with two crop cursors. The crop keeps at
 * least the minimum length, and dragging the strip moves the window and both cursors, never
 * past the ends of the video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoThumbBarTest {

    private VideoThumbBarWidget widget;
    private float lastMove = -1;

    @Before
    public void setUp() {
        widget = new VideoThumbBarWidget(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        widget.measure(View.MeasureSpec.makeMeasureSpec(612, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 612, 200);

        VideoInfo2 video = new VideoInfo2();
        video.height = 60;    // the video's length in seconds
        video.duration = 30;  // the window shown
        video.position = 3;   // the shortest crop
        widget.setVideoParams(video);
        widget.setRightCursorTime(12);
        widget.setListener(new VideoThumbBarWidget.ThumbBarListener() {
            @Override
            public void onCursorStart(View cursor, float time) {
            }

            @Override
            public void onCursorMove(View cursor, float time) {
                lastMove = time;
            }

            @Override
            public void onCursorEnd(View cursor, float time) {
            }
        });
        widget.measure(View.MeasureSpec.makeMeasureSpec(612, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 612, 200);
        widget.draw(new Canvas(Bitmap.createBitmap(612, 200, Bitmap.Config.ARGB_8888)));
    }

    private static void drag(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void theCropKeepsItsShortestLength() {
        TextView cropTime = (TextView) widget.findViewById(ResIds.Id.crop_time);
        assertNotNull(cropTime);
        assertEquals("12秒", cropTime.getText().toString());

        // the right cursor dragged far past the left one stops the shortest crop after it
        drag(widget.findViewById(ResIds.Id.right_cursor), 300, 0);
        assertEquals(3f, widget.getRightCursorTime(), 1e-4f);
        assertEquals("3秒", cropTime.getText().toString());
        assertEquals(3f, lastMove, 1e-4f);
    }

    @Test
    public void draggingTheStripStopsAtTheEndOfTheVideo() {
        View strip = widget.findViewById(ResIds.Id.video_thumb_bar_view);
        // a full width to the left shows the next window of 30 s
        drag(strip, 612, 0);
        assertEquals(30f, lastMove, 1e-4f);
        assertEquals(30f, widget.getLeftCursorTime(), 1e-4f);
        assertEquals(42f, widget.getRightCursorTime(), 1e-4f);

        // the window can't pass the end of the video, nor its start
        drag(strip, 612, 0);
        assertEquals(30f, lastMove, 1e-4f);
        drag(strip, 0, 612 * 3);
        assertEquals(0f, lastMove, 1e-4f);
        assertEquals(0f, widget.getLeftCursorTime(), 1e-4f);
        assertEquals(12f, widget.getRightCursorTime(), 1e-4f);
    }
}
