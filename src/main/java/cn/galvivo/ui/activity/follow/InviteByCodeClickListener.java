/*
 * Sends an invitation to a user, with the given activity id and message, when clicked, but only
 * while the user's invite state is 1 or 2; other states ignore the click. The server call runs in
 * an AsyncTask. On success the user's state is set to 101 in the background, and the icon is then
 * redrawn on the main thread through StateIconHelper, which shows the waiting image for 101. No
 * progress dialog or login check is involved.
 */
package cn.galvivo.ui.activity.follow;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;

public class InviteByCodeClickListener implements View.OnClickListener {
    private Integer activityId;
    private String message;
    private User user;
    private ImageView iconView;

    public InviteByCodeClickListener(Activity activity, User user, ImageView iconView, String message,Integer activityId){
        this.user = user;
        this.activityId = activityId;
        this.message = message;
        this.iconView = iconView;
    }

    @Override
    public void onClick(View v) {


        // After a success the state becomes 101, so later clicks fail this check and send nothing.
        if(user.getInviteState() == 1 || user.getInviteState() == 2) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return inviteByCodeInBackground((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onInviteByCodeResult((Integer) result);
                }

                protected Integer inviteByCodeInBackground(String... params) {
                    // The second argument is passed as null. A false result leaves the state as it
                    // was and skips the redraw.
                    boolean ok = ServerApi.inviteUser(user.getIdInServer(), null, activityId, message);
                    if (!ok)
                        return -1;
                    // Set on the background thread before onPostExecute reads it back for the
                    // icon.
                    user.setInviteState(101);
                    return 1;
                }

                protected void onInviteByCodeResult(Integer result) {
                    if (result == 1) {
                        StateIconHelper.applyInviteState(user.getInviteState(),iconView,user.getUserId());

                    }
                }
            }.execute(new String[0]);

        }
    }
}
