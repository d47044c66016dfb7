/*
 * Binds a phone number to the account from whichever screen opened it. The caller passes a place
 * string plus new-user and rebind flags, which travel as intent extras into the presenter calls.
 * The user requests an SMS code, which starts a 60-second resend countdown on a Timer whose ticks
 * are posted to the main thread, and then confirms. PhoneLoginPresenter answers through the
 * ExtendedOverlayListener callbacks: a 200 in showDialog leads to register, and a successful
 * setState leads to login with the place and flags. A 200 in showMessage reports the bind, posts
 * BindPhoneSuccessEvent with the place and closes the screen.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.eventbus.BindPhoneSuccessEvent;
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

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener, ExtendedOverlayListener {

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
    /**
     * Supplied by the caller, passed to login and sent back in BindPhoneSuccessEvent.
     */
    public String place;
    /**
     * Forwarded to verifyCode, register and login; false when the extra is absent.
     */
    private boolean isNewUser;
    /**
     * Forwarded only to login; false when the extra is absent.
     */
    private boolean isRebind;
    /**
     * Extra keys shared by start and onCreate, so a key changed here changes on both sides.
     */
    private static String newUserExtra = "newuser";
    private static String rebindExtra = "rebind";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_bind_phone);

        place = getIntent().getStringExtra("place");
        isNewUser = getIntent().getBooleanExtra(newUserExtra,false);
        isRebind = getIntent().getBooleanExtra(rebindExtra,false);

        topInfo = (TextView) findViewById(R.id.top_info);
        phoneEdit = (EditTextWithDel) findViewById(R.id.edit_text_phone);
        phoneEdit.addClearWatcher();
        getVerifyButton = (TextView) findViewById(R.id.get_verify);
        getVerifyButton.setOnClickListener(this);
        verifyEdit = (EditTextWithDel) findViewById(R.id.edit_text_verify);
        confirmButton = (TextView) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);

        verifyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only edits to the code field re-check validity. When either check fails, the
                // button is disabled as well as unselected, and a disabled button receives no
                // clicks, so onClick cannot reach verifyCode until both checks pass.
                verifyEdit.setDrawable(s.length());
                String phone = getPhone();
                String authCode = getVerifyCode();
                if (presenter.isValidPhone(phone) && presenter.isValidCode(authCode)){
                    confirmButton.setSelected(true);
                    confirmButton.setEnabled(true);
                } else {
                    confirmButton.setSelected(false);
                    confirmButton.setEnabled(false);
                }
            }
        });
        // The watcher reads presenter only when text changes, so creating it after registering the
        // watcher still gives the first edit a presenter.
        presenter = new PhoneLoginPresenter(this);
    }

    public static void start(Context context, String place, boolean isNewUser) {
        // This form launches the screen as not a rebind.
        start(context,place,false,isNewUser);
    }

    public static void start(Context context, String place, boolean isRebind, boolean isNewUser) {
        final Intent intent = new Intent(context, BindPhoneActivity.class);
        intent.putExtra("place", place);
        intent.putExtra(newUserExtra, isNewUser);
        intent.putExtra(rebindExtra, isRebind);

        // The extras are stored under the same keys that onCreate reads.
        context.startActivity(intent);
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

                // Unlike the fixed false on the authentication screen, the last argument here
                // comes from the newuser extra.
                presenter.verifyCode(phone,authCode, isNewUser);
                break;
            default:

        }

    }

    private void startCountdown() {
        // The counter starts at 61 because the first tick runs at once and decrements before the
        // button is updated. The button reads 60s first, and on the 61st tick, about 60 seconds
        // later, it reaches 0 and stopCountdown resets it.
        countdown = 61;
        getVerifyButton.setSelected(true);
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own thread, so each tick is posted to the main handler,
                // keeping view and counter updates on the main thread.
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
            // Restores the default prompt in place of the sent-to message set in setFlag.
            topInfo.setText(MyApplication.getResString(R.string.bind_phone_info));
        }

    }

    /**
     * Assigned at the end of onCreate; every use runs later, from clicks, text changes or
     * presenter callbacks.
     */
    private PhoneLoginPresenter presenter;

    private String getPhone() {
        return phoneEdit.getText().toString().trim();
    }

    private String getVerifyCode() {
        return verifyEdit.getText().toString().trim();
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer before teardown; otherwise its thread keeps posting ticks that touch
        // this activity's views after it is destroyed.
        stopCountdown();
        super.onDestroy();
        AuthCodeUtil.dismissAuthCode();
    }


    @Override
    public void onInvalidPhone() {
        ToastUtil.showToast(BindPhoneActivity.this,MyApplication.getResString(R.string.input_number_error));
    }

    @Override
    public void onInvalidCode() {
        ToastUtil.showToast(BindPhoneActivity.this, MyApplication.getResString(R.string.input_verify_error));
    }

    @Override
    public void onSubmitStart() {
        // Stored in submitDialog, which setState on failure, showMessage and showDialog each
        // dismiss.
        submitDialog = AppUtil.showProgressDialog(BindPhoneActivity.this, MyApplication.getResString(R.string.submit));
    }

    @Override
    public void setState(boolean isSuccess, String session) {
        // On success, login gets the session plus place, isRebind and isNewUser, and the submit
        // dialog stays open until showMessage closes it. On failure the dialog is closed here.
        if (isSuccess) {
            String phone = getPhone();
            presenter.login(phone,"phone",null,session,place,isRebind,isNewUser);
        } else {
            AppUtil.safeDismiss(submitDialog);
        }
    }

    @Override
    public void onSendCodeStart() {//开始发送短信验证码
        // Kept in sendingDialog so that setFlag can close it.
        sendingDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));
    }

    @Override
    public void setFlag(String phone, boolean isSuccess) {
        // The sending dialog closes on both outcomes. Only success shows the sent-to text, starts
        // the countdown and raises the keyboard on the code field.
        AppUtil.safeDismiss(sendingDialog);
        if(isSuccess){
            //成功获取短信验证码
            String info = MyApplication.getResString(R.string.send_verify_success);
            topInfo.setText(info + phone);
            startCountdown();
            AppUtil.showKeyBoard(verifyEdit);
        }
    }

    @Override
    public void showMessage(int code, String res, String fans) {
        AppUtil.safeDismiss(submitDialog);
        // Two reports that differ only in their first argument, each with the count of
        // EVENT_BIND_PHONE constants and the index of bind_success. Any code other than 200 only
        // closes the dialog.
        if (code == 200) {
            ColorvEvent.report(101800,ColorvEvent.EVENT_BIND_PHONE.values().length,ColorvEvent.EVENT_BIND_PHONE.bind_success.ordinal());
            ColorvEvent.report(101900,ColorvEvent.EVENT_BIND_PHONE.values().length,ColorvEvent.EVENT_BIND_PHONE.bind_success.ordinal());
            // Posted before finish and carries the place this screen was opened with.
            EventBus.getDefault().post(new BindPhoneSuccessEvent(place));
            finish();

        }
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
        // 200 proceeds to register with the isNewUser flag, 403 shows the server's message, and
        // 401001 asks the user before registering. Any other code only closes the dialog.
        if (code == 200) {
            //下一步
            presenter.register(getPhone(), getVerifyCode(), "force_binding", isNewUser);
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
                // leaves the entered values in place.
                presenter.register(getPhone(), getVerifyCode(), "force_binding", isNewUser);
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
