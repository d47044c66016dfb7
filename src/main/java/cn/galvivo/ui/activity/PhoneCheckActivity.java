/*
 * Verifies a phone number by SMS code before the password reset screen. The number must match an
 * 11-digit pattern; a valid number lets the timer button request a code, after which the button
 * stays locked through a 60-second countdown. Next checks the number again, sends the code for
 * verification and, when a token comes back, opens PasswordSettingActivity with option 1 and that
 * token. When that screen ends with RESULT_OK this one closes too. The validation, the click
 * handler and the countdown all share the canSendCode flag.
 */
package cn.galvivo.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.eventbus.PhoneCheckSuccessEvent;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.util.AuthCodeUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class PhoneCheckActivity extends BaseActivity implements View.OnClickListener {

    private EditTextWithDel phoneInput;
    private EditText checkCodeInput;
    private TextView timerButton;
    private TextView nextButton;
    /**
     * Gate for the timer button: validation sets it to the match result, a send clears it, and the
     * end of the countdown sets it again.
     */
    private boolean canSendCode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_check);

        String currentPhone = getIntent().getStringExtra("phone_number");
        phoneInput = (EditTextWithDel) findViewById(R.id.input_phone);
        // A number passed in is filled in with the cursor at its end and validated at once, so the
        // send button can work without any typing.
        if(EmptyCheckUtil.hasText(currentPhone)){
            phoneInput.setText(currentPhone);
            phoneInput.setSelection(phoneInput.length());
            validatePhone(currentPhone);
        }
        // Input type is set after the prefill, so only later typing uses the phone keypad.
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        checkCodeInput = (EditText) findViewById(R.id.input_check_code);
        timerButton = (TextView) findViewById(R.id.timer);
        timerButton.setOnClickListener(this);
        timerButton.setText(getString(R.string.get_check_code));
        nextButton = (TextView) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneInput.setDrawable(phoneInput.length());
                // Validation runs only when the text is exactly 11 characters, so shorter input
                // neither shows the error toast nor changes canSendCode.
                if (EmptyCheckUtil.hasText(s.toString()) && s.toString().length() == 11) {
                    validatePhone(s);
                    updateNextButton();
                }
            }
        });

        checkCodeInput.addTextChangedListener(new TextWatcher() {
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
    }

    /**
     * Selects the next button while both the phone and code fields have text; onNextClick verifies
     * only in that state.
     */
    private void updateNextButton() {
        if (EmptyCheckUtil.hasText(phoneInput.getText().toString())
                && EmptyCheckUtil.hasText(checkCodeInput.getText().toString())) {
            nextButton.setSelected(true);

        } else {
            nextButton.setSelected(false);
        }
    }

    private boolean validatePhone(CharSequence number) {
        // Needs a 1, then one of 3, 4, 5, 7 or 8, then nine more digits, 11 in all: "15000000000"
        // matches, "12000000000" fails on its second digit.
        Pattern p = Pattern.compile("^1[34578]\\d{9}$");
        Matcher m = p.matcher(number);
        if (m.matches()) {
            canSendCode = true;
            return true;
        } else {
            ToastUtil.showToast(this, getString(R.string.input_number_error));
            canSendCode = false;
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // The 11-character check also blocks a number shortened after it passed validation,
        // because shorter text never resets canSendCode.
        if (v == timerButton && canSendCode && phoneInput.length() == 11) {
            // Cleared before the request so further taps are ignored until the countdown ends.
            canSendCode = false;
            // onDestroy calls dismissAuthCode as the counterpart of this call.
            AuthCodeUtil.showAuthCodeInput(this, checkCodeInput, 6);
            requestCheckCode(phoneInput.getText().toString());
            timerButton.setTextColor(Color.parseColor("#a9aaac"));
            startCountDown();
        } else if (v == nextButton) {
            onNextClick();
        }

    }

    private void requestCheckCode(final String phone) {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                // The code is requested with the "reset" scene, the same scene used when it is
                // checked.
                return ServerApi.requestPhoneCode(phone, "reset");
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A success toast shows only when the result has text and is not "401001";
                // otherwise nothing is shown.
                if (EmptyCheckUtil.hasText(result) && !result.equals("401001"))
                    ToastUtil.showToast(PhoneCheckActivity.this, getString(R.string.check_code_send_success));
            }
        }.execute();
    }

    private void onNextClick() {
        // Spaces are removed before validation, so a number typed with spaces is checked as digits
        // only.
        String number = phoneInput.getText().toString().replace(" ", "");
        if (EmptyCheckUtil.hasText(number)) {
            if (!validatePhone(number)) {
                ToastUtil.showToast(this, getString(R.string.input_number_error));
                return;
            }
        } else {
            ToastUtil.showToast(this, getString(R.string.input_number_error));
            return;
        }
        String checkCode = checkCodeInput.getText().toString().replace(" ", "");
        if (EmptyCheckUtil.hasText(checkCode)) {
            // With text in the code field the button is normally selected, since updateNextButton
            // runs after each code edit.
            if(nextButton.isSelected())
                verifyCode(number, checkCode);
        } else {
            ToastUtil.showToast(this, getString(R.string.check_code_null));
            return;
        }
    }

    private void verifyCode(final String number, final String code) {
        checkVerifyCode(number, code);
    }

    private void checkVerifyCode(final String phone, final String code) {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Any non-empty result is taken as the token and passed on to the password screen.
                return ServerApi.verifyPhoneCode(phone, code, "reset", false);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (EmptyCheckUtil.hasText(result)) {
                    // Subscribers are told the check passed, with an empty string as the event's
                    // value.
                    EventBus.getDefault().post(new PhoneCheckSuccessEvent(""));
                    Intent intent = new Intent(PhoneCheckActivity.this, PasswordSettingActivity.class);
                    intent.putExtra("phone_number", phone);
                    intent.putExtra("option", 1);
                    intent.putExtra("token", result);
                    PhoneCheckActivity.this.startActivityForResult(intent, 4009);
                }
            }
        }.execute();
    }

    // 计时
    private void startCountDown() {
        // Runs 60000 ms, ticking every 100 ms; the label shows millisUntilFinished / 1000 + 1, so
        // 59950 ms reads 60s and 950 ms reads 1s.
        new CountDownTimer(60000, 100) {

            @Override
            public void onTick(long millisUntilFinished) {
                timerButton.setText("获取验证码" + "(" + (millisUntilFinished / 1000 + 1) + "s)");
            }

            @Override
            public void onFinish() {
                // Sending is allowed again only here, without validating the number again.
                canSendCode = true;
                timerButton.setText(getString(R.string.again_get_check_code));
                timerButton.setTextColor(Color.parseColor("#f55a45"));
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4009
                && resultCode == Activity.RESULT_OK) {
            // Closes together with the password screen once it reports success.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the code input shown on send does not outlive the activity.
        AuthCodeUtil.dismissAuthCode();
    }
}
