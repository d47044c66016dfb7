package cn.galvivo.modules.login_register.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.BindPhoneSuccessEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.bean.eventbus.LoginSuccessNextAction;
import cn.galvivo.modules.login_register.format.PhoneFormatter;
import cn.galvivo.modules.login_register.phone.PhoneAccountApi;
import cn.galvivo.modules.main.callback.ResultListener;
import cn.galvivo.modules.main.callback.VisibilityListener;
import cn.galvivo.modules.main.model.bean.TempCurrentUser;
import cn.galvivo.modules.main.presenter.LoginPresenter;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.server.handler.film.QQLogin;
import cn.galvivo.server.handler.film.WeChatLoginHelper;
import cn.galvivo.server.handler.film.WeiboLoginHelper;
import cn.galvivo.ui.activity.PhoneCheckActivity;
import cn.galvivo.ui.activity.PhoneRegisterActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.service.socket.MessagePacket;
import cn.galvivo.util.service.socket.SocketService;

import com.tencent.tauth.Tencent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录注册页: a phone number with an SMS code (a number that has no account yet gets one), a phone
 * number with its password, or a WeChat/QQ/Weibo account. Any screen that needs a login opens it;
 * once logged in, the route it was given is opened, and the page that asked (lastPage) is told
 * with LoginSuccessNextAction to carry on with its action.
 */
public class RegisterAndLoginActivity extends BaseActivity implements View.OnClickListener,
        PhoneAccountApi.SmsCallback, PhoneAccountApi.UserCallback, VisibilityListener, ResultListener {

    public static final String EXTRA_NOTICE = "notice";
    public static final String EXTRA_ROUTE = "route";
    public static final String EXTRA_LAST_PAGE = "last_page";
    public static final String EXTRA_ACTION = "action";
    /**
     * The code sent to log in (or register) with; VerifyCodeActivity checks it.
     */
    public static final String CODE_TYPE_LOGIN = "login_v3";
    private static final int REQUEST_VERIFY_CODE = 4011;
    /**
     * Tag given to BindPhoneActivity by a third-party login whose account still needs a phone.
     */
    private static final String bindPhoneSource = "register_login";

    private EditTextWithDel phoneInput;
    private EditText passwordInput;
    private TextView nextButton;
    private TextView switchModeButton;
    private TextView forgetPasswordButton;
    private TextView phoneErrorTip;
    private boolean passwordMode;
    private boolean notice;
    private String route;
    private boolean newTask;
    private String lastPage;
    private String action;
    private boolean waitBindPhone;

    private PhoneAccountApi phoneAccountApi;
    private LoginPresenter presenter;
    private Dialog progressDialog;

    public static void start(Context context, boolean notice, boolean newTask) {
        start(context, notice, newTask, null, null, null);
    }

    /**
     * route: the route (JSON) opened after the login.
     */
    public static void start(Context context, boolean notice, boolean newTask, String route) {
        start(context, notice, newTask, route, null, null);
    }

    /**
     * lastPage and action come back in LoginSuccessNextAction, so the page that asked carries on.
     */
    public static void start(Context context, boolean notice, boolean newTask, String route, String lastPage, String action) {
        Intent intent = new Intent(context, RegisterAndLoginActivity.class);
        intent.putExtra(EXTRA_NOTICE, notice);
        intent.putExtra(EXTRA_ROUTE, route);
        intent.putExtra(EXTRA_LAST_PAGE, lastPage);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra("new_task", newTask);
        if (newTask || !(context instanceof Activity)) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    public static void start10(Context context, boolean notice, boolean newTask) {
        start(context, notice, newTask);
    }

    public static void startLogin(Context context, boolean notice, boolean newTask) {
        start(context, notice, newTask);
    }

    public static void startWithRoute(Context context, boolean notice, boolean newTask, String route) {
        start(context, notice, newTask, route);
    }

    public static void startWithNextAction(Context context, boolean notice, boolean newTask, String route, String lastPage, String action) {
        start(context, notice, newTask, route, lastPage, action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_and_login);
        notice = getIntent().getBooleanExtra(EXTRA_NOTICE, false);
        route = getIntent().getStringExtra(EXTRA_ROUTE);
        newTask = getIntent().getBooleanExtra("new_task", false);
        lastPage = getIntent().getStringExtra(EXTRA_LAST_PAGE);
        action = getIntent().getStringExtra(EXTRA_ACTION);

        phoneAccountApi = new PhoneAccountApi();
        phoneAccountApi.setSmsCallback(this);
        phoneAccountApi.setUserCallback(this);
        presenter = new LoginPresenter(this, this);
        EventBus.getDefault().register(this);

        phoneInput = (EditTextWithDel) findViewById(R.id.et_phone);
        passwordInput = (EditText) findViewById(R.id.et_password);
        nextButton = (TextView) findViewById(R.id.tv_next);
        switchModeButton = (TextView) findViewById(R.id.tv_switch_mode);
        forgetPasswordButton = (TextView) findViewById(R.id.tv_forget_password);
        phoneErrorTip = (TextView) findViewById(R.id.tv_phone_error_tip);
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.tv_login_weixin).setOnClickListener(this);
        findViewById(R.id.tv_login_qq).setOnClickListener(this);
        findViewById(R.id.tv_login_weibo).setOnClickListener(this);
        nextButton.setOnClickListener(this);
        switchModeButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString();
                phoneInput.setDrawable(phoneInput.length());
                // Kept in the 3-4-4 form; the second pass of this watcher sees it formatted.
                if (!PhoneFormatter.isFormatted(phone)) {
                    phoneInput.setText(PhoneFormatter.formatPhone(phone));
                    phoneInput.setSelection(phoneInput.length());
                    return;
                }
                phoneErrorTip.setVisibility(View.GONE);
                updateNextButton();
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        });
        setPasswordMode(false);
    }

    /**
     * The button is enabled with a full number (13 characters formatted) and, to log in with the
     * password, a password.
     */
    private void updateNextButton() {
        boolean ready = phoneInput.length() == 13 && (!passwordMode || passwordInput.length() > 0);
        nextButton.setEnabled(ready);
        nextButton.setBackgroundColor(ready ? 0xfff55a45 : 0xffffc7c0);
    }

    private void setPasswordMode(boolean passwordMode) {
        this.passwordMode = passwordMode;
        passwordInput.setVisibility(passwordMode ? View.VISIBLE : View.GONE);
        forgetPasswordButton.setVisibility(passwordMode ? View.VISIBLE : View.GONE);
        nextButton.setText(passwordMode ? "登录" : MyApplication.getResString(R.string.get_check_code));
        switchModeButton.setText(passwordMode ? "验证码登录" : "密码登录");
        updateNextButton();
    }

    private String getPhone() {
        return phoneInput.getText().toString().replace(" ", "");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close) {
            finish();
        } else if (id == R.id.tv_next) {
            if (passwordMode) {
                progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.is_login));
                phoneAccountApi.loginWithPassword(getPhone(), passwordInput.getText().toString());
            } else {
                progressDialog = AppUtil.showProgressDialog(this, "请求中");
                phoneAccountApi.sendVerifyCode(getPhone(), CODE_TYPE_LOGIN);
            }
        } else if (id == R.id.tv_switch_mode) {
            setPasswordMode(!passwordMode);
        } else if (id == R.id.tv_forget_password) {
            Intent intent = new Intent(this, PhoneCheckActivity.class);
            intent.putExtra("phone_number", getPhone());
            startActivity(intent);
        } else if (id == R.id.tv_register) {
            startActivity(new Intent(this, PhoneRegisterActivity.class));
        } else if (id == R.id.tv_login_weixin) {
            WeChatLoginHelper.getInstance().login(this, this);
        } else if (id == R.id.tv_login_qq) {
            QQLogin.getInstance().login(this, this);
        } else if (id == R.id.tv_login_weibo) {
            WeiboLoginHelper.getInstance().login(this, this);
        }
    }

    // region phone
    @Override
    public void onPhoneInvalid() {
        AppUtil.safeDismiss(progressDialog);
        phoneErrorTip.setVisibility(View.VISIBLE);
    }

    /**
     * The server answers the number the code went to, or its refusal code.
     */
    @Override
    public void onCodeSent(String response) {
        AppUtil.safeDismiss(progressDialog);
        if (EmptyCheckUtil.hasText(response) && !response.matches("\\d+")) {
            Intent intent = VerifyCodeActivity.intent(this, getPhone(), true, false, notice, null, false);
            startActivityForResult(intent, REQUEST_VERIFY_CODE);
        } else {
            ToastUtil.showToast(this, "获取验证码失败，请检查重试！");
        }
    }

    @Override
    public void onCodeVerified(String response) {
    }

    @Override
    public void onLogin(User user) {
        AppUtil.safeDismiss(progressDialog);
        if (user == null) {
            ToastUtil.showToast(this, "手机号或密码错误");
            return;
        }
        onLoginDone(this);
        finishWithNextAction();
    }

    @Override
    public void onRegister(User user) {
        onLogin(user);
    }
    // endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VERIFY_CODE) {
            if (resultCode == RESULT_OK) {
                finishWithNextAction();
            }
            return;
        }
        WeiboLoginHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, QQLogin.getInstance().getListener());
    }

    /**
     * What every login does once the user is stored: tells the pages and the socket, and logs the
     * user in to IM.
     */
    static void onLoginDone(Context context) {
        EventBus.getDefault().post(new LoginEvent("login"));
        Intent socket = new Intent(context, SocketService.class);
        JSONObject clientInfo = null;
        try {
            clientInfo = new JSONObject(ServerApi.getClientInfoJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socket.putExtra("msg", MessagePacket.buildRequest("login", clientInfo));
        context.startService(socket);
        new cn.galvivo.modules.av.presenter.LoginPresenter(context).login();
    }

    /**
     * Opens the route this screen was given and lets the page that asked carry on.
     */
    private void finishWithNextAction() {
        if (EmptyCheckUtil.hasText(lastPage) && EmptyCheckUtil.hasText(action)) {
            LoginSuccessNextAction next = new LoginSuccessNextAction("login");
            next.lastPage = lastPage;
            next.action = action;
            EventBus.getDefault().post(next);
        }
        if (EmptyCheckUtil.hasText(route)) {
            try {
                UnifyJumpHandler.INS.jump(this, new JSONObject(route), newTask);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    // region third party
    /**
     * QQ login result.
     */
    @Override
    public void onResult(String accessToken, String openId) {
        progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.is_login));
        presenter.loginWithQQ(accessToken, openId);
    }

    /**
     * WeChat login result.
     */
    @Override
    public void onResultDetail(String accessToken, String openId, String unionId) {
        progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.is_login));
        presenter.loginWithWeixin(accessToken, openId, unionId);
    }

    /**
     * Weibo login result.
     */
    @Override
    public void onResultFull(String openId, String nickName, String iconUrl, String gender) {
        progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.is_login));
        presenter.loginWithWeibo(openId, nickName, iconUrl, gender);
    }

    @Override
    public void onError(String error) {
        AppUtil.safeDismiss(progressDialog);
        ToastUtil.showToast(this, MyApplication.getResString(R.string.login_fail_));
    }

    @Override
    public void onFinish(String response) {
        AppUtil.safeDismiss(progressDialog);
    }

    /**
     * The presenter logged the third-party account in.
     */
    @Override
    public void hide() {
        AppUtil.safeDismiss(progressDialog);
        onLoginDone(this);
        finishWithNextAction();
    }

    /**
     * The presenter's login failed.
     */
    @Override
    public void show() {
        onError("");
    }

    /**
     * The account needs a phone first: it is stored once BindPhoneActivity reports the binding.
     * A registered user may skip the binding, so it is stored now.
     */
    @Override
    public void setEnabled(boolean isRegistered) {
        AppUtil.safeDismiss(progressDialog);
        if (isRegistered) {
            waitBindPhone = false;
            BindPhoneActivity.start(this, bindPhoneSource, false);
            saveTempUser();
        } else {
            waitBindPhone = true;
            BindPhoneActivity.start(this, bindPhoneSource, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bindPhoneEvent(BindPhoneSuccessEvent event) {
        if (bindPhoneSource.equals(event.getMsg()) && waitBindPhone) {
            saveTempUser();
        }
    }

    private void saveTempUser() {
        final User tempUser = TempCurrentUser.INS.getTempUser();
        if (tempUser == null) {
            return;
        }
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (EmptyCheckUtil.isBlankText(tempUser.getName())) {
                    tempUser.setIcon(TempCurrentUser.INS.getIconUrl());
                    tempUser.setName(TempCurrentUser.INS.getNickName());
                    ServerApi.updateUserInfo(tempUser);
                }
                tempUser.setOpenId(TempCurrentUser.INS.getOpenId());
                tempUser.setPlatform(TempCurrentUser.INS.getPlatForm());
                ServerApi.syncToken(tempUser.getAtk());
                UserDao.getInstance().createOrUpdate(tempUser);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hide();
            }
        }.execute();
    }
    // endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        QQLogin.instance = null;
        presenter.release();
        phoneAccountApi.setSmsCallback(null);
        phoneAccountApi.setUserCallback(null);
    }
}
