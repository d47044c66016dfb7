/*
 * Edits a group's description. onCreate reads "groupid" and "desc" from the intent, and initViews
 * wires the input and the top-bar button. A TextWatcher keeps inputDesc, validDesc, the
 * remaining-count label and the button colour in step with the text. submit sends the trimmed text
 * to updateGroupDesc through Retrofit, and the submitting flag lets only one request run at a
 * time. On state 200 it posts an EditGroupDescEvent with the new text on the default EventBus and
 * finishes; on any other state it shows the server's error_msg or a fallback toast.
 */
package cn.galvivo.modules.im.ui.activity;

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
import cn.galvivo.bean.eventbus.EventBusMessage;
import cn.galvivo.modules.im.model.bean.GroupDesc;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditGroupDescActivity extends BaseActivity {

    private EditText descInput;
    private TextView sumText;
    private Button confirmButton;

    /**
     * Holds the last non-empty text the watcher saw. It is not cleared when the field is emptied,
     * so submit also checks validDesc.
     */
    private String inputDesc;
    /**
     * True only while the current text passes EmptyCheckUtil.hasText; submit refuses to send while
     * it is false.
     */
    private boolean validDesc;

    private String groupId;
    private String desc;
    /**
     * The {text} placeholder is replaced with the number of characters still allowed.
     */
    private String hintFormat = "还可输入{text}字";

    /**
     * Set before the request is sent and reset in both callbacks, so repeated taps cannot send a
     * second request while one is pending.
     */
    private boolean submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_groupdesc);
        groupId = this.getIntent().getStringExtra("groupid");
        desc = this.getIntent().getStringExtra("desc");
        initViews();
    }

    private void initViews() {
        descInput = (EditText) findViewById(R.id.et_input_group_desc);
        sumText = (TextView)findViewById(R.id.tv_text_sum);
        confirmButton = (Button)findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Starts in the pale colour, the same one the watcher uses for invalid text, until valid
        // text is entered.
        confirmButton.setTextColor(Color.parseColor("#FFC7C0"));



        descInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                int len = s.length();
                // Moves the cursor to the end after every change.
                descInput.setSelection(len);
                // The count is 300 minus the current length, e.g. 120 characters shows 180.
                sumText.setText(hintFormat.replace("{text}",
                        "" + (300 - s.length())));
                if (len > 0) {
                    inputDesc = s.toString();
                    // Non-empty text that hasText rejects is still treated as invalid and keeps
                    // the pale colour.
                    if (EmptyCheckUtil.hasText(inputDesc)) {
                        validDesc = true;
                        confirmButton.setTextColor(Color.parseColor("#f55a45"));
                    } else  {
                        validDesc = false;
                        confirmButton.setTextColor(Color.parseColor("#FFC7C0"));
                    }
                } else{
                    validDesc = false;
                    confirmButton.setTextColor(Color.parseColor("#FFC7C0"));
                }
            }
        });



        // setText fires the watcher attached above, so the prefilled description also sets
        // inputDesc, validDesc, the counter and the button colour. This is why the watcher is
        // attached first.
        if (EmptyCheckUtil.hasText(desc)) {
            descInput.setText(desc);
        }
    }

    private void submit() {
        // Both checks are needed because inputDesc keeps its old value after the field is emptied,
        // while validDesc reflects the current text.
        if (EmptyCheckUtil.isBlankText(inputDesc) || !validDesc) {
            ToastUtil.showToast(this, "请填写群公告");
            return;
        }

        if (submitting){
            return;
        }
        submitting = true;
        GroupDesc groupDesc = new GroupDesc();
        groupDesc.desc = inputDesc.trim();
        RetrofitManager.getInstance().getApi().updateGroupDesc(groupId, groupDesc)
                .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                        submitting = false;
                        // A missing response or body only resets the flag: there is no toast and
                        // the screen stays open.
                        if (response != null && response.body() != null) {
                            if (response.body().state == 200) {
                                ToastUtil.showToast(EditGroupDescActivity.this, "修改成功");
                                // The event's message string is empty; listeners read the new text
                                // from groupDesc.
                                EditGroupDescEvent editGroupDescEvent = new EditGroupDescEvent("");
                                editGroupDescEvent.groupDesc = inputDesc.trim();
                                EventBus.getDefault().post(editGroupDescEvent);
                                finish();

                            } else {
                                EmptyResponse emptyResponse = response.body().data;
                                if (emptyResponse != null && EmptyCheckUtil.hasText(emptyResponse.error_msg)) {
                                    ToastUtil.showToast(EditGroupDescActivity.this, emptyResponse.error_msg);
                                } else {
                                    ToastUtil.showToast(EditGroupDescActivity.this, "修改失败，请重试");
                                }
                            }

                        }

                    }

                    @Override
                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                        ToastUtil.showToast(EditGroupDescActivity.this, "修改失败，请重试");
                        submitting = false;
                        call.cancel();
                    }
                });
    }


    /**
     * Posted on the default EventBus after a successful update; groupDesc carries the trimmed text
     * that was sent.
     */
    public static class EditGroupDescEvent extends EventBusMessage {

        public EditGroupDescEvent(String message) {
            super(message);
        }

        public String groupDesc;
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
     * With openNewTask true the launch goes through PushHelper.openInNewTask; with false it calls
     * startActivity on the given context.
     */
    public static void start(Context context, String groupid, String desc, boolean openNewTask) {

        Intent cardViewIntent = new Intent(context, EditGroupDescActivity.class);
        cardViewIntent.putExtra("groupid", groupid);
        cardViewIntent.putExtra("desc", desc);
        if(openNewTask) {
	        PushHelper.openInNewTask(context, cardViewIntent);
        } else{
	        context.startActivity(cardViewIntent);
        }
    }
}
