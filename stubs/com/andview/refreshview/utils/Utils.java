/*
 * Stand-in for XRefreshView (com.andview.refreshview, JCenter only): view helpers.
 */
package com.andview.refreshview.utils;

import android.view.View;
import android.view.ViewGroup;

public class Utils {
    public static void removeViewFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
