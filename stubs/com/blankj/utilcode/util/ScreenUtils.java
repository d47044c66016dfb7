/*
 * Stand-in for blankj AndroidUtilCode: the screen's size in pixels.
 */
package com.blankj.utilcode.util;

public final class ScreenUtils {
    public static int getScreenWidth() {
        return Utils.getApp().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Utils.getApp().getResources().getDisplayMetrics().heightPixels;
    }
}
