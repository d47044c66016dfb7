/*
 * Shows a bottom-anchored dialog for choosing gesture-triggered live effects: a vertical list of
 * categories on the left and, on the right, a ViewPager whose pages are three-column grids of the
 * current category's effects, with dot indicators underneath. Effect data is fetched once per
 * dialog instance when it is first shown and merged with the selections persisted in preferences.
 * Each later selection or clear is saved back as JSON and reported to a GestureListener, keyed by
 * category index. An effect whose file is missing or fails its MD5 check is downloaded on a
 * background thread and selected on the main thread when the download callback fires. A persisted
 * on/off switch gates clicks, highlight state and the usage report sent on dismiss.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.media.GiftDownloader;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.EffectBeanItem;
import cn.galvivo.modules.av.model.bean.EffectLogReq;
import cn.galvivo.modules.av.model.bean.LiveEffectBean;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.view.CheckBoxView;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveGestureDialog extends Dialog implements ViewPager.OnPageChangeListener, CheckBoxView.OnCheckedChangeListener {

    /**
     * Fixed at 1; it is read only as one of the conditions in reportEffects, so the report is
     * never skipped on its account.
     */
    private final int mode = 1;
    private Context context;
    private View rootView;
    private TextView tipView;
    private RecyclerView leftRecycler;
    private LeftItemAdapter leftAdapter;
    private ViewPager viewPager;
    private EffectPagerAdapter pagerAdapter;
    private LinearLayout pointsBox;
    private CheckBoxView onlyFriendCheckBox;
    private TextView switchMsgView;
    private LiveEffectBean liveEffectBean;
    /**
     * Starts true so the first getCount call builds the indicator dots; updatePoints clears it,
     * and it is set again whenever the page set changes (data loaded, category switched).
     */
    private boolean needRefresh = true;
    /**
     * Index into liveEffectBean.items of the category whose effects the pager shows; it is also
     * the key used in selectedEffects. It stays 0 until a left item is clicked, so the first
     * category is shown initially.
     */
    private int currentIndex;

    /**
     * The category last clicked in the left list; it is null until the first click, so the
     * initially shown category has no highlighted left item.
     */
    private LiveEffectBean.LiveEffectItem selectedLeftItem;
    /**
     * Category index to the effect chosen in that category. A cleared category keeps its key with
     * a null value, so size() counts cleared entries too.
     */
    private Map<Integer, EffectBeanItem> selectedEffects = new HashMap<>();

    /**
     * Message 1 hides the tip; showTip posts it with an 8 second delay and removes any pending one
     * first, so each new tip gets a full 8 seconds.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    tipView.setVisibility(View.INVISIBLE);
                }
                break;
            }
        }
    };

    /**
     * The title feature has to be requested here, before onCreate calls setContentView.
     */
    public LiveGestureDialog(Context context) {
        super(context);
        initWindow(context);
    }

    private GestureListener listener;

    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    /**
     * onCleared fires when the switch is turned off, onEffectSelected gets a null effect when a
     * category is cleared, and onEffectsLoaded fires only when the switch is turned on after data
     * has loaded.
     */
    public interface GestureListener {
        void onCleared();

        void onEffectSelected(int index, EffectBeanItem effect);

        void onEffectsLoaded(int leftItemCount, Map<Integer, EffectBeanItem> effectMap);
    }

    private void initWindow(Context context) {
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_guesture);
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full screen width, no background dimming, anchored to the bottom edge, so the live view
        // above stays visible.
        lp.width = MyApplication.getScreenRect().width();
        lp.dimAmount = 0.0f;
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(lp);

        rootView = findViewById(R.id.root_view);
        tipView = (TextView) findViewById(R.id.tv_tip);
        leftRecycler = (RecyclerView) findViewById(R.id.recycler_left);
        // First row gets 18dp above and 6dp below, the last row 6dp above and 18dp below, and
        // every other row 6dp on both sides. A single row matches position 0 first, so it gets
        // 18dp top and 6dp bottom.
        leftRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = AppUtil.dp2px(18);
                    outRect.bottom = AppUtil.dp2px(6);
                } else if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    outRect.top = AppUtil.dp2px(6);
                    outRect.bottom = AppUtil.dp2px(18);
                } else {
                    outRect.top = outRect.bottom = AppUtil.dp2px(6);
                }
            }
        });
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(context, RecyclerView.VERTICAL, false);
        leftRecycler.setLayoutManager(layoutManager);
        leftAdapter = new LeftItemAdapter();
        leftRecycler.setAdapter(leftAdapter);
        pointsBox = (LinearLayout) findViewById(R.id.points_box);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);
        pagerAdapter = new EffectPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to five pages on each side of the current one alive; since getItemPosition
        // returns POSITION_NONE, every notifyDataSetChanged still rebuilds all of them.
        viewPager.setOffscreenPageLimit(5);

        onlyFriendCheckBox = (CheckBoxView) findViewById(R.id.cb_only_fri);
        // The checkbox is first set selected and then overwritten with the persisted switch value,
        // which defaults to on.
        onlyFriendCheckBox.setSelected(true);
        onlyFriendCheckBox.setOnCheckedChangeListener(this);
        onlyFriendCheckBox.setSelected(isSwitchOn());

        switchMsgView = (TextView) findViewById(R.id.switch_msg);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }


    @Override
    public void show() {
        // Dialog.show runs onCreate on the first call, so rootView and the adapters exist only
        // after super.show() returns; the animation and load must follow it.
        super.show();
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_in);
        rootView.startAnimation(anim);

        // Fetches only while liveEffectBean is still null, so reopening the same dialog reuses the
        // data already loaded.
        loadEffects();
    }

    @Override
    public void onPageSelected(int position) {
        // Only moves the highlight between existing dots; the dots themselves are rebuilt in
        // updatePoints.
        refreshPoints();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(CheckBoxView view, boolean isChecked) {
        if (isChecked) {
            switchMsgView.setText("智能识别手势，释放魔法特效");
        } else {
            switchMsgView.setText("已关闭智能手势识别");
        }
        saveSwitch(isChecked);

        if (listener != null) {
            if (isChecked) {
                if (liveEffectBean != null) {
                    listener.onEffectsLoaded(liveEffectBean.items.size(), selectedEffects);
                }
            } else {
                listener.onCleared();
            }
        }
        pagerAdapter.notifyDataSetChanged();
        leftAdapter.notifyDataSetChanged();
    }

    /**
     * A null or empty tip hides the tip at once; any other tip is shown and auto-hidden 8 seconds
     * later through the handler.
     */
    private void showTip(String tip) {
        handler.removeMessages(1);
        if (EmptyCheckUtil.hasText(tip)) {
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(tip);
            handler.sendEmptyMessageDelayed(1, 8 * 1000);
        } else {
            tipView.setVisibility(View.INVISIBLE);
        }
    }

    private void loadEffects() {
        if (liveEffectBean == null) {
            // On failure nothing happens and liveEffectBean stays null, so the next show() tries
            // again.
            RetrofitManager.getInstance().getApi().getGestureEffects("And-5.0.0")
                    .enqueue(new Callback<BaseResponse<LiveEffectBean>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<LiveEffectBean>> call, Response<BaseResponse<LiveEffectBean>> response) {
                            if (response != null && response.body() != null && response.body().data != null) {
                                liveEffectBean = response.body().data;
                                // Selections are restored only while the switch is on: the saved
                                // JSON marks which effect was selected in each saved category.
                                if (isSwitchOn()) {
                                    Map<String, String> effectReminder = new HashMap<>();
                                    LiveEffectBean savedData = loadSavedGestureData();
                                    if (savedData != null && EmptyCheckUtil.hasCollectionItems(savedData.items)) {
                                        List<LiveEffectBean.LiveEffectItem> savedItems = savedData.items;
                                        if (EmptyCheckUtil.hasCollectionItems(savedItems)) {
                                            // Collects the id of the first selected effect in each
                                            // saved category, but only if its file is still
                                            // present with a matching MD5; the break stops the
                                            // search at that first selected effect whether or not
                                            // its file was valid.
                                            for (int i = 0; i < savedItems.size(); i++) {
                                                LiveEffectBean.LiveEffectItem savedItem = savedItems.get(i);
                                                if (savedItem != null && EmptyCheckUtil.hasCollectionItems(savedItem.sub_items)) {
                                                    for (int j = 0; j < savedItem.sub_items.size(); j++) {
                                                        EffectBeanItem savedEffectItem = savedItem.sub_items.get(j);
                                                        if (savedEffectItem != null && savedEffectItem.selected) {
                                                            String savedDestFileName = savedEffectItem.resource_path;
                                                            if (FileUtil.isValidFile(AppConfig.fuliveDir + savedDestFileName, savedEffectItem.resource_md5)) {
                                                                effectReminder.put(savedEffectItem.id, savedDestFileName);
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Matches the restored ids against the fresh server data by
                                    // id, so categories may be reordered: an effect in server
                                    // category i is marked selected and stored under key i, at
                                    // most one per category.
                                    if (EmptyCheckUtil.hasCollectionItems(liveEffectBean.items) && effectReminder.size() > 0) {
                                        for (int i = 0; i < liveEffectBean.items.size(); i++) {
                                            LiveEffectBean.LiveEffectItem leftItem = liveEffectBean.items.get(i);
                                            if (leftItem != null && EmptyCheckUtil.hasCollectionItems(leftItem.sub_items)) {
                                                for (int j = 0; j < leftItem.sub_items.size(); j++) {
                                                    EffectBeanItem effectItem = leftItem.sub_items.get(j);
                                                    if (effectItem != null) {
                                                        if (effectReminder.get(effectItem.id) != null) {
                                                            effectItem.selected = true;
                                                            selectedEffects.put(i, effectItem);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // needRefresh must be set before notifying, so the getCount call
                                // that follows rebuilds the dots for the first category.
                                if (EmptyCheckUtil.hasCollectionItems(liveEffectBean.items)) {
                                    needRefresh = true;
                                    pagerAdapter.notifyDataSetChanged();
                                    pagerAdapter.notifyDataSetChanged();
                                }

                                leftAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<LiveEffectBean>> call, Throwable t) {

                        }
                    });
        }
    }

    /**
     * getCount runs this on every call, and ViewPager calls getCount often; the needRefresh flag
     * limits the rebuild to once per data or category change. Zero or one page leaves the box
     * empty, and after a rebuild the first dot is highlighted.
     */
    private void updatePoints(int pointsNum) {
        if (!needRefresh) {
            return;
        }
        needRefresh = false;

        pointsBox.removeAllViews();
        if (pointsNum <= 1) {
            return;
        }
        for (int i = 0; i < pointsNum; i++) {
            View view = new View(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(AppUtil.dp2px(6), AppUtil.dp2px(6));
            lp.leftMargin = lp.rightMargin = AppUtil.dp2px(7);
            view.setLayoutParams(lp);

            if (i == 0) {
                view.setBackgroundResource(R.drawable.shape_oval_dot__alpha_sixty);
            } else {
                view.setBackgroundResource(R.drawable.shape_oval_dot_alpha_thirty);
            }
            pointsBox.addView(view);
        }
    }

    private void refreshPoints() {
        // The dot whose index equals the pager's current item gets the brighter shape and all
        // others the dimmer one.
        for (int i = 0; i < pointsBox.getChildCount(); i++) {
            if (i == viewPager.getCurrentItem()) {
                pointsBox.getChildAt(i).setBackgroundResource(R.drawable.shape_oval_dot__alpha_sixty);
            } else {
                pointsBox.getChildAt(i).setBackgroundResource(R.drawable.shape_oval_dot_alpha_thirty);
            }
        }
    }

    @Override
    public void dismiss() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.bottom_slide_out);
        rootView.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (LiveGestureDialog.super.isShowing()) {
                    LiveGestureDialog.super.dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Runs at once, not after the animation, so the report is sent even while the dialog is
        // still sliding out.
        reportEffects();
    }

    /**
     * Sends the ids of the non-null selected effects with the current room id; a map holding only
     * cleared entries still passes the size check and sends an empty list. The response and any
     * failure are ignored.
     */
    private void reportEffects() {
        if (selectedEffects != null && selectedEffects.size() > 0 && mode == 1 && onlyFriendCheckBox.isSelected()) {
            EffectLogReq req = new EffectLogReq();
            req.place = "live";
            req.room_id = "" + CurLiveInfo.room_id;
            req.effect_data = new ArrayList<>();
            for (Integer key : selectedEffects.keySet()) {
                EffectBeanItem item = selectedEffects.get(key);
                if (item != null) {
                    req.effect_data.add(item.id);
                }
            }
            RetrofitManager.getInstance().getApi().logEffectUsage(req).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                @Override
                public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {

                }

                @Override
                public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                }
            });
        }
    }

    private class LeftItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView itemImg;

        private LeftItemHolder(View itemView) {
            super(itemView);
            itemImg = (ImageView) itemView.findViewById(R.id.item_img);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Every click is refused with a toast asking to turn on gesture recognition first
            // while the switch is off.
            if (!onlyFriendCheckBox.isSelected()) {
                ToastUtil.showToast(context, "请先开启手势识别");
                return;
            }
            // Switching category moves the selected flag from the previous left item to the new
            // one and sets needRefresh, so that pagerAdapter's getCount recomputes the page count
            // and dots for the new currentIndex.
            currentIndex = getAdapterPosition();
            LiveEffectBean.LiveEffectItem leftItem = liveEffectBean.items.get(currentIndex);
            // Clicking the category that is already selected changes nothing.
            if (selectedLeftItem != null && leftItem == selectedLeftItem) {
                return;
            }
            if (selectedLeftItem != null) {
                selectedLeftItem.selected = false;
            }
            selectedLeftItem = leftItem;
            selectedLeftItem.selected = true;
            leftAdapter.notifyDataSetChanged();

            needRefresh = true;
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private class LeftItemAdapter extends RecyclerView.Adapter<LeftItemHolder> {

        @Override
        public LeftItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LeftItemHolder(LayoutInflater.from(context).inflate(R.layout.item_live_effect_left, parent, false));
        }

        @Override
        public void onBindViewHolder(LeftItemHolder holder, int position) {
            LiveEffectBean.LiveEffectItem item = liveEffectBean.items.get(position);
            // The highlighted icon appears only when this category is selected and the switch is
            // on; turning the switch off shows every category plain.
            ImageLoader.loadImage(context, item.selected && onlyFriendCheckBox.isSelected() ? item.image_select_url : item.image_url,
                    0, holder.itemImg);
        }

        @Override
        public int getItemCount() {
            return (liveEffectBean != null && EmptyCheckUtil.hasCollectionItems(liveEffectBean.items)) ? liveEffectBean.items.size() : 0;
        }
    }

    private class EffectPagerAdapter extends PagerAdapter {

        /**
         * The first page spends one cell on the clear option, so n effects fill n + 1 cells, split
         * three per page and rounded up; for example 7 effects give 8 cells, which is two full
         * pages plus a remainder, so 3 pages.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (liveEffectBean != null && EmptyCheckUtil.hasCollectionItems(liveEffectBean.items)) {
                LiveEffectBean.LiveEffectItem item = liveEffectBean.items.get(currentIndex);
                if (item != null && EmptyCheckUtil.hasCollectionItems(item.sub_items)) {
                    count = (item.sub_items.size() + 1) / 3;
                    if ((item.sub_items.size() + 1) % 3 > 0) {
                        count += 1;
                    }
                }
            }
            updatePoints(count);
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Page 0 holds effects 0 and 1 after the clear cell, and page p > 0 holds effects 3p-1
            // to 3p+1, with the last page ending at the list size. For 7 effects: page 1 is
            // indices 2 to 4 and page 2 is 5 to 6. When only one page exists, page 0 takes the
            // whole list (at most two effects).
            LiveEffectBean.LiveEffectItem item = liveEffectBean.items.get(currentIndex);
            View view = LayoutInflater.from(context).inflate(R.layout.item_live_effect_viewpager, container, false);
            if (EmptyCheckUtil.hasCollectionItems(item.sub_items)) {
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.item_recycler);
                recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
                EffectGridAdapter adapter = new EffectGridAdapter();
                // The page position is stored so the grid knows whether its first cell is the
                // clear option (position 0) and must shift item indices by one.
                adapter.hasNoneItem = position;
                if (position == 0) {
                    adapter.items = item.sub_items.subList(0, getCount() > 1 ? 3 - 1 : item.sub_items.size());
                } else {
                    adapter.items = item.sub_items.subList(position * 3 - 1,
                            (getCount() > (position + 1)) ? (position * 3 - 1 + 3) : item.sub_items.size());
                }
                recyclerView.setAdapter(adapter);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces the pager to discard and recreate every page on notifyDataSetChanged, which
            // is how selection and download state changes reach the grids.
            return POSITION_NONE;
        }
    }

    private class EffectGridAdapter extends RecyclerView.Adapter<EffectItemHolder> {
        /**
         * Page position copied from EffectPagerAdapter; only the value 0 matters, marking the page
         * that begins with the clear cell.
         */
        public int hasNoneItem;
        private List<EffectBeanItem> items;

        @Override
        public EffectItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EffectItemHolder(LayoutInflater.from(context).inflate(R.layout.item_live_effect, parent, false));
        }

        @Override
        public void onBindViewHolder(EffectItemHolder holder, int position) {
            holder.downloadIcon.clearAnimation();
            holder.hasNoneItem = hasNoneItem;
            holder.items = items;
            // Cell 0 of the first page is the clear option with a fixed icon and label, never
            // highlighted and never showing download icons.
            if (hasNoneItem == 0 && position == 0) {
                holder.effectBg.setSelected(false);
                holder.downloadIcon.setVisibility(View.GONE);
                holder.downloadingIcon.setVisibility(View.GONE);
                holder.effectImg.setImageResource(R.drawable.filter_none_gray);
                holder.effectName.setText("无");
            } else {
                // On the first page, grid position 1 maps to items[0], because the clear cell
                // occupies position 0.
                EffectBeanItem item = items.get(hasNoneItem == 0 ? (position - 1) : position);
                // File state decides the icons: present and MD5-valid shows neither, a running
                // download shows the spinner, and anything else shows the download icon.
                boolean existed = FileUtil.isValidFile(AppConfig.fuliveDir + item.resource_path, item.resource_md5);
                if (existed) {
                    holder.downloadIcon.setVisibility(View.GONE);
                    holder.downloadingIcon.setVisibility(View.GONE);
                } else if (item.downloading) {
                    holder.downloadIcon.setVisibility(View.GONE);
                    holder.downloadingIcon.setVisibility(View.VISIBLE);
                    //旋转动画
                    ObjectAnimator downloadAnim = ObjectAnimator.ofFloat(holder.downloadingIcon, "rotation", 0, 360);
                    downloadAnim.setDuration(500);
                    downloadAnim.setInterpolator(new LinearInterpolator());
                    downloadAnim.setRepeatCount(ValueAnimator.INFINITE);
                    downloadAnim.start();
                } else {
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                    holder.downloadingIcon.setVisibility(View.GONE);
                }
                ImageLoader.loadImage(context, item.image_url, 0, holder.effectImg);
                holder.effectName.setText(item.name);
                // Highlighted only when the switch is on and the effect carries the selected flag.
                holder.effectBg.setSelected(onlyFriendCheckBox.isSelected() && item.selected);
            }
        }

        @Override
        public int getItemCount() {
            int count = 0;
            if (EmptyCheckUtil.hasCollectionItems(items)) {
                // Page 0 adds one for the clear cell; an empty item list yields no cells at all,
                // not even the clear cell.
                count = hasNoneItem == 0 ? (items.size() + 1) : items.size();
            }
            return count;
        }
    }

    private class EffectItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View effectBg;
        private ImageView effectImg;
        private TextView effectName;

        private ImageView downloadIcon;
        private ImageView downloadingIcon;
        /**
         * Copied in at bind time so onClick can map its adapter position back to an item the same
         * way onBindViewHolder does.
         */
        public int hasNoneItem;
        public List<EffectBeanItem> items;

        public EffectItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            effectBg = itemView.findViewById(R.id.effect_bg);
            effectImg = (ImageView) itemView.findViewById(R.id.img_effect);
            effectName = (TextView) itemView.findViewById(R.id.tv_effect);
            downloadIcon = (ImageView) itemView.findViewById(R.id.img_download);
            downloadingIcon = (ImageView) itemView.findViewById(R.id.img_downloading);
        }

        @Override
        public void onClick(View v) {
            if (!onlyFriendCheckBox.isSelected()) {
                ToastUtil.showToast(context, "请先开启手势识别");
                return;
            }

            int pos = getAdapterPosition();
            // Clearing: does nothing when the current category has no selection; otherwise it
            // unselects the effect, hides the tip and, with a listener set, saves and reports a
            // null effect for the category.
            if (hasNoneItem == 0 && pos == 0) {
                EffectBeanItem selectedItem = selectedEffects.get(currentIndex);
                if (selectedItem == null) {
                    return;
                }
                selectedItem.selected = false;
                pagerAdapter.notifyDataSetChanged();
                showTip(null);

                if (listener != null) {
                    // Saving happens after the selected flag has been cleared on the item, so the
                    // stored JSON already records the category as empty; the map and listener are
                    // updated only when a listener is set.
                    saveGestureData();
                    selectedEffects.put(currentIndex, null);
                    listener.onEffectSelected(currentIndex, null);
                }
            } else {
                EffectBeanItem item = items.get(hasNoneItem == 0 ? (pos - 1) : pos);

                EffectBeanItem selectedItem = selectedEffects.get(currentIndex);
                // Re-clicking the effect already selected in this category does nothing.
                if (selectedItem != null && item.equals(selectedItem)) {
                    return;
                }

                boolean existed = FileUtil.isValidFile(AppConfig.fuliveDir + item.resource_path, item.resource_md5);
                if (existed) {
                    // The new effect is flagged before the old one is unflagged, then the pager
                    // rebuild shows the move and the effect's tip appears for 8 seconds.
                    item.selected = true;
                    if (selectedItem != null) {
                        selectedItem.selected = false;
                    }
                    pagerAdapter.notifyDataSetChanged();
                    showTip(item.tip);

                    if (listener != null) {
                        saveGestureData();
                        selectedEffects.put(currentIndex, item);
                        listener.onEffectSelected(currentIndex, item);
                    }
                } else {
                    // An effect already downloading ignores further taps; the rebuild triggered
                    // here swaps the download icon for the spinner.
                    if (!item.downloading) {
                        item.downloading = true;
                        DownloadThread thread = new DownloadThread();
                        thread.effect = item;
                        item.downloading = true;
                        thread.start();
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private class DownloadThread extends Thread {
        private EffectBeanItem effect;

        /**
         * Downloads from the user root directory into the effects directory under the same
         * relative resource path, with the expected MD5 passed to the downloader.
         */
        @Override
        public void run() {
            if (effect != null) {
                GiftDownloader.downloadFile(AppConfig.getUserRootDir() + effect.resource_path,
                        AppConfig.fuliveDir + effect.resource_path, effect.resource_md5,
                        new GiftDownloader.DownloadListener2() {
                            @Override
                            public void downloadStatus(boolean success) {
                                // The downloading flag is cleared on the callback's thread, while
                                // selection and UI updates are posted to the main thread because
                                // they touch views and adapters.
                                effect.downloading = false;
                                Handler handler = MyApplication.getMainHandler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        effect.selected = true;
                                        // currentIndex is read when the posted runnable runs, so
                                        // if the user switched category during the download the
                                        // effect is recorded under the category shown at that
                                        // moment.
                                        EffectBeanItem selectedItem = selectedEffects.get(currentIndex);
                                        if (selectedItem != null) {
                                            selectedItem.selected = false;
                                        }

                                        pagerAdapter.notifyDataSetChanged();
                                        showTip(effect.tip);

                                        if (listener != null) {
                                            saveGestureData();
                                            selectedEffects.put(currentIndex, effect);
                                            listener.onEffectSelected(currentIndex, effect);
                                        }
                                    }
                                });
                            }
                        });
            }
        }
    }

    /**
     * Serializes the whole effect tree, including each item's selected flag, under the
     * gesture_data key; loadEffects reads it back through loadSavedGestureData to restore
     * selections.
     */
    private void saveGestureData() {
        if (liveEffectBean != null) {
            Gson gson = new Gson();
            String jsonStr = gson.toJson(liveEffectBean);
            MyPreference.INSTANCE.setAttributeString("gesture_data", jsonStr);
        }
    }

    /**
     * Returns null when nothing has been saved or the saved string is empty.
     */
    public static LiveEffectBean loadSavedGestureData() {
        LiveEffectBean liveEffectBean = null;
        String jsonStr = MyPreference.INSTANCE.getAttributeString("gesture_data", null);
        if (EmptyCheckUtil.hasText(jsonStr)) {
            liveEffectBean = JsonUtils.fromJson(jsonStr, LiveEffectBean.class);
        }
        return liveEffectBean;
    }

    private void saveSwitch(boolean isOn) {
        MyPreference.INSTANCE.setAttributeBoolean("gesture_switch", isOn);
    }

    /**
     * Defaults to on when the switch has never been saved.
     */
    public static boolean isSwitchOn() {
        return MyPreference.INSTANCE.getAttributeBoolean("gesture_switch", true);
    }
}
