/*
 * Holds the latest wealth-level response in the static info field and hands out its parts.
 * requestInfo fetches that response asynchronously through Retrofit, and the accessors read info,
 * returning null, 0 or -1 while it is absent. WealthDrawables.load downloads icons from the URL
 * arrays built here, and fillPrivilegeItems and fillLevelItems then pair those drawables with the
 * text and routes of the same entries in row maps.
 */
package cn.galvivo.modules.main.cloud;

import android.graphics.drawable.Drawable;
import android.util.Log;

import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.model.bean.WealthLevelInfoList;
import cn.galvivo.net.retrofit.RetrofitManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WealthLevelInfoUtils {

    public interface LevelInfoListener {
        void onLevelInfoLoaded();
    }

    /**
     * Shared by all callers and replaced by every response that has a body, even when that body's
     * data is null.
     */
    public static WealthLevelInfoList info;

    public static void requestInfo(final LevelInfoListener listener) {

        RetrofitManager.getInstance().getApi().getWealthLevelInfo().enqueue(new Callback<BaseResponse<WealthLevelInfoList>>() {
            @Override
            public void onResponse(Call<BaseResponse<WealthLevelInfoList>> call, Response<BaseResponse<WealthLevelInfoList>> response) {
                if (response == null || response.body() == null) {
                    Log.d("dWealthLevelInfoUtils", "null Response");
                    return;
                }

                // A response with a body always overwrites info, but the listener fires only for
                // non-null data. On failure the call is cancelled and the listener is not called,
                // so a caller may never hear back.
                WealthLevelInfoList data = response.body().data;
                info = data;
                if (data != null) {
                    listener.onLevelInfoLoaded();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<WealthLevelInfoList>> call, Throwable t) {
                call.cancel();
            }
        });
    }

    public static String getLogoUrl() {
        if (info != null) return info.logo_url;
        return null;
    }

    /**
     * -1 stands for no info loaded yet.
     */
    public static float getUpgradeProgress() {
        if (info != null) return info.upgrade_progress;
        return -1;
    }

    public static String getUpgradeIcon() {
        if (info != null) return info.upgrade_icon;
        return null;
    }

    public static String getFriendRichText() {
        if (info != null) return info.friend_rich_text;
        return null;
    }

    public static String getFriendRichDescText() {
        if (info != null) return info.friend_rich_desc_text;
        return null;
    }

    public static String getFriendRichDescIcon() {
        if (info != null) return info.friend_rich_desc_icon;
        return null;
    }

    public static String getPrivilegeText() {
        if (info != null) return info.privilege_text;
        return null;
    }

    /**
     * Zero when info or its privileges array is null; WealthDrawables.load sizes its privilege
     * icon array from this.
     */
    public static int getPrivilegeCount() {
        if (info == null) return 0;
        if (info.privileges == null) return 0;
        return info.privileges.length;
    }

    public static String[] getPrivilegeIcons() {
        if (info == null) return null;

        int privilegeAmount = info.privileges.length;
        // Builds a new URL array in privilege order, so index i matches info.privileges[i].
        String[] privilegeIconUrls = new String[privilegeAmount];

        for (int i = 0; i < privilegeAmount; i++) {
            privilegeIconUrls[i] = info.privileges[i].icon_url;
        }
        return privilegeIconUrls;
    }

    public static String getLevelText() {
        if (info != null) return info.level_text;
        return null;
    }

    /**
     * This single count sizes both level arrays in WealthDrawables.
     */
    public static int getLevelCount() {
        if (info == null) {
            Log.d("TAG", "mInfoList is null");
            return 0;
        }
        return info.levels.length;
    }

    public static String[] getLevelIcons() {
        if (info == null) {
            Log.d("TAG", "mInfoList is null");
            return null;
        }

        int levelAmount = info.levels.length;
        String[] levelIconUrls = new String[levelAmount];

        for (int i = 0; i < levelAmount; i++) {
            levelIconUrls[i] = info.levels[i].icon_url;
        }
        return levelIconUrls;
    }

    public static String[] getLevelDescIcons() {
        if (info == null) {
            Log.d("TAG", "mInfoList is null");
            return null;
        }

        int levelAmount = info.levels.length;
        String[] levelDescIconUrls = new String[levelAmount];

        for (int i = 0; i < levelAmount; i++) {
            levelDescIconUrls[i] = info.levels[i].desc_icon;
        }
        return levelDescIconUrls;
    }

    /**
     * Appends one map per privilege, with keys item_icon, tv_name and item_route, without clearing
     * holders, so calling it twice adds duplicate rows. drawables.load must have run against this
     * same info so that icon i lines up with privilege i.
     */
    public static void fillPrivilegeItems(List<Map<String,Object>> holders, WealthDrawables drawables) {
        if (info == null) {
            Log.d("TAG", "mInfoList is null");
            return;
        }
        int amount = info.privileges.length;
        Drawable[] privilegeIcons = drawables.getPrivilegeIcons();
        for (int i = 0; i < amount; i++) {
            Map<String,Object> map=new HashMap<>();
            map.put("item_icon", privilegeIcons[i]);
            map.put("tv_name", info.privileges[i].icon_name);
            map.put("item_route", info.privileges[i].route);
            holders.add(map);
        }
    }

    /**
     * Follows the same pattern for levels, with five keys per row: the level icon goes under
     * item_icon and the description icon under lock_icon, both indexed like info.levels.
     */
    public static void fillLevelItems(List<Map<String,Object>> holders, WealthDrawables drawables) {
        if (info == null) {
            Log.d("TAG", "mInfoList is null");
            return;
        }

        int levelAmount = info.levels.length;
        Drawable[] levelIcons = drawables.getLevelIcons();
        Drawable[] levelDescIcons = drawables.getLevelDescIcons();

        for (int i = 0; i < levelAmount; i++) {
            Map<String,Object> map=new HashMap<>();
            map.put("item_icon", levelIcons[i]);
            map.put("name_text", info.levels[i].title);
            map.put("lock_icon", levelDescIcons[i]);
            map.put("lock_summary", info.levels[i].desc_text);
            map.put("item_route", info.levels[i].route);
            holders.add(map);
        }
    }

    public static String getUpgradeText() {
        if (info != null) return info.upgrade_text;
        return null;
    }

    public static String getUpgradeDescText() {
        if (info != null) return info.upgrade_desc_text;
        return null;
    }

    /**
     * Returns the route map from the response as it is, or null when no info has been loaded.
     */
    public static Map<?,?> getGrowthRecordRoute() {
        if (info != null) return info.growth_record_route;
        return null;
    }

    public static Map<?,?> getWealthListRoute() {
        if (info != null) return info.wealth_list_route;
        return null;
    }
}
