/*
 * A LinearLayout header that shows a list of recommended users, a follow-count label, and a card
 * container that holds either a loading view or a follow-success message. BaseRecyclerView drives
 * the rows through UserFollowListener: it asks for the row layout, creates holders, binds items
 * and forwards clicks. When canFollowDirectly is true, the follow button calls followUser, which
 * posts the follow with the ids of the other rows. onFollowResult then refreshes that row and, 500
 * ms later, replaces it with the user returned by the server. Otherwise the button is handed to
 * FollowClickListener.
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
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// 推荐关注用户列表头部，推荐用户既支持进入个人详情，也支持直接关注
public class UserFollowListHeadViewNormal extends LinearLayout {

    /**
     * Created once in initViews and given to recyclerView, which calls it for every row it
     * creates, binds or clicks.
     */
    private UserFollowListener unifyListener;

    // 延迟初始化
    private LoadingView loadingView;

    private BaseRecyclerView<UserFollowItem, FollowUserViewHolder> recyclerView;
    protected LayoutInflater inflater;
    private TextView followCountText;
    private TextView mayFollowText;

    /**
     * Read in bindItem each time a row is bound, so a change only affects rows bound afterwards.
     */
    public boolean canFollowDirectly;
    /**
     * Sent as host_user_id in every direct follow request; it stays null if the caller never sets
     * it.
     */
    public String hostUserId;

    private Context context;
    /**
     * Holds the dialog of the latest follow request, which either callback dismisses.
     */
    private Dialog progressDialog;
    /**
     * Holds at most one temporary child, the loading view or the success text, because every
     * method that adds a child clears the container first.
     */
    private RelativeLayout cardContainer;

    public UserFollowListHeadViewNormal(Context context) {
        this(context, null);
    }

    public UserFollowListHeadViewNormal(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserFollowListHeadViewNormal(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflater = LayoutInflater.from(context);
        // Passing attachToRoot as true adds the inflated layout to this view, so the lookups below
        // search this view's own children.
        View view = inflater.inflate(R.layout.view_user_follow_list_normal, this, true);
        recyclerView = (BaseRecyclerView<UserFollowItem, FollowUserViewHolder>) view.findViewById(R.id.rcv_follow_user);
        mayFollowText = (TextView) view.findViewById(R.id.tv_may_follow);
        followCountText = (TextView) view.findViewById(R.id.tv_follow_count);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        unifyListener = new UserFollowListener();
        // Without this listener BaseRecyclerView has no row layout, holder factory or binder, so
        // no rows can appear.
        recyclerView.setUnifyListener(unifyListener);

        cardContainer = (RelativeLayout) view.findViewById(R.id.cardview_container);
    }

    public void setListVisible(boolean visible) {
        if (visible) {
            recyclerView.setVisibility(VISIBLE);
            mayFollowText.setVisibility(VISIBLE);
        } else {
            recyclerView.setVisibility(GONE);
            mayFollowText.setVisibility(GONE);
        }
        // The follow count stays visible whether or not the list is shown.
        followCountText.setVisibility(VISIBLE);
    }

    public void showLoading() {
        // The loading view is reused, so it must be detached before it is added again; adding a
        // view that already has a parent throws IllegalStateException.
        cardContainer.removeAllViews();
        if (loadingView == null) {
            loadingView = new LoadingView(context);
        }
        loadingView.setVisibility(VISIBLE);
        cardContainer.addView(loadingView);
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }
        cardContainer.removeAllViews();
    }

    public void clearList() {
        hideLoading();
        // Empties the list from getData and refreshes the adapter; the list then stays hidden
        // until setUserList makes it visible again.
        recyclerView.getData().clear();
        recyclerView.getItemAdapter().notifyDataSetChanged();
        recyclerView.setVisibility(GONE);
    }

    public void showFollowSuccess() {
        cardContainer.removeAllViews();
        TextView followSuccessText = new TextView(context);
        // Replaces any loading view with a fixed success line that leads into the list below it.
        followSuccessText.setText("关注成功！你可能还想关注");
        followSuccessText.setTextColor(Color.parseColor("#333333"));
        followSuccessText.setTextSize(14);
        followSuccessText.setPadding(0, AppUtil.dp2px(5), 0, AppUtil.dp2px(3));
        cardContainer.addView(followSuccessText);
    }

    public void setFollowCountText(String text) {
        followCountText.setText(text);
    }

    public void setFollowCountVisible(boolean visible) {
        if (visible) {
            followCountText.setVisibility(VISIBLE);
        } else {
            followCountText.setVisibility(GONE);
        }
    }

    public void setUserList(List<UserFollowItem> list) {
        // Undoes the GONE that clearList or an emptied list leaves, so new items are never set
        // into a hidden list.
        if (recyclerView.getVisibility() != VISIBLE) {
            recyclerView.setVisibility(VISIBLE);
        }
        recyclerView.getItemAdapter().setItems(list);
    }

    public boolean hasItems() {
        return recyclerView.getItemAdapter().getItemCount() > 0;
    }

    /**
     * Builds the request from the tapped item, the host id and every other id still in the list.
     * For example, with ids 3, 7 and 9, following 7 sends other_user_ids 3 and 9.
     */
    private void followUser(final UserFollowItem item) {
        progressDialog = AppUtil.showProgressDialog(context, MyApplication.getStringRes(R.string.submit));
        RecommendFollowBody recommendFollowBody = new RecommendFollowBody();
        recommendFollowBody.follow_user_id = item.id;
        recommendFollowBody.host_user_id = hostUserId;
        // 其余仍在列表中的用户，供服务端推荐新用户时排除
        recommendFollowBody.other_user_ids = new ArrayList<>();
        for (UserFollowItem other : recyclerView.getData()) {
            if (!item.id.equals(other.id)) {
                recommendFollowBody.other_user_ids.add(other.id);
            }
        }
        Call<BaseResponse<RecommendUser>> call = RetrofitManager.getInstance().getApi().followRecommendUser(recommendFollowBody);
        call.enqueue(new Callback<BaseResponse<RecommendUser>>() {

            @Override
            public void onResponse(Call<BaseResponse<RecommendUser>> call, Response<BaseResponse<RecommendUser>> response) {
                // isDelete is set on any HTTP response, even one whose body later fails the
                // checks. From then on the row's button ignores taps.
                AppUtil.safeDismiss(progressDialog);
                item.isDelete = true;
                onFollowResult(response.body(), item);
            }

            @Override
            public void onFailure(Call<BaseResponse<RecommendUser>> call, Throwable t) {
                // On a network failure isDelete stays false, so the user can tap the button again.
                AppUtil.safeDismiss(progressDialog);
            }
        });
    }

    private void onFollowResult(final BaseResponse<RecommendUser> body, final UserFollowItem item) {
        // Only a body with state 200 and non-null data counts as success; otherwise nothing
        // changes and no toast is shown.
        if (body == null || body.state != 200 || body.data == null) {
            return;
        }

        ToastUtil.showToast(context, "关注成功");
        item.follow_state = body.data.last_user_follow_state;
        // indexOf finds the item by equals; -1 means the row has already left the list, so no
        // update is scheduled.
        final int position = recyclerView.getData().indexOf(item);
        if (position < 0) {
            return;
        }

        // Rebinds only this row, so its button shows the new follow_state before the row is
        // removed.
        recyclerView.getItemAdapter().notifyItemRangeChanged(position, 1);
        // 稍后移除已关注的用户，并在原位置插入服务端返回的推荐用户
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The animator is set just before the change, so the removal animates in 200 ms
                // and the insertion in 500 ms.
                applyItemAnimator();

                recyclerView.getItemAdapter().removeItem(item);

                if (body.data.user != null) {
                    UserFollowItem item = body.data.user;
                    // Reuses the index found before the delay. For example, following 7 at
                    // position 1 in 3, 7, 9 leaves 3, 9, and a returned user 12 then goes back to
                    // position 1, giving 3, 12, 9.
                    recyclerView.getData().add(position, item);
                    recyclerView.getItemAdapter().notifyItemInserted(position);
                } else {
                    // With no replacement user and no rows left, the list is hidden and the
                    // success text is removed.
                    if (recyclerView.getData() == null || recyclerView.getData().size() <= 0) {
                        recyclerView.setVisibility(GONE);
                        cardContainer.removeAllViews();
                    }
                }
            }
        }, 500);
    }

    /**
     * A new animator with these durations is set on each follow result.
     */
    private void applyItemAnimator() {
        FollowItemAnimator animator = new FollowItemAnimator();
        animator.setAddDuration(500);
        animator.setRemoveDuration(200);
        recyclerView.setItemAnimator(animator);
    }


    /**
     * Holds the views that bindItem fills; the ids must exist in user_item_normal.
     */
    public static class FollowUserViewHolder extends RecyclerView.ViewHolder {
        public ImageView rightButton;

        public HeadIconView headIcon;

        public NameMedalView nameMedal;

        public TextView timeText;


        public FollowUserViewHolder(View itemView) {
            super(itemView);
            headIcon = (HeadIconView) itemView.findViewById(R.id.logo);
            nameMedal = (NameMedalView) itemView.findViewById(R.id.name_medal_view);
            rightButton = (ImageView) itemView.findViewById(R.id.user_right_btn);
            timeText = (TextView) itemView.findViewById(R.id.time);
        }
    }


    /**
     * Bridges BaseRecyclerView's untyped callbacks to the typed holder and UserFollowItem methods
     * below.
     */
    public class UserFollowListener implements BaseRecyclerView.ItemViewListener {


        @Override
        public void onItemClick(View view, Object item) {
            openUserDetail(view, (UserFollowItem) item);
        }

        @Override
        public void onBindViewHolder(Object holder, int position, Object item, int itemViewType) {
            bindItem((FollowUserViewHolder) holder, position, (UserFollowItem) item, itemViewType);
        }

        @Override
        public Object onNewViewHolder(View view) {
            return createViewHolder(view);
        }

        public FollowUserViewHolder createViewHolder(View view) {
            return new FollowUserViewHolder(view);
        }

        public void bindItem(FollowUserViewHolder holder, int position, final UserFollowItem item, int itemViewType) {
            // An empty id is passed as 0; any other id is parsed as an int.
            holder.headIcon.setHeadIcon(EmptyCheckUtil.hasText(item.id) ? Integer.parseInt(item.id) : 0, item.icon_url, item.vip);
            holder.nameMedal.bindText(item.name, item.gender, item.summary);
            holder.timeText.setVisibility(GONE);

            // applyFollowState sets the button icon for the follow state and returns whether the
            // button should react. Click listeners are attached only when it returns true.
            boolean hasFollow = StateIconHelper.applyFollowState(item.follow_state, holder.rightButton,
                    EmptyCheckUtil.hasText(item.id) ? Integer.parseInt(item.id) : 0);
            if (hasFollow) {
                if (canFollowDirectly) {
                    holder.rightButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stops a second follow for a row that already got a response and is
                            // waiting to be replaced.
                            if (!item.isDelete) {
                                followUser(item);
                            }
                        }
                    });
                } else {
                    // Casts the view's context to Activity, so this path needs the header to be
                    // hosted in an Activity.
                    FollowClickListener followClickListener = new FollowClickListener((Activity) getContext(), item, holder.rightButton, "recommend_follow_user");
                    holder.rightButton.setOnClickListener(followClickListener);
                }
            } else {
                // Holders are recycled, so a listener left over from an earlier row must be
                // cleared here.
                holder.rightButton.setOnClickListener(null);
            }
        }

        public void openUserDetail(View view, UserFollowItem item) {
            // Rows with a null id open nothing; otherwise the id is parsed to an int for the
            // user_id extra.
            if (item != null && item.id != null) {
                Intent intent = new Intent(context, NewUserDetailFontActivity.class);
                intent.putExtra("user_id", Integer.parseInt(item.id));
                context.startActivity(intent);
            }
        }

        @Override
        public int getItemLayoutResource() {
            // Used as each row's layout; its view ids must match the ones looked up in
            // FollowUserViewHolder.
            return R.layout.user_item_normal;
        }
    }
}
