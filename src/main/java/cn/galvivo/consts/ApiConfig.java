package cn.galvivo.consts;

/**
 * Addresses of the app's own server. The API host is AppConfig.apiHost; the system property
 * "galvivo.api.url" (a base URL ending in "/", e.g. http://127.0.0.1:8080/) points the app at
 * another server, such as the local stand-in, and "galvivo.socket.url" (e.g. ws://127.0.0.1:8081)
 * does the same for the long-lived socket. Both are read once, when this class is first used.
 */
public class ApiConfig {
    public static final String API_URL_PROPERTY = "galvivo.api.url";
    public static final String SOCKET_URL_PROPERTY = "galvivo.socket.url";
    /** Where PayPresenter posts WeChat Pay orders instead of WeChat's unifiedorder service. */
    public static final String WX_UNIFIEDORDER_URL_PROPERTY = "galvivo.wx.unifiedorder.url";

    public static String baseUrl = readUrl(API_URL_PROPERTY, "https://" + AppConfig.apiHost + "/");
    public static String BASE_URL = baseUrl;
    public static String webBaseUrl = baseUrl;
    public static String H5_HOST = baseUrl.substring(0, baseUrl.length() - 1);
    public static String colorvServer = baseUrl;
    public static String socketUrl = readUrl(SOCKET_URL_PROPERTY, "wss://" + AppConfig.apiHost);

    public static String quanUrl = baseUrl + "v2/quan/feed";
    public static String quanGuestUrl = baseUrl + "v2/quan/guest_feed";
    public static String stationHotUrl = baseUrl + "v2/station/hot";
    public static String videoPushAction = "drama";

    private static String readUrl(String property, String defaultUrl) {
        String url = System.getProperty(property);
        return url == null || url.trim().length() == 0 ? defaultUrl : url.trim();
    }

    /**
     * Bugly's crash uploads go to the app's own server.
     */
    public static String getCrashReportUrl() {
        return baseUrl + "crash/bugly";
    }

    /**
     * Analytics appends the Base64 batch to this as the query string.
     */
    public static String getStatsReportUrl() {
        return Settings.getInstance().getStatsDomain() + "/a.gif?";
    }
}
