/*
 * Reports connectivity from the ConnectivityManager's active network. isNetworkAvailable checks
 * the active network's type against two type ids. getNetworkType maps that type to "wifi",
 * "mobile", "unknown" or "", and the four is* helpers compare against those strings using the
 * application context.
 */
package cn.galvivo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.galvivo.application.MyApplication;

public class NetworkUtils {
    public static boolean isNetworkAvailable() {
        // Only these two type ids count as available; any other active network type returns false.
        int[] types = new int[]{0, 1};
        try {
            ConnectivityManager cm = (ConnectivityManager) MyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            int[] typeArray = types;
            int typeCount = types.length;
            for (int index = 0; index < typeCount; ++index) {
                int typeId = typeArray[index];
                // Fetched again on each pass; any exception, such as a missing service, makes the
                // method return false.
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getType() == typeId) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getNetworkType(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            }

            // Any other connected type.
            return "unknown";
        }
        // The empty string means no active network, and isNoNetwork relies on this exact value.
        return "";
    }


    public static boolean isWifi() {
        return getNetworkType(MyApplication.getContext()).equals("wifi");
    }

    public static boolean isMobile() {
        return getNetworkType(MyApplication.getContext()).equals("mobile");
    }

    public static boolean isUnknownNetwork() {
        return getNetworkType(MyApplication.getContext()).equals("unknown");
    }

    public static boolean isNoNetwork() {
        return getNetworkType(MyApplication.getContext()).equals("");
    }
}
