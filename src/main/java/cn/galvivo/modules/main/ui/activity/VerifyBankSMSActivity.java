/*
 * Second step of a bank-card flow: the user types a four-digit SMS code, which goes with the phone
 * number from the launching Intent to checkBankSmsCode, and on state 200 the screen opens
 * WithdrawBonusActivity and finishes. A send button asks for a new code, through
 * sendBankPhoneSmsCode in bind mode or unbindBankCard otherwise. A 60-second countdown locks that
 * button and starts as soon as the screen opens. The countdown ticks on a java.util.Timer thread
 * but posts each tick to the main handler, so countdownSeconds and the button are only touched on
 * the UI thread. The button's selected flag is the lock the send handler checks.
 */
package cn.galvivo.modules.main.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.model.bean.BankPhoneVerifyInfo;
import cn.galvivo.modules.main.model.bean.UnbindBankCardResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import com.blankj.utilcode.util.KeyboardUtils;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.functions.Consumer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyBankSMSActivity extends BaseActivity {
    private TextView confirmButton;
    private EditText codeEdit;
    private TextView sendSmsButton;
    private TextView smsHintView;
    /**
     * Read from the "bind" extra, default false; it picks the send endpoint and the 0/1 flag
     * passed to checkBankSmsCode.
     */
    private boolean bindMode;
    /**
     * Text shown in the hint view above the code entry; it is null if the caller omits
     * "textPhoneDesc".
     */
    private String phoneDesc;
    private String phoneNumber;
    /**
     * Non-null only while a countdown runs; stopCountdown cancels it and sets it back to null.
     */
    private Timer countdownTimer;
    /**
     * Remaining seconds of the resend lock, changed only inside runnables posted to the main
     * thread.
     */
    private int countdownSeconds;

    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_bank_sms);

        confirmButton = (TextView) findViewById(R.id.tv_sure);
        codeEdit = (EditText) findViewById(R.id.et_sms);
        sendSmsButton = (TextView) findViewById(R.id.tv_send_sms);
        // All three extras are read once here, so callers must put "bind", "textPhoneDesc" and
        // "phoneNumber" on the Intent before launching.
        bindMode = getIntent().getBooleanExtra("bind", false);
        phoneDesc = getIntent().getStringExtra("textPhoneDesc");
        phoneNumber = getIntent().getStringExtra("phoneNumber");

        // RxTextView emits the current text on subscribe, so the button takes its disabled look at
        // once with the field empty, and it is re-evaluated after every edit.
        RxTextView.textChanges(codeEdit).subscribe(new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence text) throws Exception {
                // Only exactly four digits enable confirm; "123", "12345" and "12a4" all keep it
                // disabled.
                if (isFourDigitCode(text.toString())) {
                    confirmButton.setBackground(getDrawable(R.drawable.btn_withdraw));
                    confirmButton.setClickable(true);
                } else {
                    confirmButton.setClickable(false);
                    confirmButton.setBackground(getDrawable(R.drawable.btn_next_disabled));

                }
            }
        });

        // throttleFirst passes the first tap and drops further taps for 500 ms, so a quick double
        // tap sends one check request.
        com.jakewharton.rxbinding2.view.RxView.clicks(confirmButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                KeyboardUtils.hideSoftInput(VerifyBankSMSActivity.this);
                // The code is read at tap time and trimmed, so whatever is in the field at that
                // moment is what gets checked.
                String smsCodeSend = codeEdit.getText().toString().trim();
                // The mode flag is 0 in bind mode and 1 otherwise; Retrofit on Android delivers
                // this callback on the main thread, so the views can be touched directly.
                RetrofitManager.getInstance().getApi().checkBankSmsCode(phoneNumber, smsCodeSend, bindMode ? 0 : 1).enqueue(new Callback<BaseResponse<CheckResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<CheckResponse>> call, Response<BaseResponse<CheckResponse>> response) {
                        // A null body, for example on a non-2xx HTTP status, leaves the screen
                        // unchanged and shows no message.
                        if (response.body() != null) {
                            switch (response.body().state) {
                                case 200:
                                    // On success the server's error_msg field is still the text
                                    // that gets toasted; the withdraw screen then replaces this
                                    // one.
                                    ToastUtil.showToast(VerifyBankSMSActivity.this, response.body().data.error_msg);
                                    startActivity(new Intent(VerifyBankSMSActivity.this, WithdrawBonusActivity.class));
                                    finish();
                                    break;
                                // State 403 and every other non-200 state toast data.error_msg and
                                // keep the screen open for another try.
                                case 403:
                                default:
                                    ToastUtil.showToast(VerifyBankSMSActivity.this, response.body().data.error_msg);

                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<CheckResponse>> call, Throwable t) {

                    }
                });
            }
        });

        com.jakewharton.rxbinding2.view.RxView.clicks(sendSmsButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // Selected means a countdown is running, and taps during it are ignored.
                if (sendSmsButton.isSelected()) {
                    return;
                }
                // Bind mode requests a code for the phone number from the Intent; otherwise
                // unbindBankCard is called and its state 200 is reported to the user as a sent
                // code.
                if (bindMode) {
                    RetrofitManager.getInstance().getApi().sendBankPhoneSmsCode(phoneNumber).enqueue(new Callback<BaseResponse<BankPhoneVerifyInfo>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<BankPhoneVerifyInfo>> call, Response<BaseResponse<BankPhoneVerifyInfo>> response) {
                            if (response.body() != null) {
                                switch (response.body().state) {
                                    case 200:
                                        ToastUtil.showToast(VerifyBankSMSActivity.this, "验证码发送成功");
                                        break;
                                    case 403:
                                        showMessage(response.body().msg);
                                        break;
                                    // 500001 gets a fixed text saying the phone number does not
                                    // match the one the bank holds; 403 and 500002 show the server
                                    // msg, which showMessage drops when blank.
                                    case 500001:
                                        showMessage("您填写的手机号码与银行预留的不一致，请核对后再试");
                                        break;
                                    case 500002:
                                        showMessage(response.body().msg);
                                    default:
                                        break;
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<BankPhoneVerifyInfo>> call, Throwable t) {

                        }
                    });
                } else {
                    // The request takes no arguments; on state 200 the toast is the only visible
                    // effect.
                    RetrofitManager.getInstance().getApi().unbindBankCard().enqueue(new Callback<BaseResponse<UnbindBankCardResponse>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<UnbindBankCardResponse>> call, Response<BaseResponse<UnbindBankCardResponse>> response) {
                            if (response.body() != null) {
                                switch (response.body().state) {
                                    case 200:
                                        ToastUtil.showToast(VerifyBankSMSActivity.this, "验证码发送成功");
                                        UnbindBankCardResponse responseModel = response.body().data;

                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<UnbindBankCardResponse>> call, Throwable t) {

                        }
                    });
                }
            }
        });


        smsHintView = (TextView) findViewById(R.id.tv_sms_hint);
        smsHintView.setText(phoneDesc);
        // The countdown starts on open, so the send button stays locked for the first 60 seconds
        // the screen is shown.
        startCountdown();
    }

    /**
     * Shows msg in a non-cancelable dialog with one button; a null or blank message is dropped, so
     * a state with no server text shows nothing.
     */
    private void showMessage(String msg) {
        if (EmptyCheckUtil.isBlankText(msg)) {
            return;
        }
        MessageDialog dialog = new MessageDialog(this);
        dialog.setContentText(msg);
        dialog.setCancelable(false);
        dialog.setShowLeftButton(false);
        dialog.setRightText("确定");
        dialog.show();
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
            }

            @Override
            public void onNegative() {
            }
        });
    }

    private void startCountdown() {
        // It starts at 61 because the first tick fires at once (delay 0) and decrements before
        // drawing. The button shows 60 immediately, then 59, and so on until the tick at about 60
        // s reaches 0 and calls stopCountdown.
        countdownSeconds = 61;
        sendSmsButton.setSelected(true);
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, and posting to the main handler
                // keeps the counter and view updates on the UI thread.
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        countdownSeconds--;
                        sendSmsButton.setText(countdownSeconds + "秒后重发");
                        sendSmsButton.setTextColor(Color.parseColor("#8E9197"));
                        if (countdownSeconds == 0) {
                            stopCountdown();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * The null checks let this run more than once; it restores the resend text and colour and
     * clears the selected lock, so the next tap sends.
     */
    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (sendSmsButton != null) {
            sendSmsButton.setText("重发验证码");
            sendSmsButton.setTextColor(Color.parseColor("#5A79AC"));
            sendSmsButton.setSelected(false);
        }

    }

    /**
     * Pattern.matches must match the whole string, and \d without flags matches only 0–9.
     */
    private boolean isFourDigitCode(String str) {
        String regex = "^\\d{4}$";
        return Pattern.matches(regex, str);
    }

    /**
     * Payload of checkBankSmsCode; error_msg is toasted for every state that comes with a body.
     */
    public static class CheckResponse implements BaseBean {
        String error_msg;
    }
}
