/*
 * Runs a real-name check: the user enters a name and an ID card number, the input is checked
 * locally, and it is then sent to the server. A single text watcher on both fields keeps the
 * submit button enabled only while both fields hold non-blank text. On submit, the number must
 * pass isValidIdCard before anything is sent. A progress dialog is shown and handed through two
 * chained Retrofit calls, authIdCard and then getAuthStatus, which each dismiss it on their exit
 * paths. A confirmed status opens AuthResultActivity.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthenticationInputActivity extends BaseActivity {


    /**
     * The button's enabled state is driven only by updateSubmitState, so submit runs only while
     * both inputs are non-blank after trimming.
     */
    private TextView submitButton;
    private EditText nameInput;
    private EditText idNumberInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_input);


        submitButton = (TextView)findViewById(R.id.tv_submit);
        nameInput = (EditText)findViewById(R.id.et_name);
        idNumberInput = (EditText)findViewById(R.id.et_id_number);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // One watcher instance serves both fields, so a keystroke in either field re-evaluates the
        // button against the current text of both.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        nameInput.addTextChangedListener(watcher);
        idNumberInput.addTextChangedListener(watcher);
    }

    /**
     * Both values are trimmed first, so a field holding only spaces counts as empty; for example
     * name "Li" with number "   " disables the button.
     */
    private void updateSubmitState() {
        String name = nameInput.getText().toString().trim();
        String idNumber = idNumberInput.getText().toString().trim();

        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(idNumber)) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    private void submit() {

        // These values are not trimmed, unlike in updateSubmitState, so a number with a leading or
        // trailing space fails the anchored pattern in isValidIdCard.
        String name = nameInput.getText().toString();
        String idNumber = idNumberInput.getText().toString();

        // Rejects a bad number with a short toast ("ID card format is incorrect") before any
        // dialog is created or request sent, so this path needs no cleanup.
        if(!isValidIdCard(idNumber)) {
            Toast.makeText(this,
                    "身份证格式不正确",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // This dialog is owned by the callbacks below; every exit path dismisses it, either here
        // or inside showAuthResult.
        final Dialog progressDialog =
                AppUtil.showProgressDialog(this, MyApplication.getAppString(R.string.submit));

        RetrofitManager.getInstance().getApi()
                .authIdCard(new AuthIdCardRequest(name, idNumber))
                .enqueue(new Callback<BaseResponse<Map<String, String>>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<Map<String, String>>> call,
                                           Response<BaseResponse<Map<String, String>>> response) {

                        // Both body and data must be non-null even for the error branch, because
                        // the error text is read from the data map; otherwise the dialog closes
                        // with no message.
                        if(response.body() != null && response.body().data != null) {
                            // On state 200 the dialog is deliberately left open and passed on, so
                            // the spinner stays up while the follow-up status request runs.
                            if(response.body().state == 200) {
                                String info = response.body().data.get("info");
                                showAuthResult(
                                        "认证结果会在5个工作日内通知您，请耐心等待", progressDialog);
                            } else {
                                AppUtil.safeDismiss(progressDialog);
                                // The error text comes from the data map's "error_msg" entry and
                                // is shown only when it has text; otherwise the dialog just
                                // closes.
                                if(EmptyCheckUtil.hasText(response.body().data.get("error_msg"))) {
                                    ToastUtil.showToast(AuthenticationInputActivity.this, response.body().data.get("error_msg"));
                                }
                            }
                        } else {
                            AppUtil.safeDismiss(progressDialog);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<Map<String, String>>> call, Throwable t) {
                        // A transport failure only closes the dialog; the user gets no message and
                        // can tap submit again.
                        AppUtil.safeDismiss(progressDialog);
                    }
                });
    }

    /**
     * Second step after a successful submission: queries getAuthStatus and, on state 200, opens
     * AuthResultActivity with the given text as the "info" extra. At its single call site that
     * text is the fixed "result within 5 working days" notice. The dialog is dismissed first in
     * both callbacks.
     */
    private void showAuthResult(final String info, final Dialog dialog) {
        RetrofitManager.getInstance().getApi().getAuthStatus().enqueue(
                new Callback<BaseResponse<Map<String, String>>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<Map<String, String>>> call, Response<BaseResponse<Map<String, String>>> response) {
                        AppUtil.safeDismiss(dialog);
                        if (response.body() != null) {
                            // Unlike submit, the error text here is the top-level msg of the
                            // response, not a key in data.
                            if (response.body().state == 200 ) {
                                Intent intent = new Intent(AuthenticationInputActivity.this, AuthResultActivity.class);
                                intent.putExtra("info", info);
                                startActivity(intent);
                            } else {
                                if(EmptyCheckUtil.hasText(response.body().msg)) {
                                    ToastUtil.showToast(AuthenticationInputActivity.this, response.body().msg);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<Map<String, String>>> call, Throwable t) {
                        AppUtil.safeDismiss(dialog);
                    }
                });
    }

    /**
     * Returns true for a 15-digit number matching the pattern, or for an 18-character number whose
     * pattern and check character both match; null or empty input returns false.
     */
    private boolean isValidIdCard(String number) {
        if (number == null || "".equals(number)) {
            return false;
        }
        // 定义判别用户身份证号的正则表达式（15位或者18位，最后一位可以为字母）
        String regularExpression = "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|" +
                "(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";

        Pattern pattern = Pattern.compile(regularExpression);//正则表达式

        Matcher match = pattern.matcher(number);//执行正则表达式

        boolean isMatch = match.matches();//String是否符合正则表达式的规则

        // Only the 18-character form gets the checksum check; a matching 15-digit number skips it
        // and returns the match result at the else branch.
        if (isMatch == true && 18 == number.length()) {
            try {
                char[] charArray = number.toCharArray();                       //将身份证的每一位保存道数组中
                int[] idCardWi = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2}; //将前17位加权因子保存在数组里
                /**
                 * 加权因子为 7 9 10 5 8 4 2 1 6 3 7 9 10 5 8 4 2
                 */
                String[] idCardY = new String[]{"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"}; //这是除以11后，可能产生的11位余数、验证码，也保存成数组
                int idCardWiSum = 0;                                        //用来保存前17位各自乖以加权因子后的总和
                // The regex has already forced the first 17 characters to be digits, so each parse
                // yields 0-9 and is multiplied by the weight at the same index.
                for (int i = 0; i < idCardWi.length; i++) {                    //将身份证的前17位与加权因子相乘，并累加
                    idCardWiSum += Integer.parseInt(String.valueOf(charArray[i])) * idCardWi[i];
                }

                char idCardLast = charArray[17];                    //得到身份证最后一位的验证码

                // The remainder is 0 to 10 and indexes idCardY directly; for example a weighted
                // sum of 13 gives 13 % 11 = 2, so the expected last character is "X".
                int idCardMod = idCardWiSum % 11;                          //将累加后的总和除以11，取余
                // Both sides are upper-cased, so a trailing lowercase x is accepted the same as X.
                if (idCardY[idCardMod].toUpperCase().equals(String.valueOf(idCardLast).toUpperCase())) {  //将除以11后的余数当成下标到验证码数组中找到对应的验证码，转大写后，跟身份证的最后一位对比
                    return true;                                //如果一致，通过；否则，验证失败
                } else {
                    System.out.println("身份证最后一位:" + String.valueOf(idCardLast).toUpperCase()
                            + "错误,正确的应该是:" + idCardY[idCardMod].toUpperCase());
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("异常");
                return false;
            }
        } else {

            return isMatch;
        }
    }


    /**
     * Request body for authIdCard, built in submit from the untrimmed name and number.
     */
    public static class AuthIdCardRequest implements BaseBean {
        public String name;
        public String id_card_num;

        public AuthIdCardRequest(String name, String id_card_num) {
            this.name = name;
            this.id_card_num = id_card_num;
        }
    }
}
