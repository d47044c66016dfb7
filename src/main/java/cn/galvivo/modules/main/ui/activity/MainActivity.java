/*
 * Runs the app's main screen: four tab pages (a home page, a React Native page named "Find", a
 * message page and a "mine" page) share one container, and a centre button opens the make screen.
 * onCreate adds all four pages hidden and shows the first; selectTab later only toggles which page
 * is shown. When the launching intent carries "from_start", a chain of startup prompts runs in
 * order: draft recovery, then an optional update check, then a level-up dialog, or, when there is
 * no level-up message, a recommendation prompt chosen by its kind and then a cache-size check
 * through a bound service. While the activity is resumed and the user is logged in, a 30-second
 * timer calls onTick, which refreshes the message count and the tab badge; onStop cancels the
 * timer.
 */
package cn.galvivo.modules.main.ui.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.cache.ApplicationCache;
import cn.galvivo.consts.Settings;
import cn.galvivo.modules.im.listener.MessageListener;
import cn.galvivo.modules.im.presenter.ConversationPresenter;
import cn.galvivo.modules.main.model.bean.MainTabBar;
import cn.galvivo.modules.main.ui.dialog.FriendsRecommendDialog;
import cn.galvivo.modules.main.ui.dialog.RecommendDialog;
import cn.galvivo.modules.main.ui.dialog.ClipToUserDialog;
import cn.galvivo.modules.main.ui.fragment.HomeFragment;
import cn.galvivo.modules.main.ui.fragment.MineFragment;
import cn.galvivo.modules.main.ui.fragment.NewMessageFragment;
import cn.galvivo.modules.short_film.manager.ShortFilmJsonCache;
import cn.galvivo.modules.task.ui.dialog.SevenDaysNewUserFinsihDialog;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.ServerApi;
import cn.galvivo.react_native.ReactFragment;
import cn.galvivo.ui.activity.ClearEntryActivity;
import cn.galvivo.ui.activity.MyMedalActivity;
import cn.galvivo.ui.activity.RecommendUserActivity;
import cn.galvivo.ui.activity.hanlder.DraftRecoveryHelper;
import cn.galvivo.ui.handler.UpdateManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.PermissionDialogUtil;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.MainThreadTimerTask;
import cn.galvivo.util.helper.ImageLoader;
import cn.galvivo.util.service.AdService;
import cn.galvivo.util.service.BackgroundService;
import cn.galvivo.util.service.GeTuiIntentService;
import cn.galvivo.util.service.GeTuiPushService;
import cn.galvivo.util.service.socket.SocketService;

import com.ast.sdk.Billing;
import com.blankj.utilcode.util.PermissionUtils;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.igexin.sdk.PushManager;
import com.tencent.TIMMessage;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener,MainThreadTimerTask.TickListener,DefaultHardwareBackBtnHandler {

    /**
     * Tapping it hides the button while the make screen opens; onResume shows it again.
     */
    private View publishButton;
    private ImageView homeTab; // 首页
    private ImageView findTab; // 发现
    private ImageView messageTab; // 消息
    private ImageView meTab; // 我的

    private View publishBackground;

    private FragmentManager fragmentManager;
    private List<Fragment> fragments;
    private List<ImageView> tabViews;

    private HomeFragment homeFragment;
    private TextView messageNewCount;

    private ImageView messageRemainDot;

    /**
     * Starts at 0 to match the home tab that onCreate marks as selected; selectTab compares
     * against it to skip a repeated switch.
     */
    private int currentTabIndex;
 /**
  * Hint above the publish button; updateMakePop shows it with a bobbing animation or hides it,
  * depending on a stored preference.
  */
 private TextView makePopView;

    /**
     * Non-null only between a logged-in onResume and the next onStop; updateMessageBadge treats
     * non-null as "polling is active".
     */
    private Timer pollTimer;

    /**
     * Created on the first timer tick, then reused; until then its unread count counts as 0.
     */
    private ConversationPresenter unreadManager;

    /**
     * Set only once bindBackgroundService has run, so onDestroy unbinds only when a bind was made.
     */
    private ServiceConnection serviceConnection;

    /**
     * Kept so that hiding the hint can cancel the endless animation.
     */
    private ObjectAnimator makePopAnimator;

    private Class pushServiceClass = GeTuiPushService.class;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colorv);
        homeTab = (ImageView) findViewById(R.id.tab_home);
        homeTab.setSelected(true);
        homeTab.setOnClickListener(this);
        findTab = (ImageView) findViewById(R.id.tab_find);
        findTab.setOnClickListener(this);
        messageTab = (ImageView) findViewById(R.id.tab_message);
        messageTab.setOnClickListener(this);
        messageNewCount = (TextView) findViewById(R.id.message_new);

        meTab = (ImageView) findViewById(R.id.tab_me);
        meTab.setOnClickListener(this);

        publishBackground = findViewById(R.id.tab_publish_bg);
        // Must run after publishBackground and the four tab views are assigned, because it reads
        // the background immediately and its async icon callbacks write into those views.
        initTabIcons();

        // List order is the tab index used everywhere: 0 home, 1 find, 2 message, 3 me, the same
        // order as the fragments list below.
        tabViews = new ArrayList<>();
        tabViews.add(homeTab);
        tabViews.add(findTab);
        tabViews.add(messageTab);
        tabViews.add(meTab);

        messageRemainDot = (ImageView) findViewById(R.id.message_remain);

        publishButton = findViewById(R.id.tab_publish);
        publishButton.setOnClickListener(this);

        fragmentManager = getSupportFragmentManager();
        fragments = new ArrayList<Fragment>();
        homeFragment = new HomeFragment();

        fragments.add(homeFragment);
        // Assigns the React page to the field declared further down; onClick uses it to forward
        // taps on the find tab.
        reactFragment = new ReactFragment.ReactFragmentBuilder("Find").setLaunchOptions(new Bundle()).build();
        fragments.add(reactFragment);
        fragments.add(new NewMessageFragment());
        fragments.add(new MineFragment());

        // Adding every page once and hiding it means later switches only show and hide, so each
        // page keeps its state. commitAllowingStateLoss avoids an exception if the state has
        // already been saved.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            transaction.add(R.id.container, fragments.get(i));
            transaction.hide(fragments.get(i));
        }
        transaction.show(fragments.get(0));
        transaction.commitAllowingStateLoss();

        makePopView = (TextView)findViewById(R.id.make_pop);

        // Called after the fragments exist because handleIntent dereferences homeFragment.
        handleIntent(getIntent());
        AppUtil.startPushWork(getApplicationContext());


        // Clears the flag on the held intent so that a later read of getIntent sees false and the
        // startup chain and services are not started a second time.
        if( getIntent().getBooleanExtra("from_start", false) ) {
            getIntent().putExtra("from_start", false);
            checkStartupDialogs();

            startService(new Intent(this, SocketService.class));
            startService(new Intent(this, AdService.class));

        }

        updateMakePop();

        initBilling();

        // Push setup runs on every onCreate, not just on the from_start path.
        PushManager.getInstance().initialize(this.getApplicationContext(), pushServiceClass);
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), GeTuiIntentService.class);
        // A push payload passed as "custom_content" is handed to PushHelper only when it has text.
        String pushExtraCotent = getIntent().getStringExtra("custom_content");
        if(EmptyCheckUtil.hasText(pushExtraCotent)) {
            PushHelper.handleMessageArrived(pushExtraCotent, this);
        }
    }


    /**
     * 第三方计费 SDK 初始化
     */
    private final void initBilling() {
        // The billing SDK starts only when the "noui_sdk" preference is true; a missing preference
        // reads as false.
        if (MyPreference.INSTANCE.getBooleanDefaultFalse("noui_sdk")) {
            final Billing billing = Billing.getInstance();
            billing.init(this, "YOUR_APP_ID", "YOUR_CHANNEL_ID", "YOUR_APP_SECRET", "YOUR_EXTRA_PARAM");
            billing.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; the negative button does nothing, so the activity
        // stays open.
        MessageDialog.showConfirm(this,
                getString(R.string.quit_colorv),
                new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        finish();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
    }

    /**
     * The rest of the startup prompts wait until draft recovery calls back the Runnable.
     */
    private void checkStartupDialogs() {
        // 尝试恢复草稿
        DraftRecoveryHelper.recoverDraft(this, new Runnable() {
            @Override
            public void run() {
                showPromptDialog();
            }
        });
    }

    private void showPromptDialog() {
        // The level-up request goes on the thread pool so the network call stays off the main
        // thread; onPostExecute then runs the result on the main thread.
        runAfterAd(
                new Runnable() {
                    @Override
                    public void run() {
                        new AsyncTask<String, String, String[]>() {
                            @Override
                            protected String[] doInBackground(String... params) {
                                return ServerApi.getLevelUpMessage();
                            }

                            @Override
                            protected void onPostExecute(String[] levelUpMessage) {
                                showLevelUp(levelUpMessage);
                            }

                            // A non-null array leads to the level dialog and skips the
                            // recommendation step (and with it the service bind); only null goes
                            // on to fetchRecommendations.
                            protected void showLevelUp(String[] levelUpMessage) {
                                if(levelUpMessage != null) {
                                    showLevelDialog(levelUpMessage);
                                } else {
                                    fetchRecommendations();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
        );
    }

    /**
     * When isPromptShown is true, the continuation is handed to UpdateManager.checkUpdate instead
     * of being run here; otherwise it runs at once unless it is null.
     */
    private void runAfterAd(Runnable afterAd) {
        if(Settings.getInstance().isPromptShown()) {
            (new UpdateManager(this)).checkUpdate(afterAd);
        } else if(afterAd != null) {
            afterAd.run();
        }
    }

    /**
     * Expects at least two entries: [0] is the title and [1] is the body. The dialog appears only
     * when both have text.
     */
    private void showLevelDialog(String[] levelUpMessage) {
        String title = levelUpMessage[0];
        String content = levelUpMessage[1];
        if(EmptyCheckUtil.hasText(title) && EmptyCheckUtil.hasText(content)) {
            final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.level_dialog);
            TextView titleView = (TextView) dialog.findViewById(R.id.title);
            TextView contentView = (TextView) dialog.findViewById(R.id.content);
            TextView detailView = (TextView) dialog.findViewById(R.id.detail);

            titleView.setText(title);
            contentView.setText(content);

            // The detail link opens the medal screen and closes the dialog.
            detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, MyMedalActivity.class);
                    startActivity(intent);
                    AppUtil.safeDismiss(dialog);
                }
            });
            AppUtil.safeShow(dialog);
        }
    }

    /**
     * Turns clipboard text such as {"users":[{"id":"42"}]} into the map {user_id=42}. An empty or
     * missing clip, non-JSON text or missing keys throw, are caught and printed, and an empty map
     * is returned.
     */
    private HashMap<String, String> readClipboardUserId() {
        HashMap<String, String> params = new HashMap<>();
        try {
            ClipboardManager cm = (ClipboardManager) MyApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData data = cm.getPrimaryClip();
            ClipData.Item item = data.getItemAt(0);
            String content = item.getText().toString();
            JSONObject jObj = new JSONObject(content);
            JSONArray users = jObj.getJSONArray("users");
            if (users != null) {
                JSONObject user = users.getJSONObject(0);
                params.put("user_id", user.getString("id"));
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return params;
    }

    /**
     * Reads the clipboard on the calling thread in onPreExecute, fetches recommendations in the
     * background with those parameters, then picks a prompt from recommendationBean.kind.
     */
    private void fetchRecommendations() {
        new AsyncTask<String, String, Boolean>() {
            private RecommendUserActivity.RecommendBean recommendBean;
            private Map<String, String> params;

            @Override
            protected Boolean doInBackground(String... params) {
                // The varargs parameter "params" shadows the field, so this.params is needed to
                // reach the map filled in onPreExecute.
                recommendBean = ServerApi.getRecommendUsers(this.params);
                // true only when a bean came back and its list has at least one item.
                return recommendBean != null && EmptyCheckUtil.hasCollectionItems(recommendBean.list);

            }

            @Override
            protected void onPostExecute(Boolean hasData) {

                showResult(hasData);

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                params = readClipboardUserId();
            }

            protected void showResult(Boolean hasData) {
                if (hasData) {
                    // Shows nothing on an activity that is finishing or destroyed; this early
                    // return also skips the service bind below.
                    if(isFinishing() || isDestroyed()) return;

                    // Dispatches on the kind string. For example "same_city" opens the friends
                    // dialog, "task_finished" casts the first list item to the seven-day dialog
                    // info, and an unknown kind opens RecommendUserActivity with the bean.
                    if (recommendBean.kind.equals("anchor")) {
                        RecommendDialog dialog = new RecommendDialog(activity, recommendBean);
                        dialog.show();
                    } else if (recommendBean.kind.equals("recommend_users") || recommendBean.kind.equals("same_city")) {
                        FriendsRecommendDialog dialog = new FriendsRecommendDialog(MainActivity.this, recommendBean);
                        dialog.show();
                    } else if (recommendBean.kind.equals("album")) {
                        AlbumRecommendActivity.start(activity, recommendBean);
                    } else if (recommendBean.kind.equals("friend")) {
                        ClipToUserDialog dialog = new ClipToUserDialog(MainActivity.this, recommendBean);
                        dialog.show();
                    } else if (recommendBean.kind.equals("task_finished")) {
                        AppUtil.safeShow(
                                new SevenDaysNewUserFinsihDialog(
                                        MainActivity.this, ( SevenDaysNewUserFinsihDialog.SevenDaysNewUserFinsihDialogInfo ) recommendBean.list.get( 0 ) ) );
                    } else {
                        Intent i = new Intent(MainActivity.this, RecommendUserActivity.class);
                        i.putExtra("bean", recommendBean);
                        startActivity(i);
                    }

                }
                // Reached whether or not there was data, unless the early return above was taken.
                bindBackgroundService();
            }

        }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if it is not already running. Once
     * connected, the binder is cast to SizeBinder to check the cache size.
     */
    private void bindBackgroundService() {
        // 绑定后台Service

        Intent intent = new Intent(MainActivity.this, BackgroundService.class);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder sizeBinder) {
                final BackgroundService.SizeBinder size = (BackgroundService.SizeBinder) sizeBinder;
                // 若超过上限，则提示清理。
                if (size.isOverLimit()) {
                    MessageDialog dialog = new MessageDialog(MainActivity.this);
                    // The message is the cache_pass string, the binder's limit label and the
                    // is_clear string joined together.
                    dialog.setContentText(MyApplication.getResString(R.string.cache_pass) + size.getLimitLabel() + MyApplication.getResString(R.string.is_clear));
                    dialog.setListener(new MessageDialog.ButtonCallback() {
                        @Override
                        public void onPositive() {
                            // Confirming calls clearDataSize and opens the clearing screen;
                            // declining calls doubleLimit on the binder instead.
                            size.clearDataSize();
                            Intent intent = new Intent(MainActivity.this, ClearEntryActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onNegative() {
                            size.doubleLimit();
                        }
                    });

                    AppUtil.safeShow(dialog);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);


    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }


    /**
     * Stores the requested tab under "select_index" for handleIntent and opens the activity
     * through PushHelper.openInNewTask.
     */
    public static void start(Context c, int tabIndex) {
        Intent intent = new Intent(c, MainActivity.class);
        intent.putExtra("select_index", tabIndex);
        PushHelper.openInNewTask(c, intent);
    }

    private void handleIntent(Intent intent) {
        // A missing extra yields -1, which is still passed on to homeFragment.selectPage. For
        // example, start(c, 1) shows the home tab and calls selectPage(1).
        int clickedIndex = intent.getIntExtra("select_index", -1);
        if (fragments != null) {
            // Always returns to the home tab. selectTab returns early when it is already current,
            // for example on the first call from onCreate.
            selectTab(0); // select home by default
        }
        homeFragment.selectPage(clickedIndex);
        if (ApplicationCache.pushEnabled) {
            EmptyCheckUtil.hasText(StartActivity.pushUserId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        publishButton.setVisibility(View.VISIBLE);
        // The image memory cache is sized here and cleared in onPause, so it holds images only
        // while the screen is in front.
        ImageLoader.setMemoryCacheSize(20);

        if (ServerApi.isLoggedIn()) {
            CrashReport.setUserId(""+ServerApi.getCurrentUserId());
            // The null check keeps repeated resumes from stacking timers; the first tick runs at
            // once (delay 0), then every 30000 ms.
            if (pollTimer == null) {
                pollTimer = new Timer();
                MainThreadTimerTask task = new MainThreadTimerTask();
                task.setListener(this);
                pollTimer.schedule(task, 0, 30000);
            }
        } else {
            // Logged-out users see neither badge.
            messageRemainDot.setVisibility(View.GONE);
            messageNewCount.setVisibility(View.GONE);
        }
    }

    private void updateMakePop() {
        // The view's visibility serves as the current state. The animator is created only on the
        // hidden-to-visible change, so repeated calls do not stack animations.
        if(MyPreference.INSTANCE.isShowHomeMakePop()) {
            if(makePopView.getVisibility() == View.VISIBLE) {
                // do nothing
            } else {
                makePopView.setVisibility(View.VISIBLE);
                // Moves the hint from 0 to -15 pixels over 800 ms, then back, repeating endlessly.
                makePopAnimator = ObjectAnimator.ofFloat(makePopView, "translationY", 0, -15).setDuration(800);
                makePopAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                makePopAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                makePopAnimator.start();
            }
        } else {
            if(makePopView.getVisibility() == View.VISIBLE) {
                makePopView.setVisibility(View.GONE);
                if(makePopAnimator != null) {
                    makePopAnimator.cancel();
                }
            } else {
                // do nothing
            }
        }
    }

    private void initTabIcons() {
        // The configured bar is read as five items: index 2 is the centre publish button and
        // supplies only its colour (for example "#FF5500"). Items 0, 1, 3 and 4 map to icon slots
        // 0, 1, 2 and 3.
        if(Settings.getInstance().mainTabBar != null) {
            MainTabBar.MainTabBarItem center = Settings.getInstance().mainTabBar.tabbars.get(2);
            GradientDrawable bg = (GradientDrawable) publishBackground.getBackground();
            bg.setColor(Color.parseColor(center.color));

            for (int i = 0; i < Settings.getInstance().mainTabBar.tabbars.size(); i++) {
                final int tabIndex = i;
                MainTabBar.MainTabBarItem tab = Settings.getInstance().mainTabBar.tabbars.get(i);
                if(i == 2) {
                    // ignore
                } else {
                    // The normal and selected bitmaps load asynchronously and may finish in either
                    // order; each callback stores its drawable and calls applyTabIcon, which waits
                    // for both.
                    com.bumptech.glide.Glide.with(this)
                            .load(tab.image_local_path)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    switch (tabIndex) {
                                        case 0:
                                            normalIcons[0] = new BitmapDrawable(resource);
                                            applyTabIcon(0);
                                            break;
                                        case 1:
                                            normalIcons[1] = new BitmapDrawable(resource);
                                            applyTabIcon(1);
                                            break;
                                        // Item 3 lands in slot 2, the message tab, because the
                                        // centre item has no slot.
                                        case 3:
                                            normalIcons[2] = new BitmapDrawable(resource);
                                            applyTabIcon(2);
                                            break;
                                        case 4:
                                            normalIcons[3] = new BitmapDrawable(resource);
                                            applyTabIcon(3);
                                            break;
                                    }
                                }
                            });

                    com.bumptech.glide.Glide.with(this)
                            .load(tab.image_selected_local_path)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    switch (tabIndex) {
                                        case 0:
                                            selectedIcons[0] = new BitmapDrawable(resource);
                                            applyTabIcon(0);
                                            break;
                                        case 1:
                                            selectedIcons[1] = new BitmapDrawable(resource);
                                            applyTabIcon(1);
                                            break;
                                        case 3:
                                            selectedIcons[2] = new BitmapDrawable(resource);
                                            applyTabIcon(2);
                                            break;
                                        case 4:
                                            selectedIcons[3] = new BitmapDrawable(resource);
                                            applyTabIcon(3);
                                            break;
                                    }
                                }
                            });

                }
            }

        }

    }

    /**
     * Indexed by icon slot 0 to 3, in the same order as tabViews.
     */
    private Drawable[] normalIcons = new Drawable[4];
    private Drawable[] selectedIcons = new Drawable[4];
    /**
     * An empty state set matches any state. StateListDrawable uses the first matching entry, so
     * this one must be added after the selected entry.
     */
    private int[] unselectedState = new int[0];
    private int[] selectedState = new int[]{ android.R.attr.state_selected };

    /**
     * Does nothing until both drawables for the slot exist, then gives the matching tab view a
     * drawable that switches with setSelected.
     */
    private void applyTabIcon(int tabIndex) {
        Drawable normal = normalIcons[tabIndex];
        Drawable selected = selectedIcons[tabIndex];
        if(normal == null || selected == null) {
            // waiting others...
        } else {
            ImageView targetView = null;
            switch (tabIndex) {
                case 0:targetView = homeTab;break;
                case 1:targetView = findTab;break;
                case 2:targetView = messageTab;break;
                case 3:targetView = meTab;break;
            }
            if(targetView != null) {
                StateListDrawable sld = new StateListDrawable();
                sld.addState(selectedState, selected);
                sld.addState(unselectedState, normal);
                targetView.setImageDrawable(sld);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.clearMemoryCache();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nulling the timer lets the next logged-in onResume create a fresh one, since a cancelled
        // Timer cannot be scheduled again.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when bindBackgroundService actually ran.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        ShortFilmJsonCache.getInstance().release(); // 清空短片json缓存
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each tap on find asks for location access and notifies the React page, even when
            // that tab is already showing.
            case R.id.tab_find:
                requestLocationPermission();
                reactFragment.getEventSender().onTabClick();
                selectTab(1);
                break;
            case R.id.tab_home:
                // Tapping home while it is showing refreshes the current home page instead of
                // switching.
                if(currentTabIndex == 0) {
                    homeFragment.refreshCurrentFragment();
                } else {
                    selectTab(0);
                }
                break;
            case R.id.tab_me:
                selectTab(3);
                break;
            case R.id.tab_message:
                selectTab(2);
                break;
            case R.id.tab_publish:
                // Records event 30000 and hides the publish button until the next onResume. It
                // also turns the hint preference off for good and hides the hint.
                StatUtils.recordEvent(30000);
               startActivity(new Intent(this, MakeActivity.class));
                publishButton.setVisibility(View.INVISIBLE);

                MyPreference.INSTANCE.setShowHomeMakePop(false);
                updateMakePop();
                break;
        }
    }
    private void selectTab(int index) {

        // Switching to the current index is a no-op, which also skips the setUserVisibleHint
        // calls.
        if (currentTabIndex == index) return;
        currentTabIndex = index;
        for (int i = 0; i < tabViews.size(); i++) {
            if (index == i) {
                tabViews.get(i).setSelected(true);
            } else {
                tabViews.get(i).setSelected(false);
            }
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (i == index) {
                transaction.show(fragments.get(i));
                // setUserVisibleHint tells each page whether it is the one on screen, since hidden
                // pages stay added.
                fragments.get(i).setUserVisibleHint(true);
            } else {
                transaction.hide(fragments.get(i));
                fragments.get(i).setUserVisibleHint(false);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    //未读消息个数
    public void updateMessageBadge(int newMessageCount) {
        // Badges show only while logged in with polling active. The total is the count passed in
        // plus the presenter's unread count.
        if (ServerApi.isLoggedIn() && pollTimer != null) {
            updateRemainDot();
            int unreadMessageCount = unreadManager == null ? 0 : unreadManager.getUnreadCount();
            int unreadCount = newMessageCount + unreadMessageCount;
            if (unreadCount > 0) {
                messageNewCount.setVisibility(View.VISIBLE);
                // Counts above 99 show the time_more string instead of a number. For example, 60 +
                // 45 = 105 shows that string, while 3 + 4 shows "7".
                if(unreadCount > 99)
                    messageNewCount.setText(getResources().getString(R.string.time_more));
                else messageNewCount.setText("" + unreadCount);
            } else {
                messageNewCount.setVisibility(View.GONE);
            }
        } else {
            messageNewCount.setVisibility(View.GONE);
        }
    }

    public void updateRemainDot() {
        // The dot appears when the sum of the QA and visitor unread counts is positive.
        int count = ApiClient.getQaUnreadCount() + ApiClient.getVisitorUnreadCount();

        if(count > 0) {
            messageRemainDot.setVisibility(View.VISIBLE);
        } else {
            messageRemainDot.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to all four pages whatever the request code, so each page must
        // ignore codes that are not its own.
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onTick() {
        // Relies on index 2 of fragments being the message page, as set up in onCreate.
        final NewMessageFragment newMessageFragment = (NewMessageFragment) fragments.get(2);

        if (unreadManager == null) {
            // Made once. Its refresh and incoming-message callbacks both push the message page's
            // unreadCount into updateMessageBadge.
            unreadManager = new ConversationPresenter(new MessageListener.ListenerAdapter() {
                @Override
                public void onRefresh() {
                    if (newMessageFragment != null)
                        updateMessageBadge(newMessageFragment.unreadCount);
                }
                @Override
                public void onMessageReceived(TIMMessage message) {
                    if (newMessageFragment != null)
                        updateMessageBadge(newMessageFragment.unreadCount);
                }
            });
        }

        // Each tick asks the message page to refresh its count.
        if (newMessageFragment != null)
            newMessageFragment.refreshMessageCount();
    }

    // region React
    private ReactFragment reactFragment;

    /**
     * React Native calls this when its JavaScript does not handle back. It goes straight to
     * super.onBackPressed, skipping the quit confirmation above.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        // 覆写此方法，用于 React Native 的后退
        super.onBackPressed();
    }
    // endregion

    private void requestLocationPermission() {
        // Asks for the location permission group. Granting needs no action here; a denial,
        // including a permanent one, shows a tip pointing to the settings.
        PermissionUtils.permission(new String[]{Manifest.permission_group.LOCATION}).callback(new PermissionUtils.FullCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onGranted(List<String> permissionsGranted) {
            }

            @Override
            public void onDenied(List<String> permissionsDenied, List<String> permissionsDeniedForever) {
                PermissionDialogUtil.showPermissionTip(MainActivity.this, "请在设置中开启定位权限");
            }
        }).request();
    }
}
