/*
 * Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk): one video tile of an AVRootView.
 * There is no video: while a member's camera is on the tile shows a placeholder (a dark fill with
 * the member's id); otherwise it is empty. Its place is set with setPos* and autoLayout.
 */
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class AVVideoView extends View {

    private String identifier;
    private boolean bound;
    private boolean rendering;
    private boolean rotate;
    private VideoListener videoListener;
    private GestureDetector gestureDetector;
    private int posLeft, posTop, posWidth, posHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVVideoView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setTextSize(32);
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isRendering() {
        return rendering;
    }

    public VideoListener getVideoListener() {
        return videoListener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        gestureDetector = new GestureDetector(getContext(), listener);
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    public void setPosLeft(int left) {
        posLeft = left;
    }

    public void setPosTop(int top) {
        posTop = top;
    }

    public void setPosWidth(int width) {
        posWidth = width;
    }

    public void setPosHeight(int height) {
        posHeight = height;
    }

    /** Moves the tile to the position set with setPos*. */
    public void autoLayout() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(posWidth, posHeight);
        params.leftMargin = posLeft;
        params.topMargin = posTop;
        setLayoutParams(params);
    }

    void bind(String id, boolean fixed) {
        if (rendering && (id == null || !id.equals(identifier))) {
            stop();
        }
        identifier = id;
        bound = fixed && id != null;
    }

    boolean isBound() {
        return bound;
    }

    void start() {
        if (rendering) {
            return;
        }
        rendering = true;
        invalidate();
        if (videoListener != null) {
            videoListener.onHasVideo(identifier, 1);
            videoListener.onFirstFrameRecved(getWidth(), getHeight(), rotate ? 90 : 0, identifier);
        }
    }

    void stop() {
        if (!rendering) {
            return;
        }
        rendering = false;
        invalidate();
        if (videoListener != null) {
            videoListener.onNoVideo(identifier, 1);
        }
    }

    /** Takes over what other shows (member, binding, video); other gets what this showed. */
    void swapWith(AVVideoView other) {
        String id = identifier;
        boolean wasBound = bound;
        boolean wasRendering = rendering;
        identifier = other.identifier;
        bound = other.bound;
        rendering = other.rendering;
        other.identifier = id;
        other.bound = wasBound;
        other.rendering = wasRendering;
        invalidate();
        other.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null && rendering) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rendering) {
            canvas.drawColor(Color.rgb(0x37, 0x47, 0x4F));
            canvas.drawText(String.valueOf(identifier), 16, 48, paint);
        }
    }
}
