/*
 * Starts or joins a group live video through a login step, with liveMode recording which flow is
 * pending. startPublish and joinLive check the network, show a progress dialog, set liveMode and
 * call login on a lazily created LoginPresenter that is given this presenter as its listener.
 * onReady branches on liveMode: the publish flow fetches video info and then joins the running
 * room or opens the publish screen, while the live flow asks the server to join the room in the
 * static GroupLiveInfo.room_id. progressDialog is shared and dismissed on each response, failure
 * and onResult path.
 */
package cn.galvivo.modules.av.presenter;

import android.app.Dialog;
import android.content.Context;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.av.callback.LiveEventListener;
import cn.galvivo.modules.av.model.bean.GroupLiveInfo;
import cn.galvivo.modules.av.model.bean.GroupLiveJoinResponse;
import cn.galvivo.modules.av.ui.activity.GroupLiveChatActivity;
import cn.galvivo.modules.av.ui.activity.GroupLiveChatFinishActivity;
import cn.galvivo.modules.av.ui.activity.GroupLiveChatPublishActivity;
import cn.galvivo.modules.im.model.bean.GroupLiveVideoInfo;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupLiveEnterPresenter extends Base implements LiveEventListener {

    private Context context;

    public GroupLiveEnterPresenter(Context context) {
        this.context = context;
    }

    public enum GroupLive {
        NONE,
        PUBLISH,
        LIVE
    }

    /**
     * Starts as NONE, so onReady does nothing until startPublish or joinLive sets a mode; later
     * calls overwrite it.
     */
    private GroupLive liveMode = GroupLive.NONE;

    /**
     * 启动或者生成一个直播
     */
    public void startPublish(String videoId, boolean fromOther) {
        if (NetworkUtils.isNoNetwork()) {
            ToastUtil.showToast(context, MyApplication.getResString(R.string.no_net));
            return;
        }

        progressDialog = AppUtil.showProgressDialog(context, "正在开启群视频");

        // Stored for fetchVideoInfo, which reads videoId and fromOther once onReady runs in
        // PUBLISH mode.
        this.videoId = videoId;
        this.fromOther = fromOther;

        liveMode = GroupLive.PUBLISH;

        if (joiner == null) {
            joiner = new LoginPresenter(context, this);
        }

        joiner.login();
    }

    private Dialog progressDialog;
    private LoginPresenter joiner;

    public void joinLive(int room) {
        joinLive(room, false);
    }

    public void joinLive(int room, boolean fromOther) {
        if (NetworkUtils.isNoNetwork()) {
            ToastUtil.showToast(context, MyApplication.getResString(R.string.no_net));
            return;
        }

        // The room id goes into static shared state rather than a field, and enterLiveRoom reads
        // it back, so it must be set before login.
        GroupLiveInfo.room_id = room;
        this.fromOther = fromOther;

        liveMode = GroupLive.LIVE;

        progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.joining_live));
        if (null == joiner) {
            joiner = new LoginPresenter(context, this);
        }
        joiner.login();
    }


    @Override
    public void onReady() {

        // NONE matches neither branch, so a callback that arrives before any start or join is
        // ignored.
        if (liveMode == GroupLive.PUBLISH) {
            fetchVideoInfo();

        } else if (liveMode == GroupLive.LIVE) {
            enterLiveRoom();
        }

    }

    @Override
    public void onResult(boolean success, String msg) {

        AppUtil.safeDismiss(progressDialog);

        if (success) {


            if (liveMode == GroupLive.LIVE) {
                // An empty or missing msg is replaced by a per-mode default before the toast.
                if (!EmptyCheckUtil.hasText(msg)) {
                    msg = MyApplication.getResString(R.string.join_live_fail);
                }
                ToastUtil.showToast(context, msg);

            } else if (liveMode == GroupLive.PUBLISH) {

                if (!EmptyCheckUtil.hasText(msg)) {
                    msg = "开启群视频失败，请重试";
                }
                ToastUtil.showToast(context, msg);
            }
        }
    }


    private String videoId;
    private boolean fromOther;

    /**
     * Needs videoId set by startPublish. For example, if the reply has living == 1 and room_id 42,
     * joinLive(42, fromOther) sets liveMode to LIVE, shows a new dialog and logs in again, so a
     * following onReady call goes to enterLiveRoom for room 42.
     */
    private void fetchVideoInfo() {


        final Call<GroupLiveVideoInfo> call = RetrofitManager.getInstance().getApi().getGroupLiveVideoInfo(videoId);

        call.enqueue(new Callback<GroupLiveVideoInfo>() {
            @Override
            public void onResponse(Call<GroupLiveVideoInfo> call, Response<GroupLiveVideoInfo> response) {

                AppUtil.safeDismiss(progressDialog);

                if (response.body() != null) {
                    GroupLiveVideoInfo info = response.body();

                    // A non-empty error_msg stops the flow after a toast, whatever living says.
                    if (EmptyCheckUtil.hasText(info.error_msg)) {
                        ToastUtil.showToast(context, info.error_msg);
                        return;
                    }

                    // Only living == 1 counts as running; any other value opens the publish screen
                    // with the reply's logo, share URL, room id and phone-binding flag.
                    if (info.living == 1) {
                        //直播中，加入
                        //错误回调在加入那里集中处理


                        joinLive(info.room_id, fromOther);
                    } else {
                        //未在直播，进入开播页面



                        GroupLiveChatPublishActivity.launch(context, fromOther, info.logo_url, info.share_url, videoId, info.room_id, info.need_bind_phone);
                    }
                }
            }

            @Override
            public void onFailure(Call<GroupLiveVideoInfo> call, Throwable t) {
                // Failure gives no toast; the dialog is closed and the call is cancelled.
                AppUtil.safeDismiss(progressDialog);
                call.cancel();
            }
        });
    }


    private void enterLiveRoom() {


        final Call<BaseResponse<GroupLiveJoinResponse>> call = RetrofitManager.getInstance().getApi().joinGroupLive("" + GroupLiveInfo.room_id);
        call.enqueue(new Callback<BaseResponse<GroupLiveJoinResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<GroupLiveJoinResponse>> call, Response<BaseResponse<GroupLiveJoinResponse>> response) {


                AppUtil.safeDismiss(progressDialog);


                if (response != null && response.body() != null) {
                    // Only state 200 counts as success; the data is passed to
                    // GroupLiveInfo.translateJoinResponseToGroupLiveInfo before
                    // GroupLiveInfo.living picks the chat screen or the finish screen.
                    if (response.body().state == 200) {

                        GroupLiveInfo.translateJoinResponseToGroupLiveInfo(response.body().data);

                        if (GroupLiveInfo.living) {
                            GroupLiveChatActivity.start(context, fromOther);
                        } else {
                            GroupLiveChatFinishActivity.start(context, fromOther);
                        }
                    } else {
                        // Other states show data.error_msg only when data exists and the message
                        // has text; otherwise nothing is shown.
                        GroupLiveJoinResponse data = response.body().data;
                        if (data != null && EmptyCheckUtil.hasText(data.error_msg)) {
                            ToastUtil.showToast(context, data.error_msg);
                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<GroupLiveJoinResponse>> call, Throwable t) {
                // A network failure only closes the dialog, without a toast.
                AppUtil.safeDismiss(progressDialog);
            }
        });

    }


}
