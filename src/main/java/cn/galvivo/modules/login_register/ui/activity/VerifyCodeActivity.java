package cn.galvivo.modules.login_register.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.login_register.model.BindSuccessEvent;
import cn.galvivo.modules.login_register.phone.PhoneAccountApi;
import cn.galvivo.modules.login_register.ui.view.VerifyPhoneCodeView;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the four-digit SMS code sent to the phone, then logs in with it (an unknown number gets an
 * account) or binds the number to the account being registered.
 */
public class VerifyCodeActivity extends BaseActivity implements View.OnClickListener,
        PhoneAccountApi.SmsCallback, PhoneAccountApi.CodeCallback, PhoneAccountApi.UserCallback,
        PhoneAccountApi.BindCallback, VerifyPhoneCodeView.InputCompleteListener {

    private static final String CODE_TYPE_BIND = "binding_v3";

    private String phone;
    private boolean isLogin;
    private boolean isBind;
    private boolean notice;
    private String route;
    private PhoneAccountApi phoneAccountApi;
    private VerifyPhoneCodeView codeView;
    private TextView resendButton;
    private CountDownTimer countDownTimer;
    private Dialog progressDialog;
    private String token;

    /**
     * isLogin: log in with the code; isBind: bind the phone; notice goes to the code check;
     * route is opened after a login; sendCode: no code was sent yet, so this screen sends one.
     */
    public static void start(Context context, String phone, boolean isLogin, boolean isBind, boolean notice,
                             String route, boolean sendCode) {
        Intent intent = intent(context, phone, isLogin, isBind, notice, route, sendCode);
        if (context instanceof Activity) {
            context.startActivity(intent);
        } else {
            PushHelper.openInNewTask(context, intent);
        }
    }

    static Intent intent(Context context, String phone, boolean isLogin, boolean isBind, boolean notice,
                         String route, boolean sendCode) {
        Intent intent = new Intent(context, VerifyCodeActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("is_login", isLogin);
        intent.putExtra("is_bind", isBind);
        intent.putExtra("notice", notice);
        intent.putExtra("route", route);
        intent.putExtra("send_code", sendCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);
        phone = getIntent().getStringExtra("phone");
        isLogin = getIntent().getBooleanExtra("is_login", false);
        isBind = getIntent().getBooleanExtra("is_bind", false);
        notice = getIntent().getBooleanExtra("notice", false);
        route = getIntent().getStringExtra("route");

        phoneAccountApi = new PhoneAccountApi();
        phoneAccountApi.setSmsCallback(this);
        phoneAccountApi.setCodeCallback(this);
        phoneAccountApi.setUserCallback(this);
        phoneAccountApi.setBindCallback(this);

        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_phone)).setText("验证码已发送至 " + phone);
        codeView = (VerifyPhoneCodeView) findViewById(R.id.verify_code_view);
        codeView.setInputCompleteListener(this);
        resendButton = (TextView) findViewById(R.id.tv_resend);
        resendButton.setOnClickListener(this);

        if (getIntent().getBooleanExtra("send_code", false)) {
            sendCode();
        } else {
            startCountDown();
        }
    }

    private String codeType() {
        return isBind ? CODE_TYPE_BIND : RegisterAndLoginActivity.CODE_TYPE_LOGIN;
    }

    private void sendCode() {
        phoneAccountApi.sendVerifyCode(phone, codeType());
        startCountDown();
    }

    /**
     * The code can be asked for again after 60 s.
     */
    private void startCountDown() {
        resendButton.setEnabled(false);
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                resendButton.setText("重新获取验证码(" + (millisUntilFinished / 1000 + 1) + "s)");
            }

            @Override
            public void onFinish() {
                resendButton.setEnabled(true);
                resendButton.setText(MyApplication.getResString(R.string.again_get_check_code));
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v == resendButton) {
            sendCode();
        }
    }

    @Override
    public void onInputComplete() {
        String code = codeView.getEditContent();
        progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(isBind ? R.string.load_data : R.string.is_login));
        phoneAccountApi.loginWithCode(phone, code.substring(0, 4), codeType(), notice);
    }

    @Override
    public void onInputIncomplete() {
    }

    @Override
    public void onCodeInvalid() {
        AppUtil.safeDismiss(progressDialog);
        ToastUtil.showToast(this, MyApplication.getResString(R.string.check_code_null));
    }

    /**
     * The check answers a token for the phone, or none when the code is wrong.
     */
    @Override
    public void onCodeLogin(String response) {
        if (EmptyCheckUtil.isBlankText(response)) {
            AppUtil.safeDismiss(progressDialog);
            ToastUtil.showToast(this, "验证码错误");
            return;
        }
        token = response;
        if (isBind) {
            phoneAccountApi.bindAccount(phone, "phone", null, token, "verifycode", false, notice);
        } else {
            phoneAccountApi.register(phone, token);
        }
    }

    @Override
    public void onLogin(User user) {
        onRegister(user);
    }

    @Override
    public void onRegister(User user) {
        AppUtil.safeDismiss(progressDialog);
        if (user == null) {
            ToastUtil.showToast(this, "验证码错误");
            codeView.editText.setText("");
            return;
        }
        RegisterAndLoginActivity.onLoginDone(this);
        if (EmptyCheckUtil.hasText(route)) {
            try {
                UnifyJumpHandler.INS.jump(this, new JSONObject(route), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBindResult(int code) {
        AppUtil.safeDismiss(progressDialog);
        if (code == 200) {
            EventBus.getDefault().post(new BindSuccessEvent(""));
            setResult(RESULT_OK);
            finish();
        } else {
            ToastUtil.showToast(this, "验证码错误");
            codeView.editText.setText("");
        }
    }

    @Override
    public void onCodeSent(String response) {
        if (EmptyCheckUtil.isBlankText(response) || response.matches("\\d+")) {
            ToastUtil.showToast(this, "获取验证码失败，请检查重试！");
        }
    }

    @Override
    public void onCodeVerified(String response) {
    }

    @Override
    public void onPhoneInvalid() {
        ToastUtil.showToast(this, MyApplication.getResString(R.string.input_number_error));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) countDownTimer.cancel();
        phoneAccountApi.setSmsCallback(null);
        phoneAccountApi.setCodeCallback(null);
        phoneAccountApi.setUserCallback(null);
        phoneAccountApi.setBindCallback(null);
    }
}
