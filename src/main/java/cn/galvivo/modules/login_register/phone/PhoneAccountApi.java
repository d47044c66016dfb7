/*
 * Runs phone-account server calls off the main thread. Each public request starts an AsyncTask on
 * the shared thread pool: its doInBackground makes the blocking ServerApi call, and its
 * onPostExecute hands the result to one of four listener interfaces on the main thread. Listeners
 * are installed through setters and read only when a result arrives, so a result whose listener is
 * unset is dropped without error. Some calls validate input first and report a rejection
 * synchronously on the caller's thread, without starting a task.
 */
package cn.galvivo.modules.login_register.phone;

import android.os.AsyncTask;

import cn.galvivo.base.Base;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.EmptyCheckUtil;

public class PhoneAccountApi extends Base {

    /**
     * One listener per result kind; each stays null until its setter runs, and every delivery
     * checks for null.
     */
    private SmsCallback smsCallback;
    private CodeCallback codeCallback;
    private UserCallback userCallback;
    private BindCallback bindCallback;

    /**
     * Shared by the two SMS requests: sendVerifyCode reports to onCodeSent, verifyPhone to
     * onCodeVerified, and both use onPhoneInvalid when the number fails isPhoneValid.
     */
    public interface SmsCallback {
        void onCodeSent(String response);
        void onCodeVerified(String response);
        void onPhoneInvalid();
    }

    public interface CodeCallback {
        void onCodeInvalid();
        void onCodeLogin(String response);
    }

    public interface UserCallback {
        void onLogin(User user);
        void onRegister(User user);

    }

    public interface BindCallback {
        void onBindResult(int code);
    }

    /**
     * Rejects a number that is not exactly 11 characters before any network work, so callers must
     * pass it without spaces; the server's raw response string goes to onCodeSent unchanged.
     */
    public void sendVerifyCode(final String phone, final String type) {
        if (!isPhoneValid(phone)) {
            if (smsCallback != null) {
                smsCallback.onPhoneInvalid();
            }
            return;
        }
        // The task ignores its varargs, which are never supplied; phone and type come from the
        // captured final parameters. THREAD_POOL_EXECUTOR lets it run alongside other tasks
        // instead of queuing on AsyncTask's default serial executor.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                return doRequest(params);
            }

            @Override
            protected void onPostExecute(String response) {
                onRequestDone(response);
            }

            protected String doRequest(String[] params) {
                return ServerApi.requestPhoneCode(phone, type);
            }
            protected void onRequestDone(String response) {
                if (smsCallback != null) {
                    smsCallback.onCodeSent(response);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as sendVerifyCode, but the request also carries a token and the reply goes to
     * onCodeVerified.
     */
    public void verifyPhone(final String phone, final String type, final String token) {
        if (!isPhoneValid(phone)) {
            if (smsCallback != null) {
                smsCallback.onPhoneInvalid();
            }
            return;
        }
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                return doRequest(params);
            }

            @Override
            protected void onPostExecute(String response) {
                onRequestDone(response);
            }

            protected String doRequest(String[] params) {
                return ServerApi.requestPhoneCodeWithType(phone, type, token);
            }
            protected void onRequestDone(String response) {
                if (smsCallback != null) {
                    smsCallback.onCodeVerified(response);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks only the code (exactly 4 characters), not the phone; requestToken is forwarded to the
     * server call and the raw reply goes to onCodeLogin.
     */
    public void loginWithCode(final String phone, final String code, final String type,final boolean requestToken) {
        if (!isCodeValid(code)) {
            if (codeCallback != null) {
                codeCallback.onCodeInvalid();
            }
            return;
        }
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(String... params) {
                return doRequest(params);
            }

            @Override
            protected void onPostExecute(String response) {
                onRequestDone(response);
            }

            protected String doRequest(String[] params) {
                return ServerApi.verifyPhoneCode(phone, code, type,  requestToken);
            }

            protected void onRequestDone(String response) {
                if (codeCallback != null) {
                    codeCallback.onCodeLogin(response);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * No local validation: the User returned by the server call is passed as-is to onLogin.
     */
    public void loginWithPassword(final String phone, final String password) {
        new AsyncTask<String, Integer, User>() {

            @Override
            protected User doInBackground(String... params) {
                return doRequest(params);
            }

            @Override
            protected void onPostExecute(User user) {
                onUserResult(user);
            }

            protected User doRequest(String[] params) {
                return ServerApi.loginByPhonePassword(phone, password);
            }

            protected void onUserResult(User user) {
                if (userCallback != null) {
                    userCallback.onLogin(user);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Calls the phone-token login endpoint but reports through onRegister, so the listener can
     * tell this path apart from password login.
     */
    public void register(final String phone, final String token) {
        new AsyncTask<String, Integer, User>() {

            @Override
            protected User doInBackground(String... params) {
                return doRequest(params);
            }

            @Override
            protected void onPostExecute(User user) {
                onUserResult(user);
            }

            protected User doRequest(String[] params) {
                return ServerApi.loginByPhoneToken(phone, token);
            }

            protected void onUserResult(User user) {
                if (userCallback != null) {
                    userCallback.onRegister(user);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the seven given values in order to the bind call. The returned Integer is unboxed when
     * passed to onBindResult(int), so the server call has to yield a non-null value.
     */
    public void bindAccount(final String username, final String insureCredential, String nickname, String head, final String authType,
                            final boolean insureSetType,final  boolean showNotice) {
        new AsyncTask<String, Integer, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                return doRequest(params);
            }

            @Override
            protected void onPostExecute(Integer code) {
                onBindResult(code);
            }

            protected Integer doRequest(String[] params) {
                return ServerApi.bindAccountWithAct(username, insureCredential, nickname, head, authType, insureSetType,showNotice);
            }

            protected void onBindResult(Integer code) {
                if (bindCallback != null) {
                    bindCallback.onBindResult(code);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Null, empty and any length but 11 fail; characters are not checked, so the formatted "138
     * 1234 5678" (13 characters) fails while any 11 characters pass.
     */
    public boolean isPhoneValid(String phone) {
        return EmptyCheckUtil.hasText(phone) && phone.length() == 11;
    }

    /**
     * Exactly 4 characters after the empty check; the content itself is not inspected.
     */
    public boolean isCodeValid(String code) {
        return EmptyCheckUtil.hasText(code) && code.length() == 4;
    }

    /**
     * A listener set after a request starts still receives its result, since the field is read in
     * onPostExecute.
     */
    public void setSmsCallback(SmsCallback smsCallback) {
        this.smsCallback = smsCallback;
    }

    public void setCodeCallback(CodeCallback codeCallback) {
        this.codeCallback = codeCallback;
    }

    public void setUserCallback(UserCallback userCallback) {
        this.userCallback = userCallback;
    }

    public void setBindCallback(BindCallback bindCallback) {
        this.bindCallback = bindCallback;
    }
}
