/*
 * Toggles whether the current user follows another user when a view is clicked. A logged-out user
 * is sent to the login screen. Otherwise a progress dialog is shown and the server is called on a
 * background thread to follow or unfollow, depending on the cached state. Back on the main thread
 * the dialog is dismissed, StateIconHelper redraws the icon and an optional listener gets the new
 * state. The state read at construction is kept in followState and updated after each successful
 * call, so the next click acts on the new value.
 */
package cn.galvivo.ui.activity.follow;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.FollowAble;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

public class FollowClickListener implements View.OnClickListener{

    private Activity activity;
    private FollowAble user;
    private Dialog progressDialog;
    private ImageView iconView;
    private String sourcePage;
    /**
     * Copied from the user at construction: 0 leads to a follow call, and 1 or 2 lead to an
     * unfollow call. It changes only when the server call succeeds.
     */
    private Integer followState;
    private ResultCallback listener;

    /**
     * Optional. It is read only when a result arrives, so it may be set after construction; it
     * receives the user id and the new follow state after a successful change.
     */
    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public FollowClickListener(Activity activity, FollowAble user, ImageView iconView, String sourcePage){
        this.user = user;
        this.iconView = iconView;
        this.activity = activity;
        this.sourcePage = sourcePage;
        this.followState = user.getFollowState();
    }

    @Override
    public void onClick(View v) {
        // Either a missing user id or a logged-out session opens login instead of calling the
        // server.
        if(ServerApi.getCurrentUserId() == null || !ServerApi.isLoggedIn()){
            RegisterAndLoginActivity.start(activity, false, false);
            return;
        }
        progressDialog = AppUtil.showProgressDialog(activity, MyApplication.getAppString(R.string.submit));
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return followInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onFollowResult((Integer) result);
            }

            protected Integer followInBackground(String... params) {
                Integer newState;
                // Any state other than 0, 1 or 2 skips the server call and returns -1, so the
                // dialog closes with no icon change.
                if(followState == 0){
                    newState = ServerApi.followUser(user.getUserId().toString(),sourcePage);
                }else if(1 == followState || 2 == followState){
                    newState = ServerApi.unfollowUser(user.getUserId().toString(),sourcePage);
                }else{
                    return -1;
                }
                // A -1 from the server marks failure; the cached state and the user's state are
                // both left unchanged.
                if(newState == -1)
                    return -1;
                followState = newState;
                user.setFollowState(followState);
                // Returns 1 as a success flag, not the new state; onFollowResult reads the new
                // state from followState.
                return 1;
            }

            protected void onFollowResult(Integer result) {
                // Dismissed on every result, so a failed call still closes the dialog without
                // touching the icon.
                AppUtil.safeDismiss(progressDialog);
                if(result == 1) {
                    StateIconHelper.applyFollowState(followState,iconView,user.getUserId());
                    if(listener!=null){
                        listener.onResult(user.getUserId(), followState);
                    }
                }
            }
        }.execute(new String[0]);
    }
}
