/*
 * Identity-card verification form: the user enters a real name and an ID number, and the confirm
 * button is marked selected once both hold text. A tap on the selected button submits both through
 * authenticateIdCard behind a progress dialog. A tap on the unselected button shows a toast naming
 * the first empty field. On a 200 state, an AuthenticationIDCardSuccessEvent is posted on the
 * default EventBus and the server's info text appears in a dialog whose button closes the screen.
 * Otherwise the server's error message, if any, is shown as a toast.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.AuthenticationIDCardSuccessEvent;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.EditTextWithDel;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 身份证认证页面
 */
public class AuthenticationIDCardActivity extends BaseActivity implements View.OnClickListener {

    private EditTextWithDel nameEdit;
    private EditTextWithDel idEdit;
    private TextView confirmButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, AuthenticationIDCardActivity.class);
        // Launches through PushHelper.openInNewTask instead of a plain startActivity.
        PushHelper.openInNewTask(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_id);

        ImageView one = (ImageView) findViewById(R.id.one);
        ImageView two = (ImageView) findViewById(R.id.two);
        // The side margin is 14% of the screen width, truncated to int: on a 1080 px wide screen
        // that is 151 px. It is set as the left margin of one and the right margin of two, changed
        // in onCreate before the first layout pass.
        int w = (int) (MyApplication.getScreenRect().width() * 0.14);
        ((RelativeLayout.LayoutParams) one.getLayoutParams()).leftMargin = w;
        ((RelativeLayout.LayoutParams) two.getLayoutParams()).rightMargin = w;

        //confirm button
        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        // Taps are handled by this activity's onClick.
        confirmButton.setOnClickListener(this);

        //真实姓名
        nameEdit = (EditTextWithDel) findViewById(R.id.edit_text_name);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passes the current length to the field's drawable update, then rechecks whether
                // both fields are filled.
                nameEdit.setDrawable(s.length());
                updateConfirmState();
            }
        });
        //身份证号
        idEdit = (EditTextWithDel) findViewById(R.id.edit_text_id);
        idEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same handling as the name field, so an edit to either field updates the confirm
                // state.
                idEdit.setDrawable(s.length());
                updateConfirmState();
            }
        });
    }

    /**
     * Uses the selected state, not enabled, as the ready flag, so an incomplete form still
     * receives taps and onClick can say which field is missing. Both values are trimmed first, so
     * text of only spaces counts as empty.
     */
    private void updateConfirmState() {
        if (EmptyCheckUtil.hasText(getRealName()) && EmptyCheckUtil.hasText(getIdCardNum())) {
            confirmButton.setSelected(true);
        } else {
            confirmButton.setSelected(false);
        }
    }

    private String getRealName() {
        return nameEdit.getText().toString().trim();
    }

    private String getIdCardNum() {
        return idEdit.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                if (v.isSelected()) {
                    submit();
                } else {
                    // The name is checked first, so when both fields are empty only the name
                    // prompt appears.
                    if (EmptyCheckUtil.isBlankText(getRealName())) {
                        ToastUtil.showToast(this, "请填写真实姓名");

                    } else if (EmptyCheckUtil.isBlankText(getIdCardNum())) {
                        ToastUtil.showToast(this, "请填写身份证号");

                    }
                }
                break;
        }
    }

    private void submit() {

        // The dialog is closed in both the response and the failure callbacks.
        Dialog progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));

        ReqAuthenIdCard request = new ReqAuthenIdCard();
        // Values are trimmed the same way as in the ready check.
        request.name = getRealName();
        request.id_card_num = getIdCardNum();

        RetrofitManager.getInstance().getApi().authenticateIdCard(request)
                .enqueue(new Callback<BaseResponse<ResAuthenIdCard>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<ResAuthenIdCard>> call, Response<BaseResponse<ResAuthenIdCard>> response) {
                        AppUtil.safeDismiss(progressDialog);
                        // When the body or its data is null, nothing happens apart from closing
                        // the dialog, even with a 200 state.
                        if (response.body() != null && response.body().data != null) {
                            if (response.body().state == 200) {
                                // The event carries an empty string and is posted before the
                                // dialog, so listeners learn of success even when no dialog is
                                // shown.
                                EventBus.getDefault().post(new AuthenticationIDCardSuccessEvent(""));
                                showResultDialog(response.body().data.info);
                            } else {
                                // For any other state, error_msg is shown only when it has text;
                                // otherwise the user sees no message.
                                if (EmptyCheckUtil.hasText(response.body().data.error_msg)) {
                                    ToastUtil.showToast(AuthenticationIDCardActivity.this, response.body().data.error_msg);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<ResAuthenIdCard>> call, Throwable t) {
                        AppUtil.safeDismiss(progressDialog);
                    }
                });
    }

    private void showResultDialog(String msg) {
        // A blank message shows no dialog, so after a successful check the screen stays open.
        if (EmptyCheckUtil.isBlankText(msg)) return;

        MessageDialog dialog = new MessageDialog(this);
        dialog.setContentText(msg);
        // The dialog cannot be cancelled and shows only the right button, which closes it and
        // finishes the activity.
        dialog.setCancelable(false);
        dialog.setShowLeftButton(false);
        dialog.setRightText("确定");
        dialog.show();
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                AuthenticationIDCardActivity.this.finish();
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * Request body holding the trimmed name and ID number read from the two fields.
     */
    public static class ReqAuthenIdCard implements BaseBean {

        public String name;
        public String id_card_num;
    }

    /**
     * Response data: info is shown in the dialog on success, and error_msg as a toast otherwise.
     */
    public static class ResAuthenIdCard implements BaseBean {

        public String info;
        public String error_msg;
    }
}
