/*
 * Stand-in for blankj AndroidUtilCode: dp to pixels, rounded.
 */
package com.blankj.utilcode.util;

public final class ConvertUtils {
    public static int dp2px(float dp) {
        return (int) (dp * Utils.getApp().getResources().getDisplayMetrics().density + 0.5f);
    }
}
