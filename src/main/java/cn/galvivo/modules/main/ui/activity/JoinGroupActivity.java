/*
 * Collects a free-text reason for joining a group and sends it to the server for the group id
 * passed in the launching intent. Typing in the input box runs a text watcher that updates a
 * character counter, stores the current text in reason and sets reasonValid, tinting the top-bar
 * submit button solid black when the text counts as valid and half-transparent black otherwise.
 * Tapping that button sends groupId and the trimmed reason through the Retrofit API. The
 * submitting flag blocks a second request until a callback arrives, and a success state closes the
 * screen. start builds the intent under the same key that onCreate reads.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

/**
 * 申请加入群组
 */
public class JoinGroupActivity extends BaseActivity {

    private EditText inputEdit;
    private Button submitBtn;
    private TextView countText;
    /**
     * Last non-empty text seen by the watcher; emptying the box does not clear it, so submitReason
     * also checks reasonValid.
     */
    private String reason;
    private boolean reasonValid;
    private String groupId;
    /**
     * True while a join request is in flight; it is set before enqueue and cleared in both
     * callbacks, so repeated taps send only one request.
     */
    private boolean submitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_group);
        // The key must match the one written by start; without that extra groupId is null.
        groupId = getIntent().getStringExtra("groupid");
        initViews();
    }

    private void initViews() {
        inputEdit = (EditText) findViewById(R.id.et_input_group_desc);
        countText = (TextView) findViewById(R.id.tv_text_sum);
        submitBtn = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReason();
            }
        });
        // The button starts in the faded tint, and only the watcher changes it after the first
        // edit; the button stays clickable either way.
        submitBtn.setTextColor(Color.parseColor("#80000000"));
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int text_sum = s.length();
                // Keeps the cursor at the end of the text after every change.
                inputEdit.setSelection(text_sum);
                // The counter shows the current length over 30; for example, 12 typed characters
                // display "12/30".
                countText.setText(text_sum + "/30");

                if (text_sum > 0) {
                    reason = s.toString();
                    // Non-empty text is valid only if hasText accepts it; otherwise the button
                    // returns to the faded tint.
                    if (EmptyCheckUtil.hasText(reason)) {
                        reasonValid = true;
                        submitBtn.setTextColor(Color.parseColor("#000000"));
                    } else {
                        reasonValid = false;
                        submitBtn.setTextColor(Color.parseColor("#80000000"));
                    }
                } else {
                    reasonValid = false;
                    submitBtn.setTextColor(Color.parseColor("#80000000"));
                }
            }
        });
    }

    private void submitReason() {
        // If either check fails, a toast asks for a reason and no request is sent.
        if (EmptyCheckUtil.isBlankText(reason) || !reasonValid) {
            ToastUtil.showToast(this, "请填写申请理由");
        } else {
            if(submitting) return;
            submitting = true;
            retrofit2.Call<BaseResponse<EmptyResponse>> call;
            // Leading and trailing whitespace is trimmed before the reason is sent.
            call = RetrofitManager.getInstance().getApi().joinGroup(groupId, reason.trim());
            call.enqueue(new retrofit2.Callback<BaseResponse<EmptyResponse>>() {
                @Override
                public void onResponse(retrofit2.Call<BaseResponse<EmptyResponse>> call, retrofit2.Response<BaseResponse<EmptyResponse>> response) {
                    submitting = false;
                    if (response != null && response.body() != null) {
                        // Success is decided by the state field of the body, not by the HTTP
                        // status; a state of 200 shows a toast and finishes the activity.
                        if (response.body().state == 200) {
                            ToastUtil.showToast(JoinGroupActivity.this,"提交成功");
                            finish();
                        } else {
                            // For any other state, the server's error_msg is shown when present;
                            // otherwise a generic retry message is shown.
                            EmptyResponse emptyResponse = response.body().data;
                            if (emptyResponse != null && EmptyCheckUtil.hasText(emptyResponse.error_msg)) {
                                ToastUtil.showToast(JoinGroupActivity.this, emptyResponse.error_msg);
                            } else {
                                ToastUtil.showToast(JoinGroupActivity.this,"提交失败，请重试");
                            }
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                    ToastUtil.showToast(JoinGroupActivity.this,"提交失败，请重试");
                    // Clearing the flag lets the user tap again after a network failure.
                    submitting = false;
                    call.cancel();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * When newTask is true the intent goes through PushHelper.openInNewTask; otherwise ctx starts
     * it directly.
     */
    public static void start(Context ctx, String groupId, boolean newTask) {
        Intent intent = new Intent(ctx, JoinGroupActivity.class);
        intent.putExtra("groupid", groupId);
        if (newTask) {
            PushHelper.openInNewTask(ctx, intent);
        } else {
            ctx.startActivity(intent);
        }
    }
}
