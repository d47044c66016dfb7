package cn.galvivo.modules.main.ui.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.DigestBanner;
import cn.galvivo.modules.main.ui.activity.MyFollowActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.FollowerActivity;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.DigestBannerView;
import cn.galvivo.ui.view.DividerGridView;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.event.StatSender;

import java.util.List;
import java.util.Map;

/**
 * Header of the "mine" page. It shows user info and counts, a 3-column entry grid, and a banner
 * whose page indicator is drawn here. Page-change callbacks keep that indicator in sync.
 */
public class MineHeaderView extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private Context context;

    private User user;
    private View myInfoView;
    private HeadIconView headIconView;
    private TextView unloginView;
    private TextView loginOrSignUpView;
    private TextView nameView;
    private TextView descriptionView;
    private ImageView signView;

    private View countBox;
    private TextView fansCountView;
    private TextView followCountView;
    private TextView playCountView;

    private DividerGridView gridView;
    private MineGridAdapter gridAdapter;
    private List<MineItem> gridItems;

    public DigestBannerView bannerView;
    private LinearLayout indicatorContainer;
    private List<DigestBanner> banners;
    private LinearLayout.LayoutParams pointNormalParams;
    private LinearLayout.LayoutParams pointSelectParams;

    private View gridSeparator;
    private View bannerSeparator;
    private LinearLayout fansBox;
    private LinearLayout followBox;

    public MineHeaderView(Context context) {
        super(context);
        init(context);
    }

    public MineHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MineHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_mine_header, this, true);

        myInfoView = findViewById(R.id.my_info);
        myInfoView.setOnClickListener(this);
        headIconView = (HeadIconView) findViewById(R.id.head_icon_view);
        headIconView.setIsToUserInfo(true);
        unloginView = (TextView) findViewById(R.id.tv_unlogin);
        loginOrSignUpView = (TextView) findViewById(R.id.login_or_sign_up);
        nameView = (TextView) findViewById(R.id.name);
        descriptionView = (TextView) findViewById(R.id.description);
        signView = (ImageView) findViewById(R.id.tv_sign);
        signView.setOnClickListener(this);
        countBox = findViewById(R.id.count_box);
        fansCountView = (TextView) findViewById(R.id.fans_count);
        followCountView = (TextView) findViewById(R.id.follow_count);
        playCountView = (TextView) findViewById(R.id.play_count);

        gridView = (DividerGridView) findViewById(R.id.divider_grid_view);
        gridView.setNumColumns(3);
        gridView.setStrokeWidth(1);
        gridView.setNormalColor(context.getResources().getColor(R.color.v4_sep_border));
        gridAdapter = new MineGridAdapter();
        gridView.setAdapter(gridAdapter);

        bannerView = (DigestBannerView) findViewById(R.id.banner_view);
        bannerView.setSizeRatio(3.4f);
        // The banner's own points are hidden, and indicatorContainer draws them instead.
        bannerView.banner.setPointsIsVisible(false);
        bannerView.banner.setOnPageChangeListener(this);

        indicatorContainer = (LinearLayout) findViewById(R.id.indicator_container);

        gridSeparator = findViewById(R.id.sep_grid);
        bannerSeparator = findViewById(R.id.sep_banner);
        fansBox = (LinearLayout) findViewById(R.id.fans_box);
        fansBox.setOnClickListener(this);
        followBox = (LinearLayout) findViewById(R.id.follow_box);
        followBox.setOnClickListener(this);
    }

    public void bindUser(User user) {
        this.user = user;
        // A null user, a null server id, or a server id of 0 all count as logged out.
        if (this.user == null || this.user.getIdInServer() == null || this.user.getIdInServer() == 0) {
            unloginView.setVisibility(View.VISIBLE);
            loginOrSignUpView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            headIconView.setHeadIcon(null, null, null);
            updateSignIcon(false);
            countBox.setVisibility(View.GONE);
        } else {
            nameView.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);

            nameView.setText(this.user.getName());
            unloginView.setVisibility(View.GONE);
            loginOrSignUpView.setVisibility(View.GONE);
            headIconView.setHeadIcon(this.user.getUserId(), this.user.getIcon(), this.user.getVip());

            updateSignIcon(user.has_signed);

            countBox.setVisibility(View.VISIBLE);
            fansCountView.setText(TextFormatUtil.formatCount(this.user.getFollowersCount()));
            followCountView.setText(TextFormatUtil.formatCount(this.user.getFollowingsCount()));
            playCountView.setText(TextFormatUtil.formatCount(this.user.getPlayCount()));
        }
    }

    /**
     * A null config leaves the current grid and banners in place. Each separator is hidden when
     * its section is empty.
     */
    public void bindConfig(User.UserConfig config) {
        if (config == null) {
            return;
        }
        gridItems = config.gridItems;
        banners = config.banners;

        gridAdapter.notifyDataSetChanged();
        gridSeparator.setVisibility(gridAdapter.getCount() == 0 ? GONE : VISIBLE);

        bannerView.setData(banners);
        buildIndicator();
        bannerSeparator.setVisibility(EmptyCheckUtil.isNotEmpty(banners) ? VISIBLE : GONE);
    }

    /**
     * Rebuilds one point per banner. Point 0 starts selected at 8x4dp and the rest are 4x4dp, each
     * with a 4dp left margin. Nothing is added when banners is empty.
     */
    private void buildIndicator() {
        indicatorContainer.removeAllViews();
        if (EmptyCheckUtil.isNotEmpty(banners)) {
            // The two params objects are created once and shared by every point view.
            if (pointNormalParams == null) {
                pointNormalParams = new LayoutParams(AppUtil.dp2px(4), AppUtil.dp2px(4));
                pointNormalParams.leftMargin = AppUtil.dp2px(4);
            }
            if (pointSelectParams == null) {
                pointSelectParams = new LayoutParams(AppUtil.dp2px(8), AppUtil.dp2px(4));
                pointSelectParams.leftMargin = AppUtil.dp2px(4);
            }
            for (int i = 0; i < banners.size(); ++i) {
                View pointView = new View(context);
                if (i == 0) {
                    pointView.setBackgroundResource(R.drawable.banner_mine_point_select);
                    pointView.setLayoutParams(pointSelectParams);
                } else {
                    pointView.setBackgroundResource(R.drawable.banner_mine_point_normal);
                    pointView.setLayoutParams(pointNormalParams);
                }
                indicatorContainer.addView(pointView);
            }
        }
    }

    /**
     * Assumes child index i matches banner page i. A position past the last child leaves every
     * point normal.
     */
    private void selectPoint(int position) {
        for (int i = 0; i < indicatorContainer.getChildCount(); ++i) {
            View view = indicatorContainer.getChildAt(i);
            LayoutParams lp = i == position ? pointSelectParams : pointNormalParams;
            view.setBackgroundResource(i == position ? R.drawable.banner_mine_point_select : R.drawable.banner_mine_point_normal);
            view.setLayoutParams(lp);
        }
    }

    public void updateSignIcon (boolean hasSigned) {
        signView.setImageResource(hasSigned ? R.drawable.mine_sign : R.drawable.mine_unsign);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.my_info:
                if (AppUtil.afterLogin(context)) {
                    NewUserDetailFontActivity.start(context, user.getIdInServer());
                }
                break;

            case R.id.tv_sign:
                if (AppUtil.afterLogin(context)) {
                    StatSender.reportEventId(10048);
                    UnifyJumpHandler.INS.jump(getContext(), user.sign_route, false);
                }
                break;

            case R.id.follow_box:
                if (AppUtil.afterLogin(context)) {
                    MyFollowActivity.start(context, user.getIdInServer(), MyApplication.getResString(R.string.my_attention), false);
                }
                break;

            case R.id.fans_box:
                if (AppUtil.afterLogin(context)) {
                    Intent intent = new Intent(getContext(), FollowerActivity.class);
                    intent.putExtra("isFollow", true);
                    // The fans list uses ServerApi's current user id, while follow_box uses the
                    // bound user's server id.
                    intent.putExtra("byUserId", ServerApi.getCurrentUserId());
                    intent.putExtra("topTitle", MyApplication.getResString(R.string.fans));
                    context.startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectPoint(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Reads the outer gridItems field. The count is 0 while gridItems is null or empty.
     */
    private class MineGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return EmptyCheckUtil.isNotEmpty(gridItems) ? gridItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getMineItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public MineItem getMineItem(int position) {
            return gridItems.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            MineGridHolder holder;
            // Recycled cells reuse the holder kept in the view tag. holder.item is reassigned on
            // every bind, so a click always routes to the item now shown.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_mine_grid, parent, false);
                holder = new MineGridHolder(view);
                view.setTag(holder);
            } else {
                holder = (MineGridHolder) view.getTag();
            }

            MineItem mineItem = getMineItem(position);
            holder.item = mineItem;
            ImageLoader.loadImage(context, mineItem.icon_url, 0, holder.itemImage);
            holder.descView.setText(mineItem.desc);
            if (EmptyCheckUtil.isNotEmpty(mineItem.new_count)) {
                holder.newCountView.setVisibility(View.VISIBLE);
                holder.newCountView.setText(mineItem.new_count);
                // Single-character counts use the round badge; longer ones such as "12" use the
                // wider rect badge. An empty new_count hides the badge.
                if (mineItem.new_count.length() > 1) {
                    holder.newCountView.setBackgroundResource(R.drawable.mine_new_red_point_grid_rect);
                } else {
                    holder.newCountView.setBackgroundResource(R.drawable.mine_new_red_point_grid);
                }
            } else {
                holder.newCountView.setVisibility(View.GONE);
            }
            return view;
        }

        private class MineGridHolder implements View.OnClickListener {
            public MineItem item;
            private ImageView itemImage;
            private TextView descView;
            private TextView newCountView;
            public MineGridHolder(View view) {
                itemImage = (ImageView) view.findViewById(R.id.item_img);
                descView = (TextView) view.findViewById(R.id.item_desc);
                newCountView = (TextView) view.findViewById(R.id.item_tv_new_count);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // item is null until getView has bound this holder, so a click before then is
                // ignored.
                if (item == null) {
                    return;
                }
                UnifyJumpHandler.INS.jump(context, item.route, false);
            }
        }
    }

    /**
     * One grid cell. route is handed as-is to UnifyJumpHandler on click.
     */
    public static class MineItem implements BaseBean {
        public String icon_url;
        public String desc;
        public Map<?, ?> route;
        public String new_count;
        public boolean local;

        public String info;
    }
}
