/*
 * Stand-in for blankj AndroidUtilCode: dp to pixels.
 */
package com.blankj.utilcode.util;

public final class SizeUtils {
    public static int dp2px(float dp) {
        return ConvertUtils.dp2px(dp);
    }
}
