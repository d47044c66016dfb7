/*
 * Shows the user's wealth level page. onCreate hides the three content sections, shows a
 * cancelable loading dialog and asks WealthLevelInfoUtils for level info, with this activity as
 * the listener. When onLevelInfoLoaded fires, loadData fills model with drawables on a worker
 * thread and then sends message 0 to RefreshHandler, which runs bindViews on the main thread to
 * fill texts, the progress bar and both privilege grids before dismissing the dialog. Cancelling
 * the dialog finishes the activity. Reaching the bottom of the scroll view plays a rocket
 * animation once, and grid items, the top bar's right button and the friend list open routes
 * through UnifyJumpHandler.
 */
package cn.galvivo.modules.main.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.modules.main.cloud.WealthDrawables;
import cn.galvivo.modules.main.cloud.WealthLevelInfoUtils;
import cn.galvivo.ui.adapter.PrivilegeGridAdapter;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.OverListenScrollView;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.ui.view.LoadingDialog;
import cn.galvivo.util.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WealthLevelActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener, WealthLevelInfoUtils.LevelInfoListener, OverListenScrollView.OverScrollListener {
    /**
     * Filled by load on the worker thread and read by bindViews and the fill helpers, which run
     * only after message 0 arrives, so the drawables are never read half-loaded.
     */
    private WealthDrawables model;
    /**
     * Built in onCreate with no looper argument, so it is bound to the main thread's looper and
     * its messages run there even when sent from loadData's worker thread.
     */
    private RefreshHandler handler;
    private LoadingDialog progressDialog;
    private TopBar topBar;
    private OverListenScrollView scrollView;
    private LinearLayout infoContentLayout, gridViewContent;
    private RelativeLayout bottomContent;
    // 用户财富等级信息区域
    private ImageView wealthLevelIcon;
    private TextView wealthLevelText, updateDescText, currentLevelText, nextLevelText, friendWealthTitle, friendWealthSummary;
    private ImageView friendWealthDirectorIcon;
    private ProgressBar experienceProgressBar;
    /**
     * Fraction from getUpgradeProgress; updateExperienceBar scales it by 100, so 0.37 becomes bar
     * progress 37.
     */
    private float experienceProgress;
    private LinearLayout friendWealthList;
    // 礼物特权区域
    private TextView myPrivilegeTitle, levelPrivilegeTitle;
    private GridView myPrivilegeGrid, levelPrivilegeGrid;
    private PrivilegeGridAdapter myPrivilegeAdapter, levelPrivilegeAdapter;
    /**
     * Created empty in onCreate and filled once in bindViews; both grid click listeners index
     * straight into these lists by the clicked position.
     */
    private List<Map<String, Object>> myPrivileges, levelPrivileges;
    // 提升财富值区域
    private TextView updateWayTitle, updateWaySummary;
    // 底部动画元素
    private ImageView rocketImage, leftBottomPopImage, rightBottomPopImage;
    /**
     * Set on the first bottom-reached callback and never cleared, so the bottom animation plays at
     * most once per activity instance.
     */
    private boolean animationStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("dWealthLevelActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wealth_level);
        infoContentLayout = (LinearLayout) findViewById(R.id.info_content_layout);
        gridViewContent = (LinearLayout) findViewById(R.id.gird_view_content);
        bottomContent = (RelativeLayout) findViewById(R.id.bottom_content);
        // These sections stay hidden until bindViews makes them visible, so the empty layout never
        // shows while data loads.
        infoContentLayout.setVisibility(View.INVISIBLE);
        gridViewContent.setVisibility(View.INVISIBLE);
        bottomContent.setVisibility(View.INVISIBLE);
        myPrivileges = new ArrayList<>();
        levelPrivileges = new ArrayList<>();
        handler = new RefreshHandler();
        model = new WealthDrawables();
        progressDialog = AppUtil.getCancelableProgressDialog(this, getString(R.string.loading));
        // Cancelling the dialog calls onCancel, which finishes the activity.
        progressDialog.setOnCancelListener(this);
        AppUtil.safeShow(progressDialog);
        // The reply comes back through onLevelInfoLoaded, which starts the drawable load.
        WealthLevelInfoUtils.requestInfo(this);
    }

    /**
     * Opens this page through PushHelper.openInNewTask when newTask is true, otherwise with a
     * plain startActivity on the given context.
     */
    public static void start(Context context, boolean newTask) {
        Intent intent = new Intent(context, WealthLevelActivity.class);
        if (newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Drawable loading is kept off the main thread. The message is sent only after model.load
     * returns, so bindViews always reads loaded drawables from model.
     */
    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                model.load(WealthLevelActivity.this);
                handler.sendEmptyMessage(0); // 图片加载完成后再通知主线程绑定视图
            }
        }).start();
    }

    /**
     * Must run on the main thread because it touches views, which is why it is reached only
     * through RefreshHandler. Views are looked up here rather than in onCreate, and the scroll,
     * list and button listeners are also attached here, so none of those callbacks can fire before
     * the first bind.
     */
    private void bindViews() {
        infoContentLayout.setVisibility(View.VISIBLE);
        gridViewContent.setVisibility(View.VISIBLE);
        bottomContent.setVisibility(View.VISIBLE);

        topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        scrollView = (OverListenScrollView) findViewById(R.id.scroll_view);

        wealthLevelIcon = (ImageView) findViewById(R.id.wealth_level_icon);
        friendWealthSummary = (TextView) findViewById(R.id.friend_wealth_list_summary);
        experienceProgressBar = (ProgressBar) findViewById(R.id.experence_progress_bar);
        friendWealthTitle = (TextView) findViewById(R.id.firend_wealth_list_title);
        friendWealthDirectorIcon = (ImageView) findViewById(R.id.friend_wealth_list_summary_director_icon);

        myPrivilegeTitle = (TextView) findViewById(R.id.my_privilege_title);
        levelPrivilegeTitle = (TextView) findViewById(R.id.level_privilege_title);
        updateWayTitle = (TextView) findViewById(R.id.update_way_title);
        updateWaySummary = (TextView) findViewById(R.id.update_way_summary);
        rocketImage = (ImageView) findViewById(R.id.pop_rocket_image);
        leftBottomPopImage = (ImageView) findViewById(R.id.left_bottom_pop_image);
        rightBottomPopImage = (ImageView) findViewById(R.id.right_bottom_pop_image);

        // 好友等级列表
        friendWealthList = (LinearLayout) findViewById(R.id.firend_wealth_list);

        wealthLevelText = (TextView) findViewById(R.id.tv_wealth_level);
        updateDescText = (TextView) findViewById(R.id.tv_update_desc);
        currentLevelText = (TextView) findViewById(R.id.tv_current);
        nextLevelText = (TextView) findViewById(R.id.tv_next);

        // When info is null the title, description and level texts keep their layout defaults, and
        // the rest of the bind still runs.
        if (WealthLevelInfoUtils.info != null) {
            wealthLevelText.setText(WealthLevelInfoUtils.info.level_title);

            SpannableString spannableString = new SpannableString(WealthLevelInfoUtils.info.level_desc);
            ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.parseColor("#f55a45"));
            // Colours the characters from start_index up to start_index + length, end excluded;
            // with start_index 4 and length 3, characters 4, 5 and 6 are highlighted. Both ends
            // must lie within level_desc or setSpan throws.
            spannableString.setSpan(highlightSpan, WealthLevelInfoUtils.info.start_index, WealthLevelInfoUtils.info.start_index + WealthLevelInfoUtils.info.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            updateDescText.setText(spannableString);

            currentLevelText.setText(WealthLevelInfoUtils.info.current_level);
            nextLevelText.setText(WealthLevelInfoUtils.info.next_level);
        }

        friendWealthList.setOnClickListener(this);
        scrollView.setOnOverScrolledListener(this);

        wealthLevelIcon.setImageDrawable(model.getLogoIcon());
        friendWealthTitle.setText(WealthLevelInfoUtils.getFriendRichText());
        friendWealthDirectorIcon.setImageDrawable(model.getUpgradeIcon());
        friendWealthSummary.setText(WealthLevelInfoUtils.getFriendRichDescText());
        myPrivilegeTitle.setText(WealthLevelInfoUtils.getPrivilegeText());
        levelPrivilegeTitle.setText(WealthLevelInfoUtils.getLevelText());
        updateWayTitle.setText(WealthLevelInfoUtils.getUpgradeText());
        updateWaySummary.setText(WealthLevelInfoUtils.getUpgradeDescText());

        // Read into the field and then applied by updateExperienceBar.
        experienceProgress = WealthLevelInfoUtils.getUpgradeProgress();
        updateExperienceBar();
        myPrivilegeGrid = (GridView) findViewById(R.id.my_privilege_grid_view);
        levelPrivilegeGrid = (GridView) findViewById(R.id.level_privilege_grid_view);

        // Both lists are filled with drawables from model, so this must follow model.load, and the
        // adapters below are built only after the lists hold their items.
        WealthLevelInfoUtils.fillPrivilegeItems(myPrivileges, model);
        WealthLevelInfoUtils.fillLevelItems(levelPrivileges, model);

        // The key array and the view id array are listed in matching order, so key i sits beside
        // view id i.
        myPrivilegeAdapter = new PrivilegeGridAdapter(this, myPrivileges, R.layout.item_my_privilege, new String[]{"item_icon", "tv_name"}, new int[]{R.id.item_icon, R.id.tv_name});
        levelPrivilegeAdapter = new PrivilegeGridAdapter(this, levelPrivileges, R.layout.item_level_privilege,
                new String[]{"item_icon", "name_text", "lock_icon", "lock_summary"},
                new int[]{R.id.item_icon, R.id.name_text, R.id.lock_icon, R.id.lock_summary});
        myPrivilegeGrid.setAdapter(myPrivilegeAdapter);
        levelPrivilegeGrid.setAdapter(levelPrivilegeAdapter);
        myPrivilegeGrid.setOnItemClickListener(new MyPrivilegeClickListener());
        levelPrivilegeGrid.setOnItemClickListener(new LevelPrivilegeClickListener());

        // The right button is labelled from grow_record; onClick sends it to the growth record
        // route.
        topBar.setRightButton(null, getResources().getString(R.string.grow_record));
        topBar.setRightBtnTextColor(Color.parseColor("#333333"));
        topBar.rightButton.setOnClickListener(this);

        // Dismissed last, once every view is bound and visible.
        AppUtil.safeDismiss(progressDialog);
    }

    private void updateExperienceBar() {
        // The cast truncates, so 0.456 gives 45, not 46.
        int progress = (int) (experienceProgress * 100);
        Log.d("dWealthLevelActivity", "setExperenceBar:" + progress);
        experienceProgressBar.setProgress(progress);
    }

    @Override
    public void onLevelInfoLoaded() {
        Log.d("dWealthLevelActivity", "onDataResponse");
        // The drawable load runs on a new thread, and control comes back through handler, whatever
        // thread this callback was called on.
        loadData();
    }

    @Override
    public void onScrolledToBottom() {
        // Later calls return here, so the animation is never restarted.
        if (animationStarted) return;
        animationStarted = true;
        final Animation leftAnim = AnimationUtils.loadAnimation(this, R.anim.translate_wealth_level_activity_left);
        final Animation rightAnim = AnimationUtils.loadAnimation(this, R.anim.translate_wealth_level_activity_right);
        Animation rocketAnim = AnimationUtils.loadAnimation(this, R.anim.translate_wealth_level_activity_rocket);
        // The rocket starts at once; the two side images become visible and start their animations
        // 100 ms later through a Handler on the calling thread's looper.
        rocketImage.setVisibility(View.VISIBLE);
        rocketImage.startAnimation(rocketAnim);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                leftBottomPopImage.setVisibility(View.VISIBLE);
                rightBottomPopImage.setVisibility(View.VISIBLE);
                leftBottomPopImage.startAnimation(leftAnim);
                rightBottomPopImage.startAnimation(rightAnim);
            }
        }, 100);
    }

    private class LevelPrivilegeClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The last grid position shows a "more privileges coming" toast instead of jumping;
            // with 6 items, position 5 toasts and positions 0 to 4 jump.
            if (position == levelPrivileges.size() - 1) {
                Toast toast = new Toast(WealthLevelActivity.this);
                toast.makeText(WealthLevelActivity.this, "更多特权，敬请期待！", Toast.LENGTH_SHORT).show();
                return;
            }
            Map<String, Object> item = levelPrivileges.get(position);
            // The route must be stored as a Map; any other type makes this cast throw
            // ClassCastException.
            Map<String, Object> route = (Map<String, Object>) item.get("item_route");
            UnifyJumpHandler.INS.jump(activity, route, false);
        }
    }

    @Override
    public void onCancel(DialogInterface d) {
        finish();
    }

    private class MyPrivilegeClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Unlike the level grid, every position here opens its route, with no placeholder
            // entry.
            Map<String, Object> item = myPrivileges.get(position);
            Map<String, Object> route = (Map<String, Object>) item.get("item_route");
            UnifyJumpHandler.INS.jump(activity, route, false);
        }
    }

    @Override
    public void onClick(View view) {
        // Compares view identity, so only these two exact views react; any other view passed in
        // does nothing.
        if (view == topBar.rightButton) {
            UnifyJumpHandler.INS.jump(activity, WealthLevelInfoUtils.getGrowthRecordRoute(), false);
        } else if (view == friendWealthList) {
            UnifyJumpHandler.INS.jump(activity, WealthLevelInfoUtils.getWealthListRoute(), false);
        }
    }

    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // loadData sends only what 0; other message codes are ignored.
            if (msg.what == 0) {
                bindViews();
            }
        }
    }
}
