/*
 * Wraps the app's HTTP calls and turns the server's JSON replies into model objects. Each request
 * helper builds a header map whose "utk" entry is JSON describing the login, network and visible
 * screen. It sends the call through HttpHelper and hands the body to parseResponse, which maps
 * empty or unreadable replies to synthetic states and, on state 200, stores unread counters,
 * privilege limits and VIP state. checkState then toasts server error messages and ends the
 * session on 401. The stored login string keys the user-id map, the cached User and several
 * preference keys, so logout clears them in a set order.
 */
package cn.galvivo.net;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;

import cn.galvivo.application.ActManager;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Advertisement;
import cn.galvivo.bean.AdvertisementImage;
import cn.galvivo.bean.Channel;
import cn.galvivo.bean.DigestBanner;
import cn.galvivo.bean.Honour;
import cn.galvivo.bean.Level;
import cn.galvivo.bean.OutShare;
import cn.galvivo.bean.QuanData;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.TargetType;
import cn.galvivo.modules.main.model.bean.HelpContentItem;
import cn.galvivo.modules.main.model.bean.QuanGroup;
import cn.galvivo.modules.main.model.bean.QuanGroupLive;
import cn.galvivo.modules.main.model.bean.QuanPicture;
import cn.galvivo.modules.main.model.bean.TempCurrentUser;
import cn.galvivo.modules.main.ui.views.MineHeaderView;
import cn.galvivo.modules.topic.bean.TopicBaseBean;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.dao.KeyValueDao;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.AdvertisementVideo;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Audio;
import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.PostForward;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Statuse;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.ui.handler.SlidePrivilegeHandler;
import cn.galvivo.util.AppInfoUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.HttpHelper;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.ToastUtil;

import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.TIMManager;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveLoginManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so callers use it through the class name.
 * Subclasses in the same package reach the protected request and parse helpers. Shared state lives
 * in currentUser, userCache and ApplicationCache.userIdsByLogin.
 */
public abstract class ApiClient {

    /**
     * In-memory copy of the logged-in user's row. getCurrentUser loads it lazily and
     * updateVipState changes it in place. Only clearCurrentUser resets it; changing the login
     * through setCurrentLogin leaves it as it is.
     */
    private static User currentUser;

    /**
     * Reacts only to replies whose state is not 200: a non-blank data.error_msg is shown as a
     * toast, and a 401 while logged in ends the session. A missing or non-numeric state throws
     * JSONException, which is printed and swallowed, so this method never fails its caller. A
     * reply with state 200 is left alone even if it carries error_msg; throwIfError is the check
     * that reads that field whatever the state.
     */
    public static void checkState(JSONObject json) {
        try {
            int state = json.getInt("state");
            if (state != 200) {
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("error_msg")) {
                        final String errorMsg = data.getString("error_msg");
                        // Requests usually finish on a worker thread, so the toast is posted to a
                        // Handler on the main looper, where Android shows toasts. errorMsg is held
                        // in a final local so the Runnable can capture it.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (EmptyCheckUtil.hasText(errorMsg)) {
                                    ToastUtil.showToast(MyApplication.getContext(), errorMsg);
                                }
                            }
                        });
                    }
                }

                // Runs after the error toast has been queued, so the user can see the server's
                // message and then the re-login prompt. LoginEvent("logout") is posted on the
                // default EventBus only after ServerApi.logout() has run.
                if (state == 401 && ServerApi.isLoggedIn()) {
                    ServerApi.logout();
                    ToastUtils.showShort("登录失效，请重新登录!");
                    EventBus.getDefault().post(new LoginEvent("logout"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike checkState, ignores the state code. It throws ServerInterfaceException carrying the
     * message whenever data.error_msg has text; a blank message, or a missing data or error_msg
     * key, returns quietly. A data value that is not an object throws JSONException to the caller.
     */
    protected static void throwIfError(JSONObject json) throws JSONException, ServerInterfaceException {
        if (json.has("data")) {
            JSONObject data = json.getJSONObject("data");
            if (data.has("error_msg")) {
                String errorMsg = data.getString("error_msg");
                if (EmptyCheckUtil.hasText(errorMsg)) {
                    throw new ServerInterfaceException(errorMsg);
                }
            }
        }
    }

    /**
     * current user id
     */
    public static Integer getCurrentUserId() {
        // Resolves the login string to the server-side user id, using
        // ApplicationCache.userIdsByLogin as a cache in front of UserDao. For example, with login
        // "abc" the first call misses the map, finds the row by open id or atk, stores its id 42
        // under "abc" and returns it; later calls read the map. When no row matches, null is
        // returned and nothing is cached, so each call queries the database again.
        String currentLogin = getCurrentLogin();
        if (EmptyCheckUtil.isBlankText(currentLogin)) {
            return null;
        }

        // ApplicationCache.userIdsByLogin is created on first
        // use. logout() clears it.
        if (ApplicationCache.userIdsByLogin == null) {
            ApplicationCache.userIdsByLogin = new HashMap<>();
        }
        Integer userId = ApplicationCache.userIdsByLogin.get(currentLogin);
        if (userId == null) {
            User user = UserDao.getInstance().findByOpenIdOrAtk(currentLogin);
            if (user == null) {
                return null;
            } else {
                userId = user.getIdInServer();
                ApplicationCache.userIdsByLogin.put(currentLogin, userId);
            }
        }
        return userId;
    }

    /**
     * Needs both a non-blank login in preferences and a user row that getCurrentUser can load. A
     * login whose row was deleted therefore counts as logged out.
     */
    public static boolean isLoggedIn() {
        boolean flag = EmptyCheckUtil.hasText(getCurrentLogin());
        return flag && (getCurrentUser() != null);
    }

    /**
     * Stores the token under "current_login". It does not reset currentUser or
     * ApplicationCache.userIdsByLogin, so callers switching accounts clear those themselves, as
     * logout does.
     */
    public static void setCurrentLogin(String atk) {
        MyPreference.INSTANCE.setAttributeString("current_login", atk);
    }

    public static String getCurrentLogin() {
        return MyPreference.INSTANCE.getAttributeString("current_login", null);
    }

    /**
     * Builds the "utk" header for user-scoped calls from TempCurrentUser rather than from the
     * stored login, so it can describe a user that is not saved as the current login. With no temp
     * user it returns null, and buildUserHeaders then puts null under "utk". id and atk are added
     * only when the temp user's atk has text; net_state, ver and udid are always attempted.
     */
    public static String getUserInfoJson() {
        if (TempCurrentUser.INS.getTempUser() == null){
            return null;
        }
        String atk = TempCurrentUser.INS.getTempUser().getAtk();
        JSONObject jsonObject = new JSONObject();
        try {
            if (EmptyCheckUtil.hasText(atk)) {
                jsonObject.put("id", TempCurrentUser.INS.getTempUser().getIdInServer());
                jsonObject.put("atk", TempCurrentUser.INS.getTempUser().getAtk());
            }
            jsonObject.put("net_state", NetworkUtils.getNetworkType(MyApplication.getContext()));
            jsonObject.put("ver", AppInfoUtil.getVersionCode());
            // udid is filled from AppConfig.userImageDir, the same source getClientInfoJson uses,
            // so both headers report the same value.
            jsonObject.put("udid", AppConfig.userImageDir);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 生成给服务端的个人信息
     */
    public static String getClientInfoJson() {
        // The stored login is passed to getIdByOpenId and getAtkByOpenId as the open id, so the
        // header carries the id and atk of the matching user row; either can be null when no row
        // matches. Beyond the base fields it adds the version name and a Base64 "stat" entry
        // naming the top activity and its first visible fragment.
        String atk = getCurrentLogin();
        JSONObject jsonObject = new JSONObject();
        try {
            if (EmptyCheckUtil.hasText(atk)) {
                jsonObject.put("id", getIdByOpenId(atk));
                jsonObject.put("atk", getAtkByOpenId(atk));
            }
            jsonObject.put("net_state", NetworkUtils.getNetworkType(MyApplication.getContext()));
            jsonObject.put("ver", AppInfoUtil.getVersionCode());
            jsonObject.put("udid", AppConfig.userImageDir);
            jsonObject.put("version", AppInfoUtil.getVersionName());
            Activity topActivity = null;
            // ActManager holds the top activity through a WeakReference. Both the reference and
            // its target can be null, for example once the activity has been collected, and then
            // no "stat" field is sent.
            WeakReference<Activity> activityRef = ActManager.INS.getTopActivity();
            if (activityRef != null && activityRef.get() != null) {
                topActivity = activityRef.get();
            }
            JSONObject stat = new JSONObject();
            if (topActivity != null) {
                stat.put("activity", topActivity.getClass().getName());
                if (topActivity instanceof FragmentActivity) {
                    FragmentActivity mainActivity = (FragmentActivity) topActivity;
                    // getFragments() may return null or contain null slots, hence both checks. The
                    // first visible fragment in list order is the one reported.
                    List<Fragment> fragments = mainActivity.getSupportFragmentManager().getFragments();
                    Fragment visibleFragment = null;
                    // The fragment list can change while it is being walked, which makes the
                    // iterator throw ConcurrentModificationException. Catching it drops only the
                    // fragment name and keeps the activity name in stat.
                    try {
                        if (fragments != null) {
                            for (Fragment fragment : fragments) {
                                if (fragment != null && fragment.isVisible()) {
                                    visibleFragment = fragment;
                                    break;
                                }
                            }
                            if (visibleFragment != null) {
                                stat.put("fragment", visibleFragment.getClass().getName());
                            }
                        }
                    } catch (ConcurrentModificationException e) {
                        e.printStackTrace();
                    }
                }
            }
            // stat is sent only when an activity name was found. Its JSON text, such as
            // {"activity":"a.B"}, is Base64-encoded with the DEFAULT flags and placed in "stat" as
            // a string instead of as nested JSON.
            if (stat.has("activity"))
                jsonObject.put("stat", Base64.encodeToString(stat.toString().getBytes(), Base64.DEFAULT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 退出当前用户的登录
     */
    public static void logout() {
        // Order matters here. The user row is deleted first because getCurrentUserId still needs
        // the stored login to find its id; clearing the login first would pass null to delete.
        // Then the login, the cached User and the login-to-id map are cleared, so the next
        // getCurrentUser or getCurrentUserId starts from nothing.
        UserDao.getInstance().delete(getCurrentUserId());
        setCurrentLogin(null);
        clearCurrentUser();
        if (ApplicationCache.userIdsByLogin != null) {
            ApplicationCache.userIdsByLogin.clear();
        }
        // The live-video session is closed only when TIMManager reports a logged-in user. Both
        // callbacks are empty, so the local logout completes whether or not that call succeeds.
        if (EmptyCheckUtil.hasText(TIMManager.getInstance().getLoginUser())) {
            ILiveLoginManager.getInstance().iLiveLogout(new ILiveCallBack() {
                @Override
                public void onSuccess(Object o) {

                }

                @Override
                public void onError(String s, int i, String s1) {

                }
            });
        }
    }

    /**
     * Forces the next getCurrentUser call to reload from UserDao. The login string and the id
     * cache are left untouched.
     */
    public static void clearCurrentUser() {
        currentUser = null;
    }

    /**
     * 获取当前登录用户信息
     */
    public static User getCurrentUser() {
        // Returns null whenever no login is stored, even if currentUser still holds an object.
        // Otherwise the first call loads the row by getCurrentUserId and keeps it. If that lookup
        // yields null, the field stays null and the database is queried again on the next call.
        if (EmptyCheckUtil.hasText(getCurrentLogin())) {
            if (null == currentUser) {
                currentUser = UserDao.getInstance().findByUserId(getCurrentUserId());
            }

            return currentUser;
        } else {
            return null;
        }
    }

    /**
     * Shorthand that passes checkState as false.
     */
    public static JSONObject requestWithUserInfo(final String url, Map<String, String> params) {
        return requestWithClientInfo(url, params, false);
    }

    /**
     * Posts params as a form with the user headers built from TempCurrentUser. The checkState flag
     * is only forwarded to HttpHelper.postForm; the local checkState(json) runs on every parsed
     * reply. Any JSONException, including a reply without a numeric "state", becomes a fresh
     * {"state":600}, so callers always get a non-null object and test its state.
     */
    public static JSONObject requestWithUserInfo(final String url, Map<String, String> params, boolean checkState) {
        try {
            DebugLog.print(url);
            // Each parameter is written to the debug log as "key: value". A null map skips the
            // loop and is still passed on to postForm.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    DebugLog.print(entry.getKey() + ": " + entry.getValue());
                }
            }
            JSONObject json = parseResponse(HttpHelper.getInstance().postForm(url, params, buildUserHeaders(), checkState));
            checkState(json);

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("state", 600);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Same flow as requestWithUserInfo, but the "utk" header comes from getClientInfoJson, that is
     * from the stored login and the visible screen. Unparseable replies map to state 600, and
     * empty bodies map to 700 through parseResponse.
     */
    protected static JSONObject requestWithClientInfo(String url, Map<String, String> params, boolean checkState) {
        try {
            DebugLog.print(url);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    DebugLog.print(entry.getKey() + ": " + entry.getValue());
                }
            }

            JSONObject json = parseResponse(HttpHelper.getInstance().postForm(url, params, buildClientHeaders(), checkState));
            checkState(json);

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("state", 600);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Convenience form that runs checkState on the reply.
     */
    public static JSONObject postJson(String url, JSONObject params) {
        return postJson(url, params, true);
    }

    protected static JSONObject postJson(String url, JSONObject params, boolean checkState) {
        return postJson(url, params, checkState, null);
    }

    /**
     * Sends params as a JSON body with the client headers; user_id is handed to
     * HttpHelper.postJson unchanged. params must be non-null, because its toString() is logged
     * before sending. When checkState is false the reply still goes through parseResponse, so
     * counters and limits are still stored on state 200, but no toast or 401 logout follows.
     */
    protected static JSONObject postJson(String url, JSONObject params, boolean checkState, Integer user_id) {
        try {
            DebugLog.print(url);
            DebugLog.print(params.toString());
            JSONObject json = parseResponse(HttpHelper.getInstance().postJson(url, params, buildClientHeaders(), user_id));
            if (checkState)
                checkState(json);

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("state", 600);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Posts a prepared string through HttpHelper.postBase64. It never calls checkState, so error
     * messages and 401 replies on this path are left to the caller. Empty and unparseable bodies
     * still become states 700 and 600.
     */
    protected static JSONObject requestForm(String url, String params) {
        try {
            DebugLog.print(url);
            DebugLog.print(params);
            return parseResponse(HttpHelper.getInstance().postBase64(url, params, buildClientHeaders()));
        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("state", 600);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * 解析请求返回的Json数据
     */
    protected static JSONObject parseResponse(String response) throws JSONException {
        // Returns {"state":700} for a null or blank body without logging it. Otherwise the body
        // must be a JSON object with an integer "state"; if not, JSONException propagates and the
        // request helpers turn it into state 600. Only state 200 triggers processUserCounters.
        // That happens before the caller's checkState, so a successful reply updates preferences
        // and the database even if the caller ignores its content.
        if (EmptyCheckUtil.isBlankText(response)) {
            JSONObject json = new JSONObject();
            try {
                json.put("state", 700);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        DebugLog.print(response);

        JSONObject json = new JSONObject(response);

        if (json.getInt("state") == 200) {
            processUserCounters(json);
        }

        return json;
    }

    /**
     * Reads the "unread" value of the infoName section and stores it under infoName + "_unread" +
     * the current login, the key that getQaUnreadCount and getVisitorUnreadCount read back. For
     * example, with infoName "qa_count" and login "abc" the key is "qa_count_unreadabc". Nothing
     * is written when the section is missing.
     */
    private static void saveUnreadCount(JSONObject json, String infoName) throws JSONException {
        if (json.has(infoName)) {
            JSONObject jsonObject_state = json.getJSONObject(infoName);
            int unRead = JsonFieldUtils.getInteger(jsonObject_state, "unread");
            int currnetUnRead = MyPreference.INSTANCE.getAttributeInt(infoName + "_unread", 0);
            if (unRead > currnetUnRead) {
                MyPreference.INSTANCE.setAttributeInt(infoName + "_unread" + getCurrentLogin(), unRead);
            }
        }
    }

    /**
     * 处理问答、访客的未读消息及用户权限
     */
    public static void processUserCounters(JSONObject json) throws JSONException {
        //问答未读消息数
        saveUnreadCount(json, "qa_count");
        //访客未读消息数
        saveUnreadCount(json, "new_visitor_count");
        //拍摄限制
        savePrivilegeLimits(json);
        // VIP state is updated last, after the unread counts and privilege limits from the same
        // reply. Each of the four steps is skipped on its own when its key is absent.
        updateVipState(json);
    }

    /**
     * Writes the top-level "vip" field into the logged-in user's row. getCurrentUser returns the
     * shared static object, so the change is visible in memory at once as well as in the database.
     * With no logged-in user nothing happens.
     */
    private static void updateVipState(JSONObject json) {
        if (json.has("vip")) {
            User currentUser = getCurrentUser();
            if (currentUser != null) {
                String vip = JsonFieldUtils.getString(json, "vip");
                currentUser.setVip(vip);
                UserDao.getInstance().update(currentUser);
            }
        }
    }

    /**
     * Copies the "privilege" limits into KeyValueDao, one key per limit, each key suffixed with
     * the current user id. With id 42 the photo limit lands under "album_photos_limit42"; with no
     * login the suffix is the text "null". Values are stored as strings built by concatenation.
     * parseUser calls this for every user JSON, so a user object from any list that carries
     * "privilege" rewrites these keys.
     */
    protected static void savePrivilegeLimits(JSONObject json) throws JSONException {
        if (json.has("privilege")) {
            JSONObject jsonObject_limits = json.getJSONObject("privilege");

            //拍摄视频的基准时长
            KeyValueDao.getInstance().save("create_video_second_limit" + getCurrentUserId(), "" + JsonFieldUtils.getInteger(jsonObject_limits, "create_video_second_limit"));
            //分享视频的基准时长
            KeyValueDao.getInstance().save("share_video_second_limit" + getCurrentUserId(), "" + JsonFieldUtils.getInteger(jsonObject_limits, "share_video_second_limit"));

            // The ssvip variants are stored next to the ordinary limits under their own keys;
            // nothing here chooses between them.
            KeyValueDao.getInstance().save("ssvip_create_video_second_limit" + getCurrentUserId(), "" + JsonFieldUtils.getInteger(jsonObject_limits, "ssvip_create_video_second_limit"));
            KeyValueDao.getInstance().save("ssvip_share_video_second_limit" + getCurrentUserId(), "" + JsonFieldUtils.getInteger(jsonObject_limits, "ssvip_share_video_second_limit"));

            //一个相册中最多有多少张照片
            KeyValueDao.getInstance().save("album_photos_limit" + getCurrentUserId(), "" + JsonFieldUtils.getInteger(jsonObject_limits, "album_photos_limit"));

            //用户最短拍摄的视频时长
            KeyValueDao.getInstance().save("shoot_video_min_limit" + getCurrentUserId(), "" + JsonFieldUtils.getInteger(jsonObject_limits, "shoot_video_min_limit"));
            //用户最长拍摄的视频时长
            KeyValueDao.getInstance().save("shoot_video_max_limit" + getCurrentUserId(), "" + JsonFieldUtils.getInteger(jsonObject_limits, "shoot_video_max_limit"));
            //新相册限制拍摄照片数量
            KeyValueDao.getInstance().save("album_new_assets_limit" + getCurrentUserId(), "" + JsonFieldUtils.getInteger(jsonObject_limits, "album_new_assets_limit"));
            //新相册限制拍摄时长
            KeyValueDao.getInstance().save("album_new_video_min_limit" + getCurrentUserId(), "" + JsonFieldUtils.getInteger(jsonObject_limits, "album_new_video_min_limit"));
            KeyValueDao.getInstance().save("album_new_video_max_limit" + getCurrentUserId(), "" + JsonFieldUtils.getInteger(jsonObject_limits, "album_new_video_max_limit"));
            // SlidePrivilegeHandler keeps its own cache of these limits. It is reset only after
            // all ten keys are written, so its next read picks up the new values.
            SlidePrivilegeHandler.INS.resetCache();
        }
    }

    /**
     * Unread counters are kept per login: the key appends the current login, so each account keeps
     * its own count. With no login the suffix is the text "null".
     */
    public static int getQaUnreadCount() {
        return MyPreference.INSTANCE.getAttributeInt("qa_count_unread" + getCurrentLogin(), 0);
    }

    /**
     * Writes 0 under the same per-login key that getQaUnreadCount reads.
     */
    public static void clearQaUnread() {
        MyPreference.INSTANCE.setAttributeInt("qa_count_unread" + getCurrentLogin(), 0);
    }

    /**
     * Same per-login key scheme as the question counter, with the prefix
     * "new_visitor_count_unread".
     */
    public static int getVisitorUnreadCount() {
        return MyPreference.INSTANCE.getAttributeInt("new_visitor_count_unread" + getCurrentLogin(), 0);
    }

    public static void clearVisitorUnread() {
        MyPreference.INSTANCE.setAttributeInt("new_visitor_count_unread" + getCurrentLogin(), 0);
    }

    /**
     * GET variant. params go to HttpHelper.get with the client headers, the reply passes through
     * parseResponse and checkState, and JSON failures become state 600. Unlike the POST helpers,
     * nothing is logged before the call; parseResponse still logs the body.
     */
    protected static JSONObject requestQuick(String url, Map<String, String> params) {
        try {
            JSONObject json = parseResponse(HttpHelper.getInstance().get(url, params, buildClientHeaders()));
            checkState(json);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("state", 600);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Same as requestQuick, but with the user headers built from TempCurrentUser.
     */
    protected static JSONObject requestQuickUser(String url, Map<String, String> params) {
        try {
            JSONObject json = parseResponse(HttpHelper.getInstance().get(url, params, buildUserHeaders()));
            checkState(json);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("state", 600);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Each call builds a fresh map, so the "utk" value reflects the login and visible screen at
     * that moment. The Accept-Encoding entry tells the server it may gzip the body.
     */
    public static Map<String, String> buildClientHeaders() throws JSONException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("utk", getClientInfoJson());
        headers.put("Accept-Encoding", "gzip");
        return headers;
    }

    /**
     * Same layout as buildClientHeaders, but "utk" comes from getUserInfoJson and is null when
     * there is no temp user.
     */
    public static Map<String, String> buildUserHeaders() throws JSONException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("utk", getUserInfoJson());
        headers.put("Accept-Encoding", "gzip");

        return headers;
    }

    /**
     * Map from open id to User. The two ById lookups consult it before UserDao, and getCachedUser
     * creates it lazily.
     */
    private static Map<String, User> userCache;

    /**
     * Blank ids return null at once. Otherwise a non-null entry for openId is returned. Any miss,
     * including a null value stored under the key, returns null, so the caller falls back to
     * UserDao.
     */
    private static User getCachedUser(String openId) {
        if (EmptyCheckUtil.isBlankText(openId)) {
            return null;
        }
        if (userCache == null) {
            userCache = new HashMap<>();
        }

        if (userCache.containsKey(openId)) {
            User user = userCache.get(openId);
            if (user != null) {
                userCache.put(openId, user);
                return user;
            }
        }

        return null;
    }

    /**
     * Looks the user up in userCache, then in UserDao by open id or atk, and returns the row's
     * atk. It returns null when neither finds a user. getClientInfoJson calls it with the stored
     * login.
     */
    public static String getAtkByOpenId(String openId) {
        User user = getCachedUser(openId);
        if (user == null) {
            user = UserDao.getInstance().findByOpenIdOrAtk(openId);
        }
        if (user != null) {
            return user.getAtk();
        }

        return null;
    }

    /**
     * Same lookup chain as getAtkByOpenId, but returns the server id. It returns null when no row
     * matches.
     */
    public static Integer getIdByOpenId(String openId) {
        User user = getCachedUser(openId);
        if (user == null) {
            user = UserDao.getInstance().findByOpenIdOrAtk(openId);
        }
        if (user != null) {
            return user.getIdInServer();
        }

        return null;
    }

    /**
     * Copies level, score and color without checking that the keys exist; absent keys get whatever
     * JsonFieldUtils returns for them.
     */
    public static Level parseLevel(JSONObject jsonObject_level) {
        Level level = new Level();
        level.setLevel(JsonFieldUtils.getInteger(jsonObject_level, "level"));
        level.setScore(JsonFieldUtils.getInteger(jsonObject_level, "score"));
        level.setColor(JsonFieldUtils.getString(jsonObject_level, "color"));

        return level;
    }

    /**
     * Fills a User from a server user object: the given instance when one is passed, otherwise a
     * new one, so repeated calls can refresh a cached User in place. It first stores any
     * "privilege" limits for the logged-in user. Most fields are copied unconditionally, so keys
     * missing from this reply overwrite earlier values. The fields inside the has() blocks below
     * keep their old values when absent. Nested objects of the wrong type throw JSONException to
     * the caller.
     */
    public static User parseUser(JSONObject jsonObject_user, Integer catId, User user) throws JSONException {
        if (user == null) {
            user = new User();
        }
        savePrivilegeLimits(jsonObject_user);
        user.setIdInServer(JsonFieldUtils.getInteger(jsonObject_user, "id"));
        user.setName(JsonFieldUtils.getString(jsonObject_user, "name"));
        user.setIcon(JsonFieldUtils.getString(jsonObject_user, "icon"));
        user.setGender(JsonFieldUtils.getString(jsonObject_user, "gender"));
        user.setLogoPath(JsonFieldUtils.getString(jsonObject_user, "logo_path"));
        user.setLogoEtag(JsonFieldUtils.getString(jsonObject_user, "logo_etag"));
        user.setFollowersCount(JsonFieldUtils.getInteger(jsonObject_user, "followers_count"));
        user.setLikeCount(JsonFieldUtils.getInteger(jsonObject_user, "like_count"));
        user.setPlayCount(JsonFieldUtils.getInteger(jsonObject_user, "play_count"));
        user.setFollowingsCount(JsonFieldUtils.getInteger(jsonObject_user, "followings_count"));
        user.setVideosCount(JsonFieldUtils.getInteger(jsonObject_user, "videos_count"));
        user.setScenesCount(JsonFieldUtils.getInteger(jsonObject_user, "scenes_count"));
        user.setFollowState(JsonFieldUtils.getInteger(jsonObject_user, "follow_state"));
        user.setInviteState(JsonFieldUtils.getInteger(jsonObject_user, "invite_state"));
        user.setRecommendation(JsonFieldUtils.getString(jsonObject_user, "recommendation"));
        user.setSeq(JsonFieldUtils.getString(jsonObject_user, "seq"));
        user.setInfo(JsonFieldUtils.getString(jsonObject_user, "info"));
        user.setVip(JsonFieldUtils.getString(jsonObject_user, "vip"));
        user.setVisitTime(JsonFieldUtils.getDate(jsonObject_user, "visit_time"));
        user.setPlatform(JsonFieldUtils.getString(jsonObject_user, "platform"));
        user.setPhoneNumber(JsonFieldUtils.getString(jsonObject_user, "phone_number"));

        user.setPostApplyTime(JsonFieldUtils.getDate(jsonObject_user, "created_at"));
        user.setDiamondCount(JsonFieldUtils.getString(jsonObject_user, "user_send_diamond_count"));   //送出星钻数量
        user.receive_diamond_count = (JsonFieldUtils.getString(jsonObject_user, "user_receive_diamond_count"));   //收到星钻数量
        user.setCmCount(JsonFieldUtils.getString(jsonObject_user, "user_receive_cm_count"));
        // For missing keys, optString returns an empty string, optBoolean false and optInt 0, so
        // these fields are never null. optJSONObject, used for beans_route and sign_route, returns
        // null instead.
        user.curLevel = jsonObject_user.optString("cur_level");
        user.level_top_img_url = jsonObject_user.optString("level_top_img_url");
        user.level_head_img_url = jsonObject_user.optString("level_head_img_url");
        user.bindPhone = JsonFieldUtils.getBoolean(jsonObject_user, "bind_telephone"); //是否绑定手机号
        user.inBlackList = JsonFieldUtils.getBoolean(jsonObject_user, "in_black_list");
        user.beans_count = JsonFieldUtils.getInteger(jsonObject_user, "beans_count");
        user.beans_route = jsonObject_user.optJSONObject("beans_route");
        user.has_signed = JsonFieldUtils.getBoolean(jsonObject_user, "has_signed");
        user.sign_route = jsonObject_user.optJSONObject("sign_route");
        user.task_url = JsonFieldUtils.getString(jsonObject_user, "task_url");
        user.summary = JsonFieldUtils.getString(jsonObject_user, "summary");
        user.desc_text = JsonFieldUtils.getString(jsonObject_user, "desc_text");
        user.live_manager = JsonFieldUtils.getInteger(jsonObject_user, "live_manager");
        user.live_mute = jsonObject_user.optBoolean("live_mute");
        user.pendant_path = jsonObject_user.optString("pendant_path");
        user.wealth_level_icon = jsonObject_user.optString("wealth_level_icon");
        user.wealth_level_icon_live = jsonObject_user.optString("wealth_level_icon_live");
        user.wealth_level_bg_url = jsonObject_user.optString("wealth_level_bg_url");
        user.host_level = jsonObject_user.optInt("host_level");

        // These has() checks keep the existing value on a reused User when the reply omits the
        // key. popular is replaced by a fresh PopularInfo each time it is present.
        if (jsonObject_user.has("intimacy")) {
            user.setIntimacy(JsonFieldUtils.getString(jsonObject_user, "intimacy"));
        }
        if (jsonObject_user.has("popular")) {
            JSONObject jsonObject = jsonObject_user.getJSONObject("popular");
            user.popular = new User.PopularInfo();
            user.popular.count = jsonObject.optString("count");
            user.popular.desc = jsonObject.optString("desc");
            user.popular.show = jsonObject.optBoolean("show");
        }

        //等级
        if (jsonObject_user.has("level")) {
            JSONObject jsonObject_level = jsonObject_user.getJSONObject("level");
            Level level = parseLevel(jsonObject_level);
            user.setLevel(level);
        }

        if (jsonObject_user.has("signature")) {
            user.setSign(JsonFieldUtils.getString(jsonObject_user, "signature"));
            user.setIsDefaultSign(JsonFieldUtils.getBoolean(jsonObject_user, "is_default_signature"));
        }
        if (jsonObject_user.has("location")) {
            user.setAddress(JsonFieldUtils.getString(jsonObject_user, "location"));
        }
        if (jsonObject_user.has("age_zone")) {
            user.setAge(JsonFieldUtils.getString(jsonObject_user, "age_zone"));
        }
        if (jsonObject_user.has("integral")) {
            user.setIntegral(JsonFieldUtils.getString(jsonObject_user, "integral"));
        }
        if (jsonObject_user.has("integral_time")) {
            user.setIntegralTime(JsonFieldUtils.getString(jsonObject_user, "integral_time"));
        }


        // Only the rank strings "30", "20" and "10" are accepted. Any other value, or a missing
        // key, leaves the previous rank in place.
        if (jsonObject_user.has("rank")) {
            if (JsonFieldUtils.getString(jsonObject_user, "rank").equals("30")) {
                user.setRank("30");
            } else if (JsonFieldUtils.getString(jsonObject_user, "rank").equals("20")) {
                user.setRank("20");
            } else if (JsonFieldUtils.getString(jsonObject_user, "rank").equals("10")) {
                user.setRank("10");
            }
        }
        if (jsonObject_user.has("rank_num")) {
            user.setRankNum(JsonFieldUtils.getInteger(jsonObject_user, "rank_num"));
        }
        // photos goes through parsePhotos, which throws on any element that is not an object.
        if (jsonObject_user.has("photos")) {
            user.setPhotos(parsePhotos(jsonObject_user.getJSONArray("photos")));
        }

        // Without new_user_task the total is reset to 0, but the done count keeps its previous
        // value.
        if (jsonObject_user.has("new_user_task")) {
            JSONObject task = jsonObject_user.getJSONObject("new_user_task");
            user.new_user_total_task = task.optInt("total");
            user.new_user_task_done = task.optInt("done");
        }else {
            user.new_user_total_task = 0;
        }

        // Runs last. It has its own catch, so a malformed grid_items, banners or list_items array
        // drops the config without failing parseUser.
        parseUserConfig(user, jsonObject_user);

        return user;
    }

    /**
     * Builds a new UserConfig with Gson from up to three arrays; each list stays null when its key
     * is absent. Each array is turned back into text and given to Gson with a TypeToken, so the
     * generic element type survives erasure. user.userConfig is assigned only after all three
     * steps succeed; a JSONException leaves the previous config in place.
     */
    private static void parseUserConfig(User user, JSONObject jsonObject) {
        try {
            User.UserConfig userConfig = new User.UserConfig();
            Gson gson = new Gson();
            if (jsonObject.has("grid_items")) {
                userConfig.gridItems = gson.fromJson(jsonObject.getJSONArray("grid_items").toString(),
                        new TypeToken<ArrayList<MineHeaderView.MineItem>>() {}.getType());
            }
            if (jsonObject.has("banners")) {
                userConfig.banners = gson.fromJson(jsonObject.getJSONArray("banners").toString(),
                        new TypeToken<ArrayList<DigestBanner>>() {}.getType());
            }
            if (jsonObject.has("list_items")) {
                userConfig.listItems = gson.fromJson(jsonObject.getJSONArray("list_items").toString(),
                        new TypeToken<ArrayList<MineHeaderView.MineItem>>() {}.getType());
            }
            user.userConfig = userConfig;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an audio JSON entry to a ResourceAudio with an empty category and a fixed type of 2.
     * The m4a_* fields supply path, etag and size, duration becomes the length and artist the
     * singer.
     */
    protected static ResourceAudio parseResourceAudio(JSONObject jsonObject_audio) {
        ResourceAudio audio = new ResourceAudio();
        audio.setCatId("");
        audio.setName(JsonFieldUtils.getString(jsonObject_audio, "name"));
        audio.setEtag(JsonFieldUtils.getString(jsonObject_audio, "m4a_etag"));
        audio.setLength(JsonFieldUtils.getInteger(jsonObject_audio, "duration"));
        audio.setPath(JsonFieldUtils.getString(jsonObject_audio, "m4a_path"));
        audio.setSinger(JsonFieldUtils.getString(jsonObject_audio, "artist"));
        audio.setSize(JsonFieldUtils.getInteger(jsonObject_audio, "m4a_size"));
        audio.setStart(JsonFieldUtils.getFloat(jsonObject_audio, "start"));
        audio.setType(2);
        audio.setSeq(JsonFieldUtils.getString(jsonObject_audio, "seq"));
        audio.setWithLrc(JsonFieldUtils.getBoolean(jsonObject_audio, "with_lyrics"));

        return audio;
    }

    /**
     * Builds a Statuse with its author, attached media and social data. Every step shares one try
     * block, so a JSONException anywhere discards the whole object and returns null; an example is
     * a "photos" value that is not an array.
     */
    protected static Statuse parseStatuse(JSONObject jsonObject_statuse) {

        Statuse statuse = new Statuse();
        try {
            statuse.setIdInServer(JsonFieldUtils.getInteger(jsonObject_statuse, "id"));
            statuse.setInfo(JsonFieldUtils.getString(jsonObject_statuse, "info"));
            statuse.setReleasedAt(JsonFieldUtils.getDate(jsonObject_statuse, "released_at"));

            if (jsonObject_statuse.has("user")) {
                JSONObject jsonObject_user = jsonObject_statuse.getJSONObject("user");
                statuse.setUserId(JsonFieldUtils.getInteger(jsonObject_user, "id"));
                statuse.setUserName(JsonFieldUtils.getString(jsonObject_user, "name"));
                statuse.setUserIcon(JsonFieldUtils.getString(jsonObject_user, "icon"));
                statuse.setUserGender(JsonFieldUtils.getString(jsonObject_user, "gender"));
                statuse.setFollowState(JsonFieldUtils.getInteger(jsonObject_user, "follow_state"));
            }

            if (jsonObject_statuse.has("photos")) {
                List<Photo> photos = parsePhotos(jsonObject_statuse.getJSONArray("photos"));
                statuse.setPhotos(photos);
            }

            if (jsonObject_statuse.has("scenes")) {
                // Scenes are parsed as materials of type 9 with no owner or event id.
                List<Material> materials = parseMaterials(jsonObject_statuse.getJSONArray("scenes"), 9, null, null);
                statuse.setMaterials(materials);
            }

            if (jsonObject_statuse.has("audios")) {
                List<Audio> audios = parseAudios(jsonObject_statuse.getJSONArray("audios"));
                statuse.setAudios(audios);
            }

            if (jsonObject_statuse.has("videos")) {
                List<Video> videos = parseVideos(jsonObject_statuse.getJSONArray("videos"));
                // Each video embedded in a status is given slide type 19 before being stored on
                // the status.
                for (Video video : videos) {
                    video.setSlideType(19);
                }
                statuse.setVideos(videos);
            }

            statuse.setSeq(JsonFieldUtils.getString(jsonObject_statuse, "seq"));
            statuse.setLiked(JsonFieldUtils.getBoolean(jsonObject_statuse, "liked"));
            statuse.setLikeCount(JsonFieldUtils.getInteger(jsonObject_statuse, "like_count"));
            statuse.setItemId(JsonFieldUtils.getInteger(jsonObject_statuse, "item_id"));
            if (jsonObject_statuse.has("likers")) {
                JSONArray jsonArray_likers = jsonObject_statuse.getJSONArray("likers");
                statuse.setLikers(parseUsers(jsonArray_likers));
            }
            if (jsonObject_statuse.has("comments")) {
                JSONArray jsonArray_comments = jsonObject_statuse.getJSONArray("comments");
                List<Comment> comments = new ArrayList<Comment>();
                // Comments that fail to parse come back as null and are skipped, so one bad
                // comment does not drop the status.
                for (int i = 0; i < jsonArray_comments.length(); i++) {
                    Comment cm = parseComment(jsonArray_comments.getJSONObject(i));
                    if (cm != null) {
                        comments.add(cm);
                    }
                }
                statuse.setComments(comments);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return statuse;
    }

    /**
     * Keeps array order. parseAudio never returns null, and a non-object element throws
     * JSONException to the caller.
     */
    protected static List<Audio> parseAudios(JSONArray jsonArray_audios) throws JSONException {
        List<Audio> audios = new ArrayList<Audio>();
        for (int i = 0; i < jsonArray_audios.length(); i++) {
            Audio audio = parseAudio(jsonArray_audios.getJSONObject(i));
            audios.add(audio);
        }

        return audios;
    }

    protected static Audio parseAudio(JSONObject jsonObject_audio) throws JSONException {
        Audio audio = new Audio();
        audio.setCode(JsonFieldUtils.getString(jsonObject_audio, "code"));
        audio.setName(JsonFieldUtils.getString(jsonObject_audio, "name"));
        audio.setM4aEtag(JsonFieldUtils.getString(jsonObject_audio, "m4a_etag"));
        audio.setDuration(JsonFieldUtils.getInteger(jsonObject_audio, "duration"));
        audio.setM4aPath(JsonFieldUtils.getString(jsonObject_audio, "m4a_path"));
        audio.setArtist(JsonFieldUtils.getString(jsonObject_audio, "artist"));
        audio.setM4aSize(JsonFieldUtils.getInteger(jsonObject_audio, "m4a_size"));
        audio.setLogoPath(JsonFieldUtils.getString(jsonObject_audio, "logo_path"));
        audio.setLogoEtag(JsonFieldUtils.getString(jsonObject_audio, "logo_etag"));
        audio.setSeq(JsonFieldUtils.getString(jsonObject_audio, "seq"));
        audio.setDigested(JsonFieldUtils.getBoolean(jsonObject_audio, "digested"));
        audio.setFaved(JsonFieldUtils.getBoolean(jsonObject_audio, "faved"));

        return audio;
    }

    /**
     * List helper used by parseUser and parseStatuse. An element that is not an object throws
     * JSONException, and no partial list is returned.
     */
    public static List<Photo> parsePhotos(JSONArray jsonArray_photos) throws JSONException {
        List<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < jsonArray_photos.length(); i++) {
            Photo photo = parsePhoto(jsonArray_photos.getJSONObject(i));
            photos.add(photo);
        }
        return photos;
    }

    /**
     * Declares no checked exception and always returns a new Photo. parsePostBar also uses it for
     * video_logos entries.
     */
    private static Photo parsePhoto(JSONObject jsonObject_photo) {
        Photo photo = new Photo();
        photo.setIdInServer(JsonFieldUtils.getInteger(jsonObject_photo, "id"));
        photo.setCode(JsonFieldUtils.getString(jsonObject_photo, "code"));
        photo.setLogoPath(JsonFieldUtils.getString(jsonObject_photo, "logo_path"));
        photo.setLogoEtag(JsonFieldUtils.getString(jsonObject_photo, "logo_etag"));
        photo.setPhotoPath(JsonFieldUtils.getString(jsonObject_photo, "photo_path"));
        photo.setPhotoEtag(JsonFieldUtils.getString(jsonObject_photo, "photo_etag"));
        photo.setCreatedAt(JsonFieldUtils.getDate(jsonObject_photo, "created_at"));
        photo.setSeq(JsonFieldUtils.getString(jsonObject_photo, "seq"));

        return photo;
    }

    /**
     * 该方法只做slide的解析，没有操作数据库。
     */
    public static Video parseVideo(JSONObject jsonObject_video) {
        // Any JSONException makes it return null, for example from a non-object "user" or "topic"
        // or a non-integer "wifi_auto_play". parseVideos and parseQuanDataList leave those entries
        // out.
        Video video = new Video();
        try {

            video.setIdInServer(JsonFieldUtils.getInteger(jsonObject_video, "id"));
            video.setSlideCode(JsonFieldUtils.getString(jsonObject_video, "code"));
            video.setName(JsonFieldUtils.getString(jsonObject_video, "name"));
            video.setUdid(JsonFieldUtils.getString(jsonObject_video, "udid"));
            video.setConfigPath(JsonFieldUtils.getString(jsonObject_video, "config_path"));
            video.setConfigEtag(JsonFieldUtils.getString(jsonObject_video, "config_etag"));
            video.setMp4Path(JsonFieldUtils.getString(jsonObject_video, "mp4_path"));
            video.setMp4Etag(JsonFieldUtils.getString(jsonObject_video, "mp4_etag"));
            video.setLogoPath(JsonFieldUtils.getString(jsonObject_video, "logo_path"));
            video.setLogoEtag(JsonFieldUtils.getString(jsonObject_video, "logo_etag"));
            video.setTags(JsonFieldUtils.getList(jsonObject_video, "tags"));
            video.setCats(JsonFieldUtils.getList(jsonObject_video, "categories"));
            video.setPublished(JsonFieldUtils.getBoolean(jsonObject_video, "published"));
            video.setPublishedAt(JsonFieldUtils.getDate(jsonObject_video, "published_at"));
            video.setRenderer(JsonFieldUtils.getInteger(jsonObject_video, "renderer"));
            video.setPlayCount(JsonFieldUtils.getInteger(jsonObject_video, "play_count"));
            video.setLikeCount(JsonFieldUtils.getInteger(jsonObject_video, "like_count"));
            video.setCommentsCount(JsonFieldUtils.getInteger(jsonObject_video, "comments_count"));
            video.setLiked(JsonFieldUtils.getBoolean(jsonObject_video, "liked"));
            video.setFollowing(JsonFieldUtils.getBoolean(jsonObject_video, "following"));
            video.setFaved(JsonFieldUtils.getBoolean(jsonObject_video, "faved"));
            video.setDenyReference(JsonFieldUtils.getBoolean(jsonObject_video, "deny_reference"));
            video.setSeq(JsonFieldUtils.getString(jsonObject_video, "seq"));
            video.setFollowState(JsonFieldUtils.getInteger(jsonObject_video, "follow_state"));
            video.setFavCount(JsonFieldUtils.getInteger(jsonObject_video, "fav_count"));
            video.setReferenceCount(JsonFieldUtils.getInteger(jsonObject_video, "reference_count"));
            video.setShareCount(JsonFieldUtils.getInteger(jsonObject_video, "share_count"));
            video.setRace(JsonFieldUtils.getString(jsonObject_video, "race"));
            video.setHls(JsonFieldUtils.getBoolean(jsonObject_video, "hls"));
            video.setInfo(JsonFieldUtils.getString(jsonObject_video, "info"));
            video.setDigested(JsonFieldUtils.getBoolean(jsonObject_video, "digested"));
            video.setVotesCount(JsonFieldUtils.getInteger(jsonObject_video, "votes_count"));
            video.setRecommendation(JsonFieldUtils.getString(jsonObject_video, "recommendation"));
            video.setItemId(JsonFieldUtils.getInteger(jsonObject_video, "item_id"));
            video.setExpired(JsonFieldUtils.getBoolean(jsonObject_video, "expired"));
            video.setMp4Width(JsonFieldUtils.getInteger(jsonObject_video, "mp4_width"));
            video.setMp4Height(JsonFieldUtils.getInteger(jsonObject_video, "mp4_height"));
            video.setMp4Url(JsonFieldUtils.getString(jsonObject_video, "mp4_url"));
            video.setLogoUrl(JsonFieldUtils.getString(jsonObject_video, "logo_url"));
            video.setMp4FileId(JsonFieldUtils.getString(jsonObject_video, "mp4_file_id"));
            video.setM3u8Url(JsonFieldUtils.getString(jsonObject_video, "m3u8_url"));
            video.could_set_privacy = JsonFieldUtils.getBoolean(jsonObject_video, "could_set_privacy");
            video.set_privacy_text = JsonFieldUtils.getString(jsonObject_video, "set_privacy_text");
            video.detail_desc = JsonFieldUtils.getString(jsonObject_video, "detail_desc");
            // wifi_auto_play arrives as a number: 1 means true and any other integer false. When
            // the key is absent the field is not touched. mobile_auto_play, by contrast, is read
            // as a boolean.
            if (jsonObject_video.has("wifi_auto_play")) {
                video.setWifiAutoPlay(jsonObject_video.getInt("wifi_auto_play") == 1 ? true : false);
            }
            video.setMobileAutoPlay(JsonFieldUtils.getBoolean(jsonObject_video, "mobile_auto_play"));

            // Author data comes either as a nested "user" object or as flat user_id, user_name and
            // user_icon fields. Only the nested form supplies vip and pendant_path.
            if (jsonObject_video.has("user")) {
                JSONObject jsonObject_user = jsonObject_video.getJSONObject("user");
                video.setUserId(JsonFieldUtils.getInteger(jsonObject_user, "id"));
                video.setUserName(JsonFieldUtils.getString(jsonObject_user, "name"));
                video.setUserIcon(JsonFieldUtils.getString(jsonObject_user, "icon"));
                video.setUserVip(JsonFieldUtils.getString(jsonObject_user, "vip"));
                video.pendant_path = JsonFieldUtils.getString(jsonObject_user, "pendant_path");
            } else {
                video.setUserId(JsonFieldUtils.getInteger(jsonObject_video, "user_id"));
                video.setUserName(JsonFieldUtils.getString(jsonObject_video, "user_name"));
                video.setUserIcon(JsonFieldUtils.getString(jsonObject_video, "user_icon"));
            }

            // The topic is reduced to a TopicBaseBean holding id, name, type and participant
            // count.
            if (jsonObject_video.has("topic")) {
                JSONObject jsonObject_topic = jsonObject_video.getJSONObject("topic");
                TopicBaseBean topicBaseBean = new TopicBaseBean();
                topicBaseBean.id = JsonFieldUtils.getInteger(jsonObject_topic, "id");
                topicBaseBean.name = JsonFieldUtils.getString(jsonObject_topic, "name");
                topicBaseBean.topic_type = JsonFieldUtils.getInteger(jsonObject_topic, "topic_type");
                topicBaseBean.participant_count = JsonFieldUtils.getInteger(jsonObject_topic, "participant_count");
                video.setTopicBaseBean(topicBaseBean);
            }
            // Gift and stamp fields shared with albums are filled by parseSlideExtras. It catches
            // its own errors, so it never causes a null return here.
            parseSlideExtras(video, jsonObject_video);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return video;
    }

    /**
     * Parses a comment and, recursively, its replies; a reply that fails is skipped instead of
     * failing the parent. The replies list is set only when the key is present, and it may be
     * empty. Authors go through parseUser, so a comment user carrying "privilege" also rewrites
     * the stored limits. A JSONException from a malformed nested value returns null for this
     * comment.
     */
    protected static Comment parseComment(JSONObject jsonObject_cm) {
        Comment cm = new Comment();
        try {
            cm.setId(JsonFieldUtils.getString(jsonObject_cm, "union_id"));
            cm.setContent(JsonFieldUtils.getString(jsonObject_cm, "content"));
            cm.setCreatedAt(JsonFieldUtils.getDate(jsonObject_cm, "created_at"));
            cm.setSeq(JsonFieldUtils.getString(jsonObject_cm, "seq"));
            cm.setLiked(JsonFieldUtils.getBoolean(jsonObject_cm, "liked"));
            cm.setLikeCount(JsonFieldUtils.getInteger(jsonObject_cm, "like_count"));
            cm.setReplyCount(JsonFieldUtils.getInteger(jsonObject_cm, "reply_count"));

            List<Comment> comments = new ArrayList<Comment>();
            if (jsonObject_cm.has("replies")) {
                JSONArray jsonArray_replies = jsonObject_cm.getJSONArray("replies");
                if (jsonArray_replies.length() != 0) {
                    for (int i = 0; i < jsonArray_replies.length(); i++) {
                        Comment replyComment = parseComment(jsonArray_replies.getJSONObject(i));
                        if (replyComment != null) {
                            comments.add(replyComment);
                        }
                    }
                }
                cm.setReplies(comments);
            }

            if (jsonObject_cm.has("user")) {
                JSONObject jsonObject_user = jsonObject_cm.getJSONObject("user");
                User user = parseUser(jsonObject_user, null, null);
                cm.setUser(user);
            }
            if (jsonObject_cm.has("reply_user")) {
                JSONObject jsonObject_user = jsonObject_cm.getJSONObject("reply_user");
                User user = parseUser(jsonObject_user, null, null);
                cm.setReplyUser(user);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return cm;
    }

    /**
     * Parses with no category into a fresh Album.
     */
    protected static Album parseAlbum(JSONObject jsonObject_album) throws JSONException {
        return parseAlbum(jsonObject_album, null, null);
    }

    /**
     * Fills the given Album or a new one. catId is applied only when non-null, so refreshing an
     * existing album keeps its category. Author fields follow the same nested-or-flat rule as
     * parseVideo. Unlike parseVideo, it lets JSONException propagate instead of returning null.
     */
    protected static Album parseAlbum(JSONObject jsonObject_album, String catId, Album album) throws JSONException {
        if (album == null) {
            album = new Album();
        }
        if (catId != null) {
            album.setCatId(catId);
        }
        album.setIdInServer(JsonFieldUtils.getInteger(jsonObject_album, "id"));
        album.setSlideCode(JsonFieldUtils.getString(jsonObject_album, "code"));
        album.setName(JsonFieldUtils.getString(jsonObject_album, "name"));
        if (jsonObject_album.has("user")) {
            JSONObject jsonObject_user = jsonObject_album.getJSONObject("user");
            album.setUserId(JsonFieldUtils.getInteger(jsonObject_user, "id"));
            album.setUserName(JsonFieldUtils.getString(jsonObject_user, "name"));
            album.setUserIcon(JsonFieldUtils.getString(jsonObject_user, "icon"));
            album.setUserVip(JsonFieldUtils.getString(jsonObject_user, "vip"));
            album.pendant_path = JsonFieldUtils.getString(jsonObject_user, "pendant_path");
        } else {
            album.setUserId(JsonFieldUtils.getInteger(jsonObject_album, "user_id"));
            album.setUserName(JsonFieldUtils.getString(jsonObject_album, "user_name"));
            album.setUserIcon(JsonFieldUtils.getString(jsonObject_album, "user_icon"));
        }
        album.setUdid(JsonFieldUtils.getString(jsonObject_album, "udid"));
        album.setMp4Path(JsonFieldUtils.getString(jsonObject_album, "mp4_path"));
        album.setMp4Etag(JsonFieldUtils.getString(jsonObject_album, "mp4_etag"));
        album.setLogoPath(JsonFieldUtils.getString(jsonObject_album, "logo_path"));
        album.setLogoEtag(JsonFieldUtils.getString(jsonObject_album, "logo_etag"));
        album.setRenderer(JsonFieldUtils.getInteger(jsonObject_album, "renderer"));
        album.setSeq(JsonFieldUtils.getString(jsonObject_album, "seq"));
        album.setHls(JsonFieldUtils.getBoolean(jsonObject_album, "hls"));
        album.setTemplateId(JsonFieldUtils.getString(jsonObject_album, "template_id"));
        album.setPlayCount(JsonFieldUtils.getInteger(jsonObject_album, "play_count"));
        album.setLikeCount(JsonFieldUtils.getInteger(jsonObject_album, "like_count"));
        album.setFaved(JsonFieldUtils.getBoolean(jsonObject_album, "faved"));
        album.setFavCount(JsonFieldUtils.getInteger(jsonObject_album, "fav_count"));
        album.setReferenceCount(JsonFieldUtils.getInteger(jsonObject_album, "reference_count"));
        album.setCommentsCount(JsonFieldUtils.getInteger(jsonObject_album, "comments_count"));
        album.setLiked(JsonFieldUtils.getBoolean(jsonObject_album, "liked"));
        album.setShareCount(JsonFieldUtils.getInteger(jsonObject_album, "share_count"));
        album.setPublished(JsonFieldUtils.getBoolean(jsonObject_album, "published"));
        album.setPublishedAt(JsonFieldUtils.getDate(jsonObject_album, "published_at"));
        album.setReferenceId(JsonFieldUtils.getInteger(jsonObject_album, "reference_id"));
        album.setVotesCount(JsonFieldUtils.getInteger(jsonObject_album, "votes_count"));
        album.setFollowState(JsonFieldUtils.getInteger(jsonObject_album, "follow_state"));
        album.setRace(JsonFieldUtils.getString(jsonObject_album, "race"));
        album.setRecommendation(JsonFieldUtils.getString(jsonObject_album, "recommendation"));
        album.setItemId(JsonFieldUtils.getInteger(jsonObject_album, "item_id"));
        album.setExpired(JsonFieldUtils.getBoolean(jsonObject_album, "expired"));
        album.setDigested(JsonFieldUtils.getBoolean(jsonObject_album, "digested"));
        album.setMp4Width(JsonFieldUtils.getInteger(jsonObject_album, "mp4_width"));
        album.setMp4Height(JsonFieldUtils.getInteger(jsonObject_album, "mp4_height"));
        album.setMp4Url(JsonFieldUtils.getString(jsonObject_album, "mp4_url"));
        album.setLogoUrl(JsonFieldUtils.getString(jsonObject_album, "logo_url"));
        album.setMp4FileId(JsonFieldUtils.getString(jsonObject_album, "mp4_file_id"));
        album.setM3u8Url(JsonFieldUtils.getString(jsonObject_album, "m3u8_url"));
        album.could_set_privacy = JsonFieldUtils.getBoolean(jsonObject_album, "could_set_privacy");
        album.set_privacy_text = JsonFieldUtils.getString(jsonObject_album, "set_privacy_text");
        // Same numeric rule as parseVideo: 1 is true, other integers false, and an absent key
        // leaves the value unchanged.
        if (jsonObject_album.has("wifi_auto_play")) {
            album.setWifiAutoPlay(jsonObject_album.getInt("wifi_auto_play") == 1 ? true : false);
        }
        album.setMobileAutoPlay(JsonFieldUtils.getBoolean(jsonObject_album, "mobile_auto_play"));

        parseSlideExtras(album, jsonObject_album);
        return album;
    }

    /**
     * Overload with a category; parseQuanDataList calls it with "post".
     */
    protected static Album parseAlbum(JSONObject jsonObject_album, String catId) throws JSONException {
        return parseAlbum(jsonObject_album, catId, null);
    }

    /**
     * Fills the gift counters, sender list, rankings and stamp links shared by videos and albums.
     * bean_rankings is kept as raw JSON text and left untouched when missing or not an object. If
     * bean_sender fails to parse, the fields after it are not set, but the error is caught and
     * those fields keep their earlier values.
     */
    protected static void parseSlideExtras(Slide slide, JSONObject jsonObject_slide) {
        try {
            slide.bean_count = JsonFieldUtils.getInteger(jsonObject_slide, "bean_count");
            slide.diamond_count = (JsonFieldUtils.getInteger(jsonObject_slide, "diamond_count"));
            if (jsonObject_slide.has("bean_sender")) {
                slide.bean_sender = parseUserList(jsonObject_slide.getJSONArray("bean_sender"));
            }
            JSONObject jsonObject = jsonObject_slide.optJSONObject("bean_rankings");
            if (jsonObject != null) {
                slide.bean_rankings = jsonObject.toString();
            }
            slide.sent_bean = JsonFieldUtils.getBoolean(jsonObject_slide, "sent_bean");
            slide.hot_url = JsonFieldUtils.getString(jsonObject_slide, "hot_url");
            slide.stamp_url = JsonFieldUtils.getString(jsonObject_slide, "stamp_url");
            slide.photo_zip_url = JsonFieldUtils.getString(jsonObject_slide, "photo_zip_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Material from server JSON plus three caller-supplied values: the material type and
     * the optional owner and event ids, stored as given and not read from the JSON. The author
     * follows the nested "user" or flat user_* convention. It never returns null; nested values of
     * the wrong type throw.
     */
    public static Material parseMaterial(JSONObject jsonObject_material, Integer materialType, Integer whoId, Integer eventId) throws JSONException {
        Material material = new Material();
        material.setIdInServer(JsonFieldUtils.getInteger(jsonObject_material, "id"));
        material.setMaterialCode(JsonFieldUtils.getString(jsonObject_material, "code"));
        material.setName(JsonFieldUtils.getString(jsonObject_material, "name"));
        material.setMaterialType(materialType);
        material.setWhoId(whoId);
        material.setEventId(eventId);
        material.setLogoEtag(JsonFieldUtils.getString(jsonObject_material, "logo_etag"));
        material.setLogoPath(JsonFieldUtils.getString(jsonObject_material, "logo_path"));
        material.setConfigEtag(JsonFieldUtils.getString(jsonObject_material, "config_etag"));
        material.setConfigPath(JsonFieldUtils.getString(jsonObject_material, "config_path"));
        material.setRenderer(JsonFieldUtils.getInteger(jsonObject_material, "renderer"));
        material.setPublished(JsonFieldUtils.getBoolean(jsonObject_material, "published"));
        material.setPublishedAt(JsonFieldUtils.getDate(jsonObject_material, "published_at"));
        material.setSharedAt(JsonFieldUtils.getDate(jsonObject_material, "shared_at"));
        material.setUdid(JsonFieldUtils.getString(jsonObject_material, "udid"));
        material.setVipTemplate(JsonFieldUtils.getBoolean(jsonObject_material, "vip_template"));

        if (jsonObject_material.has("user")) {
            JSONObject jsonObject_user = jsonObject_material.getJSONObject("user");
            material.setUserId(JsonFieldUtils.getInteger(jsonObject_user, "id"));
            material.setUserName(JsonFieldUtils.getString(jsonObject_user, "name"));
            material.setUserIcon(JsonFieldUtils.getString(jsonObject_user, "icon"));
        } else {
            material.setUserId(JsonFieldUtils.getInteger(jsonObject_material, "user_id"));
            material.setUserName(JsonFieldUtils.getString(jsonObject_material, "user_name"));
            material.setUserIcon(JsonFieldUtils.getString(jsonObject_material, "user_icon"));
        }

        material.setTags(JsonFieldUtils.getList(jsonObject_material, "tags"));
        material.setReleasedAt(JsonFieldUtils.getDate(jsonObject_material, "released_at"));
        material.setSeq(JsonFieldUtils.getString(jsonObject_material, "seq"));
        material.setPlayCount(JsonFieldUtils.getInteger(jsonObject_material, "play_count"));
        material.setLikeCount(JsonFieldUtils.getInteger(jsonObject_material, "like_count"));
        material.setCreatedAt(JsonFieldUtils.getDate(jsonObject_material, "created_at"));
        // The optBoolean and optString fields default to false and the empty string for missing
        // keys.
        material.faved = jsonObject_material.optBoolean("faved");

        material.setAuditState(JsonFieldUtils.getInteger(jsonObject_material, "audit"));
        material.setPhotoMax(JsonFieldUtils.getInteger(jsonObject_material, "photo_max"));
        material.setPhotoMin(JsonFieldUtils.getInteger(jsonObject_material, "photo_min"));
        material.setTotalLength(JsonFieldUtils.getInteger(jsonObject_material, "total_length"));
        material.setSingleLength(JsonFieldUtils.getInteger(jsonObject_material, "single_length"));
        material.setSpeed(JsonFieldUtils.getString(jsonObject_material, "speed"));
        material.setFrameType(JsonFieldUtils.getInteger(jsonObject_material, "frame_type"));
        material.setDownloadCount(JsonFieldUtils.getInteger(jsonObject_material, "download_count"));
        material.setDuration(JsonFieldUtils.getFloat(jsonObject_material, "duration"));
        material.setInfo(JsonFieldUtils.getString(jsonObject_material, "info"));
        material.setStatuseId(JsonFieldUtils.getInteger(jsonObject_material, "status_id"));
        material.tag_url = jsonObject_material.optString("tag_url");

        // Two mp4 sets are kept, plain and hd_, each with its own path, url and etag.
        material.mp4_path = jsonObject_material.optString("mp4_path");
        material.mp4_url = jsonObject_material.optString("mp4_url");
        material.mp4_etag = jsonObject_material.optString("mp4_etag");
        material.hd_mp4_path = jsonObject_material.optString("hd_mp4_path");
        material.hd_mp4_url = jsonObject_material.optString("hd_mp4_url");
        material.hd_mp4_etag = jsonObject_material.optString("hd_mp4_etag");

        //视频logo
        material.logo_url = jsonObject_material.optString("logo_url");
        return material;
    }

    /**
     * Keeps array order and applies the same type, owner and event ids to every element. A bad
     * element aborts the whole list with JSONException.
     */
    protected static List<Material> parseMaterials(JSONArray jsonArray_materials, Integer materialType, Integer whoId, Integer eventId) throws JSONException {
        List<Material> materials = new ArrayList<Material>();
        for (int i = 0; i < jsonArray_materials.length(); i++) {
            Material material = parseMaterial(jsonArray_materials.getJSONObject(i), materialType, whoId, eventId);
            if (material != null) {
                materials.add(material);
            }
        }
        return materials;
    }

    /**
     * Keeps array order and leaves out comments that parseComment could not read.
     */
    protected static List<Comment> parseComments(JSONArray jsonArray_comments, Integer statuseId) throws JSONException {
        List<Comment> comments = new ArrayList<Comment>();

        for (int i = 0; i < jsonArray_comments.length(); i++) {
            Comment comment = parseComment(jsonArray_comments.getJSONObject(i));
            if (comment != null) {
                comments.add(comment);
            }
        }

        return comments;
    }

    /**
     * Builds a PostBar from its counters, flags, owner, rules, cover thumbnails and contributors.
     * A JSONException from any nested value returns null, except inside rules, which has its own
     * handler.
     */
    public static PostBar parsePostBar(JSONObject jsonObject_bar) {
        PostBar bar = new PostBar();
        try {
            bar.setIdInServer(JsonFieldUtils.getInteger(jsonObject_bar, "id"));
            bar.setName(JsonFieldUtils.getString(jsonObject_bar, "name"));
            bar.setInfo(JsonFieldUtils.getString(jsonObject_bar, "info"));
            bar.itemLogoETag = (JsonFieldUtils.getString(jsonObject_bar, "listitem_etag"));
            bar.setLogoPath(JsonFieldUtils.getString(jsonObject_bar, "logo_path"));
            bar.setLogoEtag(JsonFieldUtils.getString(jsonObject_bar, "logo_etag"));
            bar.setIconPath(JsonFieldUtils.getString(jsonObject_bar, "icon_path"));
            bar.setIconEtag(JsonFieldUtils.getString(jsonObject_bar, "icon_etag"));
            bar.setItemLogo(JsonFieldUtils.getString(jsonObject_bar, "listitem_logo"));
            bar.setCreatedAt(JsonFieldUtils.getDate(jsonObject_bar, "created_at"));
            bar.setFollowersCount(JsonFieldUtils.getInteger(jsonObject_bar, "followers_count"));
            bar.setVideosCount(JsonFieldUtils.getInteger(jsonObject_bar, "videos_count"));
            bar.setScenesCount(JsonFieldUtils.getInteger(jsonObject_bar, "scenes_count"));
            bar.setPhotosCount(JsonFieldUtils.getInteger(jsonObject_bar, "photos_count"));
            bar.setFollowed(JsonFieldUtils.getBoolean(jsonObject_bar, "followed"));
            bar.setChannelId(JsonFieldUtils.getInteger(jsonObject_bar, "channel_id"));
            bar.setRank(JsonFieldUtils.getString(jsonObject_bar, "rank"));
            bar.setFriendOnly(JsonFieldUtils.getBoolean(jsonObject_bar, "friend_only"));
            bar.setKind(JsonFieldUtils.getString(jsonObject_bar, "kind"));
            bar.setRecommendation(JsonFieldUtils.getString(jsonObject_bar, "recommendation"));
            bar.setSeq(JsonFieldUtils.getString(jsonObject_bar, "seq"));
            bar.setAdminAgree(JsonFieldUtils.getBoolean(jsonObject_bar, "admin_approve"));
            bar.setEveryoneScan(JsonFieldUtils.getBoolean(jsonObject_bar, "accessible_by_all"));
            bar.setPostPoints(JsonFieldUtils.getInteger(jsonObject_bar, "point"));
            bar.setRecommendationKind(JsonFieldUtils.getString(jsonObject_bar, "recommendation_kind"));
            bar.setWorksCount(JsonFieldUtils.getInteger(jsonObject_bar, "works_count"));
            bar.setSubscribeCount(JsonFieldUtils.getInteger(jsonObject_bar, "subscribe_count"));
            bar.setNewsCount(JsonFieldUtils.getInteger(jsonObject_bar, "news_count"));
            bar.setVisibleLimit(JsonFieldUtils.getString(jsonObject_bar, "collection_visibility"));
            bar.setH5(JsonFieldUtils.getBoolean(jsonObject_bar, "h5"));
            bar.setMark_url(JsonFieldUtils.getString(jsonObject_bar, "mark_url"));
            bar.setNewAppliesCount(JsonFieldUtils.getInteger(jsonObject_bar, "new_applies_count"));


            if (jsonObject_bar.has("user")) {
                JSONObject jsonObject_user = jsonObject_bar.getJSONObject("user");
                bar.setUserId(JsonFieldUtils.getInteger(jsonObject_user, "id"));
                bar.setUserName(JsonFieldUtils.getString(jsonObject_user, "name"));
                bar.setUserIcon(JsonFieldUtils.getString(jsonObject_user, "icon"));
                bar.setUserFollowState(JsonFieldUtils.getInteger(jsonObject_user, "follow_state"));
                bar.setUserVip(JsonFieldUtils.getString(jsonObject_user, "vip"));
            }

            if (jsonObject_bar.has("rules")) {
                try {
                    List<String> rulelList = new ArrayList<String>();
                    // rules is read with getString, which yields the JSON text of an array value
                    // as well as of a string, and is then parsed as a JSONArray. So both ["a","b"]
                    // and the string "[\"a\",\"b\"]" work. Anything else is ignored and leaves
                    // rules unset.
                    JSONArray jsonArray_rules = new JSONArray(jsonObject_bar.getString("rules"));
                    for (int i = 0; i < jsonArray_rules.length(); i++) {
                        rulelList.add(jsonArray_rules.getString(i));
                    }
                    bar.setRules(rulelList);
                } catch (JSONException e) {
                }
            }

            if (jsonObject_bar.has("is_first")) {
                bar.setFirst(JsonFieldUtils.getBoolean(jsonObject_bar, "is_first"));
            }

            // video_logos entries are parsed with parsePhoto and kept in array order.
            if (jsonObject_bar.has("video_logos")) {
                List<Photo> photos = new ArrayList<Photo>();
                JSONArray jsonArray_photos = jsonObject_bar.getJSONArray("video_logos");

                for (int i = 0; i < jsonArray_photos.length(); i++) {
                    Photo photo = parsePhoto(jsonArray_photos.getJSONObject(i));
                    photos.add(photo);
                }
                bar.setPhotos(photos);
            }

            //贡献者
            if (jsonObject_bar.has("contribution")) {
                // Contributors are full users built by parseUser, which can also rewrite stored
                // privilege limits.
                bar.setContributeUsers(parseUsers(jsonObject_bar.getJSONArray("contribution")));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return bar;
    }

    /**
     * Converts a feed array into QuanData items, each wrapping a target parsed according to
     * "feed_type". Entries whose type is not listed below, or whose video fails to parse, are
     * skipped. Status, web and ad entries whose parse fails are still added with a null target. A
     * malformed element or a nested value of the wrong type throws JSONException and abandons the
     * whole list.
     */
    public static List<QuanData> parseQuanDataList(JSONArray jsonArray_statuses) throws JSONException {
        List<QuanData> statuses = new ArrayList<QuanData>();
        for (int i = 0; i < jsonArray_statuses.length(); i++) {
            JSONObject jsonObject_statuse = jsonArray_statuses.getJSONObject(i);
            QuanData statuse = new QuanData();
            // item_id serves both as the entry id and as the id passed to parseComments.
            Integer itemId = JsonFieldUtils.getInteger(jsonObject_statuse, "item_id");
            statuse.setId(itemId);
            statuse.setLikeCount(JsonFieldUtils.getInteger(jsonObject_statuse, "like_count"));
            statuse.share_count = (JsonFieldUtils.getInteger(jsonObject_statuse, "share_count"));
            // The server's bean_count fills food_coupon_count here, and sended_coupon fills
            // sent_coupon further down.
            statuse.food_coupon_count = (JsonFieldUtils.getInteger(jsonObject_statuse, "bean_count"));
            statuse.diamond_count = (JsonFieldUtils.getInteger(jsonObject_statuse, "diamond_count"));
            statuse.food_coupon_history = (JsonFieldUtils.getString(jsonObject_statuse, "food_coupon_history"));
            if (jsonObject_statuse.has("bean_sender")) {
                statuse.food_coupon_sender = parseUserList(jsonObject_statuse.getJSONArray("bean_sender"));
            }
            statuse.sent_coupon = (JsonFieldUtils.getBoolean(jsonObject_statuse, "sended_coupon"));

            statuse.setCommentCount(JsonFieldUtils.getInteger(jsonObject_statuse, "comment_count"));
            statuse.setLiked(JsonFieldUtils.getBoolean(jsonObject_statuse, "liked"));
            statuse.setInfo(JsonFieldUtils.getString(jsonObject_statuse, "info"));
            statuse.setTime(JsonFieldUtils.getDate(jsonObject_statuse, "time"));
            statuse.setOption(JsonFieldUtils.getString(jsonObject_statuse, "option"));
            JSONArray jsonArray_likers = jsonObject_statuse.optJSONArray("likers");
            if (jsonArray_likers != null) {
                statuse.setLikers(parseUsers(jsonArray_likers));
            }
            JSONArray jsonArray_comments = jsonObject_statuse.optJSONArray("comments");
            if (jsonArray_comments != null) {
                statuse.setComments(parseComments(jsonArray_comments, itemId));
            }
            JSONObject jsonObject_user = jsonObject_statuse.optJSONObject("user");
            if (jsonObject_user != null) {
                User statuseUser = parseUser(jsonObject_user, null, null);
                statuse.setUser(statuseUser);
            }

            String feed_type = JsonFieldUtils.getString(jsonObject_statuse, "feed_type");
            statuse.setTargetType(feed_type);

            // feed stays null when the key is missing and is handed to the chosen parser as it is.
            JSONObject feed = null;
            if (jsonObject_statuse.has("feed")) {
                feed = jsonObject_statuse.getJSONObject("feed");
            }

            // video, shoot and new_album all parse as a Video marked with slide type 1; album
            // parses with category "post" and slide type 18.
            if ("video".equals(feed_type) || "shoot".equals(feed_type) || "new_album".equals(feed_type)) {
                Video video = parseVideo(feed);
                if (video == null) {
                    continue;
                }
                video.setSlideType(1);
                statuse.setTarget(video);
            } else if ("album".equals(feed_type)) {
                Album album = parseAlbum(feed, "post");
                album.setSlideType(18);
                statuse.setTarget(album);

            } else if ("status".equals(feed_type)) {

                Statuse targetStatuse = parseStatuse(feed);
                statuse.setTarget(targetStatuse);
            } else if ("web".equals(feed_type)) {

                OutShare outShare = parseOutShare(feed);
                statuse.setTarget(outShare);

            } else if ("ad_image".equals(feed_type)) {
                AdvertisementImage adImage = parseAdImage(feed);
                statuse.setTarget(adImage);

            } else if ("ad_video".equals(feed_type)) {
                AdvertisementVideo adVideo = parseAdVideo(feed);
                statuse.setTarget(adVideo);

            } else if ("live".equals(feed_type)) {
                // Live fills itself from the feed object.
                Live live = new Live();
                live.parse(feed);
                statuse.setTarget(live);
            } else {
                continue;
            }

            statuses.add(statuse);
        }

        return statuses;
    }

    /**
     * Reads the channel header and, when an "obs" array is present, its feed of video, album, post
     * and user targets in array order. Entries of other types and failed parses are dropped. The
     * list is raw because its targets have different classes.
     */
    protected static Channel parseChannel(JSONObject jsonObject_channel) throws JSONException {
        Channel channel = new Channel();
        channel.setId(JsonFieldUtils.getInteger(jsonObject_channel, "id"));
        channel.setName(JsonFieldUtils.getString(jsonObject_channel, "name"));
        channel.setIconPath(JsonFieldUtils.getString(jsonObject_channel, "icon_path"));
        channel.setIconEtag(JsonFieldUtils.getString(jsonObject_channel, "icon_etag"));
        channel.setKind(JsonFieldUtils.getString(jsonObject_channel, "kind"));

        if (jsonObject_channel.has("obs")) {
            ArrayList targetList = new ArrayList<>();
            parseTargetList(jsonObject_channel, targetList, new TargetType[]{TargetType.video, TargetType.album, TargetType.post, TargetType.user});
            channel.setFeeds(targetList);
        }

        return channel;
    }

    /**
     * Drops bars that failed to parse. When catId is given, it is stored as each bar's type.
     */
    protected static List<PostBar> parsePostBars(JSONArray jsonArray_bars, String catId) throws JSONException {
        List<PostBar> bars = new ArrayList<PostBar>();
        for (int i = 0; i < jsonArray_bars.length(); i++) {
            JSONObject jsonObject_bar = jsonArray_bars.getJSONObject(i);
            PostBar bar = parsePostBar(jsonObject_bar);
            if (bar != null) {
                if (catId != null) {
                    bar.setType(catId);
                }
                bars.add(bar);
            }
        }
        return bars;
    }

    /**
     * Uses User.parse instead of parseUser, so these users never write privilege limits.
     */
    protected static List<User> parseUserList(JSONArray jsonArray_users) throws JSONException {
        // Every element yields a User, kept in array order; nothing is filtered.
        List<User> users = new ArrayList<User>();

        for (int i = 0; i < jsonArray_users.length(); i++) {
            JSONObject jsonObject_user = jsonArray_users.getJSONObject(i);
            User user = new User();
            user.parse(jsonObject_user);
            users.add(user);
        }

        return users;
    }

    /**
     * Runs the full parseUser on each element, so each one may rewrite stored privilege limits.
     * Array order is kept, and a malformed element throws.
     */
    protected static List<User> parseUsers(JSONArray jsonArray_users) throws JSONException {
        List<User> users = new ArrayList<User>();
        for (int i = 0; i < jsonArray_users.length(); i++) {
            JSONObject jsonObject = jsonArray_users.getJSONObject(i);

            User user = parseUser(jsonObject, null, null);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Videos that parseVideo rejects come back null and are left out, so the result can be shorter
     * than the array.
     */
    protected static List<Video> parseVideos(JSONArray jsonArray_videos) throws JSONException {
        List<Video> videos = new ArrayList<Video>();

        for (int i = 0; i < jsonArray_videos.length(); i++) {
            JSONObject jsonObject_video = jsonArray_videos.getJSONObject(i);
            Video video = parseVideo(jsonObject_video);
            if (video != null) {
                videos.add(video);
            }
        }

        return videos;
    }

    /**
     * Builds a Honour with an optional channel id and sub type taken from the nested channel, and
     * an optional video. A nested value of the wrong type returns null. A video that fails to
     * parse is stored as null without failing the honour.
     */
    protected static Honour parseHonour(JSONObject jsonObject_honour) {
        Honour honour = new Honour();
        try {
            honour.setName(JsonFieldUtils.getString(jsonObject_honour, "name"));
            honour.setDate(JsonFieldUtils.getString(jsonObject_honour, "date"));
            honour.setKind(JsonFieldUtils.getString(jsonObject_honour, "kind"));
            honour.setLogoETag(JsonFieldUtils.getString(jsonObject_honour, "logo_etag"));
            honour.setLogoPath(JsonFieldUtils.getString(jsonObject_honour, "logo_path"));
            honour.setLogoUrl(JsonFieldUtils.getString(jsonObject_honour, "logo_url"));
            honour.setMessage(JsonFieldUtils.getString(jsonObject_honour, "message"));
            if (jsonObject_honour.has("channel")) {
                honour.setChannelId(JsonFieldUtils.getInteger(jsonObject_honour.getJSONObject("channel"), "id"));
                honour.setChannelType(JsonFieldUtils.getString(jsonObject_honour.getJSONObject("channel"), "sub_type"));
            }
            if (jsonObject_honour.has("video")) {
                honour.setVideo(parseVideo(jsonObject_honour.getJSONObject("video")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return honour;
    }

    /**
     * Reads a wrapper holding "video" or "album" plus its own seq, which replaces the seq inside
     * the media object. When both keys exist the album wins, because it is parsed second and
     * overwrites slide. On a JSONException the error is printed and whatever slide was built so
     * far is returned, possibly null.
     */
    protected static Slide parseSlide(JSONObject jsonObject_slide) {
        Slide slide = null;
        try {
            if (jsonObject_slide.has("video")) {
                slide = parseVideo(jsonObject_slide.getJSONObject("video"));
                if (slide != null) {
                    slide.setSeq(JsonFieldUtils.getString(jsonObject_slide, "seq"));
                }
            }
            if (jsonObject_slide.has("album")) {
                slide = parseAlbum(jsonObject_slide.getJSONObject("album"));
                slide.setSeq(JsonFieldUtils.getString(jsonObject_slide, "seq"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return slide;
    }

    /**
     * Chooses the parser from target_type: album parses an Album, and video or shoot parse a
     * Video. Any other type, a missing target_type or target, or a parse failure gives null.
     */
    protected static Slide parseTargetSlide(JSONObject jsonObject_slide) {
        try {
            if (TargetType.album.name().equals(jsonObject_slide.getString("target_type"))) {
                return parseAlbum(jsonObject_slide.getJSONObject("target"));
            } else if (TargetType.video.name().equals(jsonObject_slide.getString("target_type"))
                    || TargetType.shoot.name().equals(jsonObject_slide.getString("target_type"))) {
                return parseVideo(jsonObject_slide.getJSONObject("target"));
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses each element of the feed's "obs" array with parseQuanData, accepting the fourteen
     * target types listed, and appends non-null results to datas in array order. A null feed adds
     * nothing; a missing "obs" key throws JSONException.
     */
    protected static void parseFeedList(JSONObject jsonObject_feed, List<QuanData> datas) throws JSONException {
        if (jsonObject_feed != null) {
            JSONArray jsonArray_feed = jsonObject_feed.getJSONArray("obs");
            if (jsonArray_feed != null) {
                for (int i = 0; i < jsonArray_feed.length(); i++) {
                    QuanData data = parseQuanData(jsonArray_feed.getJSONObject(i), null,
                            new TargetType[]{TargetType.video, TargetType.album, TargetType.new_album, TargetType.post, TargetType.photos, TargetType.web,
                                    TargetType.live, TargetType.shoot, TargetType.post_bar, TargetType.post_bar_v2, TargetType.group, TargetType.group_live, TargetType.picture, TargetType.content});
                    if (data != null) {
                        datas.add(data);
                    }
                }
            }
        }
    }

    /**
     * Fills the given QuanData, or a new one, with the shared social fields of a feed entry. It
     * then parses the target with the first type in targetTypes whose name equals target_type. It
     * returns null when target_type is blank, when no type matches or when the target fails to
     * parse, and a passed-in instance has already been modified by then. A matching entry without
     * a "target" object throws JSONException.
     */
    public static QuanData parseQuanData(JSONObject jsonObject_target, QuanData in, TargetType[] targetTypes) throws JSONException {
        String targetType = jsonObject_target.getString("target_type");
        QuanData target = in;

        if (EmptyCheckUtil.hasText(targetType)) {
            if (target == null) {
                target = new QuanData();
            }
            target.setTargetType(targetType);
            target.setId(JsonFieldUtils.getInteger(jsonObject_target, "quan_id"));
            target.setCommentCount(JsonFieldUtils.getInteger(jsonObject_target, "comments_count"));
            target.setLikeCount(JsonFieldUtils.getInteger(jsonObject_target, "like_count"));
            target.setLiked(JsonFieldUtils.getBoolean(jsonObject_target, "liked"));
            target.setSeq(JsonFieldUtils.getString(jsonObject_target, "seq"));
            target.setTime(JsonFieldUtils.getDate(jsonObject_target, "time"));
            target.setOption(JsonFieldUtils.getString(jsonObject_target, "option"));
            target.setInfo(JsonFieldUtils.getString(jsonObject_target, "info"));
            target.dm_item_id = (JsonFieldUtils.getString(jsonObject_target, "dm_item_id"));
            target.stamp_url = (JsonFieldUtils.getString(jsonObject_target, "stamp_url"));
            target.share_count = (JsonFieldUtils.getInteger(jsonObject_target, "share_count"));
            target.food_coupon_count = (JsonFieldUtils.getInteger(jsonObject_target, "bean_count"));
            target.diamond_count = (JsonFieldUtils.getInteger(jsonObject_target, "diamond_count"));
            target.food_coupon_history = (JsonFieldUtils.getString(jsonObject_target, "food_coupon_history"));
            target.topic = (JsonFieldUtils.getString(jsonObject_target, "topic"));
            // topic_route is kept as a raw JSONObject; it is null when missing or not an object.
            target.mTopic_route = jsonObject_target.optJSONObject("topic_route");
            if (jsonObject_target.has("bean_sender")) {
                target.food_coupon_sender = parseUserList(jsonObject_target.getJSONArray("bean_sender"));
            }
            // Here the server field is sent_bean, while parseQuanDataList reads sended_coupon into
            // the same QuanData field.
            target.sent_coupon = (JsonFieldUtils.getBoolean(jsonObject_target, "sent_bean"));

            if (jsonObject_target.has("user")) {
                JSONObject jsonObject_user = jsonObject_target.getJSONObject("user");
                User targetUser = parseUser(jsonObject_user, null, null);
                target.setUser(targetUser);
            }

            if (jsonObject_target.has("likeby")) {
                JSONArray jsonArray_likers = jsonObject_target.getJSONArray("likeby");
                target.setLikers(parseUsers(jsonArray_likers));
            }
            if (jsonObject_target.has("comments")) {
                JSONArray jsonArray_comments = jsonObject_target.getJSONArray("comments");
                // Comments here are parsed with an id of 0.
                target.setComments(parseComments(jsonArray_comments, 0));
            }

            if (EmptyCheckUtil.hasText(targetType)) {
                for (TargetType pairItem : targetTypes) {
                    if (targetType.equals(pairItem.toString())) {
                        final JSONObject data = jsonObject_target.getJSONObject("target");
                        Object object = parseTarget(pairItem, data);
                        if (object != null) {
                            target.setTarget(object);
                            return target;
                        }
                        return null;
                    }
                }
                // no matching target type
                return null;
            }
        }

        return null;
    }

    /**
     * Users in the "users" array are parsed with User.parse and added in array order. A null feed
     * adds nothing.
     */
    protected static void parseUserListFromUsers(JSONObject jsonObject_feed, List<User> users) throws JSONException {
        if (jsonObject_feed != null) {
            JSONArray jsonArray_feed = jsonObject_feed.getJSONArray("users");
            if (jsonArray_feed != null) {
                for (int i = 0; i < jsonArray_feed.length(); i++) {
                    JSONObject jsonObject_user = jsonArray_feed.getJSONObject(i);
                    User user = new User();
                    user.parse(jsonObject_user);
                    users.add(user);
                }
            }
        }
    }

    /**
     * Fills the shared advertisement fields, then the mp4 path and etag. It returns null if
     * parseAdvertisement throws.
     */
    public static AdvertisementVideo parseAdVideo(JSONObject jsonObject_ad) {
        AdvertisementVideo ad = new AdvertisementVideo();
        try {
            parseAdvertisement(ad, jsonObject_ad);

            ad.setMp4Path(JsonFieldUtils.getString(jsonObject_ad, "mp4_path"));
            ad.setMp4Etag(JsonFieldUtils.getString(jsonObject_ad, "mp4_etag"));

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return ad;
    }

    /**
     * Image ads carry only the shared advertisement fields.
     */
    public static AdvertisementImage parseAdImage(JSONObject jsonObject_ad) {
        AdvertisementImage ad = new AdvertisementImage();
        try {
            parseAdvertisement(ad, jsonObject_ad);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return ad;
    }

    /**
     * Writes id, title, link, logo with its size, and the phone fields into the given ad, then
     * returns that same object. The ad must be non-null.
     */
    public static Advertisement parseAdvertisement(Advertisement ad, JSONObject jsonObject_ad) throws JSONException {
        ad.setId(JsonFieldUtils.getInteger(jsonObject_ad, "id"));
        ad.setTitle(JsonFieldUtils.getString(jsonObject_ad, "title"));
        ad.setUrl(JsonFieldUtils.getString(jsonObject_ad, "url"));

        ad.setLogoPath(JsonFieldUtils.getString(jsonObject_ad, "logo_path"));
        ad.setLogoEtag(JsonFieldUtils.getString(jsonObject_ad, "logo_etag"));
        ad.setLogoWidth(JsonFieldUtils.getInteger(jsonObject_ad, "logo_width"));
        ad.setLogoHeight(JsonFieldUtils.getInteger(jsonObject_ad, "logo_height"));
        ad.setTel(JsonFieldUtils.getString(jsonObject_ad, "tel"));
        ad.setTelInfo(JsonFieldUtils.getString(jsonObject_ad, "tel_info"));

        return ad;
    }

    /**
     * The share's text comes from the "info" key. A nested user is parsed with parseUser; a user
     * value that is not an object returns null for the whole share.
     */
    private static OutShare parseOutShare(JSONObject jsonObject_share) {
        OutShare share = new OutShare();
        try {
            share.setId(JsonFieldUtils.getInteger(jsonObject_share, "id"));
            share.setTitle(JsonFieldUtils.getString(jsonObject_share, "title"));
            share.setContent(JsonFieldUtils.getString(jsonObject_share, "info"));
            share.setUrl(JsonFieldUtils.getString(jsonObject_share, "url"));
            share.setIcon(JsonFieldUtils.getString(jsonObject_share, "icon"));

            if (jsonObject_share.has("user")) {
                JSONObject jsonObject_user = jsonObject_share.getJSONObject("user");
                User user = parseUser(jsonObject_user, null, null);
                share.setUser(user);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return share;
    }

    /**
     * route is kept as a raw JSONObject and stays null when absent. A route or user that is
     * present but not an object makes the whole result null.
     */
    public static PostForward parsePostForward(JSONObject json) {
        PostForward postForward = new PostForward();
        try {
            postForward.setId(JsonFieldUtils.getInteger(json, "id"));
            postForward.setIconUrl(JsonFieldUtils.getString(json, "icon_url"));
            postForward.setText(JsonFieldUtils.getString(json, "text"));
            postForward.setReplyCount(JsonFieldUtils.getInteger(json, "replies_count"));
            postForward.setUrl(JsonFieldUtils.getString(json, "url"));
            if (json.has("route")) {
                postForward.route = json.getJSONObject("route");
            }

            if (json.has("user")) {
                JSONObject jsonObject_user = json.getJSONObject("user");
                User user = parseUser(jsonObject_user, null, null);
                postForward.setUser(user);
            }

            return postForward;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Analyze the target list
     */
    protected static void parseTargetList(JSONObject jsonObject_feed, List outputList, TargetType[] targetTypes) throws JSONException {
        // Walks the "obs" array and, for each entry, parses "target" with the first type in
        // targetTypes whose name equals target_type, appending non-null results to outputList.
        // Entries with other types are skipped. An element without target_type, or a matching
        // entry without a "target" object, throws JSONException and stops the walk; results added
        // before it stay in the list.
        if (jsonObject_feed != null) {
            JSONArray jsonArray_feed = jsonObject_feed.getJSONArray("obs");
            if (jsonArray_feed != null) {
                for (int i = 0; i < jsonArray_feed.length(); i++) {
                    final JSONObject jsonObject_target = jsonArray_feed.getJSONObject(i);

                    String targetType = jsonObject_target.getString("target_type");
                    String subType = null;
                    if (jsonObject_target.has("sub_type")) {
                        subType = jsonObject_target.getString("sub_type");
                    }
                    if (EmptyCheckUtil.hasText(targetType)) {
                        for (TargetType pairItem : targetTypes) {
                            if (targetType.equals(pairItem.toString())) {
                                final JSONObject data = jsonObject_target.getJSONObject("target");
                                Object object = parseTarget(pairItem, data);
                                if (object != null) {
                                    outputList.add(object);
                                }
                                break;
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Maps each TargetType to its parser: video, new_album and shoot share parseVideo, and
     * post_bar and post_bar_v2 share parsePostForward. group, group_live, picture and content go
     * through JsonUtils into their bean classes. ad_motv yields a plain Object, which counts as a
     * successful parse for callers that only test for null. Any exception is printed and gives
     * null, as does a type not listed.
     */
    private static Object parseTarget(TargetType type, JSONObject data) {
        Object object = null;
        try {
            switch (type) {
                case video:
                case new_album:
                case shoot:
                    object = parseVideo(data);
                    break;
                case album:
                    object = parseAlbum(data);
                    break;
                case post:
                    object = parsePostBar(data);
                    break;
                case user:
                    object = parseUser(data, null, null);
                    break;
                case photos:
                    object = parseStatuse(data);
                    break;
                case web:
                    object = parseOutShare(data);
                    break;
                case ad_motv:
                    object = new Object();
                    break;
                case ad_image:
                    object = parseAdImage(data);
                    break;
                case ad_video:
                    object = parseAdVideo(data);
                    break;
                case live:
                    Live live = new Live();
                    live.parse(data);
                    object = live;
                    break;
                case post_bar:
                case post_bar_v2:
                    object = parsePostForward(data);
                    break;
                case group:
                    QuanGroup group = JsonUtils.fromJsonObject(data, QuanGroup.class);
                    object = group;
                    break;
                case group_live:
                    QuanGroupLive groupLive = JsonUtils.fromJsonObject(data, QuanGroupLive.class);
                    object = groupLive;
                    break;
                case picture:
                    object = JsonUtils.fromJsonObject(data, QuanPicture.class);
                    break;
                case content:
                    object = JsonUtils.fromJsonObject(data, HelpContentItem.class);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
