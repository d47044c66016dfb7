package cn.galvivo.net;

import android.os.Build;

import cn.galvivo.bean.Channel;
import cn.galvivo.bean.CommentCollection;
import cn.galvivo.bean.Country;
import cn.galvivo.bean.Honour;
import cn.galvivo.bean.LevelInfo;
import cn.galvivo.bean.MusicAutoComplete;
import cn.galvivo.bean.Note;
import cn.galvivo.bean.OthersPayBean;
import cn.galvivo.bean.QuanData;
import cn.galvivo.bean.ServerResponse;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.bean.UserCollection;
import cn.galvivo.bean.Visitor;
import cn.galvivo.bean.help.QuestionResponse;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.consts.TargetType;
import cn.galvivo.modules.main.model.bean.Group;
import cn.galvivo.modules.main.ui.activity.AccountSecurityActivity;
import cn.galvivo.net.exception.ServerInterfaceException;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.AdvertisementVideo;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.RoomStats;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.film.ResourceAudio;
import cn.galvivo.ui.activity.RecommendUserActivity;
import cn.galvivo.util.AppInfoUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.MyPreference;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The requests of the app's own JSON API: device, login, users, follows, videos, comments,
 * posts and uploads. Like the other ApiClient subclasses, each method sends one request and turns
 * the {"state", "data"} answer into the app's models; a failed request gives null, false or an
 * empty result, never an exception (except pushVideoWithAction, which passes on the server's
 * error message).
 */
public class ServerApi extends ApiClient {

    private static final String registerDeviceUrl = ApiConfig.baseUrl + "device/register";
    private static final String promptSettingsUrl = ApiConfig.baseUrl + "device/prompt_settings";
    private static final String appVersionUrl = ApiConfig.baseUrl + "app/version";
    private static final String pushBindUrl = ApiConfig.baseUrl + "push/bind";
    private static final String crashReportUrl = ApiConfig.baseUrl + "crash/report";
    private static final String logReportUrl = ApiConfig.baseUrl + "log/report";
    private static final String locationUrl = ApiConfig.baseUrl + "user/location";

    private static final String phoneCodeUrl = ApiConfig.baseUrl + "auth/phone/code";
    private static final String phoneVerifyUrl = ApiConfig.baseUrl + "auth/phone/verify";
    private static final String phonePasswordUrl = ApiConfig.baseUrl + "auth/phone/password";
    private static final String phoneRegisterUrl = ApiConfig.baseUrl + "auth/phone/register";
    private static final String phoneLoginUrl = ApiConfig.baseUrl + "auth/phone/login";
    private static final String phoneTokenLoginUrl = ApiConfig.baseUrl + "auth/phone/token_login";
    private static final String socialLoginUrl = ApiConfig.baseUrl + "auth/social";
    private static final String bindAccountUrl = ApiConfig.baseUrl + "auth/bind";
    private static final String bindThirdUrl = ApiConfig.baseUrl + "user/bind_third";
    private static final String bindStatusUrl = ApiConfig.baseUrl + "user/bind_status";
    private static final String accountsUrl = ApiConfig.baseUrl + "user/accounts";
    private static final String deleteAccountUrl = ApiConfig.baseUrl + "user/accounts/{user_id}/delete";

    private static final String userUpdateUrl = ApiConfig.baseUrl + "user/update";
    private static final String userProfileUrl = ApiConfig.baseUrl + "user/profile";
    private static final String userPhotosUrl = ApiConfig.baseUrl + "user/photos";
    private static final String userAccessUrl = ApiConfig.baseUrl + "user/access";
    private static final String userInfoUrl = ApiConfig.baseUrl + "user/{user_id}/info";
    private static final String followUrl = ApiConfig.baseUrl + "user/{user_id}/follow";
    private static final String unfollowUrl = ApiConfig.baseUrl + "user/{user_id}/unfollow";
    private static final String followersUrl = ApiConfig.baseUrl + "user/{user_id}/followers";
    private static final String friendsUrl = ApiConfig.baseUrl + "user/{user_id}/friends";
    private static final String honoursUrl = ApiConfig.baseUrl + "user/{user_id}/honours";
    private static final String userVideosUrl = ApiConfig.baseUrl + "user/{user_id}/videos";
    private static final String userMaterialsUrl = ApiConfig.baseUrl + "user/{user_id}/materials";
    private static final String visitorsUrl = ApiConfig.baseUrl + "user/visitors";
    private static final String recentUsersUrl = ApiConfig.baseUrl + "user/recent";
    private static final String recommendUsersUrl = ApiConfig.baseUrl + "user/recommend";
    private static final String notifyUsersUrl = ApiConfig.baseUrl + "user/notify";
    private static final String searchUsersUrl = ApiConfig.baseUrl + "search/users";
    private static final String reportUrl = ApiConfig.baseUrl + "report";
    private static final String inviteUrl = ApiConfig.baseUrl + "activity/{activity_id}/invite";
    private static final String levelInfoUrl = ApiConfig.baseUrl + "user/level";
    private static final String levelUpUrl = ApiConfig.baseUrl + "user/level_up_message";
    private static final String othersPayUrl = ApiConfig.baseUrl + "pay/others_info";
    private static final String questionsUrl = ApiConfig.baseUrl + "help/questions";
    private static final String feedbackUrl = ApiConfig.baseUrl + "help/feedback";

    private static final String videoDetailUrl = ApiConfig.baseUrl + "video/{video_id}/detail";
    private static final String videoLikeUrl = ApiConfig.baseUrl + "video/{video_id}/like";
    private static final String videoFavUrl = ApiConfig.baseUrl + "video/{video_id}/fav";
    private static final String videoRemoveUrl = ApiConfig.baseUrl + "video/{video_id}/remove";
    private static final String videoPlayUrl = ApiConfig.baseUrl + "video/{video_id}/play";
    private static final String videoShareUrl = ApiConfig.baseUrl + "video/{video_id}/share";
    private static final String videoLikersUrl = ApiConfig.baseUrl + "video/{video_id}/likers";
    private static final String videoUsersUrl = ApiConfig.baseUrl + "video/{video_id}/users";
    private static final String videoVisitorsUrl = ApiConfig.baseUrl + "video/{video_id}/visitors";
    private static final String videoNotesUrl = ApiConfig.baseUrl + "video/{video_id}/notes";
    private static final String videoMaterialsUrl = ApiConfig.baseUrl + "video/{video_id}/materials";
    private static final String videoSaveUrl = ApiConfig.baseUrl + "video/save";
    private static final String videoPushUrl = ApiConfig.baseUrl + "video/push";
    private static final String videoPublishUrl = ApiConfig.baseUrl + "video/publish";
    private static final String videoOrderUrl = ApiConfig.baseUrl + "video/order";
    private static final String albumSubmitUrl = ApiConfig.baseUrl + "album/submit";
    private static final String albumAudioUrl = ApiConfig.baseUrl + "audio/{audio_id}/list";
    private static final String slideFeedUrl = ApiConfig.baseUrl + "video/popular";
    private static final String searchVideosUrl = ApiConfig.baseUrl + "search/videos";
    private static final String searchMaterialsUrl = ApiConfig.baseUrl + "search/materials";
    private static final String searchScenesUrl = ApiConfig.baseUrl + "search/scenes";
    private static final String searchMusicUrl = ApiConfig.baseUrl + "search/music";
    private static final String searchGroupsUrl = ApiConfig.baseUrl + "search/groups";
    private static final String hotTagsUrl = ApiConfig.baseUrl + "search/hot_tags";
    private static final String channelUrl = ApiConfig.baseUrl + "channel/{channel_id}";
    private static final String advertisementsUrl = ApiConfig.baseUrl + "ad/videos";

    private static final String commentUrl = ApiConfig.baseUrl + "v4/{kind}/{id}/comment";
    private static final String commentsUrl = ApiConfig.baseUrl + "{kind}/{id}/comments";
    private static final String commentRepliesUrl = ApiConfig.baseUrl + "comment/{comment_id}/replies";
    private static final String commentDeleteUrl = ApiConfig.baseUrl + "comment/{comment_id}/delete";

    private static final String quanDetailUrl = ApiConfig.baseUrl + "quan/{item_id}/detail";
    private static final String quanLikeUrl = ApiConfig.baseUrl + "quan/{item_id}/like";
    private static final String quanLikersUrl = ApiConfig.baseUrl + "quan/{item_id}/likers";
    private static final String postRoomUrl = ApiConfig.baseUrl + "post/{post_id}/room";
    private static final String postBarsUrl = ApiConfig.baseUrl + "post/popular";
    private static final String postIntegralUrl = ApiConfig.baseUrl + "post/{post_id}/integral_users";
    private static final String postUsersUrl = ApiConfig.baseUrl + "post/{post_id}/users";
    private static final String postMembersUrl = ApiConfig.baseUrl + "post/{post_id}/member_users";
    private static final String postSearchMembersUrl = ApiConfig.baseUrl + "post/{post_id}/search_members";
    private static final String postTopUrl = ApiConfig.baseUrl + "post/{post_id}/top";
    private static final String postSceneUrl = ApiConfig.baseUrl + "post/{post_id}/scene";
    private static final String postSceneStatusUrl = ApiConfig.baseUrl + "post/{post_id}/scene_status";
    private static final String groupUsersUrl = ApiConfig.baseUrl + "group/{group_id}/users";
    private static final String roomDataUrl = ApiConfig.baseUrl + "live/{room_id}/users";

    private static final String uploadSignsUrl = ApiConfig.baseUrl + "upload/signs";

    /**
     * The data object of a state-200 answer, or null for any other answer.
     */
    private static JSONObject dataOf(JSONObject result) {
        return result.optInt("state") == 200 ? result.optJSONObject("data") : null;
    }

    /**
     * The data array of a state-200 answer, or null for any other answer.
     */
    private static JSONArray arrayOf(JSONObject result) {
        return result.optInt("state") == 200 ? result.optJSONArray("data") : null;
    }

    private static boolean isOk(JSONObject result) {
        return result.optInt("state") == 200;
    }

    /**
     * Builds form parameters from key/value pairs, leaving out the pairs whose value is null.
     */
    private static Map<String, String> params(Object... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                map.put(String.valueOf(pairs[i]), String.valueOf(pairs[i + 1]));
            }
        }
        return map;
    }

    private static String withId(String url, String key, Object id) {
        return url.replace("{" + key + "}", String.valueOf(id));
    }

    private static List<User> usersOf(JSONObject result, String key) {
        try {
            JSONArray array = key == null ? arrayOf(result) : (dataOf(result) == null ? null : dataOf(result).optJSONArray(key));
            return array == null ? null : parseUsers(array);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static List<Slide> slidesOf(JSONArray array) {
        if (array == null) return null;
        List<Slide> slides = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            Slide slide = json == null ? null : parseSlide(json);
            if (slide != null) slides.add(slide);
        }
        return slides;
    }

    /**
     * The access token of the logged-in user, or null when nobody is logged in.
     */
    public static String getAccessToken() {
        User user = getCurrentUser();
        return user == null ? null : user.getAtk();
    }

    public static String getAppVersion() {
        return AppInfoUtil.getVersionName();
    }

    /**
     * True in the test build (AppConfig.isTestEnv), where the friends' circle reads the logged-in
     * feed.
     */
    public static boolean isTestEnv() {
        return AppConfig.isTestEnv;
    }

    /**
     * Makes the user with this access token the current login. Its User row must be saved (or
     * already be) in UserDao for getCurrentUser to find it.
     */
    public static void syncToken(String atk) {
        if (EmptyCheckUtil.isBlankText(atk)) return;
        setCurrentLogin(atk);
        clearCurrentUser();
        if (ApplicationCache.userIdsByLogin != null) {
            ApplicationCache.userIdsByLogin.clear();
        }
    }

    /**
     * Registers this install (its udid, device and version) with the server. Runs at every start.
     */
    public static boolean registerDevice() {
        JSONObject result = requestWithClientInfo(registerDeviceUrl, params(
                "udid", AppConfig.userImageDir,
                "model", Build.MODEL,
                "brand", Build.BRAND,
                "os_version", Build.VERSION.RELEASE,
                "app_version", AppInfoUtil.getVersionName(),
                "version_code", AppInfoUtil.getVersionCode()), false);
        return isOk(result);
    }

    /**
     * Tells the server whether the user agreed to pushes (ApplicationCache.pushEnabled).
     */
    public static boolean uploadPromptSettings() {
        JSONObject result = requestWithClientInfo(promptSettingsUrl, params(
                "udid", AppConfig.userImageDir,
                "push_enabled", ApplicationCache.pushEnabled ? 1 : 0), false);
        return isOk(result);
    }

    /**
     * True when the server knows a version newer than this one. The update's details (version,
     * upgrade_url, apk_md5, upgrade, intro) are saved for UpdateManager; an answer without one clears them.
     */
    public static boolean hasNewVersion() {
        JSONObject data = dataOf(requestQuick(appVersionUrl, params("version_code", AppInfoUtil.getVersionCode())));
        boolean hasNew = data != null && data.optBoolean("has_new", false);
        if (data != null) MyPreference.INSTANCE.setUpdateDetail(hasNew ? data.toString() : "");
        return hasNew;
    }

    public static boolean bindClientId(String clientId) {
        return isOk(requestWithClientInfo(pushBindUrl, params("kind", "getui", "client_id", clientId), false));
    }

    public static boolean bindPushRegId(String regId) {
        return isOk(requestWithClientInfo(pushBindUrl, params("kind", "mipush", "client_id", regId), false));
    }

    public static boolean reportChannelRequest(String appId, String userId, String channelId, String requestId) {
        return isOk(requestWithClientInfo(pushBindUrl, params("kind", "baidu", "client_id", channelId,
                "app_id", appId, "push_user_id", userId, "request_id", requestId), false));
    }

    public static boolean reportCrash(String log) {
        return isOk(requestWithClientInfo(crashReportUrl, params("log", log), false));
    }

    public static boolean reportLog(String key, String log) {
        return isOk(requestWithClientInfo(logReportUrl, params("key", key, "log", log), false));
    }

    /**
     * Sends a location fix (lat, lng and region names) of this device.
     */
    public static boolean reportLocation(JSONObject location) {
        return isOk(postJson(locationUrl, location, false));
    }

    /**
     * Asks the server to send an SMS code to the phone. Returns the number the code went to (as
     * the screens show it), the server's state code (such as "401001") when it refuses, or null
     * without an answer.
     */
    public static String requestPhoneCode(String phone, String type) {
        return requestPhoneCodeWithType(phone, type, null);
    }

    public static String requestPhoneCodeWithType(String phone, String type, String token) {
        JSONObject result = requestWithClientInfo(phoneCodeUrl, params("phone", phone, "type", type, "token", token), false);
        int state = result.optInt("state");
        if (state == 200) {
            JSONObject data = result.optJSONObject("data");
            return data == null ? "" : data.optString("phone", "");
        }
        return state == 600 || state == 700 ? null : String.valueOf(state);
    }

    /**
     * Checks the SMS code. Returns the token that registering with this phone takes; on a refusal
     * null (no token), or "手机号已注册", the one refusal the callers tell apart from a token.
     */
    public static String verifyPhoneCode(String phone, String code, String type, boolean notice) {
        JSONObject result = requestWithClientInfo(phoneVerifyUrl, params("phone", phone, "code", code, "type", type, "notice", notice ? 1 : 0), false);
        JSONObject data = result.optJSONObject("data");
        if (result.optInt("state") == 200) {
            return data == null ? null : JsonFieldUtils.getString(data, "token");
        }
        String error = data == null ? null : JsonFieldUtils.getString(data, "error_msg");
        return "手机号已注册".equals(error) ? error : null;
    }

    /**
     * Sets the password of the phone account the token was issued for.
     */
    public static Boolean verifyPhonePassword(String phone, String password, String token, boolean isNew) {
        return isOk(requestWithClientInfo(phonePasswordUrl, params("phone", phone, "password", password, "token", token, "is_new", isNew ? 1 : 0), true));
    }

    /**
     * Registers the phone with a password and the token from verifyPhoneCode, and logs it in.
     */
    public static User registerByPhone(String phone, String password, String token) {
        return loginWith(requestWithClientInfo(phoneRegisterUrl, params("phone", phone, "password", password, "token", token), true), phone, "phone");
    }

    /**
     * Logs in with phone and password.
     */
    public static User loginByPhonePassword(String phone, String password) {
        return loginWith(requestWithClientInfo(phoneLoginUrl, params("phone", phone, "password", password), true), phone, "phone");
    }

    /**
     * Logs in with the token verifyPhoneCode returned for the phone.
     */
    public static User loginByPhoneToken(String phone, String token) {
        return loginWith(requestWithClientInfo(phoneTokenLoginUrl, params("phone", phone, "token", token), true), phone, "phone");
    }

    /**
     * Saves the user of a login answer ({"user": {...}, "atk": ...}) and makes it the current login.
     */
    private static User loginWith(JSONObject result, String openId, String platform) {
        User user = parseLoginUser(result);
        if (user != null) {
            user.setOpenId(openId);
            user.setPlatform(platform);
            // A user who logged in before keeps its row, so the login is not stored twice.
            User saved = UserDao.getInstance().findByUserId(user.getIdInServer());
            if (saved != null) {
                user.setId(saved.getId());
            }
            syncToken(user.getAtk());
            UserDao.getInstance().createOrUpdate(user);
        }
        return user;
    }

    private static User parseLoginUser(JSONObject result) {
        JSONObject data = dataOf(result);
        if (data == null) return null;
        try {
            JSONObject userJson = data.optJSONObject("user");
            User user = parseUser(userJson != null ? userJson : data, null, null);
            if (data.has("atk")) {
                user.setAtk(JsonFieldUtils.getString(data, "atk"));
            }
            user.need_bind_phone = data.optBoolean("need_bind_phone", user.need_bind_phone);
            return user;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Logs in with a WeChat/QQ/Weibo account. The user is returned unsaved: the caller saves it, or
     * keeps it aside while a phone still has to be bound (need_bind_phone).
     */
    public static User loginBySocial(String gender, String platform, String openId, String unionId) {
        return parseLoginUser(requestWithClientInfo(socialLoginUrl, params("gender", gender, "platform", platform, "open_id", openId, "union_id", unionId), true));
    }

    /**
     * Logs in (or binds) the account of username with its credential: a phone with its SMS code, or a
     * third-party account. On success the user becomes the current login. Returns the server's
     * state, 200 on success.
     */
    public static Integer bindAccountWithAct(String username, String credential, String key, String type, String openId, boolean flag, boolean notice) {
        JSONObject result = requestWithClientInfo(bindAccountUrl, params("username", username, "credential", credential,
                "key", key, "type", type, "open_id", openId, "flag", flag ? 1 : 0, "notice", notice ? 1 : 0), true);
        if (isOk(result) && loginWith(result, username, credential) == null) {
            return 600;
        }
        return result.optInt("state");
    }

    /**
     * Binds a third-party account to the logged-in user. Returns the server's state.
     */
    public static Integer bindThirdParty(String openId, String platform, String unionId, String nickname, String act, boolean change, boolean notice) {
        return requestWithClientInfo(bindThirdUrl, params("open_id", openId, "platform", platform, "union_id", unionId,
                "nickname", nickname, "act", act, "change", change ? 1 : 0, "notice", notice ? 1 : 0), true).optInt("state");
    }

    public static Integer bindAccount(String openId, String platform, String unionId, String nickname, String act, boolean change) {
        return bindThirdParty(openId, platform, unionId, nickname, act, change, false);
    }

    public static AccountSecurityActivity.BindStatus getBindStatus() {
        JSONObject data = dataOf(requestQuick(bindStatusUrl, params()));
        if (data == null) return null;
        AccountSecurityActivity.BindStatus status = new AccountSecurityActivity.BindStatus();
        status.hasPassword = data.optBoolean("has_password", false);
        status.phoneNumber = JsonFieldUtils.getString(data, "phone");
        status.wechatOpenId = JsonFieldUtils.getString(data, "wechat_open_id");
        return status;
    }

    /**
     * The accounts logged in on this device, each with its access token.
     */
    public static List<User> getAccountUsers(Integer start, Integer length) {
        JSONArray array = arrayOf(requestQuick(accountsUrl, params("start", start, "length", length)));
        if (array == null) return null;
        List<User> users = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                User user = parseUser(json, null, null);
                user.setAtk(JsonFieldUtils.getString(json, "atk"));
                users.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return users;
    }

    public static Boolean deleteAccount(String userId) {
        return isOk(requestWithClientInfo(withId(deleteAccountUrl, "user_id", userId), params(), true));
    }

    /**
     * Sends a changed name and icon of the user to the server.
     */
    public static ServerResponse updateUserInfo(User user) {
        JSONObject result = requestWithClientInfo(userUpdateUrl, params("name", user.getName(), "icon", user.getIcon()), true);
        ServerResponse response = new ServerResponse();
        response.setSuccess(isOk(result));
        JSONObject data = result.optJSONObject("data");
        response.setMsg(data == null ? null : JsonFieldUtils.getString(data, "error_msg"));
        response.setObject(data);
        return response;
    }

    /**
     * Sends the edited profile fields (the non-null fields of info) and keeps the answer's state.
     */
    public static cn.galvivo.bean.BaseResponse updateUserProfile(User user, cn.galvivo.modules.main.model.bean.UserInfo info) {
        cn.galvivo.bean.BaseResponse<JSONObject> response = new cn.galvivo.bean.BaseResponse<>();
        try {
            JSONObject body = new JSONObject(new Gson().toJson(info));
            body.put("user_id", user == null ? null : user.getIdInServer());
            JSONObject result = postJson(userProfileUrl, body);
            response.state = result.optInt("state");
            response.data = result.optJSONObject("data");
            response.msg = response.data == null ? null : JsonFieldUtils.getString(response.data, "error_msg");
        } catch (JSONException e) {
            e.printStackTrace();
            response.state = 600;
        }
        return response;
    }

    /**
     * Replaces the user's photo wall with these photos (their files must be uploaded first).
     */
    public static boolean uploadPhotos(List<Photo> photos) {
        JSONArray array = new JSONArray();
        if (photos != null) {
            for (Photo photo : photos) {
                JSONObject json = new JSONObject();
                try {
                    json.put("photo_path", photo.getPhotoPath());
                    json.put("photo_etag", photo.getPhotoEtag());
                    json.put("logo_path", photo.getLogoPath());
                    json.put("logo_etag", photo.getLogoEtag());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(json);
            }
        }
        JSONObject body = new JSONObject();
        try {
            body.put("photos", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isOk(postJson(userPhotosUrl, body));
    }

    public static Boolean updateAccess(int access) {
        return isOk(requestWithClientInfo(userAccessUrl, params("access", access), true));
    }

    /**
     * Reads a user. kind tells the server which view asks ("live", "summary", ...); withPhotos adds
     * the photo wall; hostId is the live host in whose room the user is looked at.
     */
    public static User fetchUserDetail(Integer userId, Integer catId, String kind, boolean withPhotos, Object hostId) {
        if (userId == null) return null;
        JSONObject data = dataOf(requestQuick(withId(userInfoUrl, "user_id", userId),
                params("kind", kind, "photos", withPhotos ? 1 : 0, "host_id", hostId)));
        if (data == null) return null;
        try {
            User user = parseUser(data.has("user") ? data.getJSONObject("user") : data, catId, null);
            if (withPhotos && data.has("photos")) {
                user.setPhotos(parsePhotos(data.getJSONArray("photos")));
            }
            return user;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static User fetchUser(Integer userId, Integer catId, String kind) {
        return fetchUserDetail(userId, catId, kind, false, null);
    }

    public static User fetchUserWithPhotos(Integer userId, Integer catId, String kind, boolean withPhotos) {
        return fetchUserDetail(userId, catId, kind, withPhotos, null);
    }

    /**
     * Follows the user. Returns the new follow state (1 following, 2 following each other), or
     * -1 when the request failed.
     */
    public static Integer followUser(String userId, String place) {
        return changeFollowState(userId, "follow", null, place);
    }

    public static Integer unfollowUser(String userId, String place) {
        return changeFollowState(userId, "unfollow", null, place);
    }

    public static Integer followUserInPlace(String userId, String action, String place) {
        return changeFollowState(userId, action, null, place);
    }

    /**
     * action is "follow" or "unfollow"; byUserId is the user in whose name the request is made (the
     * logged-in one when null).
     */
    public static Integer changeFollowState(String userId, String action, Object byUserId, Object place) {
        String url = withId("unfollow".equals(action) ? unfollowUrl : followUrl, "user_id", userId);
        JSONObject result = requestWithClientInfo(url, params("by_user_id", byUserId, "place", place), true);
        JSONObject data = dataOf(result);
        if (data == null) return -1;
        return data.has("follow_state") ? JsonFieldUtils.getInteger(data, "follow_state") : ("unfollow".equals(action) ? 0 : 1);
    }

    private static UserCollection userCollection(JSONObject result) {
        JSONObject data = dataOf(result);
        if (data == null) return null;
        UserCollection collection = new UserCollection();
        try {
            collection.setUserList(data.has("users") ? parseUsers(data.getJSONArray("users")) : new ArrayList<User>());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        collection.setUserNumber(JsonFieldUtils.getInteger(data, "count"));
        return collection;
    }

    public static UserCollection getFollowers(Object userId, String seq, Integer length) {
        return userCollection(requestQuick(withId(followersUrl, "user_id", userId), params("seq", seq, "length", length)));
    }

    public static UserCollection getFriends(Object userId, String key, Integer length, Object start, Object kind) {
        return userCollection(requestQuick(withId(friendsUrl, "user_id", userId), params("seq", key, "length", length, "start", start, "kind", kind)));
    }

    private static Visitor visitor(JSONObject result) {
        JSONObject data = dataOf(result);
        if (data == null) return null;
        Visitor visitor = new Visitor();
        visitor.setDaily(JsonFieldUtils.getInteger(data, "daily"));
        visitor.setTotal(JsonFieldUtils.getInteger(data, "total"));
        visitor.setBuyVip(JsonFieldUtils.getBoolean(data, "buy_vip"));
        visitor.setUpgradableId(JsonFieldUtils.getInteger(data, "upgradable_id"));
        try {
            visitor.setUsers(data.has("users") ? parseUsers(data.getJSONArray("users")) : new ArrayList<User>());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return visitor;
    }

    /**
     * Who visited my profile, page by page.
     */
    public static Visitor getVisitors(int page, int length) {
        return visitor(requestQuick(visitorsUrl, params("page", page, "length", length)));
    }

    /**
     * Who watched my video.
     */
    public static Visitor getVideoVisitors(Integer videoId, int page, int length) {
        return visitor(requestQuick(withId(videoVisitorsUrl, "video_id", videoId), params("page", page, "length", length)));
    }

    public static List<User> getRecentUsers(Integer start) {
        return usersOf(requestQuick(recentUsersUrl, params("start", start, "length", 20)), null);
    }

    /**
     * The recommendation the server has for this user now: users, a live host, an album, a friend
     * or a finished task, by kind.
     */
    public static RecommendUserActivity.RecommendBean getRecommendUsers(Map<String, String> params) {
        JSONObject data = dataOf(requestQuick(recommendUsersUrl, params));
        if (data == null) return null;
        Gson gson = new Gson();
        RecommendUserActivity.RecommendBean bean = new RecommendUserActivity.RecommendBean();
        bean.kind = JsonFieldUtils.getString(data, "kind");
        bean.info = JsonFieldUtils.getString(data, "info");
        bean.h5_url = JsonFieldUtils.getString(data, "h5_url");
        bean.button_text = JsonFieldUtils.getString(data, "button_text");
        if (data.optJSONObject("route") != null) {
            bean.route = gson.fromJson(data.optJSONObject("route").toString(), Map.class);
        }
        List<Object> list = new ArrayList<>();
        JSONArray array = data.optJSONArray("list");
        try {
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if ("anchor".equals(bean.kind)) {
                    list.add(JsonUtils.fromJsonObject(item, RecommendUserActivity.RecommendObj.class));
                } else if ("album".equals(bean.kind)) {
                    list.add(parseVideo(item));
                } else if ("task_finished".equals(bean.kind)) {
                    list.add(JsonUtils.fromJsonObject(item, cn.galvivo.modules.task.ui.dialog.SevenDaysNewUserFinsihDialog.SevenDaysNewUserFinsihDialogInfo.class));
                } else {
                    User user = parseUser(item, null, null);
                    user.setId(user.getIdInServer());
                    list.add(user);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bean.list = list;
        return bean;
    }

    /**
     * Tells the users that this user recommends them (their ids go comma separated).
     */
    public static Boolean notifyUsers(List<Integer> userIds, String kind) {
        StringBuilder ids = new StringBuilder();
        for (Integer id : userIds) {
            ids.append(ids.length() == 0 ? "" : ",").append(id);
        }
        return isOk(requestWithClientInfo(notifyUsersUrl, params("user_ids", ids, "kind", kind), true));
    }

    public static List<User> searchUsers(String kind, String query, String seq, Integer length) {
        return usersOf(requestQuick(searchUsersUrl, params("kind", kind, "w", query, "seq", seq, "length", length)), null);
    }

    public static List<User> getUserList(Integer page, Integer length, String keyword) {
        return usersOf(requestQuick(searchUsersUrl, params("page", page, "length", length, "w", keyword)), null);
    }

    /**
     * Reports a user, video or post for the reason with this id. Returns the server's message.
     */
    public static String reportUser(String kind, Object id, Object reasonId) {
        JSONObject result = requestWithClientInfo(reportUrl, params("kind", kind, "id", id, "reason_id", reasonId), true);
        JSONObject data = result.optJSONObject("data");
        if (data == null) return null;
        return isOk(result) ? JsonFieldUtils.getString(data, "msg") : JsonFieldUtils.getString(data, "error_msg");
    }

    /**
     * Invites the user to the activity (post), with an optional message.
     */
    public static boolean inviteUser(Integer userId, Object catId, Integer activityId, String message) {
        return isOk(requestWithClientInfo(withId(inviteUrl, "activity_id", activityId), params("user_id", userId, "cat_id", catId, "message", message), true));
    }

    public static LevelInfo getLevelInfo() {
        JSONObject data = dataOf(requestQuick(levelInfoUrl, params()));
        return data == null ? null : JsonUtils.fromJsonObject(data, LevelInfo.class);
    }

    /**
     * The level-up message to show once ([title, text]), or null when there is none.
     */
    public static String[] getLevelUpMessage() {
        JSONObject data = dataOf(requestQuick(levelUpUrl, params()));
        if (data == null || !data.has("title")) return null;
        return new String[]{JsonFieldUtils.getString(data, "title"), JsonFieldUtils.getString(data, "text")};
    }

    public static List<Honour> getHonours(Object userId, Integer page, Integer length) {
        JSONArray array = arrayOf(requestQuick(withId(honoursUrl, "user_id", userId), params("page", page, "length", length)));
        if (array == null) return null;
        List<Honour> honours = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) honours.add(parseHonour(json));
        }
        return honours;
    }

    /**
     * What a friend is asked to pay for this user (a VIP, diamonds, ...).
     */
    public static OthersPayBean getOthersPayInfo(String sourceType, String sourceId, Integer payType, String message) {
        JSONObject data = dataOf(requestWithClientInfo(othersPayUrl, params("source_type", sourceType, "source_id", sourceId, "pay_type", payType, "message", message), true));
        return data == null ? null : JsonUtils.fromJsonObject(data, OthersPayBean.class);
    }

    public static QuestionResponse getQuestions(String kind) {
        JSONObject data = dataOf(requestQuick(questionsUrl, params("kind", kind)));
        return data == null ? null : JsonUtils.fromJsonObject(data, QuestionResponse.class);
    }

    public static boolean sendFeedback(String question) {
        return isOk(requestWithClientInfo(feedbackUrl, params("content", question), true));
    }

    /**
     * The fields of a work the server keeps: its files (relative paths under the storage, as
     * uploaded), its name and info, and the ids that tie it to a template.
     */
    private static JSONObject slideJson(Slide slide) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", slide.getIdInServer());
            json.put("code", slide.getSlideCode());
            json.put("name", slide.getName());
            json.put("info", slide.getInfo());
            json.put("mp4_path", slide.getMp4Path());
            json.put("mp4_etag", slide.getMp4Etag());
            json.put("logo_path", slide.getLogoPath());
            json.put("logo_etag", slide.getLogoEtag());
            json.put("mp4_width", slide.getMp4Width());
            json.put("mp4_height", slide.getMp4Height());
            json.put("renderer", slide.getRenderer());
            json.put("storage", slide.getStorage());
            json.put("temp_id", slide.tempId);
            json.put("udid", slide.getUdid());
            json.put("cat_id", slide.getCatId());
            json.put("race", slide.getRace());
            json.put("photo_zip", slide.getPhotoZip());
            json.put("audio", slide.getAudio());
            if (slide instanceof Video) {
                Video video = (Video) slide;
                json.put("duration", video.getDuration());
                json.put("work_id", video.getWorkId());
                json.put("config_path", video.getConfigPath());
                json.put("config_etag", video.getConfigEtag());
                json.put("scenes", video.getScenes());
                json.put("user_text", video.getUserText());
            } else if (slide instanceof Album) {
                json.put("template_id", ((Album) slide).getTemplateId());
                json.put("duration", ((Album) slide).duration);
                json.put("text_info", ((Album) slide).textInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Posts the work and takes the server's id (and code) for it from the answer.
     */
    private static boolean postSlide(String url, Slide slide, String action) {
        try {
            return postSlideOrThrow(url, slide, action);
        } catch (ServerInterfaceException e) {
            return false;
        }
    }

    /**
     * As postSlide, but a refusal throws with the server's message.
     */
    private static boolean postSlideOrThrow(String url, Slide slide, String action) throws ServerInterfaceException {
        JSONObject body = slideJson(slide);
        JSONObject result;
        try {
            body.put("action", action);
            result = postJson(url, body);
            throwIfError(result);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        JSONObject data = dataOf(result);
        if (data == null) return false;
        if (data.has("id")) {
            slide.setIdInServer(JsonFieldUtils.getInteger(data, "id"));
        }
        if (data.has("code")) {
            slide.setSlideCode(JsonFieldUtils.getString(data, "code"));
        }
        return true;
    }

    /**
     * Creates the work on the server (before its files are uploaded), taking its server id.
     */
    public static boolean saveSlide(Slide slide) throws ServerInterfaceException {
        return postSlideOrThrow(videoSaveUrl, slide, "save");
    }

    public static boolean syncSlideId(Slide slide) {
        return postSlide(videoSaveUrl, slide, "sync");
    }

    public static boolean submitSlide(Slide slide) throws ServerInterfaceException {
        return postSlideOrThrow(videoSaveUrl, slide, "submit");
    }

    public static boolean submitAlbum(Album album) throws ServerInterfaceException {
        return postSlideOrThrow(albumSubmitUrl, album, "submit");
    }

    public static boolean updateSlideInfo(Slide slide) {
        return postSlide(videoSaveUrl, slide, "update");
    }

    /**
     * Publishes the uploaded work.
     */
    public static boolean pushVideo(Slide slide) {
        return postSlide(videoPushUrl, slide, "push");
    }

    /**
     * Publishes the uploaded work for an action (such as a drama); a refusal throws with the
     * server's message.
     */
    public static boolean pushVideoWithAction(Slide slide, String action) throws ServerInterfaceException {
        JSONObject body = slideJson(slide);
        try {
            body.put("action", action);
            JSONObject result = postJson(videoPushUrl, body);
            throwIfError(result);
            JSONObject data = dataOf(result);
            if (data != null && data.has("id")) {
                slide.setIdInServer(JsonFieldUtils.getInteger(data, "id"));
            }
            return data != null;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Publishes the video in a post with a text.
     */
    public static boolean publishVideo(String content, Slide slide, Integer postId) {
        JSONObject body = slideJson(slide);
        try {
            body.put("content", content);
            body.put("post_id", postId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isOk(postJson(videoPublishUrl, body));
    }

    /**
     * Shares the work to the square, newcomers and followers and asks for the share page
     * (title, text, url and logo) of the chosen channel.
     */
    public static ShareObject shareVideo(Integer videoId, String channel, boolean square, boolean novice, boolean follower,
                                         List<Material> materials, Object shareBody, Object catId, String place) {
        if (videoId == null) return null;
        JSONObject body = new JSONObject();
        try {
            body.put("channel", channel);
            body.put("square", square);
            body.put("novice", novice);
            body.put("follower", follower);
            body.put("place", place);
            body.put("cat_id", catId);
            if (shareBody != null) {
                body.put("share", new JSONObject(new Gson().toJson(shareBody)));
            }
            if (materials != null) {
                JSONArray ids = new JSONArray();
                for (Material material : materials) {
                    ids.put(material.getIdInServer());
                }
                body.put("material_ids", ids);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject data = dataOf(postJson(withId(videoShareUrl, "video_id", videoId), body));
        return data == null ? null : JsonUtils.fromJsonObject(data, ShareObject.class);
    }

    public static Slide fetchSlideDetail(Integer videoId, boolean withUser, String traceId, Object sceneId, Object itemId) {
        if (videoId == null) return null;
        JSONObject data = dataOf(requestQuick(withId(videoDetailUrl, "video_id", videoId),
                params("user", withUser ? 1 : 0, "trace_id", traceId, "scene_id", sceneId, "item_id", itemId)));
        if (data == null) return null;
        try {
            if (data.has("video") || data.has("album")) {
                return parseSlide(data);
            }
            return "album".equals(JsonFieldUtils.getString(data, "kind")) ? parseAlbum(data) : parseVideo(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Slide getSlide(Integer videoId) {
        return fetchSlideDetail(videoId, false, null, null, null);
    }

    /**
     * Likes (liked true) or unlikes the work.
     */
    public static boolean likeVideo(Integer videoId, Boolean liked, Object catId, Object traceId, Object sceneId, Object itemId) {
        if (videoId == null) return false;
        return isOk(requestWithClientInfo(withId(videoLikeUrl, "video_id", videoId), params("liked", Boolean.TRUE.equals(liked) ? 1 : 0,
                "cat_id", catId, "trace_id", traceId, "scene_id", sceneId, "item_id", itemId), true));
    }

    public static boolean favVideo(Integer videoId, Boolean faved, Object catId, Object actionKey, Object actionId, Object color, Object version) {
        if (videoId == null) return false;
        return isOk(requestWithClientInfo(withId(videoFavUrl, "video_id", videoId), params("faved", Boolean.TRUE.equals(faved) ? 1 : 0,
                "cat_id", catId, "action_key", actionKey, "action_id", actionId, "color", color, "version", version), true));
    }

    public static boolean removeVideo(Integer videoId) {
        return videoId != null && isOk(requestWithClientInfo(withId(videoRemoveUrl, "video_id", videoId), params(), true));
    }

    /**
     * Reports how long the work was played (seconds) and how far.
     */
    public static boolean reportPlay(Integer videoId, Object catId, Object place, Object duration, Object maxPosition, Object streamType) {
        if (videoId == null) return false;
        return isOk(requestWithClientInfo(withId(videoPlayUrl, "video_id", videoId), params("cat_id", catId, "place", place,
                "duration", duration, "max_position", maxPosition, "stream_type", streamType), false));
    }

    /**
     * Saves the new order of the works (my favourites).
     */
    public static boolean updateSlideOrder(List<? extends Slide> slides, boolean asc, String place) {
        JSONArray ids = new JSONArray();
        for (Slide slide : slides) {
            ids.put(slide.getIdInServer());
        }
        JSONObject body = new JSONObject();
        try {
            body.put("ids", ids);
            body.put("asc", asc);
            body.put("place", place);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isOk(postJson(videoOrderUrl, body));
    }

    /**
     * Fills the video's own and referred materials from the server.
     */
    public static Boolean loadVideoMaterials(Video video) {
        JSONObject data = dataOf(requestQuick(withId(videoMaterialsUrl, "video_id", video.getIdInServer()), params()));
        if (data == null) return false;
        try {
            video.setSelfMaterials(data.has("self") ? parseMaterials(data.getJSONArray("self"), 9, null, null) : new ArrayList<Material>());
            video.setReferMaterials(data.has("refer") ? parseMaterials(data.getJSONArray("refer"), 9, null, null) : new ArrayList<Material>());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static List<ResourceAudio> getAlbumAudio(Integer audioId) {
        JSONArray array = arrayOf(requestQuick(withId(albumAudioUrl, "audio_id", audioId), params()));
        if (array == null) return null;
        List<ResourceAudio> audios = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) audios.add(parseResourceAudio(json));
        }
        return audios;
    }

    /**
     * The ad videos to show at start.
     */
    public static List<AdvertisementVideo> getAdvertisements() {
        JSONArray array = arrayOf(requestQuick(advertisementsUrl, params()));
        List<AdvertisementVideo> ads = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            AdvertisementVideo ad = json == null ? null : parseAdVideo(json);
            if (ad != null) ads.add(ad);
        }
        return ads;
    }

    public static List<User> getVideoLikers(Integer videoId, String seq, Integer length, boolean withTotal) {
        return usersOf(requestQuick(withId(videoLikersUrl, "video_id", videoId), params("seq", seq, "length", length, "total", withTotal ? 1 : 0)), null);
    }

    public static List<User> getQuanLikers(Integer itemId, String seq, Integer length, boolean withTotal) {
        return usersOf(requestQuick(withId(quanLikersUrl, "item_id", itemId), params("seq", seq, "length", length, "total", withTotal ? 1 : 0)), null);
    }

    /**
     * The users who referred (used) this video.
     */
    public static List<User> getVideoUsers(Object videoId, Integer page, Integer length) {
        return usersOf(requestQuick(withId(videoUsersUrl, "video_id", videoId), params("page", page, "length", length)), null);
    }

    public static List<Note> getVideoNotes(Integer videoId, String seq, Integer length, String kind) {
        JSONArray array = arrayOf(requestQuick(withId(videoNotesUrl, "video_id", videoId), params("seq", seq, "length", length, "kind", kind)));
        if (array == null) return null;
        List<Note> notes = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Note note = JsonUtils.fromJsonObject(json, Note.class);
                if (json.has("user")) {
                    note.setUser(parseUser(json.getJSONObject("user"), null, null));
                }
                notes.add(note);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return notes;
    }

    /**
     * The user's uploaded works, seq being the cursor of the next page.
     */
    public static List<Slide> getUserSlideList(Integer userId, String seq, Integer length) {
        return slidesOf(arrayOf(requestQuick(withId(userVideosUrl, "user_id", userId), params("seq", seq, "length", length))));
    }

    /**
     * The user's works made from materials.
     */
    public static List<Slide> getUserSlides(Integer userId, String seq, Integer length) {
        return slidesOf(arrayOf(requestQuick(withId(userMaterialsUrl, "user_id", userId), params("seq", seq, "length", length))));
    }

    /**
     * The popular works of a ranking (subType), from offset on.
     */
    public static List<Slide> getSlideFeed(String subType, Integer offset, Integer length) {
        return slidesOf(arrayOf(requestQuick(slideFeedUrl, params("sub_type", subType, "start", offset, "length", length))));
    }

    public static List<Video> getVideoList(Integer page, Integer length, Object catId, String keyword) {
        JSONArray array = arrayOf(requestQuick(searchVideosUrl, params("page", page, "length", length, "cat_id", catId, "w", keyword)));
        try {
            return array == null ? null : parseVideos(array);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static List<Material> materialsOf(JSONObject result) {
        JSONArray array = arrayOf(result);
        try {
            return array == null ? null : parseMaterials(array, 9, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<Material> searchMaterials(Integer start, Integer length, Object catId, String query) {
        return materialsOf(requestQuick(searchMaterialsUrl, params("start", start, "length", length, "cat_id", catId, "w", query)));
    }

    /**
     * Scenes (background materials) matching the keyword.
     */
    public static List<Material> getSceneList(Integer page, Integer length, Object catId, String keyword) {
        return materialsOf(requestQuick(searchScenesUrl, params("page", page, "length", length, "cat_id", catId, "w", keyword)));
    }

    /**
     * Suggestions of songs and singers for what was typed.
     */
    public static List<MusicAutoComplete> searchMusic(String keyword) {
        JSONArray array = arrayOf(requestQuick(searchMusicUrl, params("w", keyword)));
        if (array == null) return null;
        List<MusicAutoComplete> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            MusicAutoComplete item = new MusicAutoComplete();
            item.audioName = JsonFieldUtils.getString(json, "audio_name");
            item.artist = JsonFieldUtils.getString(json, "artist");
            item.isSinger = json.optBoolean("is_singer", false);
            list.add(item);
        }
        return list;
    }

    /**
     * Fills the two lists with the hot search words of videos and of materials.
     */
    public static void fetchTagLists(List<String> hotVideoKeys, List<String> hotMaterialKeys) {
        JSONObject data = dataOf(requestQuick(hotTagsUrl, params()));
        if (data == null) return;
        JSONArray videos = data.optJSONArray("video");
        JSONArray materials = data.optJSONArray("material");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            hotVideoKeys.add(videos.optString(i));
        }
        for (int i = 0; materials != null && i < materials.length(); i++) {
            hotMaterialKeys.add(materials.optString(i));
        }
    }

    public static Channel getChannel(Object channelId, Integer start, Integer length, String subType, String date) {
        JSONObject data = dataOf(requestQuick(withId(channelUrl, "channel_id", channelId), params("start", start, "length", length, "sub_type", subType, "date", date)));
        try {
            return data == null ? null : parseChannel(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Comments on (prefix "video", "album", ...) the item commentId, or replies to replyCommentId.
     * Returns the comment the server stored, or, when it refused, an empty comment carrying the
     * server's state; null without an answer.
     */
    public static Comment postComment(String prefix, Integer itemId, Integer replyUserId, String replyCommentId, String content,
                                      String traceId, String sceneId, String dmItemId) {
        String url = commentUrl.replace("{kind}", String.valueOf(prefix)).replace("{id}", String.valueOf(itemId));
        JSONObject result = requestWithClientInfo(url, params("content", content, "reply_user_id", replyUserId,
                "reply_comment_id", replyCommentId, "trace_id", traceId, "scene_id", sceneId, "item_id", dmItemId), true);
        int state = result.optInt("state");
        if (state == 600 || state == 700) return null;
        JSONObject data = dataOf(result);
        Comment comment = data == null ? new Comment() : parseComment(data);
        if (comment != null) {
            comment.state = state;
        }
        return comment;
    }

    /**
     * Deletes a comment or a reply by its id.
     */
    public static Boolean deleteComment(String commentId) {
        return isOk(requestWithClientInfo(withId(commentDeleteUrl, "comment_id", commentId), params(), true));
    }

    public static List<Comment> getCommentReplies(String commentId, String seq, Integer length) {
        JSONArray array = arrayOf(requestQuick(withId(commentRepliesUrl, "comment_id", commentId), params("seq", seq, "length", length)));
        try {
            return array == null ? null : parseComments(array, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One page of the comments on an item, sorted by sort ("hot" or "new"), after lastId.
     */
    public static CommentCollection getComments(String kind, Integer itemId, String sort, String lastId, Integer length) {
        String url = commentsUrl.replace("{kind}", String.valueOf(kind)).replace("{id}", String.valueOf(itemId));
        JSONArray array = arrayOf(requestQuick(url, params("sort", sort, "seq", lastId, "length", length)));
        if (array == null) return null;
        CommentCollection collection = new CommentCollection();
        try {
            collection.setLastList(parseComments(array, null));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return collection;
    }

    public static QuanData getQuanDetail(Integer itemId, TargetType[] targetTypes) {
        JSONObject data = dataOf(requestQuick(withId(quanDetailUrl, "item_id", itemId), params()));
        try {
            return data == null ? null : parseQuanData(data, null, targetTypes);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean likeQuan(Integer itemId, boolean liked, Object place, Object shareTitle, Object shareDesc, Object traceId) {
        return isOk(requestWithClientInfo(withId(quanLikeUrl, "item_id", itemId), params("liked", liked ? 1 : 0, "place", place,
                "share_title", shareTitle, "share_desc", shareDesc, "trace_id", traceId), true));
    }

    /**
     * The chat room of a post: {"room_id": ...}, or {"error_msg": ...} when the user may not enter.
     */
    public static Map<String, String> getPostRoomInfo(String postId) {
        Map<String, String> info = new HashMap<>();
        JSONObject result = requestQuick(withId(postRoomUrl, "post_id", postId), params());
        JSONObject data = result.optJSONObject("data");
        if (data != null) {
            if (isOk(result)) {
                info.put("room_id", JsonFieldUtils.getString(data, "room_id"));
            } else {
                info.put("error_msg", JsonFieldUtils.getString(data, "error_msg"));
            }
        }
        return info;
    }

    public static List<PostBar> getPostBars(String subType, Integer lastId, Integer length) {
        JSONArray array = arrayOf(requestQuick(postBarsUrl, params("sub_type", subType, "seq", lastId, "length", length)));
        try {
            return array == null ? null : parsePostBars(array, subType);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<User> getPostIntegralUsers(Integer postId, Integer start, Integer length) {
        return usersOf(requestQuick(withId(postIntegralUrl, "post_id", postId), params("start", start, "length", length)), null);
    }

    public static List<User> getPostUsers(String seq, Integer length, Object postId) {
        return usersOf(requestQuick(withId(postUsersUrl, "post_id", postId), params("seq", seq, "length", length)), null);
    }

    public static List<User> getGroupUsers(String seq, Integer length, Object groupId) {
        return usersOf(requestQuick(withId(groupUsersUrl, "group_id", groupId), params("seq", seq, "length", length)), null);
    }

    /**
     * The members of a post (or of a group when postId is null) that the user can invite.
     */
    public static List<User> getPostMemberUsers(Object userId, String seq, Integer length, Object postId, Object groupId) {
        return usersOf(requestQuick(withId(postMembersUrl, "post_id", postId), params("user_id", userId, "seq", seq, "length", length, "group_id", groupId)), null);
    }

    public static List<User> searchPostMembers(Integer postId, String keyword) {
        return usersOf(requestQuick(withId(postSearchMembersUrl, "post_id", postId), params("w", keyword)), null);
    }

    public static List<Group> getGroupList(Integer start, Integer length, String keyword) {
        JSONArray array = arrayOf(requestQuick(searchGroupsUrl, params("start", start, "length", length, "w", keyword)));
        if (array == null) return null;
        List<Group> groups = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) groups.add(JsonUtils.fromJsonObject(json, Group.class));
        }
        return groups;
    }

    public static boolean setTop(Integer postId) {
        return postId != null && isOk(requestWithClientInfo(withId(postTopUrl, "post_id", postId), params(), true));
    }

    /**
     * Marks the material as used as a scene of the post.
     */
    public static boolean updatePostScene(Integer postId, Integer materialId) {
        return isOk(requestWithClientInfo(withId(postSceneUrl, "post_id", postId), params("material_id", materialId), false));
    }

    /**
     * Removes the material of a status from the post's scenes.
     */
    public static Boolean updatePostSceneStatus(Integer postId, Integer statuseId, Integer materialId) {
        return isOk(requestWithClientInfo(withId(postSceneStatusUrl, "post_id", postId), params("statuse_id", statuseId, "material_id", materialId), true));
    }

    /**
     * The users of a live room (kind "list"), from start on.
     */
    public static RoomStats getRoomData(Integer roomId, String kind, Integer start, Integer length) {
        JSONObject data = dataOf(requestQuick(withId(roomDataUrl, "room_id", roomId), params("kind", kind, "start", start, "length", length)));
        if (data == null) return null;
        RoomStats stats = new RoomStats();
        stats.parse(data);
        return stats;
    }

    /**
     * Parses the bundled region list (country.txt): a JSON array of {"name", "list"}, where list
     * holds the regions below in the same form.
     */
    public static List<Country> parseCountryList(String text) {
        try {
            return parseCountries(new JSONArray(text));
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    private static List<Country> parseCountries(JSONArray array) {
        List<Country> countries = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            Country country = new Country();
            country.setName(json.optString("name"));
            country.setCountryList(parseCountries(json.optJSONArray("list")));
            countries.add(country);
        }
        return countries;
    }

    /**
     * Asks the server for an upload signature of each file (by its path, md5 and length), stored in
     * file.sign; CloudAdapter sends it with the file. position is the storage the work lives in.
     * False when any file with a path got none; a file without a path is left out.
     */
    public static boolean requestUploadSignsWithPosition(List<UploadFile> files, String position) {
        if (files == null || files.isEmpty()) return false;
        JSONArray array = new JSONArray();
        try {
            for (UploadFile file : files) {
                // An absent optional file (canBeNull, such as the photo zip) has no path: nothing to sign.
                if (EmptyCheckUtil.isBlankText(file.path)) continue;
                file.md5 = Md5Util.fileMd5(file.localPath());
                file.length = new File(file.localPath()).length();
                JSONObject json = new JSONObject();
                json.put("path", file.path);
                json.put("md5", file.md5);
                json.put("length", file.length);
                json.put("gzip", file.gzip);
                json.put("type", file.type == null ? null : file.type.name());
                array.put(json);
            }
            JSONObject body = new JSONObject();
            body.put("files", array);
            body.put("position", position);
            JSONObject data = dataOf(postJson(uploadSignsUrl, body));
            JSONArray signs = data == null ? null : data.optJSONArray("signs");
            if (signs == null) return false;
            Map<String, JSONObject> byPath = new HashMap<>();
            for (int i = 0; i < signs.length(); i++) {
                JSONObject sign = signs.getJSONObject(i);
                byPath.put(sign.optString("path"), sign);
            }
            for (UploadFile file : files) {
                if (EmptyCheckUtil.isBlankText(file.path)) continue;
                JSONObject sign = byPath.get(file.path);
                if (sign == null || EmptyCheckUtil.isBlankText(JsonFieldUtils.getString(sign, "sign"))) {
                    return false;
                }
                file.sign = JsonFieldUtils.getString(sign, "sign");
                String terminal = JsonFieldUtils.getString(sign, "terminal");
                if (terminal != null) {
                    file.terminal = UploadFile.TERMINAL.valueOf(terminal);
                }
            }
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean requestUploadSigns(List<UploadFile> files) {
        return requestUploadSignsWithPosition(files, null);
    }

    public static boolean requestUploadSignWithPosition(UploadFile file, String position) {
        List<UploadFile> files = new ArrayList<>();
        files.add(file);
        return requestUploadSignsWithPosition(files, position);
    }

    public static boolean requestUploadSign(UploadFile file) {
        return requestUploadSignWithPosition(file, null);
    }
}
