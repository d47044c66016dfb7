package cn.galvivo.cache;

import cn.galvivo.util.MyPreference;

/**
 * The user's switches and counters of the settings screens, kept in the preferences.
 */
public enum CacheUtils {
    INS;

    /**
     * The search screen's hot keys are fetched again after this long (ms).
     */
    private static final long HOT_KEY_TTL = 24L * 60 * 60 * 1000;

    private static final String USE_SOFT = "use_soft_encode";
    private static final String ACCEPT_PM = "accept_pm";
    private static final String ACCEPT_HLS = "accept_hls";
    private static final String COMMENT_APP = "comment_app";
    private static final String SLIDE_MAKE_COUNT = "slide_make_count";
    private static final String HOT_KEY_LOAD_TIME = "hot_key_load_time";

    /**
     * Videos are encoded by the CPU instead of the GPU.
     */
    public boolean isUseSoft() {
        return MyPreference.INSTANCE.getAttributeBoolean(USE_SOFT, false);
    }

    public void setUseSoft(boolean useSoft) {
        MyPreference.INSTANCE.setAttributeBoolean(USE_SOFT, useSoft);
    }

    /**
     * Strangers may send private messages.
     */
    public boolean isAcceptPM() {
        return MyPreference.INSTANCE.getAttributeBoolean(ACCEPT_PM, true);
    }

    public void setAcceptPM(boolean accept) {
        MyPreference.INSTANCE.setAttributeBoolean(ACCEPT_PM, accept);
    }

    /**
     * Videos may be streamed (HLS).
     */
    public boolean isAcceptHls() {
        return MyPreference.INSTANCE.getAttributeBoolean(ACCEPT_HLS, true);
    }

    /**
     * The user has rated the app.
     */
    public boolean isCommentApp() {
        return MyPreference.INSTANCE.getAttributeBoolean(COMMENT_APP, false);
    }

    public void setCommentApp(boolean commented) {
        MyPreference.INSTANCE.setAttributeBoolean(COMMENT_APP, commented);
    }

    public int getSlideMakeCount() {
        return MyPreference.INSTANCE.getAttributeInt(SLIDE_MAKE_COUNT, 0);
    }

    public void setSlideMakeCount(int count) {
        MyPreference.INSTANCE.setAttributeInt(SLIDE_MAKE_COUNT, count);
    }

    public boolean isNeedLoadHotKey() {
        long last = MyPreference.INSTANCE.getAttributeLong(HOT_KEY_LOAD_TIME, 0L);
        return System.currentTimeMillis() - last > HOT_KEY_TTL;
    }

    public void setHotKeyLoadTime(long time) {
        MyPreference.INSTANCE.setAttributeLong(HOT_KEY_LOAD_TIME, time);
    }
}
