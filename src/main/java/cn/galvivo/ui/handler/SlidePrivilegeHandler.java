/*
 * Gives per-user limits (video seconds, photo and asset counts, shoot durations) and output frame
 * sizes. Each limit getter reads an integer stored in the key-value store under a key constant
 * followed by the current user id, and memoizes it in a map. When the stored value is zero or
 * absent, the getter falls back to the matching field of the Settings user config. Frame sizes and
 * the frf constant come straight from the user config. resetCache empties the map and reloads each
 * limit for the current user.
 */
package cn.galvivo.ui.handler;

import android.graphics.Rect;

import cn.galvivo.consts.Settings;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.KeyValueDao;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 缓存管理
 */
public enum SlidePrivilegeHandler {
    INS;

    public static final String SHARE_VIDEO_LIMIT = "share_video_second_limit";
    public static final String SSVIP_SHARE_VIDEO_LIMIT = "ssvip_share_video_second_limit";
    public static final String CREATE_VIDEO_LIMIT = "create_video_second_limit";
    public static final String SSVIP_CREATE_VIDEO_LIMIT = "ssvip_create_video_second_limit";
    public static final String ALBUM_PHOTOS_LIMIT = "album_photos_limit";
    public static final String SHOOT_VIDEO_MIN_LIMIT = "shoot_video_min_limit";
    public static final String SHOOT_VIDEO_MAX_LIMIT = "shoot_video_max_limit";
    public static final String ALBUM_NEW_ASSETS_LIMIT = "album_new_assets_limit";
    public static final String ALBUM_NEW_VIDEO_MIN_LIMIT = "album_new_video_min_limit";
    public static final String ALBUM_NEW_VIDEO_MAX_LIMIT = "album_new_video_max_limit";

    /**
     * Keyed by the full per-user key, so limits of different users do not mix; only values that
     * parsed are stored.
     */
    private Map<String, Integer> cache = new HashMap<>();

    private int getInt(String key) {
        int ret = 0;
        // A cached key holds a parsed value, so this branch skips the store.
        if (cache.containsKey(key)) {
            if (cache.get(key) != null) {
                ret = cache.get(key);
            }
        } else {
            KeyValueDao keyValueDao = KeyValueDao.getInstance();
            String val = keyValueDao.findByKey(key);
            // A missing, empty or non-numeric value gives 0 and is not cached, so the store is
            // queried again on the next call. Example: "abc" makes valueOf throw, the trace is
            // printed and 0 is returned.
            if (EmptyCheckUtil.hasText(val)) {
                try {
                    ret = Integer.valueOf(val);
                    cache.put(key, ret);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    public int getVideoShareTimeLimit() {
        // A stored value of 0 or less counts as unset. Example: stored "30" returns 30, while
        // stored "0" returns shareVideoSecondLimit from the user config.
        int limitTime = getInt(SHARE_VIDEO_LIMIT + ApiClient.getCurrentUserId());
        if(limitTime > 0){
            return limitTime;
        }else{
            return Settings.getInstance().getUserConfig().shareVideoSecondLimit;
        }
    }

    public int getSSVipVideoCreateTimeLimit() {
        int limitTime = getInt(SSVIP_CREATE_VIDEO_LIMIT + ApiClient.getCurrentUserId());
        if(limitTime > 0){
            return limitTime;
        }else{
            return Settings.getInstance().getUserConfig().ssvipCreateVideoSecondLimit;
        }
    }

    public int getSSVipVideoShareTimeLimit() {
        int limitTime = getInt(SSVIP_SHARE_VIDEO_LIMIT + ApiClient.getCurrentUserId());
        if(limitTime > 0){
            return limitTime;
        }else{
            return Settings.getInstance().getUserConfig().ssvipShareVideoSecondLimit;
        }
    }

    public int getCreateTime() {
        int limitTime = getInt(CREATE_VIDEO_LIMIT + ApiClient.getCurrentUserId());
        if(limitTime > 0){
            return limitTime;
        }else{
            return Settings.getInstance().getUserConfig().createVideoSecondLimit;
        }
    }

    public int getShootVideoMinLimit() {
        int limitTime = getInt(SHOOT_VIDEO_MIN_LIMIT + ApiClient.getCurrentUserId());
        if(limitTime > 0){
            return limitTime;
        }else{
            return Settings.getInstance().getUserConfig().shootVideoMinLimit;
        }
    }

    public int getShootVideoMaxLimit() {
        int limitTime = getInt(SHOOT_VIDEO_MAX_LIMIT + ApiClient.getCurrentUserId());
        if(limitTime > 0){
            return limitTime;
        }else{
            return Settings.getInstance().getUserConfig().shootVideoMaxLimit;
        }
    }

    /**
     * Also sets how many entries getRandomPhotoEffectList builds.
     */
    public int getAlbumPhotoCount(){
        int limitCount = getInt(ALBUM_PHOTOS_LIMIT + ApiClient.getCurrentUserId());
        if(limitCount > 0){
            return limitCount;
        }else {
            return Settings.getInstance().getUserConfig().albumPhotosLimit;
        }
    }

    public int getNewAlbumAssetsLimit(){
        int limitCount = getInt(ALBUM_NEW_ASSETS_LIMIT + ApiClient.getCurrentUserId());
        if(limitCount > 0){
            return limitCount;
        }else {
            return Settings.getInstance().getUserConfig().albumNewAssetsLimit;
        }
    }

    public int getNewAlbumVideoMin(){
        int limitCount = getInt(ALBUM_NEW_VIDEO_MIN_LIMIT + ApiClient.getCurrentUserId());
        if(limitCount > 0){
            return limitCount;
        }else {
            return Settings.getInstance().getUserConfig().albumNewVideoMinLimit;
        }
    }

    public int getNewAlbumVideoMax(){
        int limitCount = getInt(ALBUM_NEW_VIDEO_MAX_LIMIT + ApiClient.getCurrentUserId());
        if(limitCount > 0){
            return limitCount;
        }else {
            return Settings.getInstance().getUserConfig().albumNewVideoMaxLimit;
        }
    }
    public Rect getVideoRectHD() {
        int x = 0;
        int y = 0;
        int width = Settings.getInstance().getUserConfig().videoWidthHD;

        //按16:9比例算高，取偶数
        int heightTemp = (width * 9) / 16;

        // Integer 16:9 height, bumped up by one when odd. Example: width 1080 gives 607, which
        // becomes 608; width 1280 gives 720, which is kept.
        int height = heightTemp%2 == 0 ? heightTemp : heightTemp+1;
        return new Rect(x, y, width, height);
    }

    public Rect getVideoRect() {
        int x = 0;
        int y = 0;
        int width = Settings.getInstance().getUserConfig().videoWidth;
        // Same even 16:9 rule on the standard width; width 720 gives 405, which becomes 406.
        int heightTemp = (width * 9) / 16;

        int height = heightTemp%2 == 0 ? heightTemp : heightTemp+1;
        return new Rect(x, y, width, height);
    }

    public Rect getAlbumRect() {
        int width = Settings.getInstance().getUserConfig().albumSize;
        int x = 0;
        int y = 0;
        // Square frame: albumSize is used for both sides.
        return new Rect(x, y, width, width);
    }

    public float getFRfConstant() {
        return Settings.getInstance().getUserConfig().frfConstant;
    }

    /**
     * The reloads right after clear warm the map for the current user. Keys of other users are
     * dropped and re-read only when asked for.
     */
    public void resetCache(){
        cache.clear();
        getInt(SHARE_VIDEO_LIMIT + ApiClient.getCurrentUserId());
        getInt(CREATE_VIDEO_LIMIT + ApiClient.getCurrentUserId());
        getInt(SSVIP_CREATE_VIDEO_LIMIT + ServerApi.getCurrentUserId());
        getInt(SSVIP_SHARE_VIDEO_LIMIT + ServerApi.getCurrentUserId());
        getInt(ALBUM_PHOTOS_LIMIT + ApiClient.getCurrentUserId());
        getInt(SHOOT_VIDEO_MIN_LIMIT + ApiClient.getCurrentUserId());
        getInt(SHOOT_VIDEO_MAX_LIMIT + ApiClient.getCurrentUserId());
        getInt(ALBUM_NEW_ASSETS_LIMIT + ApiClient.getCurrentUserId());
        getInt(ALBUM_NEW_VIDEO_MIN_LIMIT + ApiClient.getCurrentUserId());
        getInt(ALBUM_NEW_VIDEO_MAX_LIMIT + ApiClient.getCurrentUserId());
    }
}
