package cn.galvivo.consts;

import cn.galvivo.bean.SettingTencentDm;
import cn.galvivo.modules.main.model.bean.HomeDigest;
import cn.galvivo.modules.main.model.bean.MainTabBar;
import cn.galvivo.util.DeviceProfileUtil;
import cn.galvivo.util.MyPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's configuration for this client. Values come from the last config the server sent
 * (parse), kept in the preferences so they hold from the next start on; until one arrives the
 * addresses point at the API host of ApiConfig.
 */
public class Settings {
    private static final String CONFIG_KEY = "server_settings";
    private static final String PROMPT_SHOWN_KEY = "prompt_shown";

    private static Settings instance;

    public int makeVideoLogin;
    public boolean showLive;
    public MainTabBar mainTabBar;
    public HomeDigest homeDigest;
    public SettingTencentDm tencentDm = new SettingTencentDm();
    public SettingTencentDm config = new SettingTencentDm();
    public DeviceProfileUtil.DeviceProfile albumParam;
    public DeviceProfileUtil.DeviceProfile videoParam;

    private String statsDomain = ApiConfig.baseUrl + "stats";
    private String socketAddress = ApiConfig.socketUrl;
    private String cdnUrl = ApiConfig.baseUrl + "cdn";
    private String bjCdnUrl = ApiConfig.baseUrl + "cdn";
    private String searchDomain = ApiConfig.baseUrl.replaceFirst("^[a-z]+://", "");
    private String startPagePath;
    private String startPageEtag;
    private int logoStartTime;
    private int logoEndTime;
    private boolean albumToSquare;
    private boolean mediaMuxer;
    private boolean vipEnable = true;
    private UserConfig userConfig = new UserConfig();

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
            instance.tencentDm.setDefaultValue();
            instance.config.setDefaultValue();
            String saved = MyPreference.INSTANCE.getAttributeString(CONFIG_KEY, null);
            if (saved != null) {
                try {
                    instance.apply(new JSONObject(saved));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }

    /**
     * Takes a config from the server: keys it holds replace the current values, the others stay.
     * The config is kept for the next start.
     */
    public void parse(JSONObject json) {
        if (json == null) return;
        apply(json);
        MyPreference.INSTANCE.setAttributeString(CONFIG_KEY, json.toString());
    }

    private void apply(JSONObject json) {
        makeVideoLogin = json.optInt("make_video_login", makeVideoLogin);
        showLive = json.optBoolean("show_live", showLive);
        statsDomain = json.optString("stats_domain", statsDomain);
        socketAddress = json.optString("socket_address", socketAddress);
        cdnUrl = json.optString("cdn_url", cdnUrl);
        bjCdnUrl = json.optString("bj_cdn_url", bjCdnUrl);
        searchDomain = json.optString("search_domain", searchDomain);
        startPagePath = json.optString("start_page_path", startPagePath);
        startPageEtag = json.optString("start_page_etag", startPageEtag);
        logoStartTime = json.optInt("logo_start_time", logoStartTime);
        logoEndTime = json.optInt("logo_end_time", logoEndTime);
        albumToSquare = json.optBoolean("album_to_square", albumToSquare);
        mediaMuxer = json.optBoolean("media_muxer", mediaMuxer);
        vipEnable = json.optBoolean("vip_enable", vipEnable);
        if (json.optJSONObject("tencent_dm") != null) {
            tencentDm.parse(json.optJSONObject("tencent_dm"));
        }
        if (json.optJSONObject("config") != null) {
            config.parse(json.optJSONObject("config"));
        }
        if (json.optJSONArray("home_digest") != null) {
            homeDigest = new HomeDigest();
            homeDigest.parse(json.optJSONArray("home_digest"));
        }
        if (json.optJSONObject("album_param") != null) {
            albumParam = parseProfile(json.optJSONObject("album_param"));
        }
        if (json.optJSONObject("video_param") != null) {
            videoParam = parseProfile(json.optJSONObject("video_param"));
        }
        if (json.optJSONObject("user_config") != null) {
            userConfig.parse(json.optJSONObject("user_config"));
        }
    }

    private static DeviceProfileUtil.DeviceProfile parseProfile(JSONObject json) {
        DeviceProfileUtil.DeviceProfile profile = new DeviceProfileUtil.DeviceProfile();
        profile.encodeBackend = json.optString("encode_backend", "gpu");
        profile.decodeBackend = json.optString("decode_backend", "gpu");
        profile.renderBackend = json.optString("render_backend", "gpu");
        return profile;
    }

    public String getStatsDomain() {
        return statsDomain;
    }

    public String getSocketAddress() {
        return socketAddress;
    }

    public String getCdnUrl() {
        return cdnUrl;
    }

    public String getBjCdnUrl() {
        return bjCdnUrl;
    }

    public String getSearchDomain() {
        return searchDomain;
    }

    public String getStartPagePath() {
        return startPagePath;
    }

    public String getStartPageEtag() {
        return startPageEtag;
    }

    public int getLogoStartTime() {
        return logoStartTime;
    }

    public int getLogoEndTime() {
        return logoEndTime;
    }

    public boolean getAlbumToSquare() {
        return albumToSquare;
    }

    public boolean getMediaMuxer() {
        return mediaMuxer;
    }

    public boolean getVipEnable() {
        return vipEnable;
    }

    public UserConfig getUserConfig() {
        return userConfig;
    }

    public boolean isPromptShown() {
        return MyPreference.INSTANCE.getAttributeBoolean(PROMPT_SHOWN_KEY, false);
    }

    public void setPromptShown(boolean shown) {
        MyPreference.INSTANCE.setAttributeBoolean(PROMPT_SHOWN_KEY, shown);
    }

    /**
     * Limits and sizes of making and sharing videos: seconds, counts and pixels.
     */
    public static class UserConfig {
        public int shareVideoSecondLimit = 300;
        public int createVideoSecondLimit = 300;
        public int ssvipShareVideoSecondLimit = 1200;
        public int ssvipCreateVideoSecondLimit = 1200;
        public int shootVideoMinLimit = 3;
        public int shootVideoMaxLimit = 60;
        public int albumPhotosLimit = 50;
        public int albumNewAssetsLimit = 50;
        public int albumNewVideoMinLimit = 3;
        public int albumNewVideoMaxLimit = 300;
        public int videoWidthHD = 1280;
        public int videoWidth = 960;
        public int albumSize = 720;
        public float frfConstant = 23;

        void parse(JSONObject json) {
            shareVideoSecondLimit = json.optInt("share_video_second_limit", shareVideoSecondLimit);
            createVideoSecondLimit = json.optInt("create_video_second_limit", createVideoSecondLimit);
            ssvipShareVideoSecondLimit = json.optInt("ssvip_share_video_second_limit", ssvipShareVideoSecondLimit);
            ssvipCreateVideoSecondLimit = json.optInt("ssvip_create_video_second_limit", ssvipCreateVideoSecondLimit);
            shootVideoMinLimit = json.optInt("shoot_video_min_limit", shootVideoMinLimit);
            shootVideoMaxLimit = json.optInt("shoot_video_max_limit", shootVideoMaxLimit);
            albumPhotosLimit = json.optInt("album_photos_limit", albumPhotosLimit);
            albumNewAssetsLimit = json.optInt("album_new_assets_limit", albumNewAssetsLimit);
            albumNewVideoMinLimit = json.optInt("album_new_video_min_limit", albumNewVideoMinLimit);
            albumNewVideoMaxLimit = json.optInt("album_new_video_max_limit", albumNewVideoMaxLimit);
            videoWidthHD = json.optInt("video_width_hd", videoWidthHD);
            videoWidth = json.optInt("video_width", videoWidth);
            albumSize = json.optInt("album_size", albumSize);
            frfConstant = (float) json.optDouble("frf_constant", frfConstant);
        }
    }
}
