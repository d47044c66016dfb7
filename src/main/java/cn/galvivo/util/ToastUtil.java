/*
 * Shows short toasts through the utilcode ToastUtils; showToastIfAllowed shows one only when
 * AppConfig.isOnlineEnv is false.
 */
package cn.galvivo.util;

import android.content.Context;

import cn.galvivo.consts.AppConfig;

public class ToastUtil {

    public static void showToast(Context context, CharSequence text) {
        com.blankj.utilcode.util.ToastUtils.showShort(text);
    }

    public static void showToastIfAllowed(Context context, CharSequence text) {
        if (!AppConfig.isOnlineEnv) {
            showToast(context, text);
        }
    }

}
