/*
 * Runs the sign-up screen that collects an 11-digit mobile number and an SMS code, then passes
 * both to a password-setting screen. Whenever the number field holds exactly 11 non-space
 * characters, the number is checked against a pattern. That check sets phoneValid, which together
 * with a 60-second countdown decides whether tapping the get-code label sends a request. Both
 * server calls run in AsyncTasks whose results come back on the UI thread. The code request either
 * starts the countdown or shows an already-registered dialog. The verify request opens
 * PasswordSettingActivity with the returned token, and a RESULT_OK from that screen closes this
 * one as well.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.WebUrls;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.AuthCodeUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneRegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditTextWithDel phoneInput;
    private EditText checkCodeInput;
    private TextView getCodeView;
    private TextView nextView;

    private Button backButton;

    /**
     * Gates the get-code button. It is cleared when a code is requested and set again when the
     * 60 s countdown ends or the request returns nothing, so one request per countdown.
     */
    private boolean phoneValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_register);

        backButton = (Button) findViewById(R.id.topBarLeftBtn);
        backButton.setOnClickListener(this);

        // A number supplied by the caller is validated at once, so the get-code label works
        // without retyping; an invalid prefilled number shows the error toast straight away.
        String phone = getIntent().getStringExtra(
                "phone_number");

        phoneInput = (EditTextWithDel) findViewById(R.id.input_phone);
        if (EmptyCheckUtil.hasText(phone)) {
            phoneInput.setText(phone);
            phoneInput.setSelection(phoneInput.length());
            checkPhoneNumber(phone);
        }
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_CLASS_PHONE);
        checkCodeInput = (EditText) findViewById(R.id.input_check_code);
        getCodeView = (TextView) findViewById(R.id.timer);
        getCodeView.setOnClickListener(this);
        getCodeView.setText(getString(R.string.get_check_code));
        nextView = (TextView) findViewById(R.id.next);
        nextView.setOnClickListener(this);

        TextView agreement = (TextView) findViewById(R.id.agreement);
        String agree = getString(R.string.agree_colorv_agreement);
        SpannableString agreeSpan = new SpannableString(agree);
        // The clickable span covers everything from the first 《 to the end of the string, so
        // tapping the agreement title opens the H5 agreement page.
        int start = agree.indexOf("《");
        agreeSpan.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(
                        Color.parseColor("#f55a45"));
            }

            @Override
            public void onClick(View widget) {
                H5Activity.start(PhoneRegisterActivity.this,
                        WebUrls.h5AgreementUrl, true);
            }
        }, start, agree.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreement.setText(agreeSpan);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        agreement.setMovementMethod(LinkMovementMethod.getInstance());

        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneInput.setDrawable(phoneInput.length());
                // Validation runs only once the space-free text is exactly 11 characters long;
                // shorter or longer text leaves phoneValid and the next button's selected state
                // unchanged.
                String phone = s.toString().replace(" ", "");
                if (EmptyCheckUtil.hasText(phone) && phone.length() == 11) {
                    checkPhoneNumber(s);
                    updateNextState();
                }
            }
        });

        checkCodeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextState();
            }
        });

    }

    /**
     * Marks the next button selected only when both fields have text, and submitForm submits only
     * when it is selected. The code field is stripped of spaces first, so a code made only of
     * spaces counts as empty.
     */
    private void updateNextState() {
        String phone = phoneInput.getText().toString();
        String code = checkCodeInput.getText().toString().replace(" ", "");
        if (EmptyCheckUtil.hasText(phone) && EmptyCheckUtil.hasText(code)) {
            nextView.setSelected(true);
        } else {
            nextView.setSelected(false);
        }
    }

    /**
     * Accepts 11 digits where the first is 1 and the second is 3, 4, 5, 7 or 8; for example,
     * 13812345678 matches and 16812345678 fails. Besides returning the result, it sets phoneValid
     * and shows the error toast on a mismatch.
     */
    private boolean checkPhoneNumber(CharSequence s) {
        String pattern = "^1[34578]\\d{9}$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(s);
        if (m.matches()) {
            phoneValid = true;
        } else {
            ToastUtil.showToast(this,
                    getString(R.string.input_number_error));
            phoneValid = false;
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // A request is sent only when phoneValid is set and the field holds exactly 11 characters.
        // Clearing phoneValid before the call stops repeated taps from sending a second request
        // while one is pending or counting down.
        if (v == getCodeView) {
            if (phoneValid) {
                if (phoneInput.length() == 11) {
                    phoneValid = false;
                    AuthCodeUtil.showAuthCodeInput(this,
                            checkCodeInput, 6);
                    requestCheckCode(phoneInput.getText().toString());
                }
            }
        } else if (v == nextView) {
            submitForm();
        } else if (v == backButton) {
            finish();
        }
    }

    // 请求验证码
    private void requestCheckCode(final String phone) {
        // The empty array passed to execute is ignored, because the phone number is captured from
        // the enclosing parameter.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return requestCode((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((String) result);
            }

            protected String requestCode(String... params) {
                return ServerApi.requestPhoneCode(phone,
                        "signup");
            }

            protected void handleResult(String ticket) {
                super.onPostExecute(ticket);
                // An empty or null result restores phoneValid so the user can retry at once. Any
                // non-empty result other than 401001 is treated as success: it shows the toast,
                // changes the label's color and starts the countdown. After 401001, phoneValid
                // stays false until a newly entered number passes checkPhoneNumber again.
                if (EmptyCheckUtil.hasText(ticket)) {
                    if (ticket.equals("401001")) {
                        showAlreadyRegisteredDialog();
                    } else {
                        ToastUtil.showToast(
                                PhoneRegisterActivity.this,
                                getString(R.string.check_code_send_success));
                        getCodeView.setTextColor(
                                Color.parseColor("#a9aaac"));
                        startCountDown();
                    }
                } else {
                    phoneValid = true;
                }
            }
        }.execute(new String[0]);
    }

    /**
     * Checks run in order: the space-free number must pass the pattern, then the code must be
     * non-empty, then the next button must be selected. If the button is not selected, nothing
     * happens and no message is shown.
     */
    private void submitForm() {
        String phone = phoneInput.getText().toString().replace(" ", "");
        String code = checkCodeInput.getText().toString().replace(" ", "");
        if (EmptyCheckUtil.hasText(phone) && checkPhoneNumber(phone)) {
            if (EmptyCheckUtil.hasText(code)) {
                if (nextView.isSelected()) {
                    submitPhoneAndCode(phone, code);
                }
            } else {
                ToastUtil.showToast(this,
                        getString(R.string.check_code_null));
            }
        } else {
            ToastUtil.showToast(this,
                    getString(R.string.input_number_error));
        }
    }

    private void submitPhoneAndCode(String phone, String code) {
        bindPhoneNumber(phone, code);
    }

    /**
     * The phone number and code are captured by the anonymous task; the verify call is made with
     * "force_binding" and false.
     */
    private void bindPhoneNumber(String phone, String code) {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return verifyCode((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((String) result);
            }

            protected String verifyCode(String... params) {
                return ServerApi.verifyPhoneCode(phone,
                        code, "force_binding", false);
            }

            protected void handleResult(String ticket) {
                super.onPostExecute(ticket);
                // A null or empty result does nothing. A result equal to the fixed
                // already-registered text shows the dialog. Any other text is treated as a token
                // for the password screen, which is started with request code 4009, the code that
                // onActivityResult matches.
                if (EmptyCheckUtil.hasText(ticket)) {
                    if (ticket.equals("手机号已注册")) {
                        showAlreadyRegisteredDialog();
                    } else {
                        Intent intent = new Intent(
                                PhoneRegisterActivity.this,
                                PasswordSettingActivity.class);
                        intent.putExtra("phone_number", phone);
                        intent.putExtra("token", ticket);
                        startActivityForResult(intent,
                                4009);
                    }
                }
            }
        }.execute(new String[0]);
    }

    /**
     * The right button opens RegisterAndLoginActivity. The left button clears both fields, so the
     * user can enter another number and trigger validation again.
     */
    private void showAlreadyRegisteredDialog() {
        final MessageDialog dialog = new MessageDialog(
                PhoneRegisterActivity.this,
                R.style.CustomDialogTheme);
        dialog.setTitleText(MyApplication.getResString(R.string.hint));
        dialog.setContentText(
                MyApplication.getResString(R.string.phone_sing_up_already));
        dialog.setLeftText(MyApplication.getResString(R.string.re_edit));
        dialog.setRightText(MyApplication.getResString(R.string.now_login));
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                RegisterAndLoginActivity.start(PhoneRegisterActivity.this, true, false);
                dialog.dismiss();
            }

            @Override
            public void onNegative() {
                phoneInput.setText("");
                checkCodeInput.setText("");
                dialog.dismiss();
            }
        });
        AppUtil.safeShow(dialog);
    }

    /**
     * Ticks every 100 ms over 60 s, and the label shows millisUntilFinished / 1000 + 1 seconds.
     * For example, 59,950 ms shows 60s and 400 ms shows 1s, so the label never reads 0. When the
     * countdown finishes, phoneValid is set again whatever the field currently holds, and the
     * label returns to the agreement link's color.
     */
    private void startCountDown() {
        new CountDownTimer(60000, 100) {

            @Override
            public void onTick(long millisUntilFinished) {
                getCodeView.setText("获取验证码(" + (millisUntilFinished / 1000 + 1)
                        + "s)");
            }

            @Override
            public void onFinish() {
                phoneValid = true;
                getCodeView.setTextColor(Color
                        .parseColor("#f55a45"));
                getCodeView.setText(getString(R.string.again_get_check_code));
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the password screen started in bindPhoneNumber closes this
        // screen.
        if (requestCode == 4009
                && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the AuthCodeUtil.showAuthCodeInput call made when a code is requested.
        AuthCodeUtil.dismissAuthCode();
    }


}
