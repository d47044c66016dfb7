/*
 * Shows the contribution ranking for the post whose id arrives in the "post_id" int extra, and the
 * top bar's right button opens a rules web page. One background request fetches contributors as a
 * map. showHonor puts the "mine" entries in front of the "others" list and sets hasMine, which
 * bindHolder reads to style row 0 as the viewer's own rank. Each row's follow button carries its
 * User as a tag, toggles the follow state on the server and refreshes only that row. An empty
 * result shows a blank view with promote text.
 */
package cn.galvivo.ui.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.consts.WebUrls;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.net.PostApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;
import java.util.Map;

public class PostHonorActivity extends BaseActivity implements View.OnClickListener {

    private int postId;
    private BlankView blankView;
    private HonorAdapter honorAdapter;
    /**
     * Set once when the viewer's own entries are placed at the front, and never cleared. While
     * true, row 0 is drawn as the viewer's own rank.
     */
    private boolean hasMine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_honor);


        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);

        // 0 stands for a missing extra, and that case triggers finish.
        postId = getIntent().getIntExtra("post_id", 0);
        if (postId == 0) finish();
        blankView = (BlankView) findViewById(R.id.blank_view);
        RecyclerView recordView = (RecyclerView) findViewById(R.id.recycler_view);
        recordView.setLayoutManager(new MyLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        honorAdapter = new HonorAdapter();
        recordView.setAdapter(honorAdapter);
        ((SimpleItemAnimator) recordView.getItemAnimator()).setSupportsChangeAnimations(false);

        // A null lastId requests the first page. This is the only call, so at most one page is
        // shown.
        loadHonor(null);
    }

    private void loadHonor(final Integer lastId) {
        new AsyncTask<String, Object, Map<String, List<User>>>() {
            @Override
            protected Map<String, List<User>> doInBackground(String... params) {
                return requestInBackground(params);
            }

            @Override
            protected void onPostExecute(Map<String, List<User>> users) {
                handleResult(users);
            }

            protected Map<String, List<User>> requestInBackground(String... params) {
                // Asks for 10 contributors after lastId for this post.
                return PostApi.getContributions(postId, lastId, 10);
            }

            protected void handleResult(Map<String, List<User>> users) {
                showHonor(users);
            }
        }.execute();
    }

    private void showHonor(Map<String, List<User>> honorInfo) {
        // The viewer's own entries are merged only when "others" has items. With no others, the
        // list is not set and the blank view shows even if "mine" has entries.
        List<User> users = honorInfo.get("others");
        if (EmptyCheckUtil.hasCollectionItems(users)) {
            List<User> mine = honorInfo.get("mine");
            if (EmptyCheckUtil.hasCollectionItems(mine)) {
                hasMine = true;
                // Inserting at index 0 puts the viewer first and mutates the list returned by the
                // API. For example, mine [A] and others [B, C] become [A, B, C], with A drawn as
                // row 0.
                users.addAll(0, mine);
            }
            honorAdapter.setUsers(users);
        }

        // The count is checked after any update, so it also covers the case where setUsers was
        // never called.
        if (honorAdapter.getItemCount() <= 0) {
            blankView.setVisibility(View.VISIBLE);
            blankView.setInfo(PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.post_honor_none));
        } else {
            blankView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.moxin.caipai.R.id.topBarRightBtn) {
            H5Activity.start(this, WebUrls.contributionRulesUrl, true);
        }
    }

    class HonorAdapter extends RecyclerView.Adapter {
        private List<User> users;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((HonorViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public void setUsers(List<User> users) {
            this.users = users;
            notifyDataSetChanged();
        }

        public HonorViewHolder createHolder(ViewGroup parent, int viewType) {
            return new HonorViewHolder(LayoutInflater.from(PostHonorActivity.this).inflate(R.layout.contribution_honor_item, parent, false));
        }

        public void bindHolder(HonorViewHolder holder, int position) {
            User user = users.get(position);
            holder.avatar.setHeadIcon(user.getIdInServer(), user.getIcon(), user.getVip());
            // The rank badge is recoloured through its background drawable. The text colour is
            // reset to white on every bind so a recycled row does not keep black text from an
            // earlier position.
            GradientDrawable draw = (GradientDrawable) holder.rankView.getBackground();
            holder.rankView.setTextColor(Color.WHITE);
            //设置分割线的高度为1px
            ViewGroup.LayoutParams d_lp = holder.divider.getLayoutParams();
            // Reset to 1 px on every bind because the viewer's own row enlarges it, and recycled
            // rows must return to the thin divider.
            d_lp.height = 1;
            if (hasMine && position == 0) {
                //当有我的个人信息时，第一个rank值设为我的rank
                if (user.getRankNum() == 0) {
                    draw.setColor(Color.parseColor("#d6d6d6"));
                    holder.rankView.setText(getText(R.string.not_hav_rank));
                } else {
                    draw.setColor(Color.parseColor("#4577f5"));
                    holder.rankView.setText(user.getRankNum().toString());
                }
                //当显示我自己的个人信息时，分割线加粗
                d_lp.height = AppUtil.dp2px(10);
            } else {
                // Other rows always show their number. Ranks of 3 or less, including 0, take the
                // first colour, and higher ranks get a white badge with black text.
                holder.rankView.setText(user.getRankNum().toString());
                //当前三名的时候，rank颜色设为金色
                if (user.getRankNum() <= 3) {
                    draw.setColor(Color.parseColor("#ffce23"));
                } else {
                    draw.setColor(Color.WHITE);
                    holder.rankView.setTextColor(Color.BLACK);
                }
            }
            holder.nameView.setText(user.getName());
            // The integral value is followed by the "minute" string with no space.
            holder.integralView.setText(user.getIntegral() + MyApplication.getResString(R.string.minute));
            holder.videosView.setText(getText(R.string.video) + "  " + user.getVideosCount());
            holder.scenesView.setText(getText(R.string.material) + "  " + user.getScenesCount());
            StateIconHelper.applyFollowState(user.getFollowState(), holder.followButton, user.getIdInServer());
            // The tag links the button to its user, so the click handler can find the user without
            // the adapter position.
            holder.followButton.setTag(user);
        }

        @Override
        public int getItemCount() {
            return EmptyCheckUtil.hasCollectionItems(users) ? users.size() : 0;
        }

        public int indexOf(User user) {
            return users.indexOf(user);
        }

        class HonorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public HeadIconView avatar;
            public TextView rankView;
            public TextView nameView;
            public TextView integralView;
            public TextView videosView;
            public TextView scenesView;
            public ImageView followButton;
            public View divider;


            public HonorViewHolder(View itemView) {
                super(itemView);
                avatar = (HeadIconView) itemView.findViewById(R.id.head_icon_view);
                rankView = (TextView) itemView.findViewById(R.id.rank);
                nameView = (TextView) itemView.findViewById(R.id.user_name);
                integralView = (TextView) itemView.findViewById(R.id.integral);
                videosView = (TextView) itemView.findViewById(R.id.videos_count);
                scenesView = (TextView) itemView.findViewById(R.id.scenes_count);
                followButton = (ImageView) itemView.findViewById(R.id.follow);
                followButton.setOnClickListener(this);
                divider = itemView.findViewById(R.id.divider);
            }

            @Override
            public void onClick(View v) {
                if (ServerApi.isLoggedIn()) {
                    // Ignores clicks on a button whose tag was never bound to a User.
                    if (v.getTag() == null || !(v.getTag() instanceof User)) return;
                    final User user = (User) v.getTag();
                    new AsyncTask<String, Object, Integer>() {
                        @Override
                        protected Integer doInBackground(String... params) {
                            return requestInBackground(params);
                        }

                        @Override
                        protected void onPostExecute(Integer state) {
                            handleResult(state);
                        }

                        protected Integer requestInBackground(String... params) {
                            // A follow state of 0 sends "follow", and any other value sends
                            // "unfollow", tagged with the source "post_honor". The server's
                            // returned state is applied, and a null result leaves the row as it
                            // was.
                            boolean isfollow = user.getFollowState() == 0;
                            return ServerApi.followUserInPlace(user.getIdInServer().toString(),
                                    isfollow ? "follow" : "unfollow", "post_honor");
                        }

                        protected void handleResult(Integer state) {
                            if (state != null) {
                                user.setFollowState(state);
                                // The row is found by the user's current index in the list, so
                                // only that item rebinds and its follow icon reflects the new
                                // state.
                                honorAdapter.notifyItemChanged(honorAdapter.indexOf(user));
                            }
                        }
                    }.execute();

                } else {
                    RegisterAndLoginActivity.startLogin(PostHonorActivity.this, true, false);
                }

            }
        }
    }
}
