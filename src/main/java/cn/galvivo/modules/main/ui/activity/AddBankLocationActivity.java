/*
 * Lets the user enter or edit a bank branch name and submit it to the server. The field is
 * prefilled from the "bank_location" intent extra. A text-change stream keeps the finish button
 * enabled only while the text passes both validity checks. A click sends the text, wrapped in
 * SingleDeposit, through addDeposit. A 200 state shows a success toast, opens
 * WithdrawBonusActivity and closes this screen.
 */
package cn.galvivo.modules.main.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddBankLocationActivity  extends BaseActivity {

    @BindView(R.id.et_bank_location)
    EditText mBankLocationEt;
    @BindView(R.id.btn_finish)
    Button mFinishBtn;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bank_location);
        ButterKnife.bind(this);
        // If the extra is absent this is null, and setText(null) leaves the field empty.
        String initLoc = getIntent().getStringExtra("bank_location");

        mBankLocationEt.setText(initLoc);

        // textChanges emits the current text as soon as it is subscribed, so the prefilled value
        // sets the button state before any typing.
        RxTextView.textChanges(mBankLocationEt).subscribe(new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence str) throws Exception {
                // The button is enabled only when CollectionUtil.isValidInput accepts the text and
                // the regex below also matches; failing either check disables it.
                if (CollectionUtil.isValidInput(str.toString())) {
                    if (isValidBankLocation(str.toString())) {
                        setFinishButtonState(true);
                    } else {
                        setFinishButtonState(false);
                    }

                } else {
                    setFinishButtonState(false);
                }
            }
        });

        // throttleFirst passes the first click and drops any others in the next 500 ms, so a quick
        // double tap sends one request.
        RxView.clicks(mFinishBtn).throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (mFinishBtn.isEnabled()) {
                            final String location = mBankLocationEt.getText().toString();
                            Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi()
                                    .addDeposit(new SingleDeposit(location));
                            call.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                                @Override
                                public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                                    // Success needs a non-null body whose state is 200; a null
                                    // body or any other state shows the failure toast and leaves
                                    // the screen open.
                                    if (response.body() != null && response.body().state == 200) {
                                        ToastUtil.showToast(AddBankLocationActivity.this, "添加成功");
                                        startActivity(new Intent(AddBankLocationActivity.this, WithdrawBonusActivity.class));
                                        finish();
                                    } else {
                                        ToastUtil.showToast(AddBankLocationActivity.this, "开户行添加失败");
                                    }
                                }

                                @Override
                                public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                                }
                            });
                        } else {
                            ToastUtil.showToast(AddBankLocationActivity.this, "开户行为空或者格式错误，请检查~");
                        }
                    }
                });
    }

    private boolean isValidBankLocation(String str) {
        final String regex = "^[a-zA-Z0-9\\u4e00-\\u9fa5]{1,30}$";
        return Pattern.matches(regex, str);
    }

    /**
     * Sets the enabled flag and a matching background together, so the button's look follows
     * whether it can submit.
     */
    private void setFinishButtonState(boolean state) {
        mFinishBtn.setEnabled(state);
        if (state) {
            mFinishBtn.setBackground(getDrawable(R.drawable.btn_withdraw));
        } else {
            mFinishBtn.setBackground(getDrawable(R.drawable.btn_next_disabled));
        }
    }
    /**
     * Request body for addDeposit; its one field, deposit_name, carries the entered location. As
     * an inner class, each instance holds a reference to the activity.
     */
    public class SingleDeposit implements BaseBean {

        String deposit_name;

        public SingleDeposit(String location) {
            this.deposit_name = location;
        }

        public String getDeposit_name() {
            return deposit_name;
        }

        public void setDeposit_name(String deposit_name) {
            this.deposit_name = deposit_name;
        }
    }
}
