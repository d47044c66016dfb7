/*
 * Shows a status text and one button whose action depends on the "passport_status" extra. Status
 * -2 relabels the button and makes it submit through the Retrofit API; any other status opens
 * AuthenticationInputActivity. submitAuth runs the call asynchronously behind a progress dialog
 * and, on success, opens AuthResultActivity with a fixed message.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthenticationActivity extends BaseActivity {
    private int passportStatus;
    private String passportText;
    private TextView msgView, authButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        // Defaults to 0 when the extra is missing, which takes the open-input branch.
        passportStatus = getIntent().getIntExtra("passport_status", 0);
        passportText = getIntent().getStringExtra("passport_text");
        msgView = (TextView) findViewById(R.id.tv_msg);
        authButton = (TextView) findViewById(R.id.tv_start_auth);
        msgView.setText(passportText);
        if (passportStatus == -2) {
            authButton.setText("提交");
        }
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read on each click, but it is set only once in onCreate.
                if (passportStatus == -2) {
                    submitAuth();
                } else {
                    openAuthInput();
                }
            }
        });

    }

    private void openAuthInput() {
        startActivity(new Intent(this, AuthenticationInputActivity.class));
    }

    /**
     * The dialog is dismissed in both callbacks, so it closes whether the call succeeds or fails.
     */
    private void submitAuth() {
        final Dialog dialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));
        RetrofitManager.getInstance().getApi().getAuthStatus().enqueue(new Callback<BaseResponse<Map<String, String>>>() {
            @Override
            public void onResponse(Call<BaseResponse<Map<String, String>>> call, Response<BaseResponse<Map<String, String>>> response) {
                AppUtil.safeDismiss(dialog);
                if (response.body() != null) {
                    // State 200 opens the result screen. Any other state shows the server message
                    // only if it has text. A null body does nothing beyond closing the dialog.
                    if (response.body().state == 200) {
                        Intent intent = new Intent(AuthenticationActivity.this, AuthResultActivity.class);
                        intent.putExtra("info", "认证结果会在5个工作日内通知您，请耐心等待");
                        startActivity(intent);
                    } else if (EmptyCheckUtil.hasText(response.body().msg)) {
                        ToastUtil.showToast(AuthenticationActivity.this, response.body().msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Map<String, String>>> call, Throwable t) {
                // A network failure only closes the dialog; the user sees no message.
                AppUtil.safeDismiss(dialog);
            }
        });
    }
}
