/*
 * Loads the pending admin or join applications of one post bar into a PostApplyAdapter. Each
 * method runs its request in an AsyncTask behind a progress dialog. Back on the main thread, it
 * replaces the users list, tells the optional callback whether anything came back, and gives the
 * adapter a hint text and the list. The constructor does not set the callback; setCallback
 * supplies it.
 */
package cn.galvivo.ui.presenter;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import cn.galvivo.R;
import cn.galvivo.net.PostApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.adapter.PostApplyAdapter;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

public class PostMemberRequester {

    private Context context;
    private PostBar post;
    /**
     * The list given to the adapter; after each load it holds the fetched applicants, or nothing
     * when none came back.
     */
    private List<User> users = new ArrayList<User>();
    private PostApplyAdapter adapter;

    public void applyForAdmin() {
        new AsyncTask<String, Void, Integer>() {

            Dialog dialog;
            List<User> applicants = new ArrayList<User>();

            @Override
            protected Integer doInBackground(String... params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }

            protected Integer fetch(String... params) {
                // Admin applications for this post's server id; a null or empty list counts as
                // failure.
                applicants = PostApi.getAdminApplies(post.getIdInServer());
                return EmptyCheckUtil.hasCollectionItems(applicants) ? 1 : 0;
            }

            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is built from context and closed in handleResult for both outcomes.
                dialog = AppUtil.showProgressDialog(context,
                        context.getString(R.string.load_data));
            }

            protected void handleResult(Integer result) {
                super.onPostExecute(result);
                AppUtil.safeDismiss(dialog);
                // Clearing first means a failed load leaves the adapter with an empty list rather
                // than the earlier applicants.
                users.clear();
                if (result.intValue() == 1) {
                    users = applicants;
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onFailure();
                    }
                }
                // The hint and the list are set for both outcomes, so the adapter always shows
                // which kind of application it holds.
                adapter.setHint("申请管理员");
                adapter.setUsers(users);
            }

        }.execute(new String[]{});
    }

    public void applyToJoin() {
        new AsyncTask<String, Void, Integer>() {

            Dialog dialog;
            List<User> applicants = new ArrayList<User>();

            @Override
            protected Integer doInBackground(String... params) {
                return fetch(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }

            protected Integer fetch(String... params) {
                // Same flow as applyForAdmin, but with join applications and their own hint.
                applicants = PostApi.getJoinApplies(post.getIdInServer());
                return EmptyCheckUtil.hasCollectionItems(applicants) ? 1 : 0;
            }

            protected void onPreExecute() {
                super.onPreExecute();
                dialog = AppUtil.showProgressDialog(context,
                        context.getString(R.string.load_data));
            }

            protected void handleResult(Integer result) {
                super.onPostExecute(result);
                AppUtil.safeDismiss(dialog);
                users.clear();
                if (result.intValue() == 1) {
                    users = applicants;
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onFailure();
                    }
                }
                adapter.setHint("申请加入剧组");
                adapter.setUsers(users);
            }

        }.execute(new String[]{});
    }

    public PostMemberRequester(Context context, PostBar post, PostApplyAdapter adapter) {
        this.context = context;
        this.post = post;
        this.adapter = adapter;
    }

    /**
     * Optional listener; null is allowed and is checked before every call.
     */
    private RequestCallback callback;

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public static interface RequestCallback {
        public void onFailure();
        public void onSuccess();
    }

}
