/*
 * Chooses encode, decode and render backends, preferring a profile stored in Settings and
 * otherwise deriving one from the Android SDK level.
 */
package cn.galvivo.util;

import android.os.Build;

import cn.galvivo.consts.Settings;

public class DeviceProfileUtil {

    public static class DeviceProfile {
        public String encodeBackend;
        public String decodeBackend;
        public String renderBackend;
    }

    public static DeviceProfile getDecodeProfile() {
        // Returns the stored albumParam object itself, so a caller that changes its fields changes
        // the one held by Settings.
        if (Settings.getInstance().albumParam != null) {
            return Settings.getInstance().albumParam;
        }
        return detectProfile(true);
    }

    public static DeviceProfile getEncodeProfile() {
        if (Settings.getInstance().videoParam != null) {
            return Settings.getInstance().videoParam;
        }
        return detectProfile(false);
    }

    public static DeviceProfile detectProfile(boolean isDecode) {
        int sdkVersion = Build.VERSION.SDK_INT;
        DeviceProfile profile = new DeviceProfile();
        // Below API 23 both codecs use cpu, API 23 moves only encoding to gpu, and 24 and above
        // use gpu for everything; render is gpu in every branch, and each call builds a new
        // profile.
        if (sdkVersion < 23) {
            profile.encodeBackend = "cpu";
            profile.decodeBackend = "cpu";
            profile.renderBackend = "gpu";
            return profile;
        } else if (sdkVersion < 24) {
            profile.encodeBackend = "gpu";
            profile.decodeBackend = "cpu";
            profile.renderBackend = "gpu";
            return profile;
        } else {
            profile.encodeBackend = "gpu";
            profile.decodeBackend = "gpu";
            profile.renderBackend = "gpu";
            return profile;
        }
    }
}
