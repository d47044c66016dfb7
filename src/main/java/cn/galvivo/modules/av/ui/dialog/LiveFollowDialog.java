/*
 * Follow prompt in the live room showing the host's avatar and name, with follow and ignore
 * buttons. The anchor flag picks the data source: LiveRoomState when true, CurLiveInfo when false,
 * for avatar, name and room id. Either button posts the choice to the server and closes the dialog
 * at once without waiting. Only a successful follow reply stores the new follow state and runs the
 * callback.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.LiveFollowFeedBackResp;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveFollowDialog extends Dialog implements View.OnClickListener {

    /**
     * Read in onCreate and again on each click, so it must be set before the dialog is first
     * shown.
     */
    private boolean anchor;
    /**
     * Run only after a follow request returns a non-zero follow state.
     */
    private Callbacks.ResultCallback callback;

    public LiveFollowDialog(Context context, Callbacks.ResultCallback callback) {
        super(context);
        this.callback = callback;
        // Window features must be requested before content is set, so this comes before onCreate's
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setAnchor(boolean anchor) {
        this.anchor = anchor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_follow);
        // Back and outside taps are ignored, so the two buttons are the only ways to close the
        // dialog.
        setCancelable(false);
        HeadIconView head = (HeadIconView)findViewById(R.id.head_icon_view);
        head.setStrokeWidth(AppUtil.dp2px(2));
        head.setHeadStrokeColor(Color.WHITE);
        head.setHeadIcon(null, anchor? LiveRoomState.hostIcon:CurLiveInfo.hostAvatar, "0");
        ((TextView)findViewById(R.id.host_name)).setText(anchor? LiveRoomState.hostName:CurLiveInfo.hostName);
        findViewById(R.id.follow_off).setOnClickListener(this);
        findViewById(R.id.follow).setOnClickListener(this);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    @Override
    public void onClick(View v) {
        final String action;
        // Both branches send the request before dismissing; the request does not depend on the
        // dialog staying open.
        switch (v.getId()){
            case R.id.follow:
                 action = "follow";
                 requestFollow(action);
                 dismiss();
                break;
            case R.id.follow_off:
                action = "ignore";
                requestFollow(action);
                dismiss();
                break;
        }
    }

    private void requestFollow(final String action) {
        RetrofitManager.getInstance().getApi()
            .getFollowDialogFeedback(anchor? LiveRoomState.roomId + "" : CurLiveInfo.room_id + "",action).enqueue(new Callback<BaseResponse<LiveFollowFeedBackResp>>() {
            @Override
            public void onResponse(Call<BaseResponse<LiveFollowFeedBackResp>> call, Response<BaseResponse<LiveFollowFeedBackResp>> response) {
                if(response != null && response.body() != null){
                    // An "ignore" reply, a missing body and a network failure all end without any
                    // local change.
                    if(action.equals("follow")) {
                        // A follow_state of 0 is treated as no update, so MySelfInfo keeps its old
                        // state and the callback does not run.
                        if(response.body().data!=null && response.body().data.follow_state!=0) {
                            MySelfInfo.getInstance().setFollowState(response.body().data.follow_state);
                            callback.onResult();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<LiveFollowFeedBackResp>> call, Throwable t) {

            }
        });
    }
}
