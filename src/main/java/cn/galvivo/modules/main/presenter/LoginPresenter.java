/*
 * Turns a successful QQ, WeChat or Weibo sign-in into a logged-in app user. Each login method runs
 * an AsyncTask whose background step fetches or receives the profile, derives a gender string,
 * asks ServerApi.loginBySocial for the account and hands it to saveLoginUser. The integer that
 * step returns is mapped onto the VisibilityListener in onPostExecute on the main thread.
 * saveLoginUser either parks the account in the TempCurrentUser singleton when a phone number must
 * be bound, or completes the profile, syncs the token and stores the user through UserDao. Calling
 * release detaches the view so that late task results are dropped.
 */
package cn.galvivo.modules.main.presenter;

import android.content.Context;
import android.os.AsyncTask;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.callback.VisibilityListener;
import cn.galvivo.modules.main.model.bean.TempCurrentUser;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.server.handler.film.QQLogin;
import cn.galvivo.server.handler.film.WeChatLoginHelper;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.HttpUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenter extends Base{
    private VisibilityListener view;
    /**
     * Optional, and set through setLoginListener; release does not clear it. It is called from
     * doInBackground, so callbacks arrive on the worker thread and before the server login is
     * attempted.
     */
    private LoginResultListener loginListener;
    private Context context;

    public interface LoginResultListener {
        void onUserInfoLoaded(String nickname, String avatarUrl);
    }

    public LoginPresenter(VisibilityListener view, Context context) {
        this.view = view;
        this.context = context;
    }

    /**
     * QQ登录成功，获取用户信息
     */
    public void loginWithQQ(final String accessToken, final String openId) {
        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                // These values come from execute(accessToken, openId) below and shadow the
                // method's final parameters of the same names.
                String accessToken = params[0];
                String openId = params[1];
                // 1.获取用户信息
                String response = QQLogin.getInstance().fetchUserInfo(accessToken, openId);
                // Stays -1 on an empty response, a non-zero ret, a JSON error or a null server
                // user; otherwise saveLoginUser sets it to 1 or 3.
                int result = -1; // 失败
                if (EmptyCheckUtil.hasText(response)) {
                    // 解析昵称、头像
                    try {
                        JSONObject info = new JSONObject(response);
                        // A non-zero ret leaves the result at -1. A missing ret or nickname, or
                        // having neither avatar key, throws JSONException, which is caught below
                        // with the same outcome.
                        if (info.getInt("ret") == 0) {
                            String nickName = info.getString("nickname");
                            String figureurl;
                            // figureurl_qq_2 is preferred when present, with figureurl_qq_1 as the
                            // fallback.
                            if (info.has("figureurl_qq_2"))
                                figureurl = info.getString("figureurl_qq_2");
                            else
                                figureurl = info.getString("figureurl_qq_1");
                            if (loginListener != null)
                                loginListener.onUserInfoLoaded(nickName, figureurl);

                            // 创建或者获取用户信息
                            String gender = "";
                            if (info.has("gender"))
                                gender = info.getString("gender");
                            String socialType = "";
                            // The gender text is matched against the localized man and woman
                            // strings. Any other value, or none, leaves socialType empty, and the
                            // empty value is still sent to the server.
                            if (MyApplication.getResString(R.string.man).equals(gender))
                                socialType = "male";
                            else if (MyApplication.getResString(R.string.woman).equals(gender))
                                socialType = "female";
                            User user = ServerApi.loginBySocial(socialType,
                                    "qq", openId, null);
                            // A null user from the server leaves the result at -1, so nothing is
                            // saved.
                            if (user != null)
                                result = saveLoginUser(user, figureurl, openId, nickName, "qq");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // 1 hides the view, -1 shows it again, 2 disables it and 3 re-enables it. The null
                // check skips all of this once release has run.
                if (view != null) {
                    if (result == 1)
                        view.hide();
                    else if (result == -1)
                        view.show();
                    else if (result == 2)
                        view.setEnabled(false);
                    else if (result == 3)
                        view.setEnabled(true);
                }
            }
        }.execute(accessToken, openId);
    }

    /**
     * 微信登录，获取用户信息
     * @param accessToken   access_token
     * @param openId        openId
     * @param unionId       unionId
     */
    public void loginWithWeixin(final String accessToken, final String openId, final String unionId) {
        // execute() passes no parameters, so the background step reads the captured final
        // arguments instead of params.
        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                // 1.获取用户信息
                String response = WeChatLoginHelper.getInstance().getUserInfo(accessToken, openId);
                int result = -1; // 失败
                if (EmptyCheckUtil.hasText(response)) {
                    // 解析昵称、头像
                    try {
                        JSONObject info = new JSONObject(response);
                        // nickname and headimgurl are required; if either is missing,
                        // JSONException leaves the result at -1.
                        String nickName = info.getString("nickname");
                        String headimgurl = info.getString("headimgurl");
                        if (loginListener != null)
                            loginListener.onUserInfoLoaded(nickName, headimgurl);

                        // 创建或者获取用户信息
                        String socialType = "";
                        // sex 1 maps to male and 2 to female. Any other number, or no sex key,
                        // sends an empty socialType, and a non-numeric sex throws and fails the
                        // login.
                        if (info.has("sex")) {
                            Integer gender = info.getInt("sex");
                            if (1 == gender)
                                socialType = "male";
                            else if (2 == gender)
                                socialType = "female";
                        }
                        // Only the WeChat path passes a unionId; the QQ and Weibo paths pass null.
                        User user = ServerApi.loginBySocial(socialType, "weixin", openId, unionId);
                        if (user != null)
                            result = saveLoginUser(user, headimgurl, openId, nickName, "weixin");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (view != null) {
                    if (result == 1)
                        view.hide();
                    else if (result == -1)
                        view.show();
                    else if (result == 2)
                        view.setEnabled(false);
                    else if (result == 3)
                        view.setEnabled(true);
                }
            }
        }.execute();
    }

    public void loginWithWeibo(final String openId, final String nickName, final String iconUrl, final String gender) {
        new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                int result = -1; // 失败
                // Weibo supplies the profile itself, so there is no fetch, and gender goes to the
                // server unchanged.
                User user = ServerApi.loginBySocial(gender, "weibo", openId, null);
                if (user != null)
                    result = saveLoginUser(user, iconUrl, openId, nickName, "weibo");
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (view != null) {
                    if (result == 1)
                        view.hide();
                    else if (result == -1)
                        view.show();
                    else if (result == 2)
                        view.setEnabled(false);
                    else if (result == 3)
                        view.setEnabled(true);
                }
            }
        }.execute();
    }

    /**
     * 保存用户信息，需要绑定手机号时先暂存
     */
    private int saveLoginUser(User user, String iconUrl, String openId, String nickName, String platForm) {
        int result;
        // A user who must bind a phone is not stored yet. Icon and nickname are taken from the
        // social profile only when the server account has no name, so an existing name is kept.
        if (user.need_bind_phone) {
            // 保存用户icon、name
            if (EmptyCheckUtil.isBlankText(user.getName())) {
                // 头像
                TempCurrentUser.INS.setIconUrl(downloadUserIcon(iconUrl, openId));
                // 昵称
                TempCurrentUser.INS.setNickName(nickName);
            }
            TempCurrentUser.INS.setOpenId(openId);
            TempCurrentUser.INS.setPlatForm(platForm);
            // 用户保存
            TempCurrentUser.INS.setTempUser(user);
            // 3 makes onPostExecute re-enable the view instead of hiding it.
            result = 3;
        } else {
            // A nameless account gets the social avatar and nickname, and these are pushed with
            // updateUserInfo before the token is synced and the user is saved locally.
            if (EmptyCheckUtil.isBlankText(user.getName())) {
                // 头像
                user.setIcon(downloadUserIcon(iconUrl, openId));
                // 昵称
                user.setName(nickName);
                ServerApi.updateUserInfo(user);
            }
            // 用户保存
            user.setOpenId(openId);
            user.setPlatform(platForm);
            // 同步Token
            ServerApi.syncToken(user.getAtk());
            UserDao.getInstance().createOrUpdate(user);
            result = 1;
        }
        return result;
    }

    private String downloadUserIcon(String iconUrl, String openId) {
        String headimgFile;
        // Only values starting with http or HTTP, which includes https, are downloaded. Empty or
        // other values get the fixed default path.
        if (EmptyCheckUtil.hasText(iconUrl) && (iconUrl.startsWith("http") || iconUrl.startsWith("HTTP"))) {
            // openId must have at least four characters or substring throws. For example, openId
            // ABCD1234 gives users/ABCD/<uuid> under AppConfig.rootDir.
            String openIdPrefix = openId.substring(0, 4);
            String uuid = AppUtil.getUUID();
            headimgFile = "users/" + openIdPrefix + "/" + uuid;
            File head = new File(AppConfig.rootDir + headimgFile);
            File dir = head.getParentFile();
            dir.mkdirs();
            // The relative path is returned whether or not the download succeeded; only a
            // successful download is passed to CloudAdapter.writeFile.
            boolean ok = HttpUtil.INSTACE.download(iconUrl, head);
            if (ok)
                CloudAdapter.INSTANCE.writeFile(headimgFile);
        } else
            headimgFile = "users/default/logo.png";
        return headimgFile;
    }

    public void setLoginListener(LoginResultListener listener) {
        this.loginListener = listener;
    }

    /**
     * Only view and context are cleared. Running tasks still finish and save the user, but they
     * skip the UI update.
     */
    public void release() {
        view = null;
        context = null;
    }
}
