/*
 * Invites a user for a given activity id with a message when the view is clicked, only while the
 * user's invite state is 1 or 2. An AsyncTask calls the server off the main thread and sets the
 * user to state 101 when the call succeeds. StateIconHelper then swaps the icon to the waiting
 * image.
 */
package cn.galvivo.ui.activity.follow;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;

public class InviteClickListener implements View.OnClickListener {
    private Integer activityId;
    private String message;
    private User user;
    private ImageView iconView;

    public InviteClickListener(Activity activity, User user, ImageView iconView, String message,Integer activityId){
        this.user = user;
        this.activityId = activityId;
        this.message = message;
        this.iconView = iconView;
    }

    @Override
    public void onClick(View v) {
        // Other states, such as 3 or 101, skip the request, so clicking cannot resend an invite
        // that is waiting.
        if(user.getInviteState() == 1 || user.getInviteState() == 2) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return inviteInBackground((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onInviteResult((Integer) result);
                }

                protected Integer inviteInBackground(String... params) {
                    boolean ok = ServerApi.inviteUser(user.getIdInServer(), null, activityId, message);
                    // Returning -1 on failure makes onInviteResult leave the icon untouched.
                    if (!ok)
                        return -1;
                    user.setInviteState(101);
                    return 1;
                }

                protected void onInviteResult(Integer result) {
                    if (result == 1) {
                        // Reads the state back from the user, which holds 101 after a success.
                        StateIconHelper.applyInviteState(user.getInviteState(),iconView,user.getUserId());
                    }
                }
            }.execute(new String[0]);

        }
    }
}
