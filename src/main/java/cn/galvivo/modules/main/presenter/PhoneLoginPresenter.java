/*
 * Handles the phone number flows: requesting an SMS code, registering, checking a code and binding
 * an account. Each flow checks the phone (11 characters) and, where needed, the code (6
 * characters) before any network work, and reports invalid input through the view. ServerApi calls
 * run in AsyncTasks on the thread-pool executor; checkSmsCode goes through Retrofit. Every result
 * is passed back to the OverlayListener, which may be null.
 */
package cn.galvivo.modules.main.presenter;

import android.os.AsyncTask;

import cn.galvivo.base.Base;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.listener.ExtendedOverlayListener;
import cn.galvivo.ui.view.listener.OverlayListener;
import cn.galvivo.util.EmptyCheckUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneLoginPresenter extends Base {
    /**
     * Receives every UI callback, and each use checks it for null. The dialog callbacks in
     * verifyCode also require it to be an ExtendedOverlayListener.
     */
    private OverlayListener view;

    public PhoneLoginPresenter(OverlayListener view) {
        this.view = view;
    }

    /**
     * 手机获取验证码
     */
    public void sendSmsCode(final String phone, final String type) {
        // An invalid phone only triggers onInvalidPhone, and no request is sent.
        if (!isValidPhone(phone)) {
            if (view != null) {
                view.onInvalidPhone();
            }
            return;
        }
        // Running on the thread-pool executor lets several requests run in parallel. onPreExecute
        // and onPostExecute run on the main thread, doInBackground off it.
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (view != null) {
                    view.onSendCodeStart();
                }
            }

            @Override
            protected String doInBackground(String... paramss) {
                return ServerApi.requestPhoneCode(phone, type);
            }

            @Override
            protected void onPostExecute(final String result) {
                if (view != null) {
                    // Success means a non-empty result that is not the exact string "401001"; the
                    // raw result is passed along as well.
                    view.setFlag(result, EmptyCheckUtil.hasText(result) && !result.equals("401001"));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isValidPhone(String phone) {
        // Only presence and length are checked, so any 11 characters pass, digits or not.
        return EmptyCheckUtil.hasText(phone) && phone.length() == 11;
    }

    public boolean isValidCode(String code) {
        // As with the phone, any 6 characters pass.
        return EmptyCheckUtil.hasText(code) && code.length() == 6;
    }

    public void register(final String phone, final String code, final String seatKey, final boolean isNotice) {
        if (!isValidPhone(phone)) {
            if (view != null) {
                view.onInvalidPhone();
            }
            return;
        }
        // The phone is checked first, so an invalid phone gives onInvalidPhone even if the code is also
        // invalid.
        if (!isValidCode(code)) {
            if (view != null) {
                view.onInvalidCode();
            }
            return;
        }
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (view != null) {
                    view.onSubmitStart();
                }
            }

            @Override
            protected String doInBackground(String... paramss) {
                return ServerApi.verifyPhoneCode(phone, code, seatKey, isNotice);
            }

            @Override
            protected void onPostExecute(final String result) {
                if (view != null) {
                    // Success means a non-empty result that is not the literal message "手机号已注册";
                    // the result is passed to setState in every case.
                    view.setState(EmptyCheckUtil.hasText(result) && !result.equals("手机号已注册"), result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void verifyCode(String phone, String code, boolean isNoticed) {
        if (!isValidPhone(phone)) {
            if (view != null) {
                view.onInvalidPhone();
            }
            return;
        }
        if (!isValidCode(code)) {
            if (view != null) {
                view.onInvalidCode();
            }
            return;
        }
        // The overlay is dismissed before the request is sent, whatever the outcome.
        if (view instanceof ExtendedOverlayListener) {
            ((ExtendedOverlayListener) view).onDismiss();
        }
        Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi().checkSmsCode(phone, code);
        call.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                // A null body shows no dialog. Otherwise the dialog gets the state and the error
                // message, or "" when data is absent.
                BaseResponse<EmptyResponse> data = response.body();
                if (view instanceof ExtendedOverlayListener) {
                    if (null != data) {
                        ((ExtendedOverlayListener) view).showDialog(data.state, data.data != null ? data.data.error_msg : "");
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                // A network failure shows a dialog with state 0 and a null message.
                if (view instanceof ExtendedOverlayListener) {
                    ((ExtendedOverlayListener) view).showDialog(0, null);
                }
            }
        });
    }

    /**
     * Unlike register and verifyCode, login checks neither the phone nor the code before calling
     * the server. The returned integer state goes to showMessage with the type and the phone.
     */
    public void login(final String phone, final String code, final String seatKey, final String type, final String openid, final boolean flag, final boolean isNotice) {
        new AsyncTask<String, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (view != null) {
                    view.onReset();
                }
            }

            @Override
            protected Integer doInBackground(String... paramss) {
                return ServerApi.bindAccountWithAct(phone, code, seatKey, type, openid, flag, isNotice);
            }

            @Override
            protected void onPostExecute(final Integer state) {
                if (view != null) {
                    view.showMessage(state.intValue(), type, phone);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same as the full login, with flag set to false.
     */
    public void login(String phone, String code, String seatKey, String type, String openid, boolean isNotice) {
        this.login(phone, code, seatKey, type, openid, false, isNotice);
    }
}
