/*
 * Drives two flows through one login step: starting your own broadcast and joining a live room.
 * requestPublish (after the camera and microphone permissions are granted) and startLive each
 * record a LiveOption, show a progress dialog and call LoginPresenter.login. The presenter answers
 * through onReady or onResult, and onReady branches on the recorded option. Publishing asks the
 * server to start and then routes to identity pages, the publish screen or your own running room.
 * Joining calls joinLive and opens the room or finish page of one of two player stacks, chosen by
 * whether live_param is present. Both flows read and write static state in CurLiveInfo,
 * LiveRoomState and ApplicationCache.
 */
package cn.galvivo.modules.av.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.modules.av.callback.LiveEventListener;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.LiveResponse;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.ui.activity.LiveFinishActivity;
import cn.galvivo.modules.av.ui.activity.LiveNewActivity;
import cn.galvivo.modules.av.ui.activity.LivePublishActivity;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.modules.qiniu.livertc.ui.activity.QNRTCLiveActivity;
import cn.galvivo.modules.qiniu.livertc.ui.activity.QNRTCLiveFinishActivity;
import cn.galvivo.modules.qiniu.livertc.ui.activity.QNRTCPublishActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ui.activity.AuthResultActivity;
import cn.galvivo.ui.activity.AuthenticationActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.PermissionDialogUtil;
import cn.galvivo.util.ToastUtil;

import com.blankj.utilcode.util.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveOptionHandler implements LiveEventListener {
    /**
     * Passed on to the publish page or the rejoin; the latest request overwrites it.
     */
    private boolean isPortrait;
    /**
     * Room to join, read by the joinLive call in onReady.
     */
    private int roomId;
    /**
     * Tells onReady and onResult which flow the pending login belongs to; with NONE, neither
     * callback does anything past dismissing the dialog.
     */
    private LiveOption liveOption = LiveOption.NONE;
    private Context context;
    /**
     * Created on first use and reused, with this handler as its event listener.
     */
    private LoginPresenter liveSession;
    /**
     * Most recently shown progress dialog, dismissed when a response or login result arrives.
     */
    private Dialog progressDialog;
    /**
     * Set only by the publish path and called in onReady before the publish page opens.
     */
    private OnPublishReadyListener readyListener;
    private OnLiveStateListener stateListener;

    public LiveOptionHandler(Context context) {
        this.context = context;
    }

    /**
     * Joins with isPortrait false.
     */
    public void startLive(Integer roomId) {
        startLive(roomId, false);
    }

    public void setStateListener(OnLiveStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * A null live_param selects the LivePublishActivity stack, fed from CurLiveInfo. Otherwise the
     * QNRTC publish stack is used, fed from LiveRoomState. Both screens receive the same logo,
     * share and bind-phone arguments.
     */
    private void openPublishPage(Live live, boolean isPortrait) {
        if (live.live_param == null) {
            CurLiveInfo.livePublishByLive(live);
            LivePublishActivity.start(context, live.getLogoPath(), live.getShareUrl(), live.getLogoEtag(), isPortrait, live.need_bind_phone);
        } else {
            LiveRoomState.updateFromLive(live);
            QNRTCPublishActivity.start(context, live.getLogoPath(), live.getShareUrl(), live.getLogoEtag(), isPortrait, live.need_bind_phone);
        }
    }

    public void requestPublish(boolean isPortrait) {
        // The cast picks the two-argument overload with no ready listener.
        requestPublish(isPortrait, (OnPublishReadyListener) null);
    }

    public void requestPublish(final boolean isPortrait, final OnPublishReadyListener readyListener) {
        // The flow continues only in onGranted; a denial shows a tip and starts nothing else.
        PermissionUtils
                .permission("android.permission-group.CAMERA", "android.permission-group.MICROPHONE")
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> granted) {
                        // The network is checked after permission is granted, so an offline device
                        // gets a toast with no dialog and no login.
                        if (NetworkUtils.isNoNetwork()) {
                            ToastUtil.showToast(context, MyApplication.getResString(R.string.no_net));
                            return;
                        }
                        LiveOptionHandler.this.readyListener = readyListener;
                        progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.opening_live));
                        // Must be set before login, because onReady reads it to pick the publish
                        // branch.
                        liveOption = LiveOption.PUBLISH;
                        LiveOptionHandler.this.isPortrait = isPortrait;
                        if (liveSession == null) {
                            liveSession = new LoginPresenter(context, LiveOptionHandler.this);
                        }
                        liveSession.login();
                    }

                    @Override
                    public void onDenied(List<String> deniedForever, List<String> denied) {
                        PermissionDialogUtil.showPermissionTip(context, "请在设置中打开相机和录音权限");
                    }
                })
                .request();
    }

    /**
     * Checks the network and the current live state, shows a dialog and records the join. A
     * logged-in user then goes straight to login; a guest first gets a visitor identity from the
     * server.
     */
    public void startLive(Integer roomId, boolean isPortrait) {
        if (NetworkUtils.isNoNetwork()) {
            ToastUtil.showToast(context, MyApplication.getResString(R.string.no_net));
            return;
        }
        // With a live activity tracked and the user hosting, on a video or audio chat, or
        // publishing, the call returns silently, with no toast and no dialog.
        if (ActManager.INS.containLive
                && (CurLiveInfo.is_host || CurLiveInfo.onVideoChat || CurLiveInfo.onAudioChat || LiveRoomState.isHost || LiveRoomState.isPublishing)) {
            return;
        }
        // The dialog is shown only for an activity that is still alive; otherwise progressDialog
        // keeps its earlier value.
        if (context instanceof Activity && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
            progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.joining_live));
        }
        this.isPortrait = isPortrait;
        this.roomId = roomId;
        this.liveOption = LiveOption.LIVE;
        if (liveSession == null) {
            liveSession = new LoginPresenter(context, this);
        }

        if (ServerApi.isLoggedIn()) {
            liveSession.login();
        } else {
            // Sends any cached visitor id and token with the request; both are null when no
            // visitor is cached.
            final String uid = ApplicationCache.visitorUser != null ? ApplicationCache.visitorUser.id : null;
            String atk = null;
            if (ApplicationCache.visitorUser != null) {
                atk = ApplicationCache.visitorUser.atk;
            }
            RetrofitManager.getInstance()
                    .getApi()
                    .enterLiveAsVisitor(roomId, uid, atk)
                    .enqueue(new Callback<BaseResponse<ApplicationCache.VisitorUser>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<ApplicationCache.VisitorUser>> call, Response<BaseResponse<ApplicationCache.VisitorUser>> response) {
                            // A missing response, body or data falls back to login with no visitor
                            // credentials.
                            if (response == null || response.body() == null || response.body().data == null) {
                                liveSession.login();
                                return;
                            }
                            ApplicationCache.VisitorUser user = response.body().data;
                            String uid = user.id;
                            String atk = user.atk;
                            String name = user.name;
                            // The cached visitor object is created once and then updated in place
                            // with the server's id, token and name.
                            if (ApplicationCache.visitorUser == null) {
                                ApplicationCache.visitorUser = new ApplicationCache.VisitorUser();
                            }
                            ApplicationCache.visitorUser.id = uid;
                            ApplicationCache.visitorUser.atk = atk;
                            ApplicationCache.visitorUser.name = name;
                            liveSession.login(uid, atk);
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<ApplicationCache.VisitorUser>> call, Throwable t) {
                            // A network failure falls back the same way as an empty response.
                            liveSession.login();
                        }
                    });

        }
    }

    @Override
    public void onReady() {
        // Publish branch: the server's Live object decides which page comes next.
        if (liveOption == LiveOption.PUBLISH) {
            RetrofitManager.getInstance()
                    .getApi()
                    .startPublish()
                    .enqueue(new Callback<BaseResponse<Live>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<Live>> call, Response<BaseResponse<Live>> response) {
                            // The dialog is dismissed before the response is checked, so an empty
                            // body only closes the dialog.
                            AppUtil.safeDismiss(progressDialog);
                            if (response.body() != null) {
                                Live live = response.body().data;
                                if (live != null) {
                                    // Status -1, 0 or -2 opens AuthenticationActivity with the
                                    // status and text. Status 1 opens AuthResultActivity with the
                                    // text. Any other value goes on to publishing.
                                    switch (live.getPassport_status()) {
                                        case -1:
                                        case 0:
                                        case -2:
                                            //身份验证未成功
                                            Intent intent = new Intent(context, AuthenticationActivity.class);
                                            intent.putExtra("passport_status", live.getPassport_status());
                                            intent.putExtra("passport_text", live.getPassport_text());
                                            context.startActivity(intent);
                                            break;
                                        case 1:
                                            Intent intentt = new Intent(context, AuthResultActivity.class);
                                            intentt.putExtra("info", live.getPassport_text());
                                            context.startActivity(intentt);
                                            break;
                                        default:
                                            if (readyListener != null) {
                                                readyListener.onReady();
                                            }
                                            // Not yet live: the room id of the stack indicated by
                                            // live_param is reset, then the publish page opens.
                                            // With live_param set, CurLiveInfo.room_id is zeroed;
                                            // without it, LiveRoomState.roomId is.
                                            if (!live.living) {
                                                if (live.live_param != null) {
                                                    CurLiveInfo.room_id = 0;
                                                } else {
                                                    LiveRoomState.roomId = 0;
                                                }
                                                openPublishPage(live, isPortrait);
                                            } else {
                                                // Already live: the user rejoins their own room
                                                // through startLive, which switches liveOption to
                                                // LIVE and logs in again. Name colour and wealth
                                                // level are then stored in the state holder of the
                                                // stack live_param selects.
                                                startLive(live.getRoom_id(), isPortrait);
                                                if (live.live_param != null) {
                                                    LiveRoomState.userNameColor = live.user_name_color;
                                                    LiveRoomState.wealthLevel = live.wealth_level;
                                                } else {
                                                    CurLiveInfo.userNameColor = live.user_name_color;
                                                    CurLiveInfo.wealthLevel = live.wealth_level;
                                                }
                                            }
                                            break;
                                    }

                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<Live>> call, Throwable t) {
                        }
                    });
        } else if (liveOption == LiveOption.LIVE) {
            // Visitor credentials are sent when cached; otherwise both stay null.
            String atk = null, uid = null;
            if (ApplicationCache.visitorUser != null) {
                uid = ApplicationCache.visitorUser.id;
                atk = ApplicationCache.visitorUser.atk;
            }
            RetrofitManager.getInstance()
                    .getApi()
                    .joinLive(roomId, uid, atk)
                    .enqueue(new Callback<BaseResponse<LiveResponse>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<LiveResponse>> call, Response<BaseResponse<LiveResponse>> response) {
                            AppUtil.safeDismiss(progressDialog);
                            // An empty response is reported as failure, with no toast.
                            if (response == null || response.body() == null || response.body().data == null) {
                                if (stateListener != null) {
                                    stateListener.onResult(false);
                                }
                            } else {
                                // Only state 200 opens a page. Other states report failure, but
                                // any error_msg is still shown below.
                                if (response.body().state == 200) {
                                    if (stateListener != null) {
                                        stateListener.onResult(true);
                                    }
                                    Intent intent;
                                    // A non-null live_param selects the QNRTC room stack;
                                    // otherwise the LiveNewActivity stack is used.
                                    if (response.body().data.live_param != null) {
                                        if (response.body().data.living) {
                                            //跳转直播
                                            if (LiveRoomState.isMicOn) {
                                                WeakReference<Activity> topActivityRef = ActManager.INS.getTopActivity();
                                                if (topActivityRef != null && topActivityRef.get() != null) {
                                                    Activity topActivity = topActivityRef.get();
                                                    if (topActivity instanceof QNRTCLiveActivity) {
                                                        ((QNRTCLiveActivity) topActivity).exitLive();
                                                    }
                                                }
                                            }
                                            //这里需要先检查是否在直播间,如果在,需要先关闭,防止占用摄像头
                                            if (CurLiveInfo.isLiving) {
                                                WeakReference<Activity> topActivityRef = ActManager.INS.getTopActivity();
                                                if (topActivityRef != null && topActivityRef.get() != null) {
                                                    Activity topActivity = topActivityRef.get();
                                                    if (topActivity instanceof LiveNewActivity) {
                                                        topActivity.finish();
                                                    }
                                                }
                                            }
                                            intent = new Intent(context, QNRTCLiveActivity.class);
                                            // The QNRTC state is filled before the activity
                                            // starts. isMicOn and isLiving record that this stack,
                                            // not the other one, is now active.
                                            LiveRoomState.roomId = roomId;
                                            LiveRoomState.updateFromResponse(response.body().data);
                                            LiveRoomState.isMicOn = true;
                                            CurLiveInfo.isLiving = false;
                                        } else {
                                            //直播结束
                                            intent = new Intent(context, QNRTCLiveFinishActivity.class);
                                            intent.putExtra("data", toFinishData(response.body().data));
                                            LiveRoomState.isMicOn = false;
                                            CurLiveInfo.isLiving = false;
                                        }
                                        // The follow state from the response is stored on both
                                        // routes of this stack.
                                        MySelfInfo.getInstance().setFollowState(response.body().data.follow_state);
                                    } else {
                                        if (response.body().data.living) {//数据不为空,且直播中
                                            //如果正在连麦,需要挂断
                                            if (LiveRoomState.isMicOn) {
                                                WeakReference<Activity> topActivityRef = ActManager.INS.getTopActivity();
                                                if (topActivityRef != null && topActivityRef.get() != null) {
                                                    Activity topActivity = topActivityRef.get();
                                                    if (topActivity instanceof QNRTCLiveActivity) {
                                                        ((QNRTCLiveActivity) topActivity).exitLive();
                                                    }
                                                }
                                            }
                                            boolean isgoneMic = CurLiveInfo.isLiving;
                                            //打开直播间界面
                                            intent = new Intent(context, LiveNewActivity.class);
                                            // The room id is set before the response is copied
                                            // into CurLiveInfo; isLiving then marks this stack as
                                            // the active one.
                                            CurLiveInfo.room_id = roomId;
                                            CurLiveInfo.translateJoinResponseToLiveInfo(response.body().data);
                                            LiveRoomState.isMicOn = false;
                                            CurLiveInfo.isLiving = true;
                                        } else {
                                            //直播结束,显示出结束界面
                                            intent = new Intent(context, LiveFinishActivity.class);
                                            intent.putExtra("data", toFinishData(response.body().data));
                                            LiveRoomState.isMicOn = false;
                                            CurLiveInfo.isLiving = false;
                                        }
                                        MySelfInfo.getInstance().setFollowState(response.body().data.follow_state);
                                    }
                                    // Every successful route ends here, with the chosen intent
                                    // opened through PushHelper in a new task.
                                    PushHelper.openInNewTask(context, intent);
                                } else {
                                    if (stateListener != null) {
                                        stateListener.onResult(false);
                                    }
                                }
                                // Any error_msg in the data is shown, whether or not the state was
                                // 200.
                                if (EmptyCheckUtil.hasText(response.body().data.error_msg))
                                    ToastUtil.showToast(context, (response.body().data.error_msg));
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<LiveResponse>> call, Throwable t) {
                            // A network failure dismisses the dialog and reports failure, with no
                            // toast.
                            AppUtil.safeDismiss(progressDialog);
                            if (stateListener != null) {
                                stateListener.onResult(false);
                            }
                        }
                    });
        }
    }

    /**
     * Copies the fields the finish page shows; a null response gives null. room_id arrives as text
     * and is parsed, so a non-numeric value throws NumberFormatException.
     */
    private LiveFinishActivity.LiveFinishDataBean toFinishData(LiveResponse response) {
        if (response == null) {
            return null;
        } else {
            LiveFinishActivity.LiveFinishDataBean rtn = new LiveFinishActivity.LiveFinishDataBean();
            rtn.is_host = response.isHost;
            rtn.hostAvatar = response.host_icon;
            rtn.hostID = response.host_id;
            rtn.hostName = response.host_name;
            rtn.logoPath = response.logo_path;
            rtn.room_diamonds = response.room_diamonds;
            rtn.room_id = Integer.parseInt(response.room_id);
            rtn.shareUrl = response.share_url;
            rtn.watchCount = response.watched_count;
            return rtn;
        }
    }

    @Override
    public void onResult(boolean isFailed, String error_msg) {
        AppUtil.safeDismiss(progressDialog);
        if (!isFailed) {
            return;
        }
        if (liveOption == LiveOption.LIVE) {
            ToastUtil.showToast(context, !EmptyCheckUtil.hasText(error_msg) ? MyApplication.getResString(R.string.join_live_fail) : error_msg);
        } else if (liveOption == LiveOption.PUBLISH) {
            ToastUtil.showToast(context, !EmptyCheckUtil.hasText(error_msg) ? MyApplication.getResString(R.string.open_live_fail) : error_msg);
        }
    }

    /**
     * Receives true only when joinLive returns state 200 with data, and false for an empty
     * response, another state or a network failure.
     */
    public interface OnLiveStateListener {
        void onResult(boolean isSuccess);
    }

    /**
     * Called only when the publish response's passport status is not -2, -1, 0 or 1, just before
     * the publish page opens or the rejoin starts.
     */
    public interface OnPublishReadyListener {
        public void onReady();
    }

    private enum LiveOption {
        NONE,
        PUBLISH,
        LIVE
    }

}
