/*
 * Shows the host's live level page: current and next level names, a progress bar, the avatar, a
 * level badge image, a grid of levels, a list of upgrade items and a stack of description lines.
 * onFirstVisible asks the server once for the level data through Retrofit; when the response body
 * holds data it is stored in levelData and bindLevelData fills the views and tells both adapters
 * to redraw. Both adapters read levelData directly and report zero items while it is null, so the
 * two lists stay empty until the response arrives. Tapping a level shows its locked text in a
 * dialog or follows its route, and tapping an upgrade follows its route.
 */
package cn.galvivo.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.MyLiveLevelBean;
import cn.galvivo.modules.main.ui.fragment.BaseNewFragment;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyLiveLevelFragment extends BaseNewFragment {
    private TextView curLevelTitleView;
    private TextView descriptionView;
    private TextView curLevelView;
    private TextView nextLevelView;
    private ProgressBar levelProgressBar;
    private RecyclerView levelRecycler;
    private RecyclerView upgradesRecycler;
    private LinearLayout descriptionLayout;
    private HeadIconView headIconView;
    /**
     * Set only by the server callback; every view, adapter and click handler here reads from it.
     */
    private MyLiveLevelBean levelData;
    private ImageView hostLevelHead;

    public static MyLiveLevelFragment newInstance() {
        return new MyLiveLevelFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_live_level;
    }

    @Override
    protected void initView(View rootView) {
        curLevelTitleView = (TextView) rootView.findViewById(R.id.tv_cur_level_title);
        descriptionView = (TextView) rootView.findViewById(R.id.tv_desc);
        curLevelView = (TextView) rootView.findViewById(R.id.tv_cur_level);
        nextLevelView = (TextView) rootView.findViewById(R.id.tv_next_level);
        levelProgressBar = (ProgressBar) rootView.findViewById(R.id.level_progress);
        levelRecycler = (RecyclerView) rootView.findViewById(R.id.level_recycler);
        levelRecycler.setAdapter(new LevelAdapter());
        // Levels are laid out four to a row.
        levelRecycler.setLayoutManager(new GridLayoutManager(context, 4));
        upgradesRecycler = (RecyclerView) rootView.findViewById(R.id.upgrades_recycler);
        upgradesRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        upgradesRecycler.setAdapter(new UpgradeAdapter());
        descriptionLayout = (LinearLayout) rootView.findViewById(R.id.description_layout);

        headIconView = (HeadIconView) rootView.findViewById(R.id.head_icon_view);
        hostLevelHead = (ImageView) rootView.findViewById(R.id.host_level_head);
    }

    @Override
    protected void onFirstVisible() {
        RetrofitManager.getInstance().getApi().getMyLiveLevel().enqueue(new Callback<BaseResponse<MyLiveLevelBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<MyLiveLevelBean>> call, Response<BaseResponse<MyLiveLevelBean>> response) {
                // A missing response, body or data is ignored and the page stays unfilled; a
                // network failure is likewise ignored by onFailure.
                if (response != null && response.body() != null && response.body().data != null) {
                    MyLiveLevelFragment.this.levelData = response.body().data;
                    bindLevelData();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<MyLiveLevelBean>> call, Throwable t) {

            }
        });
    }

    private void bindLevelData() {
        // The callback can arrive after the fragment has left its host; with no context nothing is
        // bound.
        if (getContext() == null) return;
        curLevelTitleView.setText(levelData.cur_level);
        curLevelView.setText(levelData.cur_level);
        nextLevelView.setText(levelData.next_level);
        // The progress value is set on the bar as it comes, with no scaling.
        levelProgressBar.setProgress(levelData.progress);
        descriptionView.setText(levelData.desc);
        // The avatar is only set when the response includes user data.
        if (levelData.user != null) {
            headIconView.setHeadIcon(null, levelData.user.icon, "0");
        }

        ImageLoader.loadImage(getContext(), levelData.icon_tag_url, 0, hostLevelHead);

        // The adapters read levelData themselves, so a full redraw is all that is needed to show
        // the new lists.
        levelRecycler.getAdapter().notifyDataSetChanged();
        upgradesRecycler.getAdapter().notifyDataSetChanged();

        // Each description string becomes its own inflated TextView, appended to descriptionLayout
        // in list order.
        if (CollectionUtil.isNotEmpty(levelData.descriptions)) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < levelData.descriptions.size(); i++) {
                String text = levelData.descriptions.get(i);
                // With attachToRoot false the inflated TextView itself is returned, so it can be
                // cast and filled before addView.
                TextView textView = (TextView) inflater.inflate(R.layout.item_live_level_description, descriptionLayout, false);
                textView.setText(text);
                descriptionLayout.addView(textView);
            }
        }
    }

    /**
     * Feeds the levels grid from levelData.levels; each row gets an icon, name, description and an
     * optional small icon to the left of the description.
     */
    private class LevelAdapter extends RecyclerView.Adapter {

        public LevelViewHolder createLevelViewHolder(ViewGroup parent, int viewType) {
            return new LevelViewHolder(LayoutInflater.from(context).inflate(R.layout.item_live_level, parent, false));
        }

        public void bindLevelViewHolder(LevelViewHolder holder, int position) {
            // Keeps the bound item on the holder so a later click acts on whatever row is bound
            // now.
            MyLiveLevelBean.MyLiveLevelItem item = levelData.levels.get(position);
            holder.item = item;
            ImageLoader.loadImage(context, item.icon_url, 0, holder.iconView);
            holder.nameView.setText(item.name);
            holder.descView.setText(item.desc);
            // With a left icon url the bitmap is loaded through Glide and drawn at the text's
            // start; otherwise the start drawable is cleared.
            if (CollectionUtil.isNotEmpty(item.desc_left_icon_url)) {
                Glide.with(context)
                        .load((item.desc_left_icon_url))
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> manager) {
                                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                                // setCompoundDrawables draws with the drawable's own bounds, so
                                // they are set here to 12dp square.
                                drawable.setBounds(
                                        0, 0,
                                        AppUtil.dp2px(12), AppUtil.dp2px(12));
                                holder.descView.setCompoundDrawables(drawable, null, null, null);
                            }
                        });
            } else {
                // Clears any icon a reused holder still shows from the item it was bound to
                // before.
                holder.descView.setCompoundDrawables(null, null, null, null);
            }
        }

        @Override
        public int getItemCount() {
            // Zero while the data hasn't arrived or the level list is empty, so binding never
            // indexes into a missing list.
            return (levelData == null || !CollectionUtil.isNotEmpty(levelData.levels)) ? 0 : levelData.levels.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createLevelViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindLevelViewHolder((LevelViewHolder) viewHolder, i);
        }
    }

    /**
     * Feeds the upgrades list from levelData.upgrades with an icon, name and description per row.
     */
    private class UpgradeAdapter extends RecyclerView.Adapter {

        public UpgradeViewHolder createUpgradeViewHolder(ViewGroup parent, int viewType) {
            return new UpgradeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_live_upgrade, parent, false));
        }

        public void bindUpgradeViewHolder(UpgradeViewHolder holder, int position) {
            MyLiveLevelBean.MyLiveLevelUpgradeItem item = levelData.upgrades.get(position);
            holder.item = item;
            ImageLoader.loadImage(context, item.icon_url, 0, holder.iconView);
            holder.nameView.setText(item.name);
            holder.descView.setText(item.desc);
        }

        @Override
        public int getItemCount() {
            // Zero until data arrives or when there are no upgrades, matching the level grid's
            // rule.
            return (levelData == null || !CollectionUtil.isNotEmpty(levelData.upgrades)) ? 0 : levelData.upgrades.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createUpgradeViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindUpgradeViewHolder((UpgradeViewHolder) viewHolder, i);

        }
    }

    /**
     * Holds the views of one level cell; the click listener is set on the whole cell and uses the
     * item set at bind time.
     */
    private class LevelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyLiveLevelBean.MyLiveLevelItem item;
        private ImageView iconView;
        private TextView nameView;
        private TextView descView;


        public LevelViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            iconView = (ImageView) view.findViewById(R.id.item_level_img);
            nameView = (TextView) view.findViewById(R.id.item_level_name);
            descView = (TextView) view.findViewById(R.id.item_level_desc);
        }

        @Override
        public void onClick(View v) {
            if (item != null) {
                // Locked text takes priority over the route: a locked level only shows a message
                // dialog with a single confirm button.
                if (CollectionUtil.isNotEmpty(item.locked_text)) {
                    MessageDialog messageDialog = new MessageDialog(context);
                    messageDialog.setContentText(item.locked_text);
                    messageDialog.setShowLeftButton(false);
                    messageDialog.setRightText("确定");
                    messageDialog.show();
                } else if (item.route != null) {
                    UnifyJumpHandler.INS.jump(context, item.route, false);
                }

            }
        }
    }

    /**
     * Holds the views of one upgrade row; a tap follows the bound item's route when there is one.
     */
    private class UpgradeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyLiveLevelBean.MyLiveLevelUpgradeItem item;
        private ImageView iconView;
        private TextView nameView;
        private TextView descView;


        public UpgradeViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            iconView = (ImageView) view.findViewById(R.id.item_upgrade_img);
            nameView = (TextView) view.findViewById(R.id.item_upgrade_name);
            descView = (TextView) view.findViewById(R.id.item_upgrade_desc);
        }

        @Override
        public void onClick(View v) {
            if (item != null && item.route != null) {
                UnifyJumpHandler.INS.jump(context, item.route, false);
            }
        }
    }
}
