/*
 * Opens a red bag on the server and routes the user according to the result. The constructor
 * captures the current top activity. showPush shows a progress dialog, trims the group id, sends
 * the code and action through openRedBag, and passes the response body to handleResponse. That
 * method opens a web page, posts EventBus refresh events or starts the detail screen depending on
 * red_status, or shows a toast for states 401 and 400.
 */
package cn.galvivo.modules.im.model.bean;

import android.app.Activity;
import android.app.Dialog;

import cn.galvivo.application.ActManager;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.im.ui.activity.RedBagDetailActivity;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 红包监听
 */

public class RedBagPushListener {


    /**
     * Sent in the request, copied into each refresh event and passed to the detail screen.
     */
    private String code;
    private String groupId;
    /**
     * Stays null when no top activity is tracked, which makes showPush do nothing.
     */
    private Activity activity;
    /**
     * The value "h5url" makes handleResponse only open the returned URL.
     */
    private String action;

    private Dialog progressDialog;

    public RedBagPushListener(String code, String groupId, String action) {
        this.code = code;
        this.groupId = groupId;
        this.action = action;
        if (ActManager.INS.getTopActivity() !=null && ActManager.INS.getTopActivity().get() !=null){
            activity = ActManager.INS.getTopActivity().get();
        }
    }

    public void showPush() {
        if(activity !=null) {
            progressDialog = AppUtil.showProgressDialog(activity, "正在打开...");

            RedBagRequest body = new RedBagRequest();
            body.code = code;
            body.action = action;

            // 只保留最后一个下划线之后的部分作为群 id
            int last_ = groupId.lastIndexOf("_") + 1;
            // Example: "abc_123" gives index 4, below length 7, so the id becomes "123". "abc"
            // gives 0 and stays whole. "abc_" gives 4, equal to its length, so it is kept
            // unchanged. The field itself is overwritten, so later reads see the trimmed id.
            if (last_ < groupId.length()) {
                groupId = groupId.substring(last_);
            }

            Call<BaseResponse<RedBagResponse>> call = RetrofitManager.getInstance().getApi()
                    .openRedBag(groupId, body);
            call.enqueue(new Callback<BaseResponse<RedBagResponse>>() {
                @Override
                public void onResponse(Call<BaseResponse<RedBagResponse>> call, Response<BaseResponse<RedBagResponse>> response) {
                    AppUtil.safeDismiss(progressDialog);
                    // Retrofit leaves body() null for unsuccessful HTTP codes, so handleResponse
                    // then does nothing.
                    handleResponse(response.body());
                }

                @Override
                public void onFailure(Call<BaseResponse<RedBagResponse>> call, Throwable t) {
                    // On failure the call is cancelled and the dialog is closed, and the user sees
                    // no message.
                    call.cancel();
                    AppUtil.safeDismiss(progressDialog);
                }
            });
        }
    }

    /**
     * A null body is ignored. For any state other than 200, 401 or 400, nothing happens.
     */
    private void handleResponse(BaseResponse<RedBagResponse> body) {
        if (body != null) {
            // One event is built per response, carrying the code. Its action depends on the
            // status, and it is posted only for some statuses.
            RefreshPassWordBagEvent messageEvent = new RefreshPassWordBagEvent("");
            messageEvent.code = code;
            if (body.state == 200) {
                if (body.data == null)
                    return;

                if ("h5url".equals(action)) {
                    if (body.data.red_gain_url != null) {
                        H5Activity.start(activity, body.data.red_gain_url, false);
                    }
                    return;
                }

                // 按红包状态分发
                switch (body.data.red_status) {
                    // These statuses, along with 409001, 409003 and any unlisted value, leave the
                    // screen unchanged.
                    case 409000:
                        break;
                    case 409001:
                        break;
                    case 409002:
                        messageEvent.action = 1;
                        // This branch posts a separate RefreshRedBagEvent instead of messageEvent,
                        // then opens the gain URL if one is present.
                        EventBus.getDefault().post(new RefreshRedBagEvent(""));
                        if (body.data.red_gain_url != null) {
                            H5Activity.start(activity, body.data.red_gain_url, false);
                        }
                        break;
                    case 409003:
                        break;
                    case 409004:
                        // 409004, 409006 and 409007 post messageEvent with action 2, 1 and 3
                        // before opening the detail screen. 409005 opens the detail screen without
                        // posting an event.
                        messageEvent.action = 2;
                        EventBus.getDefault().post(messageEvent);
                        RedBagDetailActivity.startRedBagDetailWithCode(activity, body.data, groupId, code, true, false);
                        break;
                    case 409005:
                        RedBagDetailActivity.startRedBagDetailWithCode(activity, body.data, groupId, code, true, false);
                        break;
                    case 409006: {
                        messageEvent.action = 1;
                        EventBus.getDefault().post(messageEvent);
                        RedBagDetailActivity.startRedBagDetailWithCode(activity, body.data, groupId, code, true, false);
                    }
                    break;
                    case 409007:
                        messageEvent.action = 3;
                        EventBus.getDefault().post(messageEvent);
                        RedBagDetailActivity.startRedBagDetailWithCode(activity, body.data, groupId, code, true, false);
                        break;
                }
            }else if(body.state == 401 ){
                ToastUtil.showToast(activity, "你还未未登陆");
            }else if(body.state == 400){
                ToastUtil.showToast(activity, body.msg);
            }
        }
    }

}
