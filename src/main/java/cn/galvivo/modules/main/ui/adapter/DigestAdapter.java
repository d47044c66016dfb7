/*
 * Lays out the digest tiles of the home feed and reports which tiles stayed on screen long enough.
 * bindItem hides every sub-layout, then shows and fills the one that matches target_type. Tile
 * heights come from half the screen width times the logo aspect ratio. Exposure tracking starts
 * only after bindDmInfo supplies both dm ids. Holders built after that register this adapter as an
 * attach listener: attach stamps a start time, and detach or a repeating Timer task moves items
 * shown past the threshold into reportedItemIds, which reportDm sends and then clears.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.DmRequestBody;
import cn.galvivo.bean.SettingTencentDm;
import cn.galvivo.bean.StationHot;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.main.model.bean.HotItem;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.VipPendantHeaderView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.StatUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnAttachStateChangeListener so that each tracked item view reports its own attach and
 * detach to this single adapter instance.
 */
public class DigestAdapter extends BaseListLoader<HotItem, DigestAdapter.DigestViewHolder> implements View.OnAttachStateChangeListener {

    /**
     * Passed back, together with baseView, to the inherited reloadData and loadMore whenever the
     * loader signals a loading change.
     */
    private DataSource listener;

    private XBaseView baseView;

    private Activity activity;

    /**
     * Compared in onItemClick against three page labels to choose which stats event is recorded.
     */
    private String pageType; //标识是哪个页面的摘要效果

    /**
     * Half the screen width, computed once in the constructor. It is the width images are loaded
     * at and the base that the aspect ratio multiplies to get tile heights.
     */
    private int itemWidth;

    /**
     * Holds every view that got this listener in DigestViewHolder, so unregisterAttachListeners
     * can detach them all.
     */
    private List<View> attachListenerViews;

    /**
     * Holds the item ids waiting for the next report. The same list object is assigned to
     * dmRequest.item_id, so adding here fills the request body directly, and reportDm empties it
     * after sending.
     */
    private List<String> reportedItemIds;

    /**
     * Holds the attached views that carry a dm item id. It is synchronized because the Timer
     * thread walks it while attach and detach callbacks add and remove entries on the UI thread.
     */
    private List<View> visibleViews;

    /**
     * Rebuilt on every timer run to collect the views that passed the threshold during that run,
     * so the run can drop them from visibleViews afterwards.
     */
    private List<View> pendingViews;

    /**
     * Stays null until bindDmInfo receives both ids; every tracking path returns early while it is
     * null.
     */
    private DmRequestBody dmRequest;

    /**
     * Non-null only while reporting runs, together with reportTask. startTimer checks both so it
     * never schedules twice, and stopTimer sets both back to null.
     */
    private Timer reportTimer;

    private TimerTask reportTask;

    /**
     * Read once when the adapter is built. A null value turns off attach tracking, the threshold
     * checks and the timer.
     */
    private SettingTencentDm dmSettings = Settings.getInstance().tencentDm;

    public DigestAdapter(Activity activity, XBaseView baseView,  DataSource listener, String type) {
        this.pageType = type;
        this.activity = activity;
        this.listener = listener;
        this.baseView = baseView;
        itemWidth = MyApplication.getScreenRect().width() / 2;
    }

    @Override
    protected Context getLoaderContext() {
        return activity;
    }

    /**
     * Does nothing until bindDmInfo has created dmRequest, and nothing while a timer is already
     * scheduled.
     */
    public void startReport() {
        startTimer();
    }

    /**
     * Cancels the timer and sends a last report for visible items past the threshold. The views
     * stay in visibleViews, so a later startReport keeps tracking them with fresh start times.
     */
    public void stopReport() {
        stopTimer();
    }

    /**
     * Removes this adapter from every tracked view. The list keeps its entries, and removing a
     * listener a view no longer has is a no-op on Android, so calling this twice does no harm.
     */
    public void unregisterAttachListeners() {
        if (EmptyCheckUtil.hasCollectionItems(attachListenerViews)) {
            for (View v : attachListenerViews) {
                v.removeOnAttachStateChangeListener(this);
            }
        }
    }

    /**
     * The collections are created only on the first valid call. The scene and trace ids are
     * overwritten on every valid call, so the most recent StationHot sets the ids for all later
     * reports and clicks.
     */
    public void bindDmInfo(StationHot stationHot) {
        //stationHot的dm_scene_id和dm_trace_id只要有一个没有，就忽略统计
        if (EmptyCheckUtil.hasText(stationHot.dm_scene_id) && EmptyCheckUtil.hasText(stationHot.dm_trace_id)) {
            if (reportedItemIds == null) {
                reportedItemIds = new ArrayList<>();
            }
            if (visibleViews == null) {
                visibleViews = Collections.synchronizedList(new ArrayList<>());
            }
            if (attachListenerViews == null) {
                attachListenerViews = new ArrayList<>();
            }
            if (dmRequest == null) {
                dmRequest = new DmRequestBody();
                dmRequest.item_id = reportedItemIds;
            }
            dmRequest.scene_id = stationHot.dm_scene_id;
            dmRequest.trace_id = stationHot.dm_trace_id;
            // Has no effect if the timer is already running; in that case only the ids above
            // change.
            startTimer();
        }
    }

    @Override
    public void notifyLoadingChanged(boolean visibility) {
        // Hands off to the inherited reloadData with the view and data source from the
        // constructor.
        this.reloadData(this.baseView, this.listener, visibility);
    }

    @Override
    public void notifyLoadingFinished(boolean hintVisibility) {
        this.loadMore(this.baseView, this.listener);
    }

    @Override
    public void bindItem(DigestViewHolder holder, int position, HotItem item, int viewType) {
        // Saves the id on the root view so the attach and detach callbacks, which only receive the
        // View, can tell which item it shows.
        if (EmptyCheckUtil.hasText(item.dm_item_id)) {
            holder.contentView.setTag(R.id.tag_dm_item_id, item.dm_item_id);
        }
        // Every optional section is hidden first because holders are reused across positions. Each
        // branch below turns back on only its own section, so an unknown target_type leaves all of
        // them hidden.
        holder.logoBox.setVisibility(View.GONE);
        holder.bottomBox.setVisibility(View.GONE);
        holder.activityBox.setVisibility(View.GONE);
        holder.rankBox.setVisibility(View.GONE);
        holder.liveHourBox.setVisibility(View.GONE);
        holder.xsActivityBox.setVisibility(View.GONE);
        holder.otherImage.setVisibility(View.GONE);
        //不同类型的视图高度不一样
        float ratio;
        // The ratio is clamped to 0.5 through 2. For example, a 300x600 logo gives 2.0, and with
        // itemWidth 540 the box is 1080 px tall. A 1000x100 logo gives 0.1, which is raised to
        // 0.5, giving 270 px. A zero width falls back to a square tile.
        if (item.logo_width == 0) {
            ratio = 1f;
        } else {
            ratio = 1f * item.logo_height / item.logo_width;
            if (ratio < 0.5f) {
                ratio = 0.5f;
            }
            if (ratio > 2f) {
                ratio = 2f;
            }
        }
        final HashMap target = item.target;
        // Video, live and quiz items share the image-card layout: a sized logo, optional tag
        // badges, a title and an optional user row.
        if (item.target_type.equals("video") || item.target_type.equals("live") || item.target_type.equals("quiz")) {
            holder.logoBox.setVisibility(View.VISIBLE);
            //外框高度
            ViewGroup.LayoutParams logoBoxLP = holder.logoBox.getLayoutParams();
            logoBoxLP.height = (int) (itemWidth * ratio);
            holder.logoBox.setLayoutParams(logoBoxLP);
            //图片
            ImageLoader.loadImageResized(activity, item.logo_url, itemWidth, logoBoxLP.height, R.drawable.placeholder_160_90, holder.logoImage);
            //标签图片
            if (EmptyCheckUtil.hasText(item.tagImageUrl)) {
                holder.tagImage.setVisibility(View.VISIBLE);
                ImageLoader.loadImageDirect(activity, item.tagImageUrl, 0, holder.tagImage);
            } else {
                holder.tagImage.setVisibility(View.GONE);
            }
            if (EmptyCheckUtil.hasText(item.tag_icon_url)) {
                holder.tagImageLeft.setVisibility(View.VISIBLE);
                ImageLoader.loadImageDirect(activity, item.tag_icon_url, 0, holder.tagImageLeft);
            } else {
                holder.tagImageLeft.setVisibility(View.GONE);
            }
            //标题和用户
            holder.title.setText((String) target.get("title"));
            // The user row is shown only when the target map carries a User; otherwise bottomBox
            // stays hidden.
            if (target.get("user") != null) {
                final User user = (User) target.get("user");
                holder.bottomBox.setVisibility(View.VISIBLE);
                holder.userHead.setImages(user.getIcon(), user.pendant_path);
                holder.userHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewUserDetailFontActivity.start(activity, user.getUserId());
                    }
                });
                // A vip value of "3" switches the name to the alternate colour; every other value,
                // including null, uses the default one.
                if ("3".equals(user.getVip())) {
                    holder.userName.setTextColor(Color.parseColor("#f55a45"));
                } else {
                    holder.userName.setTextColor(Color.parseColor("#333333"));
                }
                holder.userName.setText(user.getName());
                // A non-empty desc_text takes priority and shows its image. Only when it is
                // missing does the info text appear, in info_color if one is given.
                if (EmptyCheckUtil.hasText((String) target.get("desc_text"))) {
                    holder.info.setTextColor(Color.parseColor("#6b6b6b"));
                    holder.info.setText((String) target.get("desc_text"));
                    holder.descImage.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageDirect(activity, (String) target.get("desc_image_url"), 0, holder.descImage);
                } else {
                    if (EmptyCheckUtil.hasText((String) target.get("info_color"))) {
                        holder.info.setTextColor(Color.parseColor((String) target.get("info_color")));
                    } else {
                        holder.info.setTextColor(Color.parseColor("#6b6b6b"));
                    }
                    holder.descImage.setVisibility(View.GONE);
                    holder.info.setText((String) target.get("info"));
                }
                // A missing is_bold key counts as false.
                boolean isBold = target.get("is_bold") != null ? (boolean) target.get("is_bold") : false;
                if (isBold) {
                    holder.info.setTextAppearance(getLoaderContext(), R.style.home_nav_text_select);
                } else {
                    holder.info.setTextAppearance(getLoaderContext(), R.style.home_nav_text_normal);
                }
            } else {
                holder.bottomBox.setVisibility(View.GONE);
            }
        } else if (item.target_type.equals("activity")) {
            holder.activityBox.setVisibility(View.VISIBLE);
            //外框高度
            ViewGroup.LayoutParams activityBoxLP = holder.activityBox.getLayoutParams();
            activityBoxLP.height = (int) (itemWidth * ratio);
            holder.activityBox.setLayoutParams(activityBoxLP);
            //编辑数据
            holder.activityTitle.setText((String) target.get("title"));
            holder.activityTime.setText((String) target.get("time"));
            String descText = (String) target.get("desc_text");
            // Only the part between the first "有" and the first "人" turns white. For example,
            // "有12人" has 有 at index 0 and 人 at index 3, so the span covers indexes 1 to 3, which
            // is "12".
            if ((descText.contains("有") && descText.contains("人"))) {
                SpannableString spannableString = new SpannableString(descText);
                spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), descText.indexOf("有") + 1, descText.indexOf("人"), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.activityJoinCount.setText(spannableString);
            } else {
                holder.activityJoinCount.setText(descText);
            }
            //图片
            ImageLoader.loadImageDirect(activity, (String) target.get("desc_image_url"), 0, holder.activityTitleImage);
            ImageLoader.loadImageDirect(activity, (String) target.get("bg_image_url"), 0, holder.activityBgImage);
        } else if (item.target_type.equals("rank")) {
            holder.rankBox.setVisibility(View.VISIBLE);
            //用户列表和标题数据
            final List<User> users = (List<User>) target.get("users");
            holder.rankTitle.setText((String) target.get("title"));
            holder.rankTime.setText((String) target.get("desc_text"));
            // A new RankAdapter is built on every bind and attached to the holder's RecyclerView,
            // replacing the adapter from the previous item.
            final RankAdapter rankAdapter = new RankAdapter(users, false);
            rankAdapter.bindToRecyclerView(holder.rankList);
            rankAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    User user = rankAdapter.getItem(position);
                    int id = view.getId();
                    if (id == R.id.user_icon) {
                        NewUserDetailFontActivity.start(activity, user.getUserId());
                    }
                }
            });
            rankAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    // Tapping a rank row acts like tapping the whole tile, with the same route, dm
                    // ids and stats event.
                    DigestAdapter.this.onItemClick(view, item);
                }
            });
            //图片
            ImageLoader.loadImageDirect(activity, (String) target.get("bg_image_url"), 0, holder.rankBgImage);
        } else if (item.target_type.equals("hour_live_rank")) {
            holder.liveHourBox.setVisibility(View.VISIBLE);
            //外框高度
            LinearLayout.LayoutParams activityBoxLP = (LinearLayout.LayoutParams) holder.liveHourBox.getLayoutParams();
            // The box is 43 dp taller than the ratio height gives.
            activityBoxLP.height = (int) (itemWidth * ratio) + AppUtil.dp2px(43f);
            holder.liveHourBox.setLayoutParams(activityBoxLP);
            //用户列表
            final List<User> users = (List<User>) target.get("users");
            // desc_text holds whole seconds and is shown as mm:ss digit by digit. For example,
            // "125" gives min 2 and sec 5, which prints "02:05". At 6000 seconds, min 100 gives a
            // tens part of "10", so the text reads "100:00". Text that is not numeric throws
            // NumberFormatException.
            int seconds = Integer.parseInt((String) target.get("desc_text"));
            int min = seconds / 60;
            int sec = seconds % 60;
            String minuteTens = min / 10 + "";
            String minuteOnes = min % 10 + ":";
            String secondTens = sec / 10 + "";
            String secondOnes = sec % 10 + "";
            holder.liveHourText.setText("距本段结束剩 " + minuteTens + minuteOnes + secondTens + secondOnes);
            final RankAdapter rankAdapter = new RankAdapter(users, true);
            rankAdapter.bindToRecyclerView(holder.liveHourList);
            rankAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    User user = rankAdapter.getItem(position);
                    int id = view.getId();
                    if (id == R.id.user_icon) {
                        NewUserDetailFontActivity.start(activity, user.getUserId());
                    }
                }
            });
            rankAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    DigestAdapter.this.onItemClick(view, item);
                }
            });
            //图片
            ImageLoader.loadImageDirect(activity, (String) target.get("bg_image_url"), 0, holder.liveHourImage);
        } else if (item.target_type.equals("xs_activity")) {
            holder.xsActivityBox.setVisibility(View.VISIBLE);
            //编辑
            holder.xsTitle.setText((String) target.get("title"));
            holder.xsDesc.setText((String) target.get("desc_text"));
            List<String> urls = (List<String>) target.get("desc_image_url");
            // Clears the flipper pages left from the previous item bound to this reused holder
            // before adding one page per image URL.
            holder.xsFlipper.removeAllViews();
            for (String url : urls) {
                View vfItem = LayoutInflater.from(activity).inflate(R.layout.item_xs_vf, holder.xsFlipper, false);
                ImageView img = (ImageView) vfItem.findViewById(R.id.img);
                ImageLoader.loadImageDirect(activity, url, 0, img);
                holder.xsFlipper.addView(vfItem);
            }
            // The start and end colours are stored without a leading "#", so one is added before
            // parsing.
            int[] colors = {Color.parseColor("#"+target.get("startColor")),Color.parseColor("#"+target.get("endColor"))};
            GradientDrawable gradientDrawable=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
            holder.xsActivityBox.setBackground(gradientDrawable);
        } else if (item.target_type.equals("other")) {
            holder.otherImage.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams otherLP = holder.otherImage.getLayoutParams();
            // The "other" type is a single image sized with the same width-times-ratio rule as the
            // logo box.
            otherLP.height = (int) (itemWidth * ratio);
            holder.otherImage.setLayoutParams(otherLP);
            //图片
            ImageLoader.loadImageDirect(activity, (String) target.get("desc_image_url"), 0, holder.otherImage);
        }
    }

    @Override
    public DigestViewHolder createHolder(View v, boolean needBind) {
        return new DigestViewHolder(v, needBind);
    }

    /**
     * Looks up the views of every section once, because bindItem may need any of them for any
     * position.
     */
    class DigestViewHolder extends ItemViewHolder {


        public DigestViewHolder(View v, boolean needBind) {
            super(v, needBind);
            if (needBind) {
                // Attach tracking is wired only if bindDmInfo has already run. In that case
                // attachListenerViews exists too, since bindDmInfo creates it in the same step as
                // dmRequest. Holders built earlier are never tracked.
                if (dmRequest != null) {
                    v.addOnAttachStateChangeListener(DigestAdapter.this);
                    attachListenerViews.add(v);
                }
                logoBox = v.findViewById(R.id.logo_box);
                logoImage = (ImageView) v.findViewById(R.id.logo_image);
                tagImage = (ImageView) v.findViewById(R.id.tag_image);
                tagImageLeft = (ImageView) v.findViewById(R.id.tag_image_left);
                title = (TextView) v.findViewById(R.id.title);
                bottomBox = v.findViewById(R.id.bottom_box);
                userHead = (VipPendantHeaderView) v.findViewById(R.id.user_head);
                userName = (TextView) v.findViewById(R.id.user_name);
                descImage = (ImageView) v.findViewById(R.id.desc_image);
                info = (TextView) v.findViewById(R.id.info);
                //活动视图
                activityBox = v.findViewById(R.id.activity_box);
                activityTitleImage = (ImageView) v.findViewById(R.id.img_activity_title);
                activityTime = (TextView) v.findViewById(R.id.tv_activity_time);
                activityTitle = (TextView) v.findViewById(R.id.tv_activity_title);
                activityJoinCount = (TextView) v.findViewById(R.id.tv_activity_join_count);
                activityBgImage = (ImageView) v.findViewById(R.id.img_activity_bg);
                //排行榜视图
                rankBox = v.findViewById(R.id.rank_box);
                rankTitle = (TextView) v.findViewById(R.id.tv_rank_title);
                rankTime = (TextView) v.findViewById(R.id.tv_rank_time);
                rankList = (RecyclerView) v.findViewById(R.id.rv_rank_list);
                // The layout managers are set once here, while bindItem swaps in a new RankAdapter
                // on each bind.
                rankList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
                rankBgImage = (ImageView) v.findViewById(R.id.img_rank_bg);
                //分时榜单视图
                liveHourBox = v.findViewById(R.id.live_hour_box);
                liveHourText = (TextView) v.findViewById(R.id.tv_live_hour);
                liveHourImage = (ImageView) v.findViewById(R.id.iv_live_hour);
                liveHourList = (RecyclerView) v.findViewById(R.id.rcv_live_hour);
                liveHourList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
                //限时活动
                xsActivityBox = v.findViewById(R.id.xs_activity_box);
                xsTitle = (TextView) v.findViewById(R.id.tv_xs_title);
                xsDesc = (TextView) v.findViewById(R.id.tv_xs_desc);
                xsFlipper = (ViewFlipper) v.findViewById(R.id.vf_xs_main);
                //其他类型
                otherImage = (ImageView) v.findViewById(R.id.img_other);
            }
        }

        View logoBox;

        ImageView logoImage;

        ImageView tagImage;

        ImageView tagImageLeft;

        TextView title;

        View bottomBox;

        VipPendantHeaderView userHead;

        TextView userName;

        ImageView descImage;

        TextView info;

        //活动样式
        View activityBox;

        ImageView activityTitleImage;

        TextView activityTime;

        TextView activityTitle;

        TextView activityJoinCount;

        ImageView activityBgImage;

        //排行榜样式
        View rankBox;

        TextView rankTitle;

        TextView rankTime;

        RecyclerView rankList;

        ImageView rankBgImage;

        //分时排行榜
        View liveHourBox;

        TextView liveHourText;

        RecyclerView liveHourList;

        ImageView liveHourImage;

        //限时活动
        View xsActivityBox;

        TextView xsTitle;

        TextView xsDesc;

        ViewFlipper xsFlipper;

        ImageView otherImage;

    }

    /**
     * Adds the dm ids to the route's "data" object, when both it and dmRequest exist, before
     * jumping. The route JSON is changed in place, so a second click overwrites the same keys.
     */
    @Override
    public void onItemClick(View v, HotItem data) {
        if (dmRequest != null) {
            JSONObject route = data.route.optJSONObject("data");
            if (route != null) {
                try {
                    route.put("dm_trace_id", dmRequest.trace_id);
                    route.put("dm_scene_id", dmRequest.scene_id);
                    route.put("dm_item_id", data.dm_item_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        UnifyJumpHandler.INS.jump(activity, data.route, false);
        //上报运营数据
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("route", data.route.toString());
        // Only the three known page labels record an event; any other pageType records nothing.
        // Because this is a switch on a String, a null pageType throws NullPointerException.
        switch (pageType) {
            case "热门":
                StatUtils.recordEventWithParams(204, eventMap);
                break;
            case "直播":
                StatUtils.recordEventWithParams(205, eventMap);
                break;
            case "同城":
                StatUtils.recordEventWithParams(206, eventMap);
                break;
        }
    }

    /**
     * Stamps the attach time on the view and adds it once to visibleViews. Views without an item
     * id tag are ignored.
     */
    @Override
    public void onViewAttachedToWindow(View v) {
        if (dmSettings == null || dmRequest == null) {
            return;
        }
        String item_id = (String) v.getTag(R.id.tag_dm_item_id);
        if (EmptyCheckUtil.hasText(item_id)) {
            DebugLog.debug("onViewAttachedToWindow-->item_id = " +item_id);
            v.setTag(R.id.tag_dm_time, System.currentTimeMillis());
            if (!visibleViews.contains(v)) {
                visibleViews.add(v);
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (EmptyCheckUtil.hasCollectionItems(visibleViews)) {
            reportViewExposure(v);
            visibleViews.remove(v);
        }
    }

    //展示时长超过阈值的item记为已曝光
    private synchronized void reportViewExposure(View v) {
        if (dmSettings == null || dmRequest == null) {
            return;
        }
        Object start_time = v.getTag(R.id.tag_dm_time);
        if (start_time != null) {
            long start = (Long) start_time;
            float time = (System.currentTimeMillis() - start);
            DebugLog.debug("onViewDetachedFromWindow-->item_id = " + v.getTag(R.id.tag_dm_item_id) + "time = " + time);
            String item_id = (String) v.getTag(R.id.tag_dm_item_id);
            // The contains check stops one item id from going into the same batch twice. After
            // reportDm clears the list, the same item can be reported again in a later batch.
            if (time > dmSettings.display_threshold * 1000f && EmptyCheckUtil.hasText(item_id) && !reportedItemIds.contains(item_id)) {
                reportedItemIds.add(item_id);
                // pendingViews is null until the first timer run, so an item that passes at detach
                // before then is only added to reportedItemIds.
                if (pendingViews != null) {
                    pendingViews.add(v);
                }
            }
        }
    }

    //定时上报曝光数据
    private void startTimer() {
        if (dmSettings == null || dmRequest == null) {
            return;
        }
        if (reportTimer == null && reportTask == null) {
            if (EmptyCheckUtil.hasCollectionItems(visibleViews)) {
                for (int i = 0; i < visibleViews.size(); i++) {
                    View v = visibleViews.get(i);
                    v.setTag(R.id.tag_dm_time, System.currentTimeMillis());
                }
            }
            reportTimer = new Timer();
            reportTask = new TimerTask() {
                @Override
                public void run() {
                    // Each run checks every visible view, removes from visibleViews the ones that
                    // passed so they are not re-checked, and then sends the batch if anything was
                    // collected.
                    if (EmptyCheckUtil.hasCollectionItems(visibleViews)) {
                        pendingViews = new ArrayList<>();
                        for (int i = 0; i < visibleViews.size(); i++) {
                            View v = visibleViews.get(i);
                            reportViewExposure(v);
                        }
                        visibleViews.removeAll(pendingViews);
                    }
                    if (EmptyCheckUtil.hasCollectionItems(reportedItemIds)) {
                        reportDm();
                    }
                }
            };
            DebugLog.debug("timer初始化");
            if (reportTimer != null) {
                try {
                    // The first run comes after 100 ms, then repeats every display_report_interval
                    // seconds. A value of 5 gives a period of 5000 ms. The cast to int drops any
                    // fraction, and a resulting period of 0 makes schedule throw, which is caught
                    // here.
                    reportTimer.schedule(reportTask, 100, (int) (dmSettings.display_report_interval) * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void stopTimer() {
        if (reportTimer != null) {
            DebugLog.debug("timer停止");
            reportTimer.cancel();
            reportTimer = null;
        }
        if (reportTask != null) {
            reportTask.cancel();
            reportTask = null;
        }
        // Runs the same threshold check as reportViewExposure, but leaves visibleViews unchanged,
        // then sends whatever was collected.
        if (EmptyCheckUtil.hasCollectionItems(visibleViews)) {
            for (View v : visibleViews) {
                Object start_time = v.getTag(R.id.tag_dm_time);
                if (start_time != null) {
                    long start = (Long) start_time;
                    float time = (System.currentTimeMillis() - start);
                    String item_id = (String) v.getTag(R.id.tag_dm_item_id);
                    if (time > dmSettings.display_threshold * 1000f && EmptyCheckUtil.hasText(item_id) && !reportedItemIds.contains(item_id)) {
                        reportedItemIds.add(item_id);
                    }
                }
            }
            if (EmptyCheckUtil.hasCollectionItems(reportedItemIds)) {
                reportDm();
            }
        }
    }

    /**
     * Sends the batch without waiting, since both callbacks are empty. It clears reportedItemIds
     * as soon as the call is queued, so the next batch starts empty.
     */
    private void reportDm() {
        DebugLog.debug("dm上报");
        RetrofitManager.getInstance().getApi().reportDm("show", dmRequest).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }
        });
        reportedItemIds.clear();
    }

    @Override
    public int getLayoutId() {
        // The single layout holds every section, and bindItem toggles which ones are visible.
        return R.layout.sub_digest_item;
    }

}
