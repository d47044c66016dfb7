/*
 * Profile card for one user in a live room, with follow, kick and a jump to the user's homepage.
 * The caller sets the user id and the listener before showing the dialog, because onCreate reads
 * both to decide which buttons appear. The user is fetched on an AsyncTask and written into the
 * views only if the dialog is still showing. The follow button sends the stored follow state
 * through FollowTask and shows the state that comes back, and the other actions are handed to the
 * listener.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.hanlder.ChatOpener;
import cn.galvivo.ui.presenter.FollowTask;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.EmptyCheckUtil;

/**
 * 显示用户的相关信息，包括关注、踢出群
 */

public class LiveUserInfoDialog extends Dialog implements View.OnClickListener{

    /**
     * Kept to build the confirmation MessageDialog for the homepage jump.
     */
    private Context context;
    private String userId;
    private HeadIconView headIconView;
    private TextView userNameView;
    private TextView userIdView;
    private TextView addressView;
    private TextView followersCountView;
    private TextView followingsCountView;
    private TextView sendDiamondCountView;
    private TextView receivedCaiCountView;
    private TextView followButton;

    public LiveUserInfoDialog(Context context) {
        super(context);
        this.context = context;
        // A window feature has to be requested before setContentView, and the constructor runs
        // before onCreate does.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_group_live_user_info);
        ImageView killButton = (ImageView) findViewById(R.id.kick_off);
        killButton.setOnClickListener(this);
        headIconView = (HeadIconView) findViewById(R.id.head_icon_view);
        // The head icon only becomes clickable when the viewer is not the host and the card
        // belongs to someone else.
        if(!CurLiveInfo.is_host && !MySelfInfo.getInstance().getId().equals(userId)){
            headIconView.setOnClickListener(this);
        }
        userNameView = (TextView) findViewById(R.id.user_name);
        userIdView = (TextView) findViewById(R.id.user_id);
        addressView = (TextView) findViewById(R.id.user_address);
        followersCountView = (TextView) findViewById(R.id.followers_count);
        followingsCountView = (TextView) findViewById(R.id.followings_count);
        sendDiamondCountView = (TextView) findViewById(R.id.send_diamond_count);
        receivedCaiCountView = (TextView) findViewById(R.id.received_cai_count);
        followButton = (TextView) findViewById(R.id.follow);
        followButton.setOnClickListener(this);

        // Without a listener, or when canKickOff returns false, the kick button stays hidden. A
        // listener set after onCreate has no effect on it.
        if(listener!=null){
            if(listener.canKickOff(userId)){
                killButton.setVisibility(View.VISIBLE);
            } else{
                killButton.setVisibility(View.GONE);
            }
        }
        else{
            killButton.setVisibility(View.GONE);
        }
        // Hiding the follow button on one's own card also stops showUserInfo from applying a
        // follow state.
        if(MySelfInfo.getInstance().getId().equals(userId)) {
            followButton.setVisibility(View.GONE);
        }
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
        loadUserInfo();
    }

    private void loadUserInfo() {
        // The fetch runs in doInBackground, and onPostExecute hands the result to showUserInfo on
        // the main thread. The empty array passed to execute is never read, because loadUser uses
        // the userId field.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return loadUser((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onUserLoaded((User) o);
            }

            protected User loadUser(String... params) {
                return ServerApi.fetchUser(ChatOpener.stringToInteger(userId), null, "live");
            }

            protected void onUserLoaded(User result) {
                showUserInfo(result);
            }

        }.execute(new String[0]);
    }

    private void showUserInfo(User user){
        // The dialog may have been dismissed before the fetch returns, and in that case nothing is
        // written. A null user also leaves the views empty.
        if(user!=null && isShowing()){
            headIconView.setHeadIcon(null,user.getIcon(),user.getVip());
            userNameView.setText(user.getName());
            userIdView.setText("ID "+user.getIdInServer());
            addressView.setText(user.getAddress());
            followersCountView.setText(TextFormatUtil.formatCount(user.getFollowersCount()));
            followingsCountView.setText(TextFormatUtil.formatCount(user.getFollowingsCount()));

            // An empty count from the server is shown as "0".
            if(EmptyCheckUtil.hasText(user.getSendDiamodCount())){
                sendDiamondCountView.setText(user.getSendDiamodCount());
            }
            else{
                sendDiamondCountView.setText("0");
            }
            if(EmptyCheckUtil.hasText(user.getCmCount())){
                receivedCaiCountView.setText(user.getCmCount());
            }
            else{
                receivedCaiCountView.setText("0");
            }

            if(followButton.getVisibility()== View.VISIBLE) {
                updateFollowState(user.getFollowState());
            }
        }
    }

    private UserInfoListener listener;
    /**
     * Stays 0 until the user loads or a follow call returns, and it is the value that FollowTask
     * receives on the next tap.
     */
    private int followState;
    public interface UserInfoListener{
        boolean canKickOff(String userId);
        void onKickOff(String userId);
        void onEnterHomepage(String pId);
        void onFollowChanged(String pId,int state);
    }

    public void setListener(UserInfoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The dialog closes after a kick even when no listener is set.
        if(id == R.id.kick_off){
            if(listener!=null){
                listener.onKickOff(userId);
            }
            dismiss();
        } else if(id == R.id.head_icon_view){
            MessageDialog messageDialog = new MessageDialog(context);
            messageDialog.setContentText("是否退出直播进入Ta的个人主页");
            messageDialog.setLeftText("取消");
            messageDialog.setRightText("确定");
            messageDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // This dialog closes before the listener is asked to open the homepage.
                    // Cancelling the confirmation does nothing.
                    dismiss();
                    if(listener!=null){
                        listener.onEnterHomepage(userId);
                    }
                }

                @Override
                public void onNegative() {

                }
            });
            messageDialog.show();
        } else if(id == R.id.follow){
            // On success the returned state updates the button and the listener. onError keeps the
            // previous state.
            FollowTask task = new FollowTask();
            task.follow("live", userId, followState, new FollowTask.FollowCallback() {
                @Override
                public void onResult(Integer state) {
                    updateFollowState(state);
                    if(listener!=null){
                        listener.onFollowChanged(userId,state);
                    }
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    /**
     * 0 shows "+ follow" with the button not selected. Any other value selects the button, and the
     * text is "followed" for 1 and "follow each other" for anything else, for example 2.
     */
    private void updateFollowState(int state) {
        this.followState = state;
        if(state==0){
            followButton.setText("+ "+ MyApplication.getResString(R.string.follow));
            followButton.setSelected(false);
        } else{
            followButton.setSelected(true);
            if(state==1){
                followButton.setText(MyApplication.getResString(R.string.has_followed));
            } else{
                followButton.setText(MyApplication.getResString(R.string.follow_each_other));
            }
        }
    }
}
