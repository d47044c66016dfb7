/*
 * Loads a post by id from the server and opens it. openPost and openPostWithFlag both lead to
 * fetchPostBar with openInNewTask false. fetchPostBar shows a dialog, loads the post in the
 * background and, on the UI thread, either opens it or shows the server's message.
 */
package cn.galvivo.ui.activity.hanlder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.ServerResponse;
import cn.galvivo.net.PostApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ui.activity.ColorVUserActivity;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;

public class PostOpenHandler {


    private Context context;
    /**
     * Replaced on each fetchPostBar call; the task dismisses whichever dialog this field holds
     * when it finishes.
     */
    private Dialog progressDialog;

    public PostOpenHandler(Context context) {
        this.context = context;
    }

    public void openPost(Integer postId){
        openPostWithFlag(postId,false);
    }

    public void openPostWithFlag(Integer postId, boolean sendMsg) {
        fetchPostBar(postId, sendMsg, false);
    }

    /**
     * Shows a dialog, loads the post in the background, then opens it. openInNewTask is passed through to
     * startPostActivity. With sendMsg set, ColorVUserActivity is also opened with the post's
     * server id.
     */
    public void fetchPostBar(Integer postId, final boolean sendMsg, final boolean openInNewTask) {
        progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.get_p_i));
        new AsyncTask<Integer, Boolean, Boolean>() {

            // Keeps the whole server response so onPostExecute can read its object and message.
            private ServerResponse response;

            @Override
            protected Boolean doInBackground(Integer... params) {
                response = PostApi.getPostInfo(postId, false);
                return response.getSuccess();
            }

            protected void onPostExecute(Boolean result) {
                AppUtil.safeDismiss(progressDialog);
                // The instanceof test also rules out a null object, so only a successful PostBar
                // result opens anything.
                if (result && response.getObject() != null && response.getObject() instanceof PostBar) {
                    PostBar post = (PostBar) response.getObject();
                    ActivityDispatchManager.INS.startPostActivity(context, post, 0, openInNewTask);
                    if (sendMsg) {
                        Intent intent = new Intent(context, ColorVUserActivity.class);
                        intent.putExtra("postId", post.getIdInServer());
                        context.startActivity(intent);
                    }
                } else if (!response.getMsg().equals("")) {
                    ToastUtil.showToast(context, response.getMsg());
                }
            }
        }.execute();
    }

}
