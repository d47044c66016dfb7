/*
 * Lets a signed-in user change their password. Three input fields feed a local check, and a
 * passing check sends the old and new passwords to the server through Retrofit. Text watchers on
 * the new and confirm fields keep the submit view's selected state in step with isPasswordFilled,
 * and onClick uses that state to decide whether to submit. A forgotten-password link opens
 * PhoneCheckActivity. The screen stays registered on the default EventBus from onCreate to
 * onDestroy, so a PhoneCheckSuccessEvent closes it.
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
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.eventbus.PhoneCheckSuccessEvent;
import cn.galvivo.modules.main.model.bean.ModifyPassWordInfo;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.PhoneCheckActivity;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 修改密码
 */

public class ModifyPassWordActivity extends BaseActivity implements View.OnClickListener{
    private EditTextWithDel oldPasswordInput;//旧密码
    private EditTextWithDel newPasswordInput;//新密码
    private EditTextWithDel confirmPasswordInput;//确认密码
    private TextView forgetPasswordText;
    private TextView submitText;//完成
    /**
     * Held as a field so that the Retrofit callbacks can dismiss the dialog shown by
     * requestModifyPassword.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        // Registered here and unregistered in onDestroy; checkPhoneSuccessEvent is called only
        // while this registration is in place.
        EventBus.getDefault().register(this);
        oldPasswordInput = (EditTextWithDel) findViewById(R.id.etwd_input_old_password);
        newPasswordInput = (EditTextWithDel) findViewById(R.id.etwd_input_new_password);
        confirmPasswordInput = (EditTextWithDel) findViewById(R.id.etwd_input_next_password);
        forgetPasswordText = (TextView) findViewById(R.id.tv_forget_password);
        submitText = (TextView) findViewById(R.id.tv_sumbit);

        oldPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The old-password watcher only updates its own drawable from the text length; the
                // submit state depends on the other two fields.
                oldPasswordInput.setDrawable(s.length());
            }
        });

        newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                newPasswordInput.setDrawable(s.length());
                // Recomputed on each edit. For example, new "abc" with an empty confirm field
                // gives false, so the submit view is deselected and clicks on it are ignored.
                if (isPasswordFilled()){
                    submitText.setSelected(true);
                }else{
                    submitText.setSelected(false);
                }
            }
        });

        confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                confirmPasswordInput.setDrawable(s.length());
                // Follows the same rule as the new-password watcher, so editing either field
                // refreshes the submit state.
                if (isPasswordFilled()){
                    submitText.setSelected(true);
                }else{
                    submitText.setSelected(false);
                }
            }

        });

        forgetPasswordText.setOnClickListener(this);
        submitText.setOnClickListener(this);
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, where finish() can be called directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkPhoneSuccessEvent(PhoneCheckSuccessEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public static void start(Context context){
        context.startActivity(new Intent(context,ModifyPassWordActivity.class));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_forget_password:// 忘记密码
                jumpToForgetPassword();
                break;
            case R.id.tv_sumbit:// 完成
                // Only the text watchers set the selected state, so a click before both the new
                // and confirm fields hold text does nothing.
                if (submitText.isSelected()){
                    submitPasswordChange();
                }
                break;
        }
    }

    private String getOldPassword(){
        return oldPasswordInput.getText().toString();
    }

    private String getNewPassword(){
        return newPasswordInput.getText().toString();
    }

    private String getConfirmPassword(){
        return confirmPasswordInput.getText().toString();
    }

    /**
     * True only when both the confirm and new passwords hold text; the old password is checked
     * later, in submitPasswordChange.
     */
    public boolean isPasswordFilled(){
        return EmptyCheckUtil.hasText(getConfirmPassword()) && EmptyCheckUtil.hasText(getNewPassword());
    }

    /**
     * Runs its checks in order and stops at the first failure with a toast: old password blank,
     * new password under 6 characters, new empty, confirm empty, then a mismatch. For example, old
     * "a1", new "abcdef" and confirm "abcdeg" stop at the mismatch toast; with confirm "abcdef" it
     * calls requestModifyPassword.
     */
    private void submitPasswordChange(){
        if(EmptyCheckUtil.isBlankText(getOldPassword())){
            ToastUtil.showToast(this,"旧密码不能为空");
            return ;
        }
        if(getNewPassword().length() < 6){
            ToastUtil.showToast(this,"新密码" + "必须大于6位");
            return ;
        }
        if(EmptyCheckUtil.hasText(getNewPassword())){
            if(EmptyCheckUtil.hasText(getConfirmPassword())){
                if(!getNewPassword().equals(getConfirmPassword())){
                    ToastUtil.showToast(this,"两次输入的密码不一致");
                    return ;
                }
                requestModifyPassword();
            }else{
                ToastUtil.showToast(this,"确认密码不能为空");
            }
        }else{
            ToastUtil.showToast(this,"密码不能为空");
        }
    }

    private void requestModifyPassword(){
        // The dialog is shown before the call is queued, and both callbacks dismiss it with
        // safeDismiss.
        progressDialog = AppUtil.showProgressDialog(ModifyPassWordActivity.this, MyApplication.getResString(R.string.submit));
        ModifyPassWordInfo modifyPassWordInfo = new ModifyPassWordInfo();
        // Only the old and new passwords are sent; the confirm field is used just for the local
        // equality check.
        modifyPassWordInfo.password_old = getOldPassword();
        modifyPassWordInfo.password_new = getNewPassword();
        RetrofitManager.getInstance().getApi().modifyPassword(modifyPassWordInfo).enqueue(new retrofit2.Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                   Response<BaseResponse<EmptyResponse>> response) {
                AppUtil.safeDismiss(progressDialog);
                BaseResponse<EmptyResponse> resp = response.body();
                // A null body leaves the screen open and shows no message.
                if(resp != null){
                    // State 200 counts as success. Any other state shows data.error_msg when it
                    // has text and otherwise stays silent.
                    if(resp.state == 200){
                        ToastUtil.showToast(ModifyPassWordActivity.this,
                                MyApplication.getResString(R.string.modify_success));
                        finish();
                    }else{
                        EmptyResponse wrapper = resp.data;
                        if(wrapper != null && EmptyCheckUtil.hasText(wrapper.error_msg)){
                            ToastUtil.showToast(ModifyPassWordActivity.this,wrapper.error_msg);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                // A network failure only closes the dialog, and the inputs stay filled so the user
                // can try again.
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }

    /**
     * Opens PhoneCheckActivity without closing this screen; this screen closes only if a
     * PhoneCheckSuccessEvent arrives.
     */
    private void jumpToForgetPassword(){
        // 进入忘记密码界面
        startActivity(new Intent(this,PhoneCheckActivity.class));
    }
}
