/*
 * Shows a detail card for the PostBar passed in the "post" intent extra, fills its header views,
 * and loads a preview of up to ten members into a grid in a background task. onCreate sets the
 * label of a single operation button from the post's rank, followed and admin-agreement fields,
 * and onClick later compares that label against the same string resources to decide whether to
 * dissolve, leave, join or apply. Dissolving, leaving and joining each run a background request.
 * On success the activity finishes with RESULT_OK and an "operation" extra of "delete", "unfollow"
 * or "follow", so the caller can react. Joining and applying first check login and open the login
 * screen when logged out.
 */
package cn.galvivo.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PostUserCollection;
import cn.galvivo.bean.ServerResponse;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.PostApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.PostBar;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.hanlder.ActivityDispatchManager;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.Callbacks;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PostCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The activity itself, kept so anonymous tasks, callbacks and the inner adapter can inflate
     * views and show toasts without qualifying the outer instance.
     */
    private Context context;
    private PostBar post;
    private TextView allMembersView;
    private MemberAdapter memberAdapter;
    private TextView operationView;
    /**
     * Read from the "isPost" extra and true when absent. When false, a successful join also opens
     * the post page before finishing.
     */
    private boolean postMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_card);
        context = this;

        // Without a post there is nothing to show, so the screen closes. The return keeps the rest
        // of onCreate from dereferencing null.
        post = (PostBar) getIntent().getSerializableExtra("post");
        if (post == null) {
            finish();
            return;
        }

        postMode = getIntent().getBooleanExtra("isPost", true);
        ((TextView) findViewById(R.id.post_id)).setText(post.getIdInServer().toString());
        ((TextView) findViewById(R.id.post_describe)).setText(post.getInfo());
        GridView gridView = (GridView) findViewById(R.id.post_member_grid_view);
        memberAdapter = new MemberAdapter();
        gridView.setAdapter(memberAdapter);
        allMembersView = (TextView) findViewById(R.id.all_members);
        // The text is the "all" string with the follower count appended directly, with no
        // separator added here.
        allMembersView.setText(MyApplication.getResString(R.string.all) + post.getFollowersCount());
        allMembersView.setOnClickListener(this);

        HeadIconView iconView = (HeadIconView) findViewById(R.id.head_icon_view);
        iconView.setVipSize(13);
        iconView.setHeadIcon(post.getUserId(), post.getUserIcon(), post.getUserVip());
        iconView.setOnClickListener(this);
        ((TextView) findViewById(R.id.producer_name)).setText(post.getUserName());
        ((TextView) findViewById(R.id.post_create_at)).setText(new SimpleDateFormat(MyApplication.getResString(R.string.riqi2), Locale.CHINA).format(post.getCreatedAt()));
        ((TextView) findViewById(R.id.post_works_count)).setText(post.getVideosCount() + "");
        ((TextView) findViewById(R.id.post_scenes_count)).setText(post.getScenesCount() + "");

        operationView = (TextView) findViewById(R.id.post_operation);
        operationView.setOnClickListener(this);
        // The label chosen here is the only state onClick reads, so each branch's string must
        // match a comparison there. Rank "30" takes priority over the followed flag, and the
        // followed flag over the admin-agreement flag.
        if ("30".equals(post.getRank())) {  // 自己是创建者
            operationView.setText(MyApplication.getResString(R.string.cancel_post));
        } else {
            if (post.getFollowed()) {  // 已经加入
                operationView.setText(MyApplication.getResString(R.string.exit_post));
            } else {
                // When admin agreement is set, the button opens an application screen instead of
                // joining directly.
                if (post.getAdminAgree()) {
                    operationView.setText(MyApplication.getResString(R.string.apply_join));
                } else
                    operationView.setText(MyApplication.getResString(R.string.join)); // 去加入
            }
        }

        // Members load after all views are bound. Until the task returns, the grid is empty
        // because the adapter has no list.
        loadMembers();
    }

    /**
     * Requests a "summary" page for the post's server id with a null second argument and a limit
     * of 10 on a background thread. A null result leaves the grid unchanged.
     */
    private void loadMembers() {
        new AsyncTask<String, Object, PostUserCollection>() {

            @Override
            protected PostUserCollection doInBackground(String... params) {
                return fetchMembers(params);
            }

            @Override
            protected void onPostExecute(PostUserCollection collection) {
                handleMembers(collection);
            }

            protected PostUserCollection fetchMembers(String... params) {
                return PostApi.fetchMembers(post.getIdInServer(), null, 10, "summary");
            }

            protected void handleMembers(PostUserCollection collectiion) {
                if (collectiion != null) {
                    // Replaces the adapter's list and triggers a redraw on the UI thread, since
                    // onPostExecute runs there.
                    memberAdapter.setUsers(collectiion.getUserList());
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        if (v == allMembersView) {
            Intent intent = new Intent(this, PostUserListActivity.class);
            // The full member list screen receives the post under the key "postBar", not "post".
            intent.putExtra("postBar", post);
            startActivity(intent);
        } else if (v == operationView) {
            // Branching on the displayed text means renaming or reusing one of these string
            // resources changes which action runs. The four labels must stay distinct.
            if (operationView.getText().equals(MyApplication.getResString(R.string.cancel_post))) { // 删除票圈
                cancelPost(true);
            } else if (operationView.getText().equals(MyApplication.getResString(R.string.exit_post))) {  // 退出票圈
                // Leaving does no login check and passes no callback, because toggleFollow
                // finishes the activity itself for an unfollow.
                toggleFollow(false, null);
            } else if (operationView.getText().equals(MyApplication.getResString(R.string.join))) {
                if (ServerApi.isLoggedIn()) {
                    toggleFollow(true, new Callbacks.ResultCallback() {
                        @Override
                        public void onResult(Object... args) {
                            Intent intent = new Intent();
                            intent.putExtra("operation", "follow");
                            // In post mode the caller only gets the "follow" result. Otherwise the
                            // post page is started first, and both paths then finish this card.
                            if (postMode) {
                                setResult(RESULT_OK, intent);
                            } else {
                                // 跳转至票圈页
                                ActivityDispatchManager.INS.startPostActivity(context, post, 0);
                                setResult(RESULT_OK, intent);
                            }
                            finish();
                        }
                    });
                } else {
                    showLogin();
                }
            } else if (operationView.getText().equals(MyApplication.getResString(R.string.apply_join))) {
                if (ServerApi.isLoggedIn()) {
                    Intent intent = new Intent(context, ApplyJoinPostActivity.class);
                    intent.putExtra("postId", post.getIdInServer());
                    startActivity(intent);
                } else {
                    showLogin();
                }
            }
        }
    }

    /**
     * Opens the login flow with the two flags passed as shown. This activity does not refresh
     * itself after login.
     */
    private void showLogin() {
        RegisterAndLoginActivity.startLogin(PostCardActivity.this, true, false);
    }


    /**
     * Shows a progress dialog, then calls followPost or unfollowPost on a background thread. On
     * success it updates the shared PostBar in place, setting followed to the requested value and
     * rank to "10" in both directions. A follow then only runs the callback, so with a null
     * callback the card stays open. An unfollow finishes with an "unfollow" result. On failure
     * only the dialog is dismissed.
     */
    private void toggleFollow(final boolean follow, final Callbacks.ResultCallback callback) {
        new AsyncTask<String, Object, Boolean>() {
            private Dialog progressDialog;

            @Override
            protected Boolean doInBackground(String... params) {
                return requestInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                handleResult(ok);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtil.showProgressDialog(PostCardActivity.this, MyApplication.getResString(R.string.submit));
            }

            protected Boolean requestInBackground(String... params) {
                if (follow) {
                    return PostApi.followPost(post.getIdInServer());
                } else {
                    return PostApi.unfollowPost(post.getIdInServer());
                }
            }

            protected void handleResult(Boolean success) {
                // Dismissed before anything else so it never outlives a failed request.
                AppUtil.safeDismiss(progressDialog);
                if (success) {
                    post.setFollowed(follow);
                    post.setRank("10");
                    if (follow) {
                        if (callback != null) {
                            callback.onResult();
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("operation", "unfollow");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }.execute();
    }

    /**
     * Works in two phases. With confirm true it only shows a confirmation dialog, whose positive
     * button calls back with confirm false to send the dissolve request. onClick always passes
     * true, so the request is only sent after the user confirms.
     */
    private void cancelPost(final boolean confirm) {
        if (confirm) {
            final MessageDialog messageDialog = new MessageDialog(this, R.style.CustomDialogTheme);
            messageDialog.setTitleText(MyApplication.getResString(R.string.is_ok));
            messageDialog.setLeftText(MyApplication.getResString(R.string.my_think));
            messageDialog.setRightText(MyApplication.getResString(R.string.just_cancel));
            messageDialog.setContentText(MyApplication.getResString(R.string.is_just_cancel));
            messageDialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    messageDialog.dismiss();
                    // The dialog is dismissed before the request starts, so the progress dialog
                    // replaces it rather than stacking on it.
                    cancelPost(false);
                }

                @Override
                public void onNegative() {
                    messageDialog.dismiss();
                }
            });
            messageDialog.show();
        } else {
            // Shown on the UI thread before the task starts and dismissed in handleResult.
            final Dialog progressDialog = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.submit));
            new AsyncTask<String, Object, Integer>() {
                // Written in doInBackground and read in onPostExecute.
                private ServerResponse response;

                @Override
                protected Integer doInBackground(String... params) {
                    return requestInBackground(params);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    handleResult(result);
                }

                protected Integer requestInBackground(String... params) {
                    response = PostApi.dissolvePost(post.getIdInServer());
                    // The constant return means handleResult always reaches the response check,
                    // and the outcome is decided by response.getSuccess().
                    return 1;
                }

                protected void handleResult(Integer result) {
                    AppUtil.safeDismiss(progressDialog);
                    if (result == 1) {
                        if (response.getSuccess()) {
                            Intent intent = new Intent();
                            intent.putExtra("operation", "delete");
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // A non-empty server message is preferred. Otherwise a generic failure
                            // toast is shown, and the card stays open.
                            if (EmptyCheckUtil.hasText(response.getMsg())) {
                                ToastUtil.showToast(context, response.getMsg());
                            } else {
                                ToastUtil.showToast(context, MyApplication.getResString(R.string.submit_fail));
                            }
                        }
                    }
                }
            }.execute();
        }
    }


    /**
     * Backs the member grid. A null or empty list gives zero items, so getView and getUser are not
     * reached before setUsers supplies data.
     */
    class MemberAdapter extends BaseAdapter {
        private List<User> users;

        @Override
        public int getCount() {
            return EmptyCheckUtil.hasCollectionItems(users) ? users.size() : 0;
        }

        public User getUser(int position) {
            return users.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setUsers(List<User> users) {
            this.users = users;
            // The whole list is replaced rather than merged, and the grid is redrawn.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberViewHolder memberViewHolder;
            // Sizing happens only when a cell is inflated. Recycled cells keep their size and only
            // get new avatar data.
            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(R.layout.post_members_item, parent, false);
                memberViewHolder = new MemberViewHolder();
                memberViewHolder.avatar = (HeadIconView) convertView.findViewById(R.id.head_icon_view);
                memberViewHolder.avatar.setVipSize(13);
                ViewGroup.LayoutParams lp = memberViewHolder.avatar.getLayoutParams();
                // Fits ten square avatars per row after 58dp of horizontal space. For example, a
                // 1080 px wide screen where dp2px(58) is 174 gives (1080 - 174) / 10 = 90 px per
                // side, with integer division.
                lp.width = (MyApplication.getScreenRect().width() - AppUtil.dp2px(58)) / 10;
                lp.height = lp.width;
                memberViewHolder.avatar.setLayoutParams(lp);
                convertView.setTag(memberViewHolder);
            } else {
                memberViewHolder = (MemberViewHolder) convertView.getTag();
            }

            User user = getUser(position);
            memberViewHolder.avatar.setHeadIcon(user.getIdInServer(), user.getIcon(), user.getVip());

            return convertView;
        }

        class MemberViewHolder {
            HeadIconView avatar;
        }
    }

}
