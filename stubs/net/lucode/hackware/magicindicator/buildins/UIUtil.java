/*
 * Stand-in for MagicIndicator (net.lucode.hackware.magicindicator, JitPack only): a tab strip whose
 * navigator builds one title view per adapter entry, marks the selected one and moves a line
 * indicator under it as the pager moves.
 */
package net.lucode.hackware.magicindicator.buildins;

import android.content.Context;

public final class UIUtil {
    public static int dip2px(Context context, double dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5);
    }
}
