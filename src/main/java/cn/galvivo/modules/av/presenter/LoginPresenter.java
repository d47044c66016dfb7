/*
 * Signs the app into the Tencent iLive/IM service, either as the app's logged-in account or as a
 * visitor with a given id and sig. Both login overloads first compare the IM session's current
 * user with the wanted id and log out a session that belongs to someone else. They then fetch a
 * signature from LiveApi on a background AsyncTask and log in with it once the task finishes.
 * Success fills the shared MySelfInfo singleton with id and sig and reports onReady to the
 * optional LiveEventListener, while failures report onResult with a message. The account path also
 * copies name, icon and gender from the local User into the IM self profile.
 */
package cn.galvivo.modules.av.presenter;

import android.content.Context;
import android.os.AsyncTask;

import cn.galvivo.base.Base;
import cn.galvivo.modules.av.callback.LiveEventListener;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.LiveApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;

import com.tencent.TIMCallBack;
import com.tencent.TIMFriendGenderType;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMManager;
import com.tencent.TIMUserProfile;
import com.tencent.TIMValueCallBack;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveLoginManager;

public class LoginPresenter extends Base {
    /**
     * Used only to open the login/register screen when no app account is logged in.
     */
    private Context context;
    /**
     * Optional: every callback to it is null-checked, so a presenter built with the one-argument
     * constructor logs in without reporting anything.
     */
    private LiveEventListener listener;

    public LoginPresenter(Context context) {
        this.context = context;
    }

    public LoginPresenter(Context context, LiveEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void login() {
        if (ServerApi.isLoggedIn()) {
            String selflyId = TIMManager.getInstance().getLoginUser();
            // A new IM login is needed when no IM user is signed in, when the IM id differs from
            // the account id written in decimal (for example IM user "42" while the account id is
            // 43), or when MySelfInfo has no id. Otherwise the existing session is reused and
            // onReady fires at once.
            if (selflyId == null || !selflyId.equals("" + ServerApi.getCurrentUserId()) || !EmptyCheckUtil.hasText(MySelfInfo.getInstance().getId())) {
                if (EmptyCheckUtil.hasText(selflyId)) {
                    // The old session is logged out first, and fetchSigAndLogin runs whether
                    // logout succeeds or fails, so a failed logout never blocks the new login.
                    ILiveLoginManager.getInstance().iLiveLogout(new ILiveCallBack() {
                        @Override
                        public void onSuccess(Object data) { fetchSigAndLogin(); }

                        @Override
                        public void onError(String module, int errCode, String errMsg) { fetchSigAndLogin();}
                    });
                } else {
                    fetchSigAndLogin();
                }
            } else {
                if (listener != null) listener.onReady();
            }
        } else {
            // With no app account, the login/register screen is opened and onResult gets false
            // with an empty message instead of starting any IM work.
            RegisterAndLoginActivity.start10(context, true, false);
            if (listener != null) listener.onResult(false, "");
        }
    }

    private void fetchSigAndLogin() {
        // Runs on the thread-pool executor, so the sig request can run beside other AsyncTasks
        // instead of waiting on the default serial one. onPostExecute then handles the result on
        // the main thread.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                return requestSig();
            }

            @Override
            protected void onPostExecute(String sig) {
                handleSig(sig);
            }

            protected String requestSig(String... params) {
                // Passes null id and sig, whereas the visitor path passes its own pair. A null
                // return is treated as failure in handleSig.
                return LiveApi.getSign(null, null);
            }

            protected void handleSig(String sig) {
                if (sig != null) {
                    // Friendship storage and settings are set up just before the account's IM
                    // login. The visitor path skips both calls.
                    TIMManager.getInstance().enableFriendshipStorage(true);
                    TIMManager.getInstance().initFriendshipSettings(0xFF, null);
                    // The IM id comes from the current account id through
                    // ChatOpener.integerToString.
                    loginAndSync(ChatOpener.integerToString(ServerApi.getCurrentUserId()), sig);
                } else {
                    // A missing sig ends the attempt: onResult gets true plus a message, and no IM
                    // login is tried.
                    if (listener != null) listener.onResult(true, "获取sig失败");
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Logs in a visitor with a caller-supplied id and sig. Unlike login(), it checks only the IM
     * session's user and not MySelfInfo. If the session already belongs to id it reports onReady;
     * otherwise it logs out any other user, continuing on failure too, and fetches a visitor sig.
     */
    public void login(final String id, final String sig) {
        String loginId = TIMManager.getInstance().getLoginUser();
        if (loginId != null && loginId.equals(id)) {
            if (listener != null) listener.onReady();
        } else {
            if (EmptyCheckUtil.hasText(loginId)) {
                ILiveLoginManager.getInstance().iLiveLogout(new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) { fetchVisitorSigAndLogin(id, sig); }

                    @Override
                    public void onError(String module, int errCode, String errMsg) { fetchVisitorSigAndLogin(id, sig); }
                });
            } else {
                fetchVisitorSigAndLogin(id, sig);
            }
        }
    }

    /**
     * Same AsyncTask pattern as fetchSigAndLogin, but the id and sig are forwarded to
     * LiveApi.getSign. A returned sig goes straight to loginIm, with no friendship setup and no
     * profile sync.
     */
    private void fetchVisitorSigAndLogin(final String id, final String sig) {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                return requestSig();
            }

            @Override
            protected void onPostExecute(String visitorSig) {
                handleSig(visitorSig);
            }

            protected String requestSig(String... params) {
                return LiveApi.getSign(id, sig);
            }

            protected void handleSig(String visitorSig) {
                if (visitorSig != null) {
                    loginIm(id, visitorSig);
                } else {
                    if (listener != null) listener.onResult(true, "获取sig(visitor)失败");
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loginIm(final String visitorId, final String userSig) {
        ILiveLoginManager.getInstance().iLiveLogin(visitorId, userSig, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                // The status listener is registered only after a login that counts as successful.
                LiveSdkHelper.registerStatusListener();
                MySelfInfo.getInstance().setId(visitorId);
                MySelfInfo.getInstance().setUserSig(userSig);
                if (listener != null) listener.onReady();
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                // Error code 1003 is handled exactly like success: the listener is registered and
                // the id and sig are stored before onReady. Any other code reports onResult with
                // the code and message appended.
                if (errCode == 1003) {
                    LiveSdkHelper.registerStatusListener();
                    MySelfInfo.getInstance().setId(visitorId);
                    MySelfInfo.getInstance().setUserSig(userSig);
                    if (listener != null) listener.onReady();
                } else {
                    if (listener != null) listener.onResult(true, "登陆im失败" + errCode + " " + errMsg);
                }
            }
        });
    }

    /**
     * Logs in as the app account. On success it stores id and sig in MySelfInfo, copies name and
     * icon from the local User when one exists, registers the status listener and starts the
     * asynchronous profile sync. It reports onReady without waiting for that sync, so the profile
     * may still be stale when the listener runs.
     */
    public void loginAndSync(final String selfId, final String sig) {
        ILiveLoginManager.getInstance().iLiveLogin(selfId, sig, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                MySelfInfo.getInstance().setId(selfId);
                MySelfInfo.getInstance().setUserSig(sig);
                User user = ServerApi.getCurrentUser();
                if (user != null) {
                    MySelfInfo.getInstance().setNickName(user.getName());
                    MySelfInfo.getInstance().setAvatar(user.getIcon());
                }
                LiveSdkHelper.registerStatusListener();
                syncProfile();
                if (listener != null) listener.onReady();
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                // Code 1003 takes the same path as success, repeated step for step here, so a
                // change to one branch must be copied to the other.
                if (errCode == 1003) {
                    MySelfInfo.getInstance().setId(selfId);
                    MySelfInfo.getInstance().setUserSig(sig);
                    User user = ServerApi.getCurrentUser();
                    if (user != null) {
                        MySelfInfo.getInstance().setNickName(user.getName());
                        MySelfInfo.getInstance().setAvatar(user.getIcon());
                    }
                    LiveSdkHelper.registerStatusListener();
                    syncProfile();
                    if (listener != null) listener.onReady();
                } else {
                    if (listener != null) listener.onResult(true, "登陆im失败" + errCode + " " + errMsg);
                }
            }
        });
    }

    /**
     * Does nothing when there is no local User or it has no icon, so a user without an icon never
     * gets name or gender pushed either. Otherwise it reads the remote self profile and sends each
     * differing field as its own request, whose result is only logged.
     */
    private void syncProfile() {
        final User user = ServerApi.getCurrentUser();
        if (user != null && user.getIcon() != null) {
            TIMFriendshipManager.getInstance().getSelfProfile(new TIMValueCallBack() {
                @Override
                public void onSuccess(Object o) {
                    TIMUserProfile profile = (TIMUserProfile) o;
                    // The face URL is pushed when the remote one is blank or differs from the
                    // local icon.
                    if (EmptyCheckUtil.isBlankText(profile.getFaceUrl()) || !profile.getFaceUrl().equals(user.getIcon())) {
                        TIMFriendshipManager.getInstance().setFaceUrl(user.getIcon(), new TIMCallBack() {
                            @Override
                            public void onError(int i, String s) {
                                DebugLog.debug("上传头像失败");
                            }

                            @Override
                            public void onSuccess() {
                                DebugLog.debug("上传头像成功");
                            }
                        });
                    }
                    // The nickname is pushed under the same rule: remote blank or different from
                    // the local name.
                    if (EmptyCheckUtil.isBlankText(profile.getNickName()) || !profile.getNickName().equals(user.getName())) {
                        TIMFriendshipManager.getInstance().setNickName(user.getName(), new TIMCallBack() {
                            @Override
                            public void onError(int i, String s) {
                                DebugLog.debug("上传NickName失败");
                            }

                            @Override
                            public void onSuccess() {
                                DebugLog.debug("上传NickName成功");
                            }
                        });
                    }
                    if (EmptyCheckUtil.hasText(user.getGender())) {
                        TIMFriendGenderType gender = profile.getGender();
                        boolean update = false;
                        // The remote gender is replaced when it is Unknow or contradicts the local
                        // text. For example, remote Female with local "male" updates, while remote
                        // Male with local "male" does not. Only the exact strings "male" and
                        // "female" are compared.
                        if (gender.equals(TIMFriendGenderType.Unknow) || (gender.equals(TIMFriendGenderType.Female) && user.getGender().equals("male")) || (gender.equals(TIMFriendGenderType.Male) && user.getGender().equals("female"))) {
                            update = true;
                        }
                        if (update) {
                            // Only "male" maps to Male; any other local text is sent as Female,
                            // which can happen when the remote gender is Unknow.
                            TIMFriendshipManager.getInstance().setGender(user.getGender().equals("male") ? TIMFriendGenderType.Male : TIMFriendGenderType.Female, new TIMCallBack() {
                                @Override
                                public void onError(int i, String s) {
                                    DebugLog.debug("上传Gender失败");
                                }

                                @Override
                                public void onSuccess() {
                                    DebugLog.debug("上传Gender成功");
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(int code, String desc) {
                    // A failed profile read is only logged, because onReady has already been
                    // reported.
                    DebugLog.debug("getSelfProfile error " + code + " " + desc);
                }
            });
        }
    }
}
