/*
 * Reuses the post editor of HelpPublishActivity to create a group announcement, overriding only
 * the submit step and the anonymous option. onCreate lets the parent build the screen and then
 * reads the group id passed by start. publishPost shows or reuses progressDialog, builds a
 * GroupAnnounceCreateBean from the parent's title and content fields and the upload paths of the
 * selected photos, and sends it. On state 200 it posts an AnnounceChangeEvent so the list
 * refreshes, and closes.
 */
package cn.galvivo.modules.group.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.AnnounceChangeEvent;
import cn.galvivo.modules.main.model.bean.GroupAnnounceCreateBean;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.modules.main.ui.activity.HelpPublishActivity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupAnnouncePublishActivity extends HelpPublishActivity {

    public static void start(Context context, String groupId, boolean anim){
        Intent intent = new Intent(context, GroupAnnouncePublishActivity.class);
        intent.putExtra("group_id", groupId);
        PushHelper.startActivity(context, intent, anim);
    }

    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getIntent().getStringExtra("group_id");
    }

    @Override
    protected void publishPost() {
        // A dialog that already exists is reused with the new message instead of a second one
        // being opened.
        if (progressDialog != null) {
            progressDialog.setMessage("正在提交...");
        } else {
            progressDialog = AppUtil.showProgressDialog(activity, "正在提交...");
        }
        GroupAnnounceCreateBean body = new GroupAnnounceCreateBean();
        body.title = titleEdit.getText().toString();
        body.desc = contentEdit.getText().toString();
        body.images = new ArrayList<>();
        // Image paths keep the order of selectedPhotos; with no photos selected the list is sent
        // empty, not null.
        for (int i=0;i<selectedPhotos.size();i++) {
            body.images.add(selectedPhotos.get(i).uploadPath);
        }

        RetrofitManager.getInstance().getApi().createAnnounce(groupId, body).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                // Dismissed first on both the response and failure paths, so the dialog never
                // outlives the request.
                AppUtil.safeDismiss(progressDialog);
                if (response!= null && response.body() != null) {
                    BaseResponse<EmptyResponse> res = response.body();
                    if (res.state == 200) {
                        EventBus.getDefault().post(new AnnounceChangeEvent("create"));
                        GroupAnnouncePublishActivity.this.finish();
                    } else if (res.state == 401110) {
                        BindPhoneActivity.start(activity, "comment", false);
                    }
                    // The server message is shown for every state, including success.
                    if (EmptyCheckUtil.hasText(res.msg)) {
                        ToastUtil.showToast(activity, res.msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                AppUtil.safeDismiss(progressDialog);
                ToastUtil.showToast(activity, "提交失败");
            }
        });
    }

    @Override
    protected boolean isAnonymousAllowed() {
        return false;
    }
}
