/*
 * Phone-verification screen built around PhoneLoginPresenter, which is constructed with this
 * activity: it sends an SMS code, checks the typed code, and, unless only verification was asked,
 * logs in with the WeChat openid and unionid from the Intent. On its first start it taps the
 * get-code button itself, unless only verification was asked; that tap opens the code input and
 * asks the presenter to send. The OverlayListener methods answer the presenter. A successful send
 * starts a 60-second lock on the get-code button. A registration result either finishes the screen
 * or moves on to login. A state-200 message reports the WeChat bind, posts BindWeiXinSuccessEvent
 * and finishes.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.eventbus.BindWeiXinSuccessEvent;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.main.presenter.PhoneLoginPresenter;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.ui.view.listener.OverlayListener;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.AuthCodeUtil;
import cn.galvivo.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class VerifyPhoneNumActivity extends BaseActivity implements View.OnClickListener, OverlayListener {

    private final String TAG = VerifyPhoneNumActivity.class.getSimpleName();
    /**
     * Guards the automatic send so it happens on the first onStart only, not again when the screen
     * comes back from the background.
     */
    private boolean firstStart = true;
    private TextView topInfoView;
    private EditTextWithDel verifyCodeEdit;
    private TextView getVerifyButton, confirmButton;
    private Dialog verifyProgressDialog;
    private Dialog bindProgressDialog;

    private Timer countdownTimer;
    private int countdownSeconds;    //倒计时(单位:秒)
    private PhoneLoginPresenter presenter;
    private String openId;   //绑定第三方账号时有效, 微信登录/注册
    private String unionId;
    private String channel;//当前渠道
    private boolean onlyVerifyPhone;//是否只是验证手机
    private boolean rebind;//是否需要换绑

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phonenum);

        openId = getIntent().getStringExtra("openid");
        // The extra key is "unined", matching what start() writes.
        unionId = getIntent().getStringExtra("unined");
        channel = getIntent().getStringExtra("channel");
        rebind = getIntent().getBooleanExtra("rebind", false);
        onlyVerifyPhone = getIntent().getBooleanExtra("onlyverifyphone", false);
        // initViews needs onlyVerifyPhone and channel to be read already, because it picks the top
        // text from them.
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate, so presenter exists by the time performClick reaches
        // onClick.
        if (firstStart) {
            firstStart = false;
            if(!onlyVerifyPhone){
                //一进来就自动获取验证码
                this.getVerifyButton.performClick();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        topInfoView = (TextView) findViewById(R.id.top_info);
        verifyCodeEdit = (EditTextWithDel) findViewById(R.id.edit_text_verify);
        getVerifyButton = (TextView) findViewById(R.id.get_verify);
        getVerifyButton.setOnClickListener(this);
        confirmButton = (TextView) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
        // 如果是验证手机 改一下提示信息
        if(onlyVerifyPhone && "phone".equals(channel)){
            topInfoView.setText("更换后，原手机号码将不能用于登录。若继续，请先验证手机号码。");
        }
        // After every edit, setDrawable gets the text length, and confirm's selected state follows
        // presenter.isValidCode on the trimmed input.
        verifyCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                verifyCodeEdit.setDrawable(s.length());
                if (presenter.isValidCode(getInputCode())) {
                    confirmButton.setSelected(true);
                } else {
                    confirmButton.setSelected(false);
                }
            }
        });
        // Created after the watcher is attached; the watcher calls presenter, so no text change
        // may happen before this line runs.
        presenter = new PhoneLoginPresenter(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so its posts stop updating views of a destroyed screen, and closes the
        // code input opened through AuthCodeUtil.
        stopCountdown();
        AuthCodeUtil.dismissAuthCode();
    }

    private void startCountdown() {
        // Starting at 61 with an immediate first tick shows 60 at once; the count reaches 0 about
        // 60 s later, when stopCountdown runs.
        countdownSeconds = 61;
        getVerifyButton.setSelected(true);
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        countdownSeconds--;
                        getVerifyButton.setText(MyApplication.getAppString(R.string.get_check_code) + "(" + countdownSeconds + "s)");
                        if (countdownSeconds == 0) {
                            stopCountdown();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Besides releasing the timer and the button lock, it resets the top text to bind_phone_info.
     * That replaces both the sent-code notice and the phone-channel hint set in initViews.
     */
    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        if (getVerifyButton != null) {
            getVerifyButton.setText(MyApplication.getAppString(R.string.get_check_code));
            getVerifyButton.setSelected(false);
        }

        if (topInfoView != null) {
            topInfoView.setText(MyApplication.getAppString(R.string.bind_phone_info));
        }
    }


    /**
     * Short form for the WeChat case: no channel, full login after verification, and no rebind.
     */
    public static void start(Context context, String openId, String unionIdu) {
        start(context, openId, unionIdu, null, false, false);
    }

    // 跳转验证手机
    public static void start(Context context, String openId,
                             String unionIdu, String channel,
                             boolean onlyVerifyPhone, boolean rebind) {
        Intent intent = new Intent(context, VerifyPhoneNumActivity.class);
        intent.putExtra("openid", openId);
        intent.putExtra("unined", unionIdu);
        intent.putExtra("onlyverifyphone", onlyVerifyPhone);
        intent.putExtra("channel", channel);
        intent.putExtra("rebind", rebind);
        context.startActivity(intent);
    }

    private String getInputCode() {
        String number = verifyCodeEdit.getText().toString();
        return number.trim();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_verify:
                // Selected means a countdown is running, so taps during it do nothing.
                if (!getVerifyButton.isSelected()) {
                    AuthCodeUtil.showAuthCodeInput(this, verifyCodeEdit, 6);
                    presenter.sendSmsCode("18600000000", "verify");

                }
                break;
            case R.id.confirm:
                // Confirm has no guard of its own here; the trimmed text is handed to
                // presenter.register as typed.
                presenter.register("18600000000", getInputCode(), "verify",false);
                break;
        }
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onInvalidPhone() {
        ToastUtil.showToast(this, MyApplication.getAppString(R.string.input_number_error));
    }

    @Override
    public void onSendCodeStart() {
        verifyProgressDialog = AppUtil.showProgressDialog(this, MyApplication.getAppString(R.string.submit));
    }

    @Override
    public void setFlag(String phonenum, boolean isSuccess) {
        AppUtil.safeDismiss(verifyProgressDialog);
        if (isSuccess) {
            topInfoView.setText(MyApplication.getAppString(R.string.send_verify_success) + phonenum);
            startCountdown();
        }
    }

    @Override
    public void onInvalidCode() {
        ToastUtil.showToast(this, MyApplication.getAppString(R.string.input_verify_error));
    }

    /**
     * Opens the bind progress dialog, which showMessage and the
     * failed branch of setState close.
     */
    @Override
    public void onSubmitStart() {
        bindProgressDialog = AppUtil.showProgressDialog(this, MyApplication.getAppString(R.string.submit));
    }

    @Override
    public void setState(boolean isRegister, String phonenum) {
        // A registration with a non-empty phone number either ends verification here or continues
        // to login; any other result only closes the bind progress dialog.
        if(isRegister && !TextUtils.isEmpty(phonenum)){
            if(onlyVerifyPhone){
                // Only the phone channel goes on to BindPhoneActivity; other channels just finish.
                if("phone".equals(channel)){
                    BindPhoneActivity.start(this, "verifyphonenum", false, false);
                }
                finish();
            }else{
                // 进行第三方账号登录
                presenter.login(openId,"weixin", unionId, phonenum, "very_phone",rebind,false);
            }
        }else {
            AppUtil.safeDismiss(bindProgressDialog);
        }
    }

    @Override
    public void showMessage(int state, String error, String errorCode) {
        // The progress dialog is closed for every state. Only 200 reports the bind under both
        // event ids with the bind_success ordinal and the enum size, notifies subscribers through
        // EventBus and finishes.
        AppUtil.safeDismiss(bindProgressDialog);
        if(state == 200){
            ColorvEvent.report(102000, ColorvEvent.EVENT_BIND_WX.values().length, ColorvEvent.EVENT_BIND_WX.bind_success.ordinal());
            ColorvEvent.report(102200, ColorvEvent.EVENT_BIND_WX.values().length, ColorvEvent.EVENT_BIND_WX.bind_success.ordinal());
            EventBus.getDefault().post(new BindWeiXinSuccessEvent(""));
            finish();
        }
    }
}
