/*
 * Detects the soft keyboard showing or hiding by measuring the visible display height of an
 * activity's decor view on every global layout pass. The first pass only records a baseline in
 * lastHeight. Later passes report a drop of more than 300 pixels as shown and a rise of more than
 * 300 as hidden, and then move the baseline. The callback can only be set through attach, because
 * setCallback is private.
 */
package cn.galvivo.util.animation;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityListener {

    private View decorView;
    private KeyboardCallback callback;

    public KeyboardVisibilityListener(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                // Zero means no height has been recorded yet, so the first layout only stores the
                // baseline and reports nothing.
                if (lastHeight == 0) {
                    lastHeight = visibleHeight;
                    return;
                }
                if (lastHeight == visibleHeight) {
                    return;
                }
                // Example: lastHeight 1800 and visibleHeight 1000 is a drop of 800, which is
                // reported as onKeyboardShown(800). A change of 300 or less falls through without
                // updating lastHeight, so the next layout is still measured against the old
                // baseline.
                if (lastHeight - visibleHeight > 300) {
                    if (callback != null) callback.onKeyboardShown(lastHeight - visibleHeight);
                    lastHeight = visibleHeight;
                    return;
                }
                if (visibleHeight - lastHeight > 300) {
                    if (callback != null) callback.onKeyboardHidden(visibleHeight - lastHeight);
                    lastHeight = visibleHeight;
                    return;
                }
            }
        });
    }

    /**
     * Package-private baseline shared with the anonymous layout listener. It starts at 0.
     */
    int lastHeight;

    private void setCallback(KeyboardCallback callback) {
        this.callback = callback;
    }

    /**
     * The constructor registers the layout listener before the callback is set. The null checks in
     * onGlobalLayout cover any pass that runs while the callback is still unset.
     */
    public static void attach(Activity activity, KeyboardCallback callback) {
        KeyboardVisibilityListener listener = new KeyboardVisibilityListener(activity);
        listener.setCallback(callback);
    }

    public interface KeyboardCallback {
        void onKeyboardShown(int height);
        void onKeyboardHidden(int prevHeight);
    }
}
