/*
 * Toggles a group member's role on click. It sends "fire" when the member's role is "300" and
 * "hire" otherwise, through an enqueued Retrofit call. A logged-out user is sent to login first. A
 * progress dialog shows while the request runs, and both the response and the failure path dismiss
 * it. When the body has data and state 200, the server's message is toasted and the HireCallback
 * fires; an error message in the data is toasted whatever the state.
 */
package cn.galvivo.ui.activity.follow;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.modules.im.model.bean.GroupMemeberList;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HireClickListener implements View.OnClickListener {
    private Activity activity;
    private Dialog progressDialog;
    private GroupMemeberList.Member member;
    private HireCallback callback;
    private String groupId;

    /**
     * Implemented by the caller to react after a successful role change; it is not told which
     * action was taken.
     */
    public interface HireCallback {
        public void onHired();
    }


    public HireClickListener(Activity activity, String groupId, GroupMemeberList.Member member, HireCallback callback){
        this.groupId = groupId;
        this.activity = activity;
        this.member = member;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if(ServerApi.getCurrentUserId() == null){
            RegisterAndLoginActivity.start(activity, true, false);
            return;
        }
        // For example, role "300" gives "fire" and any other role, such as "100", gives "hire".
        // member.role must not be null, since equals is called on it.
        final String action = member.role.equals("300")?"fire": "hire";
        progressDialog = AppUtil.showProgressDialog(activity, MyApplication.getAppString(R.string.submit));
        Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance().getApi().changeMemberRole(groupId, member.id, action);

        call.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                AppUtil.safeDismiss(progressDialog);

                // Apart from closing the dialog, a response without a body or without data is
                // ignored.
                if(response != null && response.body() != null && response.body().data != null){
                    if(response.body().state == 200){
                        if(EmptyCheckUtil.hasText(response.body().data.msg)){
                            ToastUtil.showToast(activity, response.body().data.msg);
                        }
                        if(callback != null){
                            callback.onHired();
                        }
                    }
                    // Checked outside the state test, so an error text is shown even when state is
                    // 200.
                    if(EmptyCheckUtil.hasText(response.body().data.error_msg)){
                        ToastUtil.showToast(activity, response.body().data.error_msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                // A network failure only closes the dialog; no toast or callback follows.
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }
}
