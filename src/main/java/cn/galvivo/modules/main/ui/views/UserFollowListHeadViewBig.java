/*
 * Shows a header card with a vertical list of recommended users, a label and a follow-count line,
 * plus a container for tip text. FollowItemCallback creates and binds the rows and picks each
 * follow button's handler: a direct follow request when followDirectly is set, otherwise
 * FollowClickListener. A direct follow sends the followed id, hostUserId and the ids of the other
 * visible rows to the server. On success, after a 500ms pause, the followed row is swapped for the
 * user the server returns, or the list is hidden once it is empty.
 */
package cn.galvivo.modules.main.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.main.model.bean.RecommendFollowBody;
import cn.galvivo.modules.main.model.bean.RecommendUser;
import cn.galvivo.modules.main.model.bean.UserFollowItem;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.follow.FollowClickListener;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.LoadingView;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserFollowListHeadViewBig extends LinearLayout {
    protected LayoutInflater inflater;
    private Context context;

    private RelativeLayout cardContainer;
    private BaseRecyclerView<UserFollowItem, UserFollowListHeadViewBig.FollowUserViewHolder> recyclerView;
    private Dialog progressDialog;
    private LoadingView loadingView;
    private TextView mayFollowLabel;
    private TextView followCountView;

    /**
     * Sent as host_user_id with every direct follow request, so callers set it before direct
     * follows can happen.
     */
    public String hostUserId;
    /**
     * Read at bind time, so a change affects only rows bound afterwards.
     */
    public boolean followDirectly;//是否直接关注

    private FollowItemCallback itemCallback;

    /**
     * Both shorter constructors chain to the three-argument one with defStyleAttr 0, so initView
     * runs exactly once.
     */
    public UserFollowListHeadViewBig(Context context) {
        this(context, null);
    }

    public UserFollowListHeadViewBig(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserFollowListHeadViewBig(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * Attaches the layout to this view; the single FollowItemCallback both creates the view
     * holders and binds every row.
     */
    private void initView() {
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_user_follow_list_big, this, true);
        recyclerView = (BaseRecyclerView) view.findViewById(R.id.rcv_follow_user);
        mayFollowLabel = (TextView) view.findViewById(R.id.tv_may_follow);
        followCountView = (TextView) view.findViewById(R.id.tv_follow_count);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        itemCallback = new UserFollowListHeadViewBig.FollowItemCallback();
        recyclerView.setUnifyListener(itemCallback);
        cardContainer = (RelativeLayout) view.findViewById(R.id.cardview_container);
    }

    /**
     * The list and its label change together, while the follow count is shown in both cases.
     */
    public void setListVisible(boolean visibility) {
        if(visibility){
            this.recyclerView.setVisibility(View.VISIBLE);
            mayFollowLabel.setVisibility(View.VISIBLE);
        }else {
            this.recyclerView.setVisibility(View.GONE);
            mayFollowLabel.setVisibility(View.GONE);
        }
        followCountView.setVisibility(View.VISIBLE);
    }

    public void clearContainer() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        cardContainer.removeAllViews();
    }

    /**
     * Replaces whatever is in the container with one text line padded 5dp above and 3dp below.
     */
    public void showFollowSuccessTip() {
        cardContainer.removeAllViews();
        TextView tv = new TextView(context);
        tv.setText("关注成功！你可能还想关注");
        tv.setTextColor(Color.parseColor("#333333"));
        tv.setTextSize(14);
        tv.setPadding(0, AppUtil.dp2px(5), 0, AppUtil.dp2px(3));
        cardContainer.addView(tv);
    }

    public void setFollowCountText(String text) {
        followCountView.setText(text);
    }

    public void setFollowCountVisible(boolean visibility) {
        if(visibility){
            this.followCountView.setVisibility(View.VISIBLE);
        }else {
            this.followCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Forces the list visible, since onFollowResponse hides it once the last row is gone.
     */
    public void setFollowItems(List<UserFollowItem> items) {
        if (recyclerView.getVisibility() != View.VISIBLE) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        recyclerView.getItemAdapter().setItems(items);
    }

    public static class FollowUserViewHolder extends RecyclerView.ViewHolder {

        public HeadIconView headIcon;
        public NameMedalView nameMedal;
        public TextView timeView;
        public ImageView rightButton;

        public FollowUserViewHolder(View rootView) {
            super(rootView);
            headIcon = (HeadIconView) rootView.findViewById(R.id.logo);
            nameMedal = (NameMedalView) rootView.findViewById(R.id.name_medal_view);
            rightButton = (ImageView) rootView.findViewById(R.id.user_right_btn);
            timeView = (TextView) rootView.findViewById(R.id.time);
        }
    }

    /**
     * A non-static inner class because binding reads followDirectly and clicks call followUser and
     * the outer context.
     */
    public class FollowItemCallback implements BaseRecyclerView.ItemViewListener<UserFollowItem, FollowUserViewHolder> {

        @Override
        public FollowUserViewHolder onNewViewHolder(View rootView) {
            return new FollowUserViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(FollowUserViewHolder viewHolder,
                             final int position, final UserFollowItem item, int viewType) {

            // A blank id is passed as 0; any other id goes through Integer.parseInt, so it must be
            // numeric.
            viewHolder.headIcon.setHeadIcon(
                    EmptyCheckUtil.hasText(item.id) ? Integer.parseInt(item.id) : 0, item.icon_url, item.vip);
            viewHolder.nameMedal.bindText(item.name, item.gender, item.summary);
            viewHolder.timeView.setVisibility(View.GONE);

            // When applyFollowState returns false, the listener is cleared so a recycled row does
            // not keep the previous item's handler.
            if (StateIconHelper.applyFollowState(item.follow_state, viewHolder.rightButton,
                    EmptyCheckUtil.hasText(item.id) ? Integer.parseInt(item.id) : 0)) {

                if (followDirectly) {
                    viewHolder.rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isDelete is set once any response to this item's request has
                            // arrived, so later taps on that row do nothing.
                            if (!item.isDelete) {
                                followUser(item);
                            }
                        }
                    });
                } else {
                    // Casts getContext() to Activity, so this path requires the view to sit in an
                    // Activity.
                    FollowClickListener followClickListener =
                            new FollowClickListener((Activity) getContext(), item, viewHolder.rightButton, "recommend_follow_user");
                    viewHolder.rightButton.setOnClickListener(followClickListener);
                }

            } else {
                viewHolder.rightButton.setOnClickListener(null);
            }
        }

        @Override
        public int getItemLayoutResource() {
            return R.layout.user_item_big;
        }

        @Override
        public void onItemClick(View view, UserFollowItem item) {
            openUserDetail(view, item);
        }

        /**
         * A null item or id does nothing; otherwise the id is passed as an int under "user_id".
         */
        private void openUserDetail(View v, UserFollowItem item) {
            if(item == null||item.id == null) {
                return;
            }
            Intent intent = new Intent(UserFollowListHeadViewBig.this.context, NewUserDetailFontActivity.class);
            intent.putExtra("user_id", Integer.parseInt(item.id));
            UserFollowListHeadViewBig.this.context.startActivity(intent);
        }
    }

    /**
     * Shows a progress dialog that both callbacks dismiss. item.id must be non-null, since it is
     * compared with equals against every row.
     */
    private void followUser(final UserFollowItem item) {
        progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.submit));
        RecommendFollowBody body = new RecommendFollowBody();
        body.follow_user_id = item.id;
        body.host_user_id = hostUserId;
        body.other_user_ids = new ArrayList<>();
        // Example: rows A, B, C and following B gives other_user_ids [A, C]; any row sharing B's
        // id is left out too.
        for (UserFollowItem temp : recyclerView.getData()) {
            if (!item.id.equals(temp.id)) {
                body.other_user_ids.add(temp.id);
            }
        }

        RetrofitManager.getInstance().getApi().followRecommendUser(body).enqueue(new Callback<BaseResponse<RecommendUser>>() {
            @Override
            public void onResponse(Call<BaseResponse<RecommendUser>> call, Response<BaseResponse<RecommendUser>> response) {
                AppUtil.safeDismiss(progressDialog);
                // Set for any HTTP response, before its state is checked.
                item.isDelete = true;
                onFollowResponse(response.body(), item);
            }

            @Override
            public void onFailure(Call<BaseResponse<RecommendUser>> call, Throwable t) {
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }

    private void onFollowResponse(final BaseResponse<RecommendUser> response, final UserFollowItem item) {

        // Only state 200 with data counts as success; other responses change nothing beyond the
        // isDelete flag already set.
        if (response != null && response.state == 200 && response.data != null) {
            ToastUtil.showToast(context, "关注成功");
            item.follow_state = response.data.last_user_follow_state;
            final int index = recyclerView.getData().indexOf(item);
            if (index < 0)
                return;
            // Redraws just this row, so its button shows the new follow state during the pause.
            recyclerView.getItemAdapter().notifyItemRangeChanged(index, 1);
            // after a short delay, replace the followed user with the recommended one
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initItemAnimator();
                    recyclerView.getItemAdapter().removeItem(item);
                    if (response.data.user != null) {
                        UserFollowItem newItem = response.data.user;
                        recyclerView.getData().add(index, newItem);
                        recyclerView.getItemAdapter().notifyItemInserted(index);
                    } else {
                        if (recyclerView.getData() == null || recyclerView.getData().size() <= 0) {
                            recyclerView.setVisibility(View.GONE);
                            cardContainer.removeAllViews();
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * A new animator is installed before each swap, so the removal plays over 200ms and the
     * insertion over 500ms.
     */
    private void initItemAnimator() {
        FollowItemAnimator itemAnimator = new FollowItemAnimator();
        itemAnimator.setAddDuration(500);
        itemAnimator.setRemoveDuration(200);
        recyclerView.setItemAnimator(itemAnimator);
    }

}
