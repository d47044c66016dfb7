/*
 * Takes a phone number for the bank card whose name arrives in the "bankName" extra, and asks the
 * server to send a verification code to it. A text watcher rechecks the number on each edit and
 * switches the send button's clickability and background. Button clicks are throttled to one per
 * 500 ms; each hides the keyboard and sends the trimmed number. The response state then decides
 * between opening VerifyBankSMSActivity with the returned phone details, showing a message dialog,
 * or showing a toast.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.model.bean.BankPhoneVerifyInfo;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import com.blankj.utilcode.util.KeyboardUtils;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyBankPhoneActivity extends BaseActivity {
    private TextView sendSmsButton;
    private EditText phoneInput;
    private TextView bankTypeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_bank_phone);

        bankTypeText=findViewById(R.id.tv_bank_type);
        String bankName=getIntent().getStringExtra("bankName");
        // The caption keeps its layout text when the extra is missing or has no text.
        if(EmptyCheckUtil.hasText(bankName)){
            bankTypeText.setText(bankName);
        }

        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return true;
            }
        });
        sendSmsButton=findViewById(R.id.tv_send_sms);

        // throttleFirst lets the first click in each 500 ms window through and drops the rest, so
        // a quick double tap sends one request.
        RxView.clicks(sendSmsButton). throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        KeyboardUtils.hideSoftInput(VerifyBankPhoneActivity.this);
                        // phoneInput is read at click time, which comes after onCreate has
                        // assigned it further down.
                        String phone=phoneInput.getText().toString().trim();
                        RetrofitManager.getInstance().getApi().sendBankPhoneSmsCode(phone).enqueue(new Callback<BaseResponse<BankPhoneVerifyInfo>>() {
                            @Override
                            public void onResponse(Call<BaseResponse<BankPhoneVerifyInfo>> call, Response<BaseResponse<BankPhoneVerifyInfo>> response) {
                                BankPhoneVerifyInfo bankPhoneVerifyInfo=response.body().data;
                                // The body's state field, not the HTTP status, picks the branch.
                                // Each branch either navigates, shows a dialog or shows a toast,
                                // and any state not listed falls to the default toast.
                                switch (response.body().state){
                                    case 200:
                                        // On state 200 the returned description and phone number
                                        // go to VerifyBankSMSActivity, with bind set to true.
                                        BankPhoneVerifyInfo info=response.body().data;
                                        Intent intent=new Intent(VerifyBankPhoneActivity.this, VerifyBankSMSActivity.class);
                                        intent.putExtra("textPhoneDesc",info.text_phone_desc);
                                        intent.putExtra("phoneNumber",info.phone_number);
                                        intent.putExtra("bind",true);
                                        startActivity(intent);
                                        break;
                                    // For 403 and 500002 the server's own msg is shown and nothing
                                    // appears when it is empty, while 500001 shows a fixed text
                                    // instead.
                                    case 403:
                                        if(EmptyCheckUtil.hasText(response.body().msg)){
                                            showDialog(response.body().msg);
                                        }
                                        break;
                                    case 404:
                                        ToastUtil.showToast(VerifyBankPhoneActivity.this, "发送验证码失败，请稍候再试");
                                        break;
                                    case 500001:
                                        showDialog("您填写的手机号码与银行预留的不一致，请核对后再试");
                                        break;
                                    case 500002:
                                        if(EmptyCheckUtil.hasText(response.body().msg)){
                                            showDialog(response.body().msg);
                                        }
                                        break;
                                    default:
                                        ToastUtil.showToast(VerifyBankPhoneActivity.this, "手机号校验失败");

                                        break;

                                }
                            }
                            @Override
                            public void onFailure(Call<BaseResponse<BankPhoneVerifyInfo>> call, Throwable t) {
                                // Reached when the call yields no response, such as on a network
                                // error, and shows a fixed toast.
                                ToastUtil.showToast(VerifyBankPhoneActivity.this, "校验失败");
                            }
                        });
                    }
                });

        phoneInput=findViewById(R.id.et_phone_number);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence s,
                    int start,
                    int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text is checked on every change, so the button state always
                // matches what is now in the field.
                String phoneNumber= s.toString();
                boolean valid= isValidPhone(phoneNumber);
                setSendButtonEnabled(valid);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Clickability and background change together, so the button looks disabled whenever it
     * ignores taps.
     */
    private void setSendButtonEnabled(boolean enabled){
        if(enabled){
            sendSmsButton.setClickable(true);

            sendSmsButton.setBackground(getDrawable(R.drawable.btn_withdraw));
        }else{
            sendSmsButton.setClickable(false);
            sendSmsButton.setBackground(getDrawable(R.drawable.btn_next_disabled));
        }
    }

    /**
     * hasText rules out empty input before RegexUtils.isMobileExact does the exact mobile-number
     * match.
     */
    private boolean isValidPhone(String phone){
        return EmptyCheckUtil.hasText(phone)
                &&com.blankj.utilcode.util.RegexUtils.isMobileExact(phone);
    }

    /**
     * A blank message returns early, so no empty dialog appears. Otherwise the dialog is made
     * non-cancelable and shows only its right button.
     */
    private void showDialog(String message){
        if(EmptyCheckUtil.isBlankText(message)){
            return;
        }
        MessageDialog dialog=new MessageDialog(this);
        dialog.setContentText(message);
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


}
