/*
 * Shows a paged list of help posts fetched through the Retrofit API, with a floating add-post
 * button that slides away while scrolling down and returns while scrolling up. XBaseView drives
 * HelpItemAdapter, whose onRefresh and onLoadMore both go to loadData. loadData keeps the last
 * response in helpData and either replaces the list or appends to it, using the last item's seq as
 * the cursor. PostCreateDoneEvent and PostDeleteEvent from EventBus trigger a new refresh, so the
 * activity registers in onCreate and unregisters in onDestroy. Tapping a row opens the post
 * detail, and tapping its desc or name text follows the item's wherefrom route.
 */
package cn.galvivo.modules.main.ui.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.PostCreateDoneEvent;
import cn.galvivo.bean.eventbus.PostDeleteEvent;
import cn.galvivo.modules.im.model.bean.SimpleUser;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.HelpListItemBean;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.animation.AnimatorEndListener;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HelpListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds this activity; the adapter and view holder use it for navigation and image loading.
     */
    private Context context;

    private ImageView addPostButton;
    private XBaseView<HelpListItemBean.HelpItemBean, HelpItemViewHolder> listView;

    /**
     * Stays null until the first successful response. After a refresh it holds that page;
     * load-more grows its list, and its my_post_url enables the top-bar button.
     */
    private HelpListItemBean helpData;

    /**
     * True while either button animation runs. handleScroll does nothing while it is set, so a
     * second animation never starts over a running one; onAnimationEnd clears it.
     */
    private boolean isAnimating;
    /**
     * The scroll delta of a single callback must exceed this in magnitude before the button
     * reacts, so small jitter is ignored.
     */
    private int scrollThresholdPx = AppUtil.dp2px(15.0f);
    /**
     * The translationY at which the button counts as hidden. Hiding animates from 0 to this value,
     * and showing animates back to 0.
     */
    private int buttonHidePx = AppUtil.dp2px(80.0f);

    /**
     * Launches through PushHelper.startActivity with the isFromPush flag rather than calling
     * startActivity directly.
     */
    public static void start(Context context, boolean isFromPush) {
        PushHelper.startActivity(context, new Intent(context, HelpListActivity.class), isFromPush);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.activity_help_list);
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        addPostButton = (ImageView) findViewById(R.id.img_add_post);
        addPostButton.setOnClickListener(this);
        listView = (XBaseView) findViewById(R.id.x_base_view);
        listView.getRecyclerView().setLayoutManager(new MyLinearLayoutManager(context, RecyclerView.VERTICAL, false));
        listView.setUnifyListener(new HelpItemAdapter());
        listView.startRefresh();
        listView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                handleScroll(dy);
            }
        });
        // Paired with unregister in onDestroy; the two @Subscribe handlers below only fire while
        // registered.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread because it touches the list view; a newly created post triggers a
     * reload from the first page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageEvent(PostCreateDoneEvent event) {
        listView.startRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void messageEvent(PostDeleteEvent event) {
        listView.startRefresh();
    }

    /**
     * The top-bar button does nothing until a response with a non-empty my_post_url has arrived.
     * The add-post button sends logged-in users to HelpPublishActivity and everyone else to login.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id != R.id.img_add_post) {
            if (id == com.moxin.caipai.R.id.topBarRightBtn//我的发帖
                    && helpData != null && CollectionUtil.isNotEmpty(helpData.my_post_url)) {
                H5Activity.start(context, helpData.my_post_url, true);
            }
        } else if (ServerApi.isLoggedIn()) {//发帖
            HelpPublishActivity.start(context, false);
        } else {
            RegisterAndLoginActivity.start(context, false, false);
        }
    }

    /**
     * Example: with a threshold of 45px and a buttonHidePx of 240px, dy=60 with the button at 0
     * starts hideAddButton, and dy=-60 with the button at 240 starts showAddButton. dy=30 does
     * nothing, and a repeated dy=60 once the button sits at 240 does nothing either.
     */
    private void handleScroll(int dy) {
        if (Math.abs(dy) > scrollThresholdPx && !isAnimating) {
            if (dy > 0 && addPostButton.getTranslationY() != buttonHidePx) {//隐藏按钮
                hideAddButton();
            } else if (dy < 0 && addPostButton.getTranslationY() != 0) {//显示按钮
                showAddButton();
            }
        }
    }

    /**
     * Moves the button linearly from 0 down to buttonHidePx over 300 ms. It always starts from 0;
     * handleScroll only calls it when translationY is not already buttonHidePx.
     */
    private void hideAddButton() {
        isAnimating = true;
        ValueAnimator animator = ValueAnimator.ofFloat(0, buttonHidePx);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                addPostButton.setTranslationY(value);
            }
        });
        // Clearing the flag only when the animation ends is what lets handleScroll react again.
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }
        });
        animator.start();
    }

    /**
     * The mirror of hideAddButton: it moves the button from buttonHidePx back to 0 over 300 ms.
     */
    private void showAddButton() {
        isAnimating = true;
        ValueAnimator animator = ValueAnimator.ofFloat(buttonHidePx, 0);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                addPostButton.setTranslationY(value);
            }
        });
        animator.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }
        });
        animator.start();
    }

    /**
     * A refresh sends a null cursor, and load-more sends the seq of the last held item, asking for
     * 20 items. Example: with 40 items held, load-more sends list.get(39).seq. A load-more with no
     * data yet also sends null.
     */
    private void loadData(final boolean isRefresh) {
        final String lastSeq = (!isRefresh && helpData != null && CollectionUtil.isNotEmpty(helpData.list)) ?
                helpData.list.get(helpData.list.size() - 1).seq : null;
        RetrofitManager.getInstance().getApi().getHelpList(lastSeq, 20).enqueue(new Callback<BaseResponse<HelpListItemBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<HelpListItemBean>> call, Response<BaseResponse<HelpListItemBean>> response) {
                if (response != null && response.body() != null && response.body().data != null) {
                    HelpListItemBean newItem = response.body().data;
                    // This branches on lastSeq rather than isRefresh, so a load-more that had no
                    // cursor replaces the data like a refresh. Example: with 20 items held, 20 new
                    // ones are appended and positions 20 to 39 are reported as inserted.
                    if (lastSeq == null) {
                        helpData = newItem;
                        listView.getItemAdapter().setItems(helpData.list);
                    } else {
                        int insertPosition = helpData.list.size();
                        helpData.list.addAll(newItem.list);
                        listView.getItemAdapter().notifyItemRangeInserted(insertPosition, newItem.list.size());
                    }
                }
                // Both indicators are stopped whether the call returned data, returned no data, or
                // failed.
                listView.stopRefresh();
                listView.stopLoadMore();
            }

            @Override
            public void onFailure(Call<BaseResponse<HelpListItemBean>> call, Throwable t) {
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Supplies XBaseView with the row layout, binding, holder creation, row clicks, and the
     * refresh and load-more hooks.
     */
    private class HelpItemAdapter extends BaseListLoader<HelpListItemBean.HelpItemBean, HelpItemViewHolder> {

        @Override
        protected Context getLoaderContext() {
            return context;
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_help_list;
        }

        /**
         * Each optional view is set to VISIBLE or GONE on every bind because holders are reused,
         * so a row never shows a view left over from an earlier item. user.id must be a numeric
         * string, or Integer.parseInt throws.
         */
        @Override
        public void bindItem(HelpItemViewHolder viewHolder, int position, HelpListItemBean.HelpItemBean item, int itemType) {
            viewHolder.item = item;
            SimpleUser user = item.user;
            viewHolder.headIcon.setHeadIcon(Integer.parseInt(user.id), user.icon, "0");
            viewHolder.userNameText.setText(user.name);
            HelpListItemBean.HelpItemWhere where = item.wherefrom;
            if (where != null) {
                if (CollectionUtil.isNotEmpty(where.desc)) {
                    viewHolder.descText.setVisibility(View.VISIBLE);
                    viewHolder.descText.setText(where.desc);
                } else {
                    viewHolder.descText.setVisibility(View.GONE);
                }
                if (CollectionUtil.isNotEmpty(where.name)) {
                    viewHolder.nameText.setVisibility(View.VISIBLE);
                    viewHolder.nameText.setText(where.name);
                } else {
                    viewHolder.nameText.setVisibility(View.GONE);
                }
            } else {
                viewHolder.descText.setVisibility(View.GONE);
                viewHolder.nameText.setVisibility(View.GONE);
            }
            if (CollectionUtil.isNotEmpty(item.tag_url)) {
                viewHolder.tagImage.setVisibility(View.VISIBLE);
                ImageLoader.loadImageDirect(context, item.tag_url, 0, viewHolder.tagImage);
            } else {
                viewHolder.tagImage.setVisibility(View.GONE);
            }
            viewHolder.titleText.setText(item.title);
            // A row with a preview image allows the title 3 lines; without one, the title gets 2.
            if (CollectionUtil.isNotEmpty(item.pre_image_url)) {
                viewHolder.titleText.setMaxLines(3);
                viewHolder.preImage.setVisibility(View.VISIBLE);
                ImageLoader.loadImageDirect(context, item.pre_image_url, R.drawable.placeholder_100_100, viewHolder.preImage);
            } else {
                viewHolder.preImage.setVisibility(View.GONE);
                viewHolder.titleText.setMaxLines(2);
            }
            viewHolder.pvCountText.setText(item.pv_count);
            viewHolder.replyCountText.setText(item.replie_count);
            // dateTime is parsed from time on the first bind and cached on the item, so later
            // binds of the same item skip the parsing.
            if (item.dateTime == null) {
                item.dateTime = DateUtils.parseDateTime(item.time);
            }
            viewHolder.timeText.setText(JsonFieldUtils.getMySringTime(item.dateTime));
        }

        @Override
        public HelpItemViewHolder createHolder(View view, boolean isItem) {
            return new HelpItemViewHolder(view, isItem);
        }

        @Override
        public void onItemClick(View v, HelpListItemBean.HelpItemBean item) {
            HelpDetailActivity.start(context, item.id, false);
        }

        /**
         * Reloads from a null cursor and also brings the button back. The simulated dy of 40 dp is
         * past the 15 dp threshold, so showAddButton runs unless the button is already at 0 or an
         * animation is running.
         */
        @Override
        public void onRefresh(boolean loading) {
            loadData(true);
            // a simulated upward scroll brings the add button back
            handleScroll(-AppUtil.dp2px(40.0f));
        }

        /**
         * Appends the next page, using the last held item's seq as the cursor.
         */
        @Override
        public void onLoadMore(boolean loading) {
            loadData(false);
        }
    }

    /**
     * Views are only looked up when isItem is true; for other holders these fields stay null.
     */
    private class HelpItemViewHolder extends ItemViewHolder implements View.OnClickListener {

        /**
         * Set in bindItem so that onClick knows which row's route to follow.
         */
        public HelpListItemBean.HelpItemBean item;

        private HeadIconView headIcon;
        private TextView userNameText;
        private TextView descText;
        private TextView nameText;
        private ImageView tagImage;
        private TextView titleText;
        private ImageView preImage;
        private TextView pvCountText;
        private TextView replyCountText;
        private TextView timeText;

        public HelpItemViewHolder(View view, boolean isItem) {
            super(view, isItem);
            if (isItem) {
                headIcon = (HeadIconView) view.findViewById(R.id.head_icon_view);
                userNameText = (TextView) view.findViewById(R.id.user_name);
                descText = (TextView) view.findViewById(R.id.tv_desc);
                descText.setOnClickListener(this);
                nameText = (TextView) view.findViewById(R.id.tv_name);
                nameText.setOnClickListener(this);
                tagImage = (ImageView) view.findViewById(R.id.img_tag);
                titleText = (TextView) view.findViewById(R.id.tv_title);
                preImage = (ImageView) view.findViewById(R.id.img_pre);
                pvCountText = (TextView) view.findViewById(R.id.tv_pv_count);
                replyCountText = (TextView) view.findViewById(R.id.tv_replie_count);
                timeText = (TextView) view.findViewById(R.id.tv_time);
            }
        }

        /**
         * A tap on desc or name jumps to the item's wherefrom route, but only when both wherefrom
         * and its route are non-null.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if ((id == R.id.tv_desc || id == R.id.tv_name)
                    && item.wherefrom != null && item.wherefrom.route != null) {
                UnifyJumpHandler.INS.jump(context, item.wherefrom.route, false);
            }
        }
    }
}
