/*
 * Runs one live room screen on top of two fragments: a render fragment for the media and a view
 * fragment whose business fragment shows chat, gifts and notices. A ChatRoomController is created
 * and joined in onCreate, and this activity receives every room event through the LiveRoomCallback
 * methods, which mostly forward to one of the fragments. Shared static state in LiveRoomState
 * (host flag, room id, connectType, role, mute) is read and written throughout. For a host, a
 * 3-second heartbeat can end the broadcast. Every way of leaving (host confirmation, server
 * heartbeat, forced-line broadcast, ban, mobile-data dialog, host notice) runs a similar teardown:
 * clear connectType, release the render fragment, send action 10002, and for a host also stop the
 * heartbeat and end the live on the server before relaunching with a finish flag.
 */
package cn.galvivo.modules.qiniu.livertc.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseScreenOnActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.eventbus.LoginCancelEvent;
import cn.galvivo.bean.eventbus.LoginEvent;
import cn.galvivo.modules.av.model.bean.BeatAnimalBag;
import cn.galvivo.modules.av.model.bean.ColorBarrageIM;
import cn.galvivo.modules.av.model.bean.CommunicateMsg;
import cn.galvivo.modules.av.model.bean.FreeGiftTipMsg;
import cn.galvivo.modules.av.model.bean.HeartBeatBean;
import cn.galvivo.modules.av.model.bean.IMFloatMsg;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.model.bean.LiveNotify;
import cn.galvivo.modules.av.model.bean.MySelfInfo;
import cn.galvivo.modules.av.model.bean.ShowFollowDialogResp;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.modules.av.presenter.LiveOptionHandler;
import cn.galvivo.modules.av.ui.dialog.LiveFollowDialog;
import cn.galvivo.modules.av.ui.dialog.LiveLevelUpdateDialog;
import cn.galvivo.modules.av.ui.views.LiveActivityView;
import cn.galvivo.modules.av.ui.views.LiveDrawerView;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.MainActivity;
import cn.galvivo.modules.qiniu.livertc.callback.LiveRoomCallback;
import cn.galvivo.modules.qiniu.livertc.handler.ChatRoomController;
import cn.galvivo.modules.qiniu.livertc.model.im.QNSystemMsgBean;
import cn.galvivo.modules.qiniu.livertc.model.net.LinkStatusBody;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.modules.qiniu.livertc.ui.fragment.QNRTCRenderFragment;
import cn.galvivo.modules.qiniu.livertc.ui.fragment.QNRTCViewBusinessFragment;
import cn.galvivo.modules.qiniu.livertc.ui.fragment.QNRTCViewFragment;
import cn.galvivo.net.LiveApi;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Live;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.event.ForegroundDetector;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;
import cn.galvivo.util.receiver.NetworkBroadcast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the room callbacks, the result callback for the follow dialog, and the foreground and
 * network listeners, so this one activity is the sink for IM events, app visibility changes and
 * connectivity changes.
 */
public class QNRTCLiveActivity extends BaseScreenOnActivity implements View.OnClickListener,
    LiveRoomCallback, ResultCallback, ForegroundDetector.ForegroundListener, NetworkBroadcast.NetworkListener {
  private QNRTCViewFragment viewFragment;
  private QNRTCRenderFragment renderFragment;

  private boolean hostLeft;
  private ImageView liveOffButton;

  private ChatRoomController chatController;
  private LiveLevelUpdateDialog levelUpdateDialog;
  private View waitView;
  private AnimationDrawable waitAnimation;
  /**
   * Public and static, so it can be set outside this instance. While it is positive, each onStop
   * skips the pause work and only decrements it. onCreate resets it to zero, and a negative value
   * is clamped back to zero.
   */
  public static int pendingStops = 0;

  private View freeGiftPopBox;
  private TextView freeGiftTitle;
  private TextView freeGiftDesc;
  private TextView freeGiftButton;

  private DrawerLayout drawerLayout;
  private RelativeLayout drawerContainer;
  private LiveDrawerView drawerView;

  /**
   * Set when a logged-out viewer taps the register button. The next showFreeGiftPop call for a
   * logged-in user then picks the success wording, and that call clears it again.
   */
  private boolean claimed;

  private Handler hideHandler;
  /**
   * Despite the name, this task shows the free gift pop. It is posted once from onCreate for
   * viewers, and goToLogin removes it if it has not run yet.
   */
  private Runnable hideGiftPopTask = new Runnable() {
    public void run() {
      showFreeGiftPop();
    }
  };
  /**
   * Non-null exactly while the host heartbeat is scheduled. stopHeartbeat nulls it so
   * startHeartbeat can create a fresh Timer, because a cancelled Timer cannot be rescheduled.
   */
  private Timer pollTimer;
  /**
   * Tracks whether forceLineReceiver is registered, because unregisterReceiver throws
   * IllegalArgumentException for a receiver that is not registered.
   */
  private boolean receiverRegistered = false;
  private boolean isHost;
  /**
   * Holds only the most recent invite dialog. onPublishStateChanged replaces it on each call, and
   * onRoomClosed dismisses only this one.
   */
  private MessageDialog inviteDialog;
  /**
   * Makes the foreground and background work idempotent. onResume acts only when this is false and
   * onStop acts only when it is true, so repeated calls from both the lifecycle and
   * ForegroundDetector register and send once.
   */
  private boolean resumed;
  private MessageDialog notWifiDialog;
  /**
   * Kept so onDestroy can cancel the follow-dialog request if it is still in flight.
   */
  private Call<BaseResponse<ShowFollowDialogResp>> followCall;
  /**
   * Ensures the finish screen is opened at most once per instance when live_finish arrives through
   * onCreate or onNewIntent.
   */
  private boolean finishRequested;

  /**
   * Receives the ON_FORCE_LINE broadcast only while registered between onResume and onStop. The
   * work is posted to the main handler because it touches fragments and starts activities.
   */
  private BroadcastReceiver forceLineReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("ON_FORCE_LINE")) {
        MyApplication.getMainHandler().post(new Runnable() {
          @Override
          public void run() {
            // The host path also stops the heartbeat and ends the live on the server. Both paths
            // then clear the task back to MainActivity instead of showing the finish screen.
            if (isHost) {
              LiveRoomState.connectType = 0;
              getChatController().sendAction(10002, null, null);
              renderFragment.releaseResources();
              stopHeartbeat();
              endLiveOnServer();
            } else {
              LiveRoomState.connectType = 0;
              renderFragment.releaseResources();
              getChatController().sendAction(10002, null, null);
            }
            Intent intent = new Intent(QNRTCLiveActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
          }
        });
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // relaunchLive starts this activity with live_finish=true. When that arrives as a fresh
    // creation, the room is never joined: the finish screen is opened and this instance closes
    // before any view or controller is built.
    if (getIntent().getBooleanExtra("live_finish", false)){
      if (finishRequested) {
        return;
      }
      finishRequested = true;
      QNRTCLiveFinishActivity.start(this);
      LogController.logVerbose(LogModule.LIVE, "singTask仍然回调onCreate");
      finish();
      return;
    }
    isHost = LiveRoomState.isHost;
    // The controller is created and joined before the views exist. Any callback that arrives early
    // goes through getBusinessFragment or renderFragment null checks.
    chatController = new ChatRoomController(this, this);
    chatController.joinRoom();
    pendingStops = 0;
    setContentView(R.layout.activity_qn_rtc_live);
    initViews();
    initState();

    EventBus.getDefault().register(this);
    ForegroundDetector.getInstance().addListener(this);
    // watchedCount is a numeric string that is bumped by one here and on every chat message, for
    // example "41" becomes "42". An empty value is left alone, and non-numeric text would make
    // Integer.valueOf throw NumberFormatException.
    if (EmptyCheckUtil.hasText(LiveRoomState.watchedCount)) {
      LiveRoomState.watchedCount =
          String.valueOf( Integer.valueOf(LiveRoomState.watchedCount) + 1);
    }
    // Only a host polls the heartbeat. Only a viewer gets the delayed free gift pop and the
    // delayed follow check; both delays are in seconds, so a tipLevel of 5 posts the pop after
    // 5000 ms.
    if (isHost) {
      startHeartbeat();
    } else {
      if (LiveRoomState.tipLevel > 0) {
        if (hideHandler == null) {
          hideHandler = new Handler();
        }
        hideHandler.postDelayed(hideGiftPopTask, LiveRoomState.tipLevel * 1000);
      }
      if (LiveRoomState.showFollowDialogTime > 0) {
        // The main handler outlives this activity, so the null check on the controller is the only
        // guard. checkFollowDialog itself checks isDestroyed and isFinishing before showing
        // anything.
        MyApplication.getMainHandler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (getChatController() != null) {
              checkFollowDialog();
            }
          }
        }, LiveRoomState.showFollowDialogTime * 1000);
      }
    }
    // Viewer entry report: room_id is included only when the id is non-zero and owner_id only when
    // hostId has text, while r, the current follow state, is always sent.
    if (!LiveRoomState.isHost) {
      JSONObject json = new JSONObject();
      try {
        if (LiveRoomState.roomId != 0) {
          json.put("room_id", String.valueOf(LiveRoomState.roomId));
        }
        if (EmptyCheckUtil.hasText(LiveRoomState.hostId)) {
          json.put("owner_id", LiveRoomState.hostId);
        }
        json.put("r", String.valueOf(MySelfInfo.getInstance().getFollowState()));
        Analytics.reportStatus(127, json);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  private void initViews() {
    // Both fragments go into the same container. The view fragment is added second, so its layer
    // is drawn above the render fragment's video. commit() is asynchronous, so neither fragment's
    // views exist when this method returns.
    renderFragment = new QNRTCRenderFragment();
    viewFragment = new QNRTCViewFragment();

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(R.id.av_container, renderFragment);
    transaction.add(R.id.av_container, viewFragment);
    transaction.commit();

    liveOffButton = (ImageView) findViewById(R.id.live_off);
    liveOffButton.setOnClickListener(this);

    waitView = findViewById(R.id.wait_view);
    // The wait animation is taken from the image's background drawable, so that background must be
    // an AnimationDrawable or the cast fails.
    waitAnimation = (AnimationDrawable) ((ImageView) findViewById(R.id.wait_image)).getBackground();
    waitView.setVisibility(View.GONE);

    freeGiftPopBox = findViewById(R.id.free_gift_pop_box);
    freeGiftPopBox.setOnClickListener(this);
    freeGiftTitle = (TextView) findViewById(R.id.free_gift_pop_title);
    freeGiftDesc = (TextView) findViewById(R.id.free_gift_pop_desc);
    freeGiftButton = (TextView) findViewById(R.id.free_gift_pop_btn);

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawerContainer = (RelativeLayout) findViewById(R.id.rl_drawer_container);
    drawerView = (LiveDrawerView) findViewById(R.id.live_drawer_view);
    // Of the overridden drawer callbacks, only onDrawerOpened adds behavior: it reloads task info
    // for the current room each time the drawer opens. Its parameter shadows the drawerView field,
    // hence the qualified access.
    drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
      }

      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        if (QNRTCLiveActivity.this.drawerView != null) {
          QNRTCLiveActivity.this.drawerView.loadTaskInfo(LiveRoomState.roomId);
        }
      }

      @Override
      public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
      }

      @Override
      public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);
      }
    });
  }

  private void initState() {
    // Refreshes isHost from LiveRoomState and subscribes to network changes. A viewer who starts
    // on mobile data is asked at once whether to continue.
    isHost = LiveRoomState.isHost;
    networkReceiver.setListener(this);
    if (!isHost && NetworkUtils.isMobile()) {
      showNotWifiDialog();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.free_gift_pop_box:
        freeGiftPopBox.setVisibility(View.GONE);
        break;
      case R.id.live_off: {
        // A host must confirm before the broadcast ends. On confirm, the heartbeat is stopped
        // before the server end call so a later tick cannot start the teardown again, and
        // relaunchLive then routes to the finish screen.
        if (isHost) {
          final MessageDialog dialog = new MessageDialog(this);

          dialog.setContentText(getString(R.string.live_end_ask_tips));
          dialog.setLeftText("取消");
          dialog.setRightText("确定");
          dialog.setCancelable(false);
          dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
              LiveRoomState.connectType = 0;
              getChatController().sendAction(10002, null, null);
              renderFragment.releaseResources();
              stopHeartbeat();
              endLiveOnServer();
              relaunchLive();
            }

            @Override
            public void onNegative() {
              // 取消的话，不做任何操作
            }
          });
          dialog.show();
        } else {
            // A viewer leaves without confirmation.
            exitLive();
        }
      }
      break;
    }
  }

  /**
   * Leaves the chat room before the local teardown. Unlike the host paths, it neither ends the
   * live on the server nor opens the finish screen; it only closes this activity.
   */
  public void exitLive() {
    if (chatController != null) {
      chatController.leaveRoom();
    }
    LiveRoomState.connectType = 0;
    renderFragment.releaseResources();
    getChatController().sendAction(10002, null, null);
    finish();
  }

  @Override
  protected org.json.JSONObject getResumeStatData() {
    JSONObject json = new JSONObject();
    try {
      json.put("room_id", "" + LiveRoomState.roomId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // This is the usual path for relaunchLive: with CLEAR_TOP and SINGLE_TOP the running instance
    // gets the intent here, opens the finish screen and closes.
    if (intent.getBooleanExtra("live_finish", false)){
      if (finishRequested) {
        return;
      }
      finishRequested = true;
      LogController.logVerbose(LogModule.LIVE, "singTask回调onNewIntent");
      QNRTCLiveFinishActivity.start(this);
      finish();
      return;
    }
    // Any other new intent closes a viewer who is not publishing and shows the finish screen. A
    // host or a publishing viewer keeps the current room.
    if (!LiveRoomState.isHost && !LiveRoomState.isPublishing) {
      isHost = LiveRoomState.isHost;
      // 非主播且未连线：关闭当前页面并打开直播结束页
      finish();
      startFinishActivity(this);
      return;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs only on the first resume after a stop. It re-registers the forced-line receiver, and
    // for a host it sends action 10005 to the controller.
    if (!resumed) {
        DebugLog.debug("切前台，开始上下行");
      resumed = true;
      registerForceLineReceiver();
      if (LiveRoomState.isHost) {
        chatController.sendAction(10005, null, null);
      }
    }
  }

  @Override
  public void onForeground() {
    // The app-level foreground signal reuses the same guarded logic, so a normal resume after it
    // does nothing more.
    onResume();
  }

  @Override
  public void onBackground() {
    // The app-level background signal reuses onStop, including the pendingStops and resumed
    // checks.
    onStop();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (pendingStops < 0) {
      pendingStops = 0;
    }
    // Pause work runs only when no stops are pending and the activity was resumed. It unregisters
    // the receiver, and for a host it sends action 10004; otherwise one pending stop is consumed.
    if (pendingStops == 0 && resumed) {
        DebugLog.debug("切后台,暂停上下行");
      unregisterForceLineReceiver();
      if (LiveRoomState.isHost) {
        chatController.sendAction(10004, null, null);
      }
      resumed = false;
    } else if (pendingStops > 0) {
      pendingStops--;
    }
  }

  @Override
  public void onBackPressed() {
    // Back is routed through the live-off button, so a host gets the same confirmation dialog and
    // a viewer leaves the same way.
    liveOffButton.performClick();
  }

  @Override
  protected void onDestroy() {
    // Cleanup order: cancel the pending follow request, release the controller, and for a host
    // stop the heartbeat and end the live on the server, before unsubscribing from EventBus and
    // ForegroundDetector.
    if (followCall != null) {
      followCall.cancel();
    }
    if (chatController != null) {
      chatController.release();
    }
    if (isHost) {
      stopHeartbeat();
      endLiveOnServer();
    }
    EventBus.getDefault().unregister(this);
    ForegroundDetector.getInstance().removeListener(this);
    super.onDestroy();
  }

  private void showNotWifiDialog() {
    // The dialog is built once and reused, and it is only shown if not already visible, so
    // repeated mobile-network events never stack dialogs.
    if (notWifiDialog == null) {
      notWifiDialog = new MessageDialog(this);
      notWifiDialog.setTitleText(MyApplication.getResString(R.string.not_wifi));
      notWifiDialog.setContentText(MyApplication.getResString(R.string.not_wifi_play_info));
      notWifiDialog.setLeftText(MyApplication.getResString(R.string.stop_play));
      notWifiDialog.setRightText(MyApplication.getResString(R.string.continue_play));
      notWifiDialog.setCancelable(false);
      notWifiDialog.setListener(new MessageDialog.ButtonCallback() {
        @Override
        public void onPositive() {

        }

        @Override
        public void onNegative() {
          // Stopping ends the session. The host branch is reachable because onNetworkChanged shows
          // this dialog for hosts too, while initState shows it only for viewers.
          if (isHost) {
            LiveRoomState.connectType = 0;
            getChatController().sendAction(10002, null, null);
            renderFragment.releaseResources();
            stopHeartbeat();
            endLiveOnServer();
            relaunchLive();
          } else {
            LiveRoomState.connectType = 0;
            renderFragment.releaseResources();
            getChatController().sendAction(10002, null, null);
            finish();
          }
        }
      });
    }
    if (!notWifiDialog.isShowing()) {
      notWifiDialog.show();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void loginEvent(LoginEvent event) {
    // A non-zero connectType is the room id saved by goToLogin. After a successful login, the room
    // is reopened through LiveOptionHandler with that id, and this instance closes so the new one
    // takes over.
    if (LiveRoomState.connectType != 0) {
      new LiveOptionHandler(this).startLive(Integer.valueOf(LiveRoomState.connectType));
      LiveRoomState.connectType = 0;
      finish();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void loginEvent(LoginCancelEvent event) {
    // Clearing the saved room id means a later login does not reopen this room.
    LiveRoomState.connectType = 0;
  }

  public void goToLogin() {
    // Cancels the pending pop so it cannot reappear over the login flow, then saves roomId in
    // connectType so loginEvent can rejoin after login.
    if (hideHandler != null) {
      hideHandler.removeCallbacks(hideGiftPopTask);
    }
    freeGiftPopBox.setVisibility(View.GONE);
    LiveRoomState.connectType = LiveRoomState.roomId;
    RegisterAndLoginActivity.start(this, false, false);
  }

  public void openDrawer() {
    drawerLayout.openDrawer(drawerContainer);
  }

  private void showFreeGiftPop() {
    // Chooses text and button action by login state. A logged-in user's button opens the send-gift
    // dialog in free mode; a logged-out user's button marks the gift as claimed and goes to login.
    // Each call replaces the button's listener.
    if (ServerApi.isLoggedIn()) {
      if (claimed) {
        freeGiftPopBox.setVisibility(View.VISIBLE);
        freeGiftTitle.setText("领取成功");
        freeGiftDesc.setText("向主播赠送个礼物吧~");
        freeGiftButton.setText("赠送礼物");
      } else {
        freeGiftPopBox.setVisibility(View.VISIBLE);
        freeGiftTitle.setText("彩视赠送你1个直播礼物");
        freeGiftDesc.setText("向主播赠送个礼物吧~");
        freeGiftButton.setText("赠送礼物");
      }
      claimed = false;
      freeGiftButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (getBusinessFragment() != null) {
              getBusinessFragment().showSendGiftDialog(true);
          }
          freeGiftPopBox.setVisibility(View.GONE);
        }
      });
    } else {
      freeGiftPopBox.setVisibility(View.VISIBLE);
      freeGiftTitle.setText("彩视赠送你1个直播礼物");
      freeGiftDesc.setText("领取后可以打赏主播哦~");
      freeGiftButton.setText("注册领取");
      freeGiftButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          claimed = true;
          goToLogin();
          freeGiftPopBox.setVisibility(View.GONE);
        }
      });
    }
  }

  private void checkFollowDialog() {
    // The room id is sent as a string. The dialog is shown only when the server flag is set, the
    // user does not already follow (state 0), and the activity is still alive; failures are
    // ignored.
    followCall = RetrofitManager.getInstance().getApi().getShowFollowDialog(""+LiveRoomState.roomId);
    followCall.enqueue(new Callback<BaseResponse<ShowFollowDialogResp>>() {
      @Override
      public void onResponse(Call<BaseResponse<ShowFollowDialogResp>> call,
          Response<BaseResponse<ShowFollowDialogResp>> response) {
        if (response.body() != null && response.body().data != null
            && response.body().data.show_follow_dialog) {
          if (MySelfInfo.getInstance().getFollowState() == 0) {
            if (isDestroyed() || isFinishing()) return;
            LiveFollowDialog liveFollowDialog = new LiveFollowDialog(QNRTCLiveActivity.this,
                QNRTCLiveActivity.this);
            // This activity is passed as the ResultCallback, so the dialog's result reaches
            // onResult and refreshes the follow state.
            liveFollowDialog.setAnchor(true);
            liveFollowDialog.show();
          }
        }
      }
      @Override
      public void onFailure(Call<BaseResponse<ShowFollowDialogResp>> call, Throwable t) {
      }
    });
  }

  private void startHeartbeat() {
    if (pollTimer == null) {
      pollTimer = new Timer();
      // Runs on the Timer thread immediately and then every 3000 ms, so every UI action is posted
      // to the main handler.
      pollTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          final HeartBeatBean info = LiveApi.getCachedUser("" + LiveRoomState.roomId);
          // When the server reports the room is no longer live, the host session is torn down and
          // its message is shown as a toast if it has text.
          if (!info.living) {
            MyApplication.getMainHandler().post(new Runnable() {
              @Override
              public void run() {
                LogController.logError(LogModule.LIVE,"心跳强制退出直播");
                if (EmptyCheckUtil.hasText(info.msg)) {
                  ToastUtil.showToast(QNRTCLiveActivity.this, info.msg);
                }
                LiveRoomState.connectType = 0;
                getChatController().sendAction(10002, null, null);
                renderFragment.releaseResources();
                stopHeartbeat();
                endLiveOnServer();
                relaunchLive();
              }
            });
          } else {
            // A level-up dialog is shown only when both the current level and the title have text.
            // One dialog instance is reused, so each tick with an update refreshes its data.
            if (info.live_level_update != null &&
                    EmptyCheckUtil.hasText(info.live_level_update.cur_level) &&
                    EmptyCheckUtil.hasText(info.live_level_update.update_title)) {
              MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                  if (levelUpdateDialog == null) {
                    levelUpdateDialog = new LiveLevelUpdateDialog(activity);
                  }
                  levelUpdateDialog.setUpdateData(info.live_level_update);
                  levelUpdateDialog.show();
                }
              });
            }
          }
        }
      }, 0, 3000);
    }
  }

  private void relaunchLive() {
    // Rather than finishing directly, this sends live_finish to itself. onNewIntent on the running
    // instance (or onCreate on a new one) then opens the finish screen.
    Intent intent = new Intent(this, QNRTCLiveActivity.class);
    intent.putExtra("live_finish",true);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
  }

  public static void startFinishActivity(Context context) {
    // Opens the finish screen with no extras, from any Context.
    context.startActivity(new Intent(context, QNRTCLiveFinishActivity.class));
  }

  private void stopHeartbeat() {
    if (pollTimer != null) {
      pollTimer.cancel();
      pollTimer = null;
    }
  }

  /**
   * Both methods are guarded by receiverRegistered, so calling them repeatedly is harmless.
   */
  private void registerForceLineReceiver() {
    if (!receiverRegistered) {
      IntentFilter filter = new IntentFilter("ON_FORCE_LINE");
      registerReceiver(forceLineReceiver, filter);
      receiverRegistered = true;
    }
  }

  private void unregisterForceLineReceiver() {
    if (receiverRegistered) {
      unregisterReceiver(forceLineReceiver);
      receiverRegistered = false;
    }
  }

  @Override
  public void onTextReceived(String userName, String headImgUrl, String text) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().addSystemNotice(text);
    }
  }

  @Override
  public void onSystemMsgReceived(SystemMsgBean bean) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().showSystemMsg(bean);
    }
  }

  @Override
  public void onGiftReceived(IMGiftMsg msg) {
    if (getBusinessFragment() != null) {
        getBusinessFragment().onGiftMsg(msg);
    }
  }

  @Override
  public void onSuperGiftReceived(IMSuperGiftMsg msg) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().handleSuperGiftMsg(msg);
    }
  }

  @Override
  public void onFloatMsgReceived(IMFloatMsg msg) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().showFloatMsg(msg);
    }
  }

  @Override
  public void onLinkStatusChanged(List<LinkStatusBody.LinkStatusItem> statusItems) {
      if (renderFragment != null) {
          renderFragment.layoutLinkUsers(statusItems);
      }
  }

  @Override
  public void onSuperGiftFinished(IMSuperGiftMsg msg) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().onSuperGiftMsg(msg);
    }
  }

  @Override
  public void onLiveActivityReceived(LiveActivityView.LiveActivityBean bean) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().updateActivityView(bean);
    }
  }

  @Override
  public void onLiveNotify(LiveNotify liveNotify) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().onLiveNotify(liveNotify);
    }
  }

  @Override
  public void onUsersUpdated(int targetId, int action, List<String> userType) {
    // action 2：禁言，3：取消禁言，4：禁止直播
    if (targetId != 0 && MySelfInfo.getInstance().getId().equals(String.valueOf(targetId))) {
      // The tag list is replaced even for actions that the switch does not handle.
      LiveRoomState.userTags = userType;
      switch (action) {
        case 0:
          LiveRoomState.role = 3;
          break;
        case 1:
          LiveRoomState.role = 2;
          break;
        // 禁言
        case 2:
          LiveRoomState.isMute = true;
          break;
        // 取消禁言
        case 3:
          LiveRoomState.isMute = false;
          break;
        case 4:
          // A ban on live streaming ends the session in the same way as the other teardown paths
          // for a host or a viewer.
          if (isHost) {
            LiveRoomState.connectType = 0;
            getChatController().sendAction(10002, null, null);
            renderFragment.releaseResources();
            stopHeartbeat();
            endLiveOnServer();
            relaunchLive();
          } else {
            LiveRoomState.connectType = 0;
            renderFragment.releaseResources();
            getChatController().sendAction(10002, null, null);
            finish();
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onRoomReady() {
    // Once the room is ready, the business fragment reloads its gift data.
    if (getBusinessFragment() != null) {
      getBusinessFragment().reloadGiftInfos();
    }
  }

  @Override
  public void onFreeGiftTipReceived(FreeGiftTipMsg tipMsg) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().onFreeGiftTip(tipMsg);
    }
  }

  @Override
  public void onCommunicateReceived(CommunicateMsg msg) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().showCommunicateMsg(msg);
    }
  }

  @Override
  public void onColorBarrageReceived(ColorBarrageIM colorBarrageIM) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().onColorBarrageIm(colorBarrageIM);
    }
  }

  @Override
  public void onLiveAnimalReceived(Live.LiveAnimal liveAnimal) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().playAnimal(liveAnimal);
    }
  }

  @Override
  public void onBeatAnimalReceived(BeatAnimalBag beatAnimalBag) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().showBeatAnimalBag(beatAnimalBag);
    }
  }

  @Override
  public void onUserListDetailChanged(List<String> ids, String nickName, String publisher, String role, String nickNamePk, String role1) {
    if (getBusinessFragment() != null) {
      getBusinessFragment().onRoomChatMessage(ids,nickName,publisher,role,nickNamePk,role1);
    }

  }

  @Override
  public void onNetworkChanged(String netName) {
    // Only the exact name "mobile" shows the dialog. Every other network name is ignored, and a
    // null name would throw.
    if (netName.equals("mobile")) {
      showNotWifiDialog();
    }
  }

  @Override
  public void onResult(Object... objects) {
    // Called back by LiveFollowDialog after a follow action. The arguments are ignored.
    refreshFollowState();
  }

  @Override
  public void onChatMessageReceived(String id, String content, String nickName, QNSystemMsgBean roomMsgBean,
                                    String fromImg, String role) {
    if (EmptyCheckUtil.hasText(LiveRoomState.watchedCount)) {
      LiveRoomState.watchedCount =
              String.valueOf( Integer.valueOf(LiveRoomState.watchedCount) + 1);
    }
    QNRTCViewBusinessFragment businessFragment = getBusinessFragment();
    if (businessFragment != null) businessFragment.showRoomSystemMsg(id,content,nickName,roomMsgBean,fromImg,role);
  }

  @Override
  public void onNoticeReceived(String userId, String content) {
    // 观众端收到主播的通知时结束观看
    if (!LiveRoomState.isHost && userId.equals(LiveRoomState.hostId)) {
      LiveRoomState.connectType = 0;
      renderFragment.releaseResources();
      getChatController().sendAction(10002, null, null);
      QNRTCLiveFinishActivity.start(this);
      finish();
      // This flag is set after finish() is called, so it marks the instance as closed by the
      // host's notice.
      hostLeft = true;
    } else {
      if (getBusinessFragment() != null) {
        getBusinessFragment().onUserLeave(userId, content);
      }
    }
  }

  @Override
  public void onInviteReceived(String userId, String content, String roomId) {
    // Invites are shown only when they come from the room's host.
    if (userId.equals(LiveRoomState.hostId)) {
      if (getBusinessFragment() != null) {
        getBusinessFragment().addSystemMessage(roomId);
      }
    }
  }

  @Override
  public void onUserMuteChanged(boolean isMute,User user) {
    QNRTCViewBusinessFragment businessFragment = getBusinessFragment();
    if (businessFragment != null) businessFragment.addApplyUser(isMute,user);
  }

  @Override
  public void onUserOnlineChanged(boolean isOnline, User user) {
    QNRTCViewBusinessFragment businessFragment = getBusinessFragment();
    if (businessFragment != null) {
      businessFragment.removeMaiUser(isOnline, user);
    }
  }

  @Override
  public void onHostStateChanged(boolean isInit) {
    if (renderFragment != null) {
      // Ends the link through the render fragment, choosing the init variant when isInit is true,
      // then puts the business fragment's controls back into the off state.
      if (isInit) {
          renderFragment.stopLinkInit();
      } else {
          renderFragment.stopLink();
      }
    }
    QNRTCViewBusinessFragment businessFragment = getBusinessFragment();
    if (businessFragment != null) {
      businessFragment.setWheatOff();
    }
  }

  @Override
  public void onVideoStateChanged(boolean isVideo) {
    if (renderFragment != null) {
      // Starts a video or audio link according to isVideo, and then tells the business fragment
      // which kind is active.
      if (isVideo) {
          renderFragment.startVideoLink();
      } else {
          renderFragment.startAudioLink();
      }
    }
    QNRTCViewBusinessFragment businessFragment = getBusinessFragment();
    if (businessFragment != null) {
      businessFragment.setWheatOn(isVideo);
    }
  }

  @Override
  public void onPublishStateChanged(boolean isPublish, final boolean isVideo) {
    // Creates a new confirm dialog on each call. Accepting replies to the host with 12065 (video)
    // or 12067 (audio) and starts that link locally; declining replies with 12066 or 12064.
    inviteDialog = new MessageDialog(this);
    inviteDialog.setContentText(MyApplication.getResString(isVideo ? R.string.host_invite_video :
            R.string.host_invite_audio));
    inviteDialog.setCancelable(false);
    inviteDialog.show();
    inviteDialog.setListener(new MessageDialog.ButtonCallback() {
              @Override
              public void onPositive() {
                if (isVideo) {
                  chatController.sendAction(12065, LiveRoomState.hostId, null);
                  renderFragment.startVideoLink();
                } else {
                  chatController.sendAction(12067, LiveRoomState.hostId, null);
                  renderFragment.startAudioLink();
                }
              }
              @Override
              public void onNegative() {
                if (isVideo) {
                  chatController.sendAction(12066, LiveRoomState.hostId, null);
                } else {
                  chatController.sendAction(12064, LiveRoomState.hostId, null);
                }
              }
            });
  }

  @Override
  public void onRoomClosed() {
    if (inviteDialog != null && inviteDialog.isShowing()) {
      inviteDialog.dismiss();
    }
  }

  @Override
  public void onMaiRefused(String userId, boolean isHost, String content, String roomId) {
    QNRTCViewBusinessFragment businessFragment = getBusinessFragment();
    if (businessFragment != null) {
      businessFragment.onMaiRefused(userId, isHost, content, roomId);
    }
  }

  @Override
  public void onUserListChanged(List<String> ids, String nickName, String publisher, String role, String nickNamePk) {
    QNRTCViewBusinessFragment businessFragment = getBusinessFragment();
    if (businessFragment != null) businessFragment.addChatMessage(ids,nickName,publisher,role,nickNamePk,null);
  }



  /**
   * Returns null when viewFragment is null, and every callback checks the result before using it.
   */
  public QNRTCViewBusinessFragment getBusinessFragment() {
    if (viewFragment != null) {
        return viewFragment.getBusinessFragment();
    }
    return null;
  }

  public QNRTCRenderFragment getRenderFragment() {
    return renderFragment;
  }

  public ChatRoomController getChatController() {
    return chatController;
  }

  /**
   * The server end call runs on a new thread, and its result is not observed. It reads
   * LiveRoomState.roomId when the thread runs.
   */
  private void endLiveOnServer() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        LiveApi.endLive(LiveRoomState.roomId);
      }
    }).start();
  }

  public void refreshFollowState() {
    // Updates the follow UI in the business fragment after a follow action.
    getBusinessFragment().updateFollowState();
  }
}
