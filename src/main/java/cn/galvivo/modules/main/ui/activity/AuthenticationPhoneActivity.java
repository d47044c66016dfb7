/*
 * Binds a phone number as the first step of real-name verification: the user requests an SMS code,
 * types it in and confirms, and the activity hands the phone and code to PhoneLoginPresenter, then
 * reacts to its ExtendedOverlayListener callbacks. A successful send starts a 60-second resend
 * countdown. The countdown is driven by a Timer whose ticks are posted to the main thread. A 200
 * in showDialog moves on to register, and a successful setState moves on to login. A 200 in
 * showMessage reports the bind, posts AuthenticationPhoneSuccessEvent and opens
 * AuthenticationIDCardActivity. Progress dialogs are kept in fields so that later callbacks can
 * close them.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.AuthenticationPhoneSuccessEvent;
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.main.presenter.PhoneLoginPresenter;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.ui.view.listener.ExtendedOverlayListener;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.AuthCodeUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class AuthenticationPhoneActivity extends BaseActivity implements View.OnClickListener, ExtendedOverlayListener {

    private TextView confirmButton;
    private Dialog submitDialog, sendingDialog;

    // 验证码倒计时
    private Timer countdownTimer;
    /**
     * Seconds left before another code may be requested; only changed on the main thread by the
     * countdown ticks.
     */
    private int countdown;
    /**
     * Kept so that an earlier force-binding prompt can be dismissed before a new one is built.
     */
    private MessageDialog tipDialog;

    private TextView getVerifyButton, topInfo;
    private EditTextWithDel phoneEdit, verifyEdit;

    private PhoneLoginPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_authentication_phone);
        topInfo = (TextView) findViewById(R.id.top_info);
        ImageView one = (ImageView) findViewById(R.id.one);
        ImageView two = (ImageView) findViewById(R.id.two);
        Rect rect = MyApplication.getScreenRect();
        // The margin is 14% of the screen width, truncated: on a 1080-pixel-wide screen that is
        // 151 (151.2 cut down). It becomes the left margin of one and the right margin of two, so
        // they sit symmetrically.
        int leftMargin = (int) (rect.width() * 0.14);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) one.getLayoutParams();
        lp.leftMargin = leftMargin;
        lp = (RelativeLayout.LayoutParams) two.getLayoutParams();
        lp.rightMargin = leftMargin;
        phoneEdit = (EditTextWithDel) findViewById(R.id.edit_text_phone);
        phoneEdit.addClearWatcher();
        getVerifyButton = (TextView) findViewById(R.id.get_verify);
        getVerifyButton.setOnClickListener(this);
        verifyEdit = (EditTextWithDel) findViewById(R.id.edit_text_verify);
        confirmButton = (TextView) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
        // Created here so that it exists before the code watcher below can fire.
        presenter = new PhoneLoginPresenter(this);

        verifyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs only on edits to the code field; the phone is re-read each time.
                // Confirm is highlighted only when both values pass the presenter's checks.
                // Selection changes only the look here: onClick still calls verifyCode whatever
                // this state is.
                verifyEdit.setDrawable(s.length());
                String phone = getPhone();
                String authCode = getVerifyCode();
                if (presenter.isValidPhone(phone) && presenter.isValidCode(authCode)){
                    confirmButton.setSelected(true);
                } else {
                    confirmButton.setSelected(false);
                }
            }
        });
    }

    /**
     * Builds an explicit intent with no extras and leaves how it is launched to
     * PushHelper.openInNewTask.
     */
    public static void start(Context context) {
        final Intent intent = new Intent(context, AuthenticationPhoneActivity.class);
        PushHelper.openInNewTask(context, intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_verify:
                // A selected button means the countdown is running, so taps are ignored until
                // stopCountdown clears the selection. The "force_binding" string sent here is the
                // same one later passed to register.
                if (!getVerifyButton.isSelected()) {
                    AuthCodeUtil.showAuthCodeInput(this, verifyEdit, 6);
                    String phone = getPhone();
                    presenter.sendSmsCode(phone,"force_binding");
                }
                break;
            case R.id.confirm:
                String phone = getPhone();
                String authCode = getVerifyCode();

                // The last argument is the flag BindPhoneActivity fills from its newuser extra; on
                // this screen it is always false.
                presenter.verifyCode(phone,authCode, false);
                break;
            default:

        }

    }

    private String getPhone() {
        return phoneEdit.getText().toString().trim();
    }

    private String getVerifyCode() {
        return verifyEdit.getText().toString().trim();
    }


    @Override
    public void onSendCodeStart() {//开始发送短信验证码
        // Kept in sendingDialog so that setFlag can close it.
        sendingDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));
    }

    @Override
    public void setFlag(String phone, boolean isSuccess) {
        // Closes the onSendCodeStart dialog whether or not sending worked. The countdown and keyboard
        // follow only on success.
        AppUtil.safeDismiss(sendingDialog);
        if(isSuccess){
            String info = MyApplication.getResString(R.string.send_verify_success);
            // The phone is appended directly after the success text, with no separator added.
            topInfo.setText(info+phone);
            startCountdown();
            AppUtil.showKeyBoard(verifyEdit);
        }

    }

    @Override
    public void onInvalidCode() {
        ToastUtil.showToast(AuthenticationPhoneActivity.this, MyApplication.getResString(R.string.input_verify_error));
    }

    @Override
    public void onSubmitStart() {
        // Stored in submitDialog, which setState on failure, showMessage and showDialog each
        // dismiss.
        submitDialog = AppUtil.showProgressDialog(AuthenticationPhoneActivity.this, MyApplication.getResString(R.string.submit));
    }

    @Override
    public void setState(boolean isSuccess, String session) {
        // On success the session from the presenter goes to login with the literal
        // "authentication_phone" and null in the third slot. The submit dialog stays open until
        // showMessage closes it.
        if (isSuccess) {
            String phone = getPhone();
            presenter.login(phone, "phone", null, session, "authentication_phone", false);
        } else {
            AppUtil.safeDismiss(submitDialog);
        }
    }

    @Override
    public void onInvalidPhone() {
        ToastUtil.showToast(AuthenticationPhoneActivity.this,MyApplication.getResString(R.string.input_number_error));
    }

    @Override
    public void showMessage(int code, String res, String fans) {
        AppUtil.safeDismiss(submitDialog);
        // Any code other than 200 only closes the dialog and leaves the user on this screen.
        if (code == 200) {
            // Reports with the number of EVENT_BIND_PHONE constants and the index of bind_success.
            ColorvEvent.report(102100,ColorvEvent.EVENT_BIND_PHONE.values().length,ColorvEvent.EVENT_BIND_PHONE.bind_success.ordinal());
            EventBus.getDefault().post(new AuthenticationPhoneSuccessEvent(""));
            //跳转
            AuthenticationIDCardActivity.start(this);
            // Finishing after starting the next activity takes this step off the back stack.
            finish();
        }
    }

    private void startCountdown() {
        // The counter starts at 61 because the first tick runs at once and decrements before the
        // button is updated. The button then reads 60s, then 59s, and so on; on the 61st tick,
        // about 60 seconds later, it reaches 0 and stopCountdown resets it.
        countdown = 61;
        getVerifyButton.setSelected(true);
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own thread, so each tick is posted to the main handler;
                // the view and the counter are then only touched on the main thread.
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        countdown--;
                        getVerifyButton.setText(MyApplication.getResString(R.string.get_check_code) + "(" + countdown + "s)");
                        if (countdown == 0) {
                            stopCountdown();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    private void stopCountdown() {
        // The null checks let this run both when the countdown ends and from onDestroy, even if no
        // countdown was ever started.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (getVerifyButton != null) {
            getVerifyButton.setText(MyApplication.getResString(R.string.get_check_code));
            getVerifyButton.setSelected(false);
        }

        if (topInfo != null){
            // Restores the screen's default prompt in place of the sent-to message set in setFlag.
            topInfo.setText("实名认证前，请先绑定手机号");
        }

    }

    @Override
    protected void onDestroy() {
        // Cancels the timer before teardown; otherwise its thread keeps posting ticks that update
        // this activity's views after it is destroyed.
        stopCountdown();
        super.onDestroy();
        AuthCodeUtil.dismissAuthCode();
    }

    @Override
    public void onDismiss() {
        // Reopens a submit progress dialog and stores it in submitDialog, so the next closing
        // callback dismisses this one.
        submitDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));
    }

    @Override
    public void showDialog(int code, String message) {
        AppUtil.safeDismiss(submitDialog);
        // 200 proceeds to register, 403 shows the server's message, and 401001 asks the user
        // before registering. Any other code only closes the dialog.
        if (code == 200) {
            //下一步
            presenter.register(getPhone(), getVerifyCode(), "force_binding", false);
        } else if (code == 403) {
            ToastUtil.showToast(this, message);
        } else if (code == 401001) {
            showForceBindingDialog(message);
        }
    }

    private void showForceBindingDialog(String message) {
        // Closes any earlier prompt so that only one is on screen.
        AppUtil.safeDismiss(tipDialog);
        tipDialog = new MessageDialog(this);
        tipDialog.setTitleText(MyApplication.getResString(R.string.tip));
        tipDialog.setLeftText(MyApplication.getResString(R.string.cancel));
        tipDialog.setRightText(MyApplication.getResString(R.string.keep_on));
        tipDialog.setContentText(message);
        tipDialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                // Continue repeats the same register call as the 200 path. Cancel does nothing and
                // leaves the entered phone and code in place.
                presenter.register(getPhone(), getVerifyCode(), "force_binding", false);
            }

            @Override
            public void onNegative() {
            }
        });
        // The dialog is not cancelable, so the user must pick one of the two buttons to close it.
        tipDialog.setCancelable(false);
        tipDialog.show();
    }

    @Override
    public void onReset() {

    }
}
