/*
 * Stand-in for the Tencent iLive SDK (com.tencent.ilivesdk): the view of a room's videos, ten
 * tiles (AVVideoView): tile 0 fills the view, the others are small tiles stacked at the side the
 * gravity gives (2: right, else left), below subMarginY, subMarginX from the edge. There is no
 * video: the room (ILiveRoomManager) tells it whose camera is on, and that member's tile shows a
 * placeholder: the host's in tile 0, another member's in the tile bound to it (bindIdAndView) or
 * the first free small tile. queueEvent runs a task on the view's own render thread.
 */
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.ilivesdk.LiveCloud;

public class AVRootView extends FrameLayout {

    public interface onSubViewCreatedListener {
        void onSubViewCreated();
    }

    private static final int MAX_VIEWS = 10;

    private final AVVideoView[] views = new AVVideoView[MAX_VIEWS];
    private boolean created;
    private onSubViewCreatedListener subCreatedListener;
    private boolean autoOrientation = true;
    private int gravity;
    private int subWidth = 240, subHeight = 320, subMarginX, subMarginY, subPadding;
    private Handler renderHandler;

    public AVRootView(Context context) {
        super(context);
    }

    public AVRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        createViews();
    }

    private void createViews() {
        if (created) {
            return;
        }
        created = true;
        for (int i = 0; i < MAX_VIEWS; i++) {
            views[i] = new AVVideoView(getContext());
            addView(views[i], defaultParams(i));
        }
        if (subCreatedListener != null) {
            subCreatedListener.onSubViewCreated();
        }
    }

    private FrameLayout.LayoutParams defaultParams(int index) {
        if (index == 0) {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(subWidth, subHeight);
        params.gravity = Gravity.TOP | (gravity == 2 ? Gravity.RIGHT : Gravity.LEFT);
        params.topMargin = subMarginY + (index - 1) * (subHeight + subPadding);
        params.leftMargin = subMarginX;
        params.rightMargin = subMarginX;
        return params;
    }

    public void setSubCreatedListener(onSubViewCreatedListener listener) {
        subCreatedListener = listener;
        if (created && listener != null) {
            listener.onSubViewCreated();
        }
    }

    public AVVideoView getViewByIndex(int index) {
        createViews();
        return index >= 0 && index < MAX_VIEWS ? views[index] : null;
    }

    public void setAutoOrientation(boolean auto) {
        autoOrientation = auto;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setSubWidth(int width) {
        subWidth = width;
    }

    public void setSubHeight(int height) {
        subHeight = height;
    }

    public void setSubMarginX(int margin) {
        subMarginX = margin;
    }

    public void setSubMarginY(int margin) {
        subMarginY = margin;
    }

    public void setSubPadding(int padding) {
        subPadding = padding;
    }

    public void setBackground(Bitmap bitmap) {
        setBackground(new BitmapDrawable(getResources(), bitmap));
    }

    /** Binds tile index to a member (null frees it); it shows the member while its camera is on. */
    public void bindIdAndView(int index, int srcType, String identifier) {
        AVVideoView view = getViewByIndex(index);
        if (view == null) {
            return;
        }
        view.bind(identifier, true);
        if (identifier != null && LiveCloud.hasCamera(identifier)) {
            view.start();
        }
    }

    public int findUserViewIndex(String identifier, int srcType) {
        createViews();
        for (int i = 0; i < MAX_VIEWS; i++) {
            if (identifier != null && identifier.equals(views[i].getIdentifier())) {
                return i;
            }
        }
        return -1;
    }

    /** The first tile that shows nobody, -1 when all do. */
    public int findValidViewIndex() {
        createViews();
        for (int i = 0; i < MAX_VIEWS; i++) {
            if (views[i].getIdentifier() == null) {
                return i;
            }
        }
        return -1;
    }

    public void closeUserView(String identifier, int srcType, boolean relayout) {
        int index = findUserViewIndex(identifier, srcType);
        if (index != -1) {
            views[index].bind(null, false);
        }
    }

    public void clearUserView() {
        if (!created) {
            return;
        }
        for (AVVideoView view : views) {
            view.bind(null, false);
        }
    }

    public void swapVideoView(int first, int second) {
        AVVideoView a = getViewByIndex(first);
        AVVideoView b = getViewByIndex(second);
        if (a != null && b != null && a != b) {
            a.swapWith(b);
        }
    }

    public void queueEvent(Runnable task) {
        synchronized (this) {
            if (renderHandler == null) {
                HandlerThread thread = new HandlerThread("AVRootView-render");
                thread.start();
                renderHandler = new Handler(thread.getLooper());
            }
        }
        renderHandler.post(task);
    }

    /** The room's endpoint event (LiveCloud.EVENT_*): shows or stops the members' videos. */
    public void onEndpointsUpdate(int event, String[] ids, String host) {
        createViews();
        for (String id : ids) {
            if (event == LiveCloud.EVENT_HAS_CAMERA) {
                int index = findUserViewIndex(id, 1);
                if (index == -1) {
                    index = id.equals(host) && views[0].getIdentifier() == null ? 0 : freeSmallTile();
                }
                if (index != -1) {
                    views[index].bind(id, views[index].isBound());
                    views[index].start();
                }
            } else if (event == LiveCloud.EVENT_NO_CAMERA || event == LiveCloud.EVENT_EXIT) {
                int index = findUserViewIndex(id, 1);
                if (index != -1) {
                    AVVideoView view = views[index];
                    view.stop();
                    if (!view.isBound()) {
                        view.bind(null, false);
                    }
                }
            }
        }
    }

    private int freeSmallTile() {
        for (int i = 1; i < MAX_VIEWS; i++) {
            if (views[i].getIdentifier() == null) {
                return i;
            }
        }
        return -1;
    }
}
