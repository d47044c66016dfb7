/*
 * Final step of group creation: takes the reason text, uploads the cover at body.logo_path unless
 * it was already uploaded, then posts the whole GroupCreateBody to createGroup. The upload runs on
 * a plain background thread that requests upload signatures through ServerApi, writes the file
 * through CloudAdapter, and sends progress and results back to the UI thread through handler. A
 * successful upload calls submitRequest, which reuses the same progress dialog. A 200 response
 * opens the verify screen, posts GroupCreateSubmitSuccessEvent so the earlier screens finish, and
 * closes this one. logoUploaded skips a second upload when the user resubmits after a failed
 * create request.
 */
package cn.galvivo.modules.group.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.UploadFile;
import cn.galvivo.bean.eventbus.GroupCreateSubmitSuccessEvent;
import cn.galvivo.modules.group.model.bean.GroupCreateBody;
import cn.galvivo.modules.group.model.bean.GroupCreateResponse;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupCreateEditReasonActivity extends BaseActivity implements
        TextWatcher, View.OnClickListener {

    private GroupCreateBody body;
    private EditText reasonEdit;
    private TextView countView;
    private TextView submitView;

    /**
     * Created during field initialisation on the UI thread, so Runnables posted from the upload
     * thread run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Set in the upload's onFinish on success; later submits then go straight to submitRequest.
     */
    private boolean logoUploaded;
    /**
     * Shared by the upload and submit phases; submitRequest only relabels it if it already exists.
     */
    private LoadingDialog progressDialog;

    public static void launch(Context context, GroupCreateBody body, boolean finishPrevious) {
        Intent intent = new Intent(context, GroupCreateEditReasonActivity.class);
        intent.putExtra("data", (Parcelable) body);
        PushHelper.startActivity(context, intent, finishPrevious);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_create_edit_reason);
        // The layout is set before the body check, but finish still runs before any view is wired.
        body = (GroupCreateBody) getIntent().getParcelableExtra("data");
        if (body == null) {
            finish();
            return;
        }

        reasonEdit = (EditText) findViewById(R.id.edit_text);
        reasonEdit.addTextChangedListener(this);

        countView = (TextView) findViewById(R.id.tv_text_count);
        submitView = (TextView) findViewById(R.id.tv_option);
        submitView.setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Submit looks enabled only when the reason has text. The counter shows 100 minus the
        // length, so 37 characters show 63.
        submitView.setSelected(EmptyCheckUtil.hasText(s.toString()));
        countView.setText(String.valueOf(100 - s.length()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_option:
                String reason = reasonEdit.getText().toString();
                // An empty reason does nothing; a non-empty one starts the upload-then-submit
                // chain.
                if (EmptyCheckUtil.hasText(reason)) {
                    uploadLogo();
                }
                break;
        }
    }

    private void uploadLogo() {
        //先将封面上传
        if (!logoUploaded) {
            // The dialog is shown on the UI thread before the worker starts, and the worker only
            // reaches it through handler.
            progressDialog = AppUtil.showProgressDialog(activity, "正在上传图片");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<UploadFile> files = new ArrayList<>();
                    files.add(new UploadFile(body.logo_path));

                    // A false result from requestUploadSigns dismisses the dialog and shows the
                    // upload-failure toast, ending the chain.
                    if (ServerApi.requestUploadSigns(files)) {
                        // The list holds only the cover, so this loop runs once.
                        for (int i = 0; i < files.size(); i++) {
                            UploadFile uploadFile = files.get(i);
                            CloudAdapter.INSTANCE.writeFile(uploadFile, new CloudAdapter.UploadListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onProgress(int progress) {
                                    showUploadProgress(progress);
                                }

                                @Override
                                public void onFinish(boolean success) {
                                    // submitRequest is posted to handler because it touches views
                                    // and the dialog. On failure, logoUploaded stays false, so the
                                    // next tap uploads again.
                                    if (success) {
                                        logoUploaded = true;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                submitRequest();
                                            }
                                        });
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppUtil.safeDismiss(progressDialog);
                                                ToastUtil.showToast(activity, "上传图片失败");
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(String errorMsg) {

                                }
                            });
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtil.safeDismiss(progressDialog);
                                ToastUtil.showToast(activity, "上传图片失败");
                            }
                        });
                    }
                }
            }).start();
        } else {
            submitRequest();
        }
    }

    /**
     * Called from the upload listener, so the dialog update is posted to the UI thread.
     */
    private void showUploadProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(progress);
            }
        });
    }

    private void submitRequest() {
        // The reason is read at submit time, so edits made during the upload are included.
        body.apply_reason = reasonEdit.getText().toString();

        // After an upload the dialog is still open and only relabelled; when logoUploaded skipped
        // the upload, a new dialog is shown.
        if (progressDialog != null) {
            progressDialog.setMessage("正在提交数据");
        } else {
            progressDialog = AppUtil.showProgressDialog(activity, "正在提交数据");
        }

        Call<BaseResponse<GroupCreateResponse>> call = RetrofitManager.getInstance().getApi().createGroup(body);
        call.enqueue(new Callback<BaseResponse<GroupCreateResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<GroupCreateResponse>> call,
                                   Response<BaseResponse<GroupCreateResponse>> response) {
                // Dismissed before any check so that every outcome clears it; a missing body ends
                // silently.
                AppUtil.safeDismiss(progressDialog);

                if (response == null || response.body() == null) {
                    return;
                }
                // A state of 200 with data moves on: the event closes the category and info
                // screens, then this one finishes, leaving the verify screen. A non-200 state
                // shows the server's msg when there is one.
                if (response.body().state == 200) {
                    if (response.body().data != null) {
                        GroupCreateVerifyActivity.launch(activity, response.body().data, false);
                        EventBus.getDefault().post(new GroupCreateSubmitSuccessEvent(""));
                        finish();
                    }
                } else if (EmptyCheckUtil.hasText(response.body().msg)) {
                    ToastUtil.showToast(activity, response.body().msg);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<GroupCreateResponse>> call, Throwable t) {
                // A network failure only dismisses the dialog. logoUploaded stays as it was, so a
                // retry after a successful upload skips the upload.
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }
}
