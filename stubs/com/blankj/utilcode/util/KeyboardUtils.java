/*
 * Stand-in for blankj AndroidUtilCode: shows and hides the soft keyboard.
 */
package com.blankj.utilcode.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {
    public static void showSoftInput(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        imm().showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        imm().hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The keyboard is taken as shown when it covers more than a fifth of the window.
     */
    public static boolean isSoftInputVisible(Activity activity) {
        View content = activity.getWindow().getDecorView();
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        int hidden = content.getRootView().getHeight() - r.bottom;
        return hidden > content.getRootView().getHeight() / 5;
    }

    private static InputMethodManager imm() {
        return (InputMethodManager) Utils.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
