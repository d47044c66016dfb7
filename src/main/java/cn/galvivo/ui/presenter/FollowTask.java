/*
 * Sends a follow or unfollow request for a target user on a background thread and hands the
 * server's integer reply to a callback on the main thread. The shorter overload passes type 0. The
 * longer one builds a one-off AsyncTask: doInBackground calls fetch, and onPostExecute passes the
 * reply to handleResult.
 */
package cn.galvivo.ui.presenter;

import android.os.AsyncTask;

import cn.galvivo.base.Base;
import cn.galvivo.net.ServerApi;

public class FollowTask extends Base {

    public interface FollowCallback {
        public void onResult(Integer result);
        public void onError();
    }

    public void follow(final String userId, final String targetId, final int mode, final FollowCallback callback) {
        follow(userId, targetId, mode, 0, callback);
    }

    public void follow(final String userId, final String targetId, final int mode, final int type, final FollowCallback callback) {
        new AsyncTask<String, Void, Integer>() {

            @Override
            protected Integer doInBackground(String... strings) {
                return fetch(strings);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }

            protected Integer fetch(String... params) {
                // mode 0 sends "follow"; any other value, such as 1 or -1, sends "unfollow".
                String action = (mode == 0) ? "follow" : "unfollow";
                return ServerApi.changeFollowState(targetId, action, userId, type);
            }

            protected void handleResult(Integer result) {
                // With a null callback the reply is dropped and nothing is reported.
                if (null != callback) {
                    // -1 signals a failed request
                    if (result == -1) {
                        callback.onError();
                    } else {
                        callback.onResult(result);
                    }
                }
            }

        }.execute(new String[]{});
    }

}
