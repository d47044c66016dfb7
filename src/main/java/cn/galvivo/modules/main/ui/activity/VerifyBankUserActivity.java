/*
 * First step of binding a bank card: the holder's name and card number are validated locally after
 * every edit, and the next button sends them as a BankCardInfoBean to checkBankCardInfo. On state
 * 200 it opens VerifyBankPhoneActivity with the bank name from the response, while 500001 and
 * 500002 show an explanatory dialog instead. The next button is made non-clickable while a request
 * is in flight and clickable again in both Retrofit callbacks.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BankCheckMsgBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.help.BankCardInfoBean;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.MessageDialog;

import com.blankj.utilcode.util.KeyboardUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyBankUserActivity extends BaseActivity {
    private TextView nextButton;
    private EditText etUserName;
    private EditText etBankCardAccount;
    private ImageView helpIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_bank_card);

        etUserName = (EditText) findViewById(R.id.et_user_name);
        etBankCardAccount = (EditText) findViewById(R.id.et_bank_card_account);
        nextButton = (TextView) findViewById(R.id.tv_next_action);

        // Both watchers re-check both fields, so editing either one re-evaluates the combined
        // rule. Each also fires once on subscribe with the current text.
        RxTextView.textChanges(etUserName).subscribe(new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence charSequence) throws Exception {
                setNextEnabled(isInputValid());
            }
        });

        RxTextView.textChanges(etBankCardAccount).subscribe(new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence charSequence) throws Exception {
                setNextEnabled(isInputValid());
            }
        });

        com.jakewharton.rxbinding2.view.RxView.clicks(nextButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                KeyboardUtils.hideSoftInput(VerifyBankUserActivity.this);
                // Cleared here and set back in both callbacks, so the button stays non-clickable
                // only while the request is in flight.
                nextButton.setClickable(false);
                String userName = etUserName.getText().toString().trim();
                String bankAccount = etBankCardAccount.getText().toString().trim();
                BankCardInfoBean bankCardInfo = new BankCardInfoBean(userName, bankAccount);
                RetrofitManager.getInstance().getApi().checkBankCardInfo(bankCardInfo).enqueue(new Callback<BaseResponse<BankCheckMsgBean>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<BankCheckMsgBean>> call, Response<BaseResponse<BankCheckMsgBean>> response) {
                        if (response.body() != null) {
                            switch (response.body().state) {
                                case 200:
                                    Intent intent = new Intent(VerifyBankUserActivity.this, VerifyBankPhoneActivity.class);
                                    intent.putExtra("bankName", response.body().data.bank_name);
                                    // This screen is not finished, so pressing back returns to it
                                    // with the inputs kept.
                                    startActivity(intent);
                                    break;
                                case 500001:
                                    // 500001 is answered with a fixed text saying that only the
                                    // current cardholder's card can be added.
                                    showNoticeDialog("为了资金安全，只能添加当前持卡人的银行卡，如需添加他人的银行卡，请更换实名信息");
                                    break;
                                case 500002:
                                    String msg = response.body().msg;
                                    // Shows the server msg when present, otherwise a fixed text
                                    // saying the card identity check failed.
                                    if (CollectionUtil.isNotEmpty(msg)) {
                                        showNoticeDialog(msg);
                                    } else {
                                        showNoticeDialog("银行卡身份信息校验失败");
                                    }
                                    break;
                                default:
                                    break;
                            }

                        }
                        // Reached after any response, including a null body or an unhandled state,
                        // so the button is clickable again once the answer arrives.
                        nextButton.setClickable(true);
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<BankCheckMsgBean>> call, Throwable t) {
                        nextButton.setClickable(true);
                    }
                });
            }
        });

        helpIcon = (ImageView) findViewById(R.id.iv_bind_help);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNoticeDialog("为保证账户资金安全，只能绑定认证用户本人的银行卡");
            }
        });
    }

    /**
     * The clickable flag and the background change together: btn_withdraw is the enabled look and
     * btn_next_disabled the disabled one.
     */
    private void setNextEnabled(boolean enabled) {
        nextButton.setClickable(enabled);
        if (enabled) {
            nextButton.setBackground(getDrawable(R.drawable.btn_withdraw));
        } else {
            nextButton.setBackground(getDrawable(R.drawable.btn_next_disabled));
        }
    }

    private boolean isInputValid() {
        String userName = etUserName.getText().toString().trim();
        String cardNumber = etBankCardAccount.getText().toString().trim();
        return isValidName(userName) && isValidCardNumber(cardNumber);
    }

    /**
     * Accepts either 2–8 characters from the CJK range U+4E00–U+9FA5 or 2–16 Latin letters, never
     * a mix. For example, "张三" and "Smith" pass, "Li Lei" fails on the space, and a single letter
     * fails on length.
     */
    private boolean isValidName(String name) {
        String regex = "^(([\u4e00-\u9fa5]{2,8})|([a-zA-Z]{2,16}))$";
        return Pattern.matches(regex, name);
    }

    /**
     * Needs eleven or more digits with no upper bound, so a 10-digit string fails and a 19-digit
     * one passes.
     */
    private boolean isValidCardNumber(String trim) {
        String regex = "^\\d{11,}$";
        return Pattern.matches(regex, trim);
    }

    /**
     * Used both for server errors and for the help icon; the title is fixed, so every message
     * appears under the cardholder-notice heading.
     */
    private void showNoticeDialog(String msg) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText("持卡人说明");
        dialog.setCancelable(false);
        dialog.setShowLeftButton(false);
        dialog.setContentText(msg);
        dialog.setRightText("知道了");
        dialog.show();
    }
}
