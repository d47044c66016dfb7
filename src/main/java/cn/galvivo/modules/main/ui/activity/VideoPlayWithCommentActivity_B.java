/*
 * Shows one video in a player that sits as the header row of a scrolling comment list, with
 * comment, share, like and gift controls below it and a more-menu for actions on the video.
 * onCreate reads the launch extras, asks SlideActionPresenter for the video and builds the list;
 * onSlideLoaded stores the result in the shared `slide` field and fills the views, and most click
 * paths do nothing while `slide` is still null. The presenter answers through the ActionCallback
 * methods (like, follow, delete, publish, zip download), and the player and header report through
 * their listener interfaces. Time spent on the page and time spent actually playing are summed and
 * sent as play feedback when all three trace ids are present. EventBus events replay actions the
 * user started before logging in and update gifts or expiry.
 */
package cn.galvivo.modules.main.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Selection;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.DmRequestBody;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.VideoSession;
import cn.galvivo.bean.eventbus.BuyVipSuccessEvent;
import cn.galvivo.bean.eventbus.DeleteVideoEvent;
import cn.galvivo.bean.eventbus.LoginSuccessNextAction;
import cn.galvivo.bean.eventbus.VideoSendGiftEvent;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;
import cn.galvivo.modules.main.ui.views.ColorvPlayView;
import cn.galvivo.modules.main.ui.views.PlayFinishShareView;
import cn.galvivo.modules.main.ui.views.PlayHeaderView_B;
import cn.galvivo.modules.main.ui.views.TextAndEmojiInputView;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.modules.topic.TopicRnBridge;
import cn.galvivo.modules.topic.adapter.NewStyleCommentAdapter;
import cn.galvivo.modules.topic.bean.TopicBaseBean;
import cn.galvivo.modules.topic.view.TopicHeaderView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.ui.activity.MyFileManagerActivity;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.activity.VideoNoteActivity;
import cn.galvivo.ui.activity.hanlder.SlideActionHandler;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.presenter.MakeAsNetworkChecker;
import cn.galvivo.ui.presenter.SlideActionPresenter;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.TopBar;
import cn.galvivo.ui.view.listener.TextListener;
import cn.galvivo.ui.view.likebutton.LikeTextButton;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.NetworkUtils;
import cn.galvivo.util.SDCardUtil;
import cn.galvivo.util.StatUtils;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.ZipUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;
import cn.galvivo.util.receiver.NetworkBroadcast;

import com.baidu.mobstat.StatService;
import com.blankj.utilcode.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class VideoPlayWithCommentActivity_B extends BaseActivity implements View.OnClickListener, ColorvPlayView.PlayStateListener, PlayFinishShareView.PlayFinishShareCallback, PlayHeaderView_B.PlayHeaderListener, TextAndEmojiInputView.CommentSubmitCallback, NewStyleCommentAdapter.Listener, TopicHeaderView.TopicHeadListener, SlideActionPresenter.ActionCallback, TextListener, NetworkBroadcast.NetworkListener {
    private TopicHeaderView topicHeaderView;
    private MyLinearLayoutManager layoutManager;
    private NewStyleCommentAdapter commentAdapter;
    private Button topBarRightButton;
    private TextAndEmojiInputView inputView;
    /**
     * Result of the previous scroll check; the scroll listener only acts when isHeaderScrolledOff
     * differs from it.
     */
    private boolean wasHeaderScrolledOff;
    private boolean isHeaderScrolledOff;
    private View commentView;
    private PlayHeaderView_B headerView;
    private View giftBox;
    private VideoSendGiftDialog sendGiftDialog;
    private SlideActionHandler videoActionHandler;
    private LinearLayout forwardBox;
    private LinearLayout likeBox;
    /**
     * True only while playback is paused because the listener scrolled the header away, so
     * scrolling back resumes only pauses the listener made itself.
     */
    private boolean autoPaused = false;
    private RelativeLayout landPlayBox;
    private TextView forwardText;
    private LikeTextButton likeButton;
    private Dialog progressDialog;
    private SlideActionPresenter presenter;
    private MakeAsNetworkChecker makeAsDialog;
    private Slide slide;
    private RecyclerView commentListView;
    private TopBar topBar;
    /**
     * Name typed in the photo export dialog, kept across reopenings of the dialog; it falls back
     * to the video name when blank.
     */
    private String exportName;
    private EditText nameEdit;
    private TextView mp4Text;
    /**
     * Carries the slide chosen in the more-menu to videoActionHandler.handleResult in
     * onActivityResult.
     */
    private VideoSession videoSession;
    private PlayFinishShareView finishShareView;
    private Context context;

    private Integer videoId;
    private String place;
    /**
     * The three trace ids are forwarded to fetch, share, like and favorite calls; reportPlayStatus
     * only sends anything when all three are non-blank.
     */
    private String dmTraceId;
    private String dmSceneId;
    private String dmItemId;
    /**
     * When true, updateSlideViews opens the comment input as soon as the video has loaded.
     */
    private boolean showKeyboard;

    /**
     * Makes play_start go out once per activity instance, on the first onPlay.
     */
    private boolean firstPlay = true;
    /**
     * Milliseconds the page was resumed, summed over onResume/onPause pairs and cleared after each
     * play_end report.
     */
    private long playDuration;
    /**
     * Milliseconds between onPlayerRefresh and onPlayPause, summed the same way and cleared with
     * playDuration.
     */
    private long watchDuration;
    /**
     * Start of the open resumed interval; 0 means no interval is open.
     */
    private long resumeMillis;
    /**
     * Start of the open watch interval; 0 means none is open, so closing twice adds nothing.
     */
    private long watchStartMillis;
    /**
     * The class name, sent with login requests and compared against
     * LoginSuccessNextAction.lastPage to replay the tapped control.
     */
    private String pageName;

    /**
     * Copies the builder into extras under the keys onCreate reads back. A non-zero requestCode
     * starts for a result, which needs the builder's context to be an Activity (the cast throws
     * ClassCastException otherwise); zero hands the intent to PushHelper along with pushFlag.
     */
    public static void start(LaunchBuilder b) {
        Intent intent = new Intent(b.context, VideoPlayWithCommentActivity_B.class);
        intent.putExtra("id", b.videoId);
        intent.putExtra("place", b.place);
        intent.putExtra("dm_trace_id", b.dmTraceId);
        intent.putExtra("dm_scene_id", b.dmSceneId);
        intent.putExtra("dm_item_id", b.dmItemId);
        intent.putExtra("showKeyBoard", b.showKeyboard);
        if (b.requestCode != 0) {
            ((Activity) b.context).startActivityForResult(intent, b.requestCode);
        } else {
            PushHelper.startActivity(b.context, intent, b.pushFlag);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        EventBus.getDefault().register(this);
        // A missing id reads as 0, and that 0 is still passed to fetchSlide and to the comment
        // adapter.
        videoId = getIntent().getIntExtra("id", 0);
        place = getIntent().getStringExtra("place");
        dmTraceId = getIntent().getStringExtra("dm_trace_id");
        dmSceneId = getIntent().getStringExtra("dm_scene_id");
        dmItemId = getIntent().getStringExtra("dm_item_id");
        showKeyboard = getIntent().getBooleanExtra("showKeyBoard", false);
        // Network changes reach onNetworkChanged, which forwards them to the player.
        networkReceiver.setListener(this);

        presenter = new SlideActionPresenter(this);
        presenter.fetchSlide(videoId, dmTraceId, dmSceneId, dmItemId);

        setContentView(R.layout.activity_video_play_with_comment_b);

        StatUtils.recordEvent(20333);

        videoSession = new VideoSession();

        topBarRightButton = (Button)findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        // Hidden until updateSlideViews shows it once the video has loaded.
        topBarRightButton.setVisibility(View.INVISIBLE);
        topBarRightButton.setOnClickListener(this);

        topicHeaderView = (TopicHeaderView) findViewById(R.id.topic_head_view);
        topicHeaderView.setTopicHeadListener(this);

        topBar = (TopBar) findViewById(com.moxin.caipai.R.id.top_bar);
        findViewById(R.id.topBarLeftBtn).setOnClickListener(this);

        landPlayBox = (RelativeLayout)findViewById(R.id.land_play_box);
        landPlayBox.setOnClickListener(this);

        commentListView = (RecyclerView) findViewById(R.id.video_play_list_view);
        layoutManager = new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        commentListView.setLayoutManager(layoutManager);
        // The adapter loads comments for videoId; the header view becomes its first row, and the
        // scroll listener and scrollToPosition(0) treat position 0 as that header.
        commentAdapter = new NewStyleCommentAdapter(VideoPlayWithCommentActivity_B.this, videoId);
        commentAdapter.setListener(this);
        headerView = new PlayHeaderView_B(context);
        headerView.playView.setColorvPlayViewStateListener(this);
        headerView.setListener(this);
        commentAdapter.setHeaderView(headerView, commentListView);
        commentListView.setAdapter(commentAdapter);
        // Pauses playback while the player header is scrolled out of view and resumes it when it comes back
        commentListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A first visible position above 0 means the header row is entirely out of view;
                // while any part of it shows, position 0 is first.
                if (layoutManager.findFirstVisibleItemPosition() > 0) {
                    isHeaderScrolledOff = true;
                } else {
                    isHeaderScrolledOff = false;
                }
                // Only transitions are handled, so repeated scroll events in the same state cost
                // nothing.
                if (wasHeaderScrolledOff == isHeaderScrolledOff) return;
                wasHeaderScrolledOff = isHeaderScrolledOff;
                if (wasHeaderScrolledOff) {
                    // Pauses only inline playback that is really running and not already
                    // auto-paused; fullscreen, unprepared or finished playback is left alone.
                    if (!autoPaused && !headerView.playView.isFullScreen && headerView.playView.isPrepared && !headerView.playView.isCompleted && headerView.playView.isPlaying()) {
                        autoPaused = true;
                        DebugLog.debugTagged("ijkVideoView", "暂停播放");
                        headerView.playView.pausePlayer();
                    }
                } else {
                    if (autoPaused) {
                        autoPaused = false;
                        DebugLog.debugTagged("ijkVideoView", "恢复播放");
                        headerView.playView.startPlayer();
                    } else {
                        headerView.playView.coverImage.setVisibility(View.VISIBLE);
                        headerView.playView.onPlayStop();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });

        giftBox = findViewById(R.id.giving_gift_box);
        giftBox.setOnClickListener(this);

        likeButton = (LikeTextButton) findViewById(R.id.ltb_like);
        commentView = findViewById(R.id.comment);
        forwardText = (TextView) findViewById(R.id.forward);
        commentView.setOnClickListener(this);

        forwardBox = (LinearLayout) findViewById(R.id.forward_box);
        forwardBox.setOnClickListener(this);

        likeBox = (LinearLayout) findViewById(R.id.like_box);
        likeBox.setOnClickListener(this);

        inputView = (TextAndEmojiInputView) findViewById(R.id.input_view);
        inputView.setTextAndEmojiInputCallback(this);

        videoActionHandler = new SlideActionHandler(this);

        // Requests the comments in "desc" order.
        commentAdapter.loadComments(false, "desc");

        pageName = getClass().getName();
    }

    @Override
    protected JSONObject getResumeStatData() {
        // The id is put as a string, so 0 from a missing extra becomes "0".
        JSONObject jo = new JSONObject();
        try {
            jo.put("video_id", "" + videoId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    protected void onResume() {
        super.onResume();
        headerView.playView.resumePlayback();
        // Opens the resumed interval that onPause closes into playDuration.
        resumeMillis = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs only when an interval is open. Example: resumed at 10,000 ms and paused at 40,000
        // ms adds 30,000 ms, then the watch interval is closed and play_end sends "30.0" seconds;
        // when a trace id is blank nothing is sent and the totals keep growing.
        if (resumeMillis > 0) {
            playDuration += System.currentTimeMillis() - resumeMillis;
            resumeMillis = 0;
            onPlayPause();
            reportPlayStatus(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (headerView.playView.isFullScreen) {
            headerView.playView.toggleFullScreen();
        } else if (headerView.playView.isCompact) {
            headerView.playView.toggleCompact();
        } else {
            reportPlayAction(0);
            super.onBackPressed();
        }
    }

    /**
     * Sends status 128 with an action code: callers pass 0 when leaving, 1 after a like change and
     * 4 for make-as. play_time is added only for action 0 and only when the player's max time is
     * non-zero.
     */
    private void reportPlayAction(int action) {
        JSONObject object = new JSONObject();
        try {
            if (action == 0) {
                if (headerView != null && headerView.playView != null && headerView.playView.getMaxTime() != 0) {
                    object.put("play_time", headerView.playView.getMaxTime());
                }
            }
            object.put("action", action);
            object.put("video_id", videoId);
            Analytics.reportStatus(128, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a non-null slide. Counts of 0 or below show a label instead of a number, the gift
     * button is hidden on the user's own video, and a Video with a topic swaps the top bar for the
     * topic header; other Slide types leave both as they were.
     */
    private void updateSlideViews() {
        headerView.setSlide(slide);
        updateShareVisibility();
        likeButton.setSelect(slide.getLiked());
        if (slide.getLikeCount() > 0) {
            likeButton.setText(TextFormatUtil.formatCount(slide.getLikeCount()));
        } else {
            likeButton.setText("点赞");
        }
        if (slide.getShareCount() > 0) {
            forwardText.setText(TextFormatUtil.formatCount(slide.getShareCount()));
        } else {
            forwardText.setText("分享");
        }
        topBarRightButton.setVisibility(View.VISIBLE);
        if (isOwnVideo()) giftBox.setVisibility(View.GONE);
        if (showKeyboard) {
            // Clearing the reply target makes the input post a comment on the video rather than a
            // reply.
            commentAdapter.replyToCommentId = null;
            showCommentInput();
        }

        if (slide instanceof Video) {
            TopicBaseBean topicBaseBean = ((Video) slide).getTopicBaseBean();
            if (topicBaseBean != null) {
                topicHeaderView.setVisibility(View.VISIBLE);
                topBar.setVisibility(View.GONE);
                topicHeaderView.bindTopic(topicBaseBean);
            } else {
                topicHeaderView.setVisibility(View.GONE);
                topBar.setVisibility(View.VISIBLE);
            }
        }
        
        commentAdapter.setAuthorId(slide.getUserId());
    }

    /**
     * The share count is hidden for the user's own unpublished video and shown otherwise;
     * onPublishChanged calls this again after the privacy toggle.
     */
    private void updateShareVisibility() {
        headerView.refreshPrivacy();
        if (isOwnVideo() && !slide.getPublished()) {
            forwardText.setVisibility(View.GONE);
        } else {
            forwardText.setVisibility(View.VISIBLE);
        }
    }

    private void showCommentInput() {
        // Called without an action name, so it is not replayed after login the way the named calls
        // in onClick are.
        if (presenter.requireLogin()) {
            inputView.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment:
                if (presenter.requireLogin("comment")) {
                    // Skips opening the input when it is already visible.
                    if (slide != null && inputView.getVisibility() != View.VISIBLE) {
                        commentAdapter.replyToCommentId = null;
                        showCommentInput();
                    }
                }
                break;
            case R.id.forward_box:
                if (presenter.requireLogin("share")) {
                    if (slide != null) {
                        // Sharing is blocked with a purchase prompt when the user's own video has
                        // expired.
                        if (!blockIfExpired(MyApplication.getResString(R.string.share_again))) {
                            StatService.onEvent(context, "play_page", "forward");
                            new NewShareActivity.ShareParams(context, "" + videoId, "video").setDmTrace(dmTraceId, dmSceneId, dmItemId).share();
                        }
                    }
                }
                break;
            case R.id.like_box:
                onLike();
                break;
            case R.id.giving_gift_box:
                if (slide != null && presenter.requireLogin("sendgift")) {
                    // The gift dialog is created once and reused, retargeted to this video before
                    // each show.
                    if (sendGiftDialog == null) {
                        sendGiftDialog = new VideoSendGiftDialog(context);
                    }
                    sendGiftDialog.setSlide(slide);
                    sendGiftDialog.setSendToSlide(true);
                    sendGiftDialog.setTarget("type_video", videoId.intValue());
                    sendGiftDialog.show();
                }
                break;
            case R.id.topBarLeftBtn:
                reportPlayAction(0);
                finish();
                break;
            case com.moxin.caipai.R.id.topBarRightBtn:
                showMoreMenu();
                break;
        }
    }

    /**
     * Only the user's own expired video is blocked. The dialog text comes from a resource with
     * {text} replaced by the action; the positive button opens the VIP center, and a later
     * BuyVipSuccessEvent clears the expiry. Returns true when the caller must stop.
     */
    private boolean blockIfExpired(String action) {
        if (isOwnVideo() && slide.getExpired()) {
            LogController.logError(LogModule.MAIN, "视频过期，弹出购买框");
            MessageDialog d = new MessageDialog(this);
            d.setContentText(MyApplication.getResString(R.string.video_expired).replace("{text}", action));
            d.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    VipCenterActivity.start(context, place);
                }

                @Override
                public void onNegative() {

                }
            });
            d.show();
            return true;
        }
        return false;
    }

    /**
     * Reports make-as twice: action 4 on status 128 and the server id on status 114.
     */
    public void reportMakeAs() {
        reportPlayAction(4);
        JSONObject jo = new JSONObject();
        try {
            jo.put("video_id", slide.getIdInServer());
            Analytics.reportStatus(114, jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A null user id counts as not own; slide must be non-null.
     */
    public boolean isOwnVideo() {
        return slide.getUserId() != null && slide.getUserId().equals(ServerApi.getCurrentUserId());
    }

    /**
     * Own videos get the privacy toggle (only when could_set_privacy), interaction data, export,
     * photo export (only when a zip url exists) and delete; other videos get favorite or
     * unfavorite plus report. A cancel entry is always appended last.
     */
    public void showMoreMenu() {
        if (slide == null) {
            return;
        }
        // Stored so videoActionHandler.handleResult can find the slide when a started activity
        // returns.
        videoSession.settingVideo = slide;
        List<PopStringItem> popItems = new ArrayList<>();
        if (isOwnVideo()) {
            if (slide.could_set_privacy) {
                popItems.add(new PopStringItem("set_privacy", slide.getPublished() ? "设为私密" : "设为公开"));
            }
            popItems.add(new PopStringItem("communicate_data", "互动数据"));
            popItems.add(new PopStringItem("export", MyApplication.getResString(R.string.save_photo_album)));
            if (EmptyCheckUtil.hasText(slide.photo_zip_url)) {
                popItems.add(new PopStringItem("photos", MyApplication.getResString(R.string.out_put_photo)));
            }
            popItems.add(new PopStringItem("delete", MyApplication.getResString(R.string.comple_delete)));
        } else {
            if (slide.getFaved()) {
                popItems.add(new PopStringItem("unfav", MyApplication.getResString(R.string.cancel_collection)));
            } else {
                popItems.add(new PopStringItem("fav", MyApplication.getResString(R.string.collection)));
            }
            if (!slide.getUserId().equals(ServerApi.getCurrentUserId())) {
                popItems.add(new PopStringItem("report", MyApplication.getResString(R.string.report)));
            }
        }
        if (EmptyCheckUtil.isEmptyCollection(popItems)) {
            return;
        }
        popItems.add(new PopStringItem("cancel", "取消"));
        BottomPopDialog dialog = new BottomPopDialog(context);
        dialog.setItems(popItems);
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "set_privacy":
                        // The confirm dialog appears only when the slide carries privacy text;
                        // without it the item does nothing.
                        if (EmptyCheckUtil.hasText(slide.set_privacy_text)) {
                            MessageDialog d = new MessageDialog(context);
                            d.setContentText(slide.set_privacy_text);
                            d.setGravity(Gravity.LEFT);
                            d.setLeftText("取消");
                            d.setRightText("确定");
                            d.setListener(new MessageDialog.ButtonCallback() {
                                @Override
                                public void onPositive() {
                                    presenter.togglePublished(slide);
                                }

                                @Override
                                public void onNegative() {

                                }
                            });
                            d.show();
                        }
                        break;
                    case "report":
                        VideoReportActivity.start(context, slide.getIdInServer().intValue());
                        break;

                    case "fav":
                    case "unfav":
                        // Both ids share one call; the category passed is the place set on the
                        // slide in onSlideLoaded.
                        videoActionHandler.favoriteSlide(slide, slide.getCatId(), dmTraceId, dmSceneId, dmItemId);
                        break;
                    case "communicate_data":
                        Intent intent = new Intent(context, VideoNoteActivity.class);
                        intent.putExtra("video", slide);
                        context.startActivity(intent);
                        break;
                    case "downloadmaterial":
                        videoActionHandler.openVideoMaterial((Video) slide);
                        break;
                    case "video_music":
                        presenter.downloadVideoConfig((Video) slide);
                        break;
                    case "download_music":
                        presenter.downloadAudios(slide.getIdInServer());
                        break;
                    case "export":// 导出
                        if (!blockIfExpired(MyApplication.getResString(R.string.save_photo_album))) {
                            videoActionHandler.exportVideo(slide, false);
                        }
                        break;
                    case "photos": {
                        // With a saved zip folder the export dialog opens directly; otherwise a
                        // folder picker opens at external storage /Movies with request 1616, and
                        // onActivityResult saves the chosen folder and then opens the dialog.
                        if (EmptyCheckUtil.hasText(MyPreference.INSTANCE.getZipPhotodPath())) {
                            showExportDialog(slide);
                        } else {
                            Intent folderPickerIntent = new Intent(context, MyFileManagerActivity.class);
                            folderPickerIntent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies");
                            startActivityForResult(folderPickerIntent, 1616);
                        }
                        break;
                    }
                    case "delete": {
                        // The progress dialog is dismissed in onReportResult; the null mode is the
                        // first try, and a forced retry there passes "force".
                        progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.deleteing));
                        presenter.reportSlide(slide, null);
                        TopicRnBridge.getInstance().reload();
                        break;
                    }
                    case "make_as":
                        if (makeAsDialog == null) {
                            makeAsDialog = new MakeAsNetworkChecker(VideoPlayWithCommentActivity_B.this, context);
                        }
                        // Reported right away only when checkNetwork returns false.
                        if (!makeAsDialog.checkNetwork()) {
                            reportMakeAs();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback is paused for the host whenever the page stops.
        headerView.playView.pauseForHost();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final BuyVipSuccessEvent event) {
        if (slide != null) {
            slide.setExpired(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final VideoSendGiftEvent event) {
        // Adds the sent gift to the header's display.
        if (headerView != null) {
            headerView.addGift(event.videoGiftItem, event.num);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginSuccessNextAction event) {
        // Replays the control the user tapped before logging in, but only for events aimed at this
        // page class. Each action name matches the one given to requireLogin or presenter.toggleLike for
        // that control.
        if (event.lastPage.equals(pageName)) {
            if ("sendgift".equals(event.action)) {
                giftBox.performClick();
            } else if ("dolike".equals(event.action)) {
                likeBox.performClick();
            } else if ("share".equals(event.action)) {
                forwardBox.performClick();
            } else if ("comment".equals(event.action)) {
                commentView.performClick();
            } else if ("sharequan".equals(event.action)) {
                headerView.shareQuanBox.performClick();
            } else if ("sharefri".equals(event.action)) {
                headerView.shareWxBox.performClick();
            } else if ("reply_comment".equals(event.action)) {
                showCommentInput();
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        headerView.playView.releasePlayer();
        presenter.detachCallback();
        if (makeAsDialog != null) {
            makeAsDialog.release();
        }
        inputView.unregisterEventBus();
        super.onDestroy();
    }

    // Sends play start/end feedback for recommended videos; only when all tracking ids are present
    private void reportPlayStatus(boolean start) {
        if (EmptyCheckUtil.isBlankText(dmTraceId) || EmptyCheckUtil.isBlankText(dmSceneId) || EmptyCheckUtil.isBlankText(dmItemId)) {
            return;
        }
        DmRequestBody body = new DmRequestBody();
        body.scene_id = dmSceneId;
        body.trace_id = dmTraceId;
        body.item_id = new ArrayList<>();
        body.item_id.add(dmItemId);
        // play_end carries both totals in seconds and resets every counter. Example: playDuration
        // 45,500 ms and watchDuration 30,250 ms send etime "45.5" and watch "30.25".
        if (!start) {
            body.extend.etime = Double.toString((double) playDuration / 1000);
            body.extend.watch = Double.toString((double) watchDuration / 1000);
            playDuration = 0L;
            watchDuration = 0L;
            watchStartMillis = 0L;
        }
        // The event name picks start or end; the response is not inspected, and a failed call is
        // just cancelled.
        RetrofitManager.getInstance().getApi().reportDm(start ? "play_start" : "play_end", body).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                response.body();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful folder pick for photo export is handled here; a cancelled 1616 and
        // every other request go to super and then to the action handler with videoSession.
        if (1616 == requestCode && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    MyPreference.INSTANCE.setZipPhotosPath(extras.getString("file"));
                    showExportDialog(slide);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            videoActionHandler.handleResult(requestCode, resultCode, data, videoSession);
        }
    }

    /**
     * The slide parameter shadows the field. The path label replaces the SD card root with a
     * readable name, and the name field starts fully selected so typing replaces it.
     */
    private void showExportDialog(final Slide slide) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View dialogView = mInflater.inflate(R.layout.export_dialog, (ViewGroup) findViewById(R.id.export_dialog));
        TextView exportPath = (TextView) dialogView.findViewById(R.id.export_path);
        nameEdit = (EditText) dialogView.findViewById(R.id.export_name);
        mp4Text = (TextView) dialogView.findViewById(R.id.mp4);
        mp4Text.setVisibility(View.GONE);

        if (EmptyCheckUtil.isBlankText(exportName)) {
            exportName = slide.getName();
        }
        nameEdit.setText(exportName);
        Selection.selectAll(nameEdit.getText());
        exportPath.setText(MyPreference.INSTANCE.getZipPhotodPath().replace(SDCardUtil.INS.getSDPath(), MyApplication.getResString(R.string.sd_card)) + "/");
        new AlertDialog.Builder(context).setTitle(MyApplication.getResString(R.string.download_zip_photo)).setView(dialogView).setPositiveButton(MyApplication
                .getResString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exportName = nameEdit.getText().toString();
                if (EmptyCheckUtil.hasText(exportName)) {
                    // Example: saved folder /sdcard/Movies and name trip give
                    // /sdcard/Movies/trip/, created when missing; the zip is downloaded there and
                    // the progress dialog is dismissed in onDownloadResult.
                    String zipPath = MyPreference.INSTANCE.getZipPhotodPath() + "/" + exportName + "/";
                    File file = new File(zipPath);
                    if (!file.exists() && !file.isDirectory()) {
                        file.mkdirs();
                    }
                    progressDialog = AppUtil.showProgressDialog(VideoPlayWithCommentActivity_B.this, getString(R.string.download_photo));
                    presenter.downloadZip(slide.photo_zip_url, zipPath);
                    dialog.dismiss();
                } else {
                    // An empty name only shows a toast and starts no download.
                    ToastUtil.showToast(context, MyApplication.getResString(R.string.w_n));
                }
            }
        }).setNegativeButton(MyApplication.getResString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNeutralButton(MyApplication.getResString(R.string.s_p), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed name is kept in exportName so the dialog shows it again after the
                // folder is picked.
                exportName = nameEdit.getText().toString();
                dialog.dismiss();

                Intent folderPickerIntent = new Intent(context, MyFileManagerActivity.class);
                String savePath = MyPreference.INSTANCE.getZipPhotodPath();
                // Falls back to /Movies on external storage when no folder has been saved yet.
                savePath = EmptyCheckUtil.isBlankText(savePath) ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies" : savePath;
                folderPickerIntent.putExtra("path", savePath);
                startActivityForResult(folderPickerIntent, 1616);
            }
        }).show();
    }

    @Override
    public void onNotLoggedIn() {
        RegisterAndLoginActivity.start(this, true, false);
    }

    @Override
    public void showLoginMessage(String action) {
        RegisterAndLoginActivity.start(this, true, false, null, pageName, action);
    }

    @Override
    public void onSlideLoaded(Slide slide) {
        DebugLog.debugTagged("ijkVideoView", "加载到Slide");
        // A slide carrying an error message closes the page without showing anything.
        if (EmptyCheckUtil.hasText(slide.error_msg)) {
            finish();
            return;
        }
        this.slide = slide;
        // The launch place becomes the slide's category, later passed to favoriteSlide.
        slide.setCatId(place);
        updateSlideViews();
        // Scrolls back to the header so the player is in view once the video is shown.
        layoutManager.scrollToPosition(0);

        JSONObject jo = new JSONObject();
        try {
            jo.put("video_id", "" + videoId);
            jo.put("author_id", slide.getUserId());
            jo.put("r", slide.getFollowState());
            Analytics.setPageExtra(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The play event is counted only for other users' videos.
        if (!slide.getUserId().equals(ServerApi.getCurrentUserId())) {
            StatService.onEvent(context, "video_play", "");
        }
    }

    @Override
    public void onCancel(String action) {
    }

    @Override
    public void onLikeChanged(boolean like) {
        if (like) {
            StatService.onEvent(context, "play_page", "like");
            slide.setLiked(true);
            slide.setLikeCount(slide.getLikeCount() + 1);
            headerView.playLottie();
        } else {
            slide.setLiked(false);
            slide.setLikeCount(slide.getLikeCount() - 1);
        }
        likeButton.setSelect(like);
        if (slide.getLikeCount() > 0) {
            likeButton.setText(TextFormatUtil.formatCount(slide.getLikeCount()));
        } else {
            likeButton.setText("点赞");
        }
        headerView.refreshLike();
        reportPlayAction(1);
    }

    @Override
    public void onReportResult(boolean success, String message) {
        AppUtil.safeDismiss(progressDialog);
        if (success) {
            setResult(RESULT_OK);
            EventBus.getDefault().post(new DeleteVideoEvent(""));
            finish();
        } else {
            if (EmptyCheckUtil.hasText(message)) {
                MessageDialog dialog = new MessageDialog(VideoPlayWithCommentActivity_B.this);
                dialog.setContentText(message);
                dialog.setLeftText("取消");
                dialog.setRightText("确定");
                dialog.setListener(new MessageDialog.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        progressDialog = AppUtil.showProgressDialog(context, MyApplication.getResString(R.string.deleteing));
                        presenter.reportSlide(slide, "force");
                    }

                    @Override
                    public void onNegative() {
                    }
                });
                dialog.show();
            } else {
                ToastUtil.showToast(VideoPlayWithCommentActivity_B.this, MyApplication.getResString(R.string.delete_fail));
            }
        }
    }

    @Override
    public void onFollowChanged() {
        headerView.refreshFollow();
    }

    @Override
    public void onAudioDownloaded(boolean result) {
        if (result) {
            ToastUtil.showToast(this, MyApplication.getResString(R.string.download_music_success));
        } else {
            ToastUtil.showToast(this, MyApplication.getResString(R.string.download_music_failed));
        }
    }

    @Override
    public void onPublishChanged(boolean result) {
        if (result) {
            updateShareVisibility();
        } else {
            ToastUtil.showToast(this, MyApplication.getResString(R.string.submit_fail));
        }
    }

    /**
     * Creates the finish view once and hides it every time the panel opens; onFinishShown makes it
     * visible.
     */
    private void ensureFinishShareView() {
        if (finishShareView == null) {
            finishShareView = new PlayFinishShareView(context);
            finishShareView.setPlayFinishShareViewCallBack(this);
        }
        finishShareView.setVisibility(View.GONE);
    }

    @Override
    public void onPanelVisibilityChanged(boolean showPlayViewOnPanel) {
        if (showPlayViewOnPanel) {
            landPlayBox.setVisibility(View.VISIBLE);
            landPlayBox.addView(headerView.playView);
            headerView.playView.playerController.applyOrientation(headerView.playView.coverImage, true);
            if (!AppConfig.isPreview) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            ensureFinishShareView();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MyApplication.getScreenRect().height(), MyApplication.getScreenRect().width());
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            landPlayBox.addView(finishShareView, lp);
        } else {
            landPlayBox.setVisibility(View.GONE);
            landPlayBox.removeAllViews();
            if (!AppConfig.isPreview) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onPlayerPanelChanged(boolean showPlayViewOnPanel) {
        if (showPlayViewOnPanel) {
            landPlayBox.setVisibility(View.VISIBLE);
            landPlayBox.addView(headerView.playView);
            ensureFinishShareView();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(headerView.playView.playerController.videoWidth, headerView.playView.playerController.videoHeight);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            landPlayBox.addView(finishShareView, lp);
        } else {
            landPlayBox.setVisibility(View.GONE);
            landPlayBox.removeAllViews();
        }
    }

    @Override
    public void onMoreClick() {
        showMoreMenu();
    }

    @Override
    public void onDownloadResult(int code, String zipPath, String unzipFolder) {
        AppUtil.safeDismiss(progressDialog);
        if (code != -1) {
            List<String> files = ZipUtil.unzipFile(zipPath, unzipFolder);
            if (EmptyCheckUtil.hasCollectionItems(files)) {
                ToastUtil.showToast(context, MyApplication.getResString(R.string.download_success));
            } else {
                ToastUtil.showToast(context, MyApplication.getResString(R.string.download_failed));
            }
        } else {
            ToastUtil.showToast(context, MyApplication.getResString(R.string.video_have_no_photo));
        }

    }

    @Override
    public void onSelect(String action) {
        if ("make_as".equals(action)) {
            reportMakeAs();
        }
    }

    @Override
    public void onNetworkChanged(String network) {
        headerView.playView.onNetworkChanged(network);
    }

    @Override
    public void onPlay() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (firstPlay) {
            reportPlayStatus(true);
            firstPlay = false;
        }
    }

    @Override
    public void onLike() {
        if (slide != null) {
            presenter.toggleLike(slide, dmTraceId, dmSceneId, dmItemId, "dolike");
        }
    }

    @Override
    public void onMessage(String content) {
        if (presenter.requireLogin()) {
            if (slide != null) {
                if (!blockIfExpired(MyApplication.getResString(R.string.share_again))) {
                    presenter.share("" + videoId, content, this);
                }
            }
        }
    }

    @Override
    public void onShare(String type, String action) {
        if (presenter.requireLogin(action)) {
            if (slide != null) {
                if (!blockIfExpired(MyApplication.getResString(R.string.share_again))) {
                    presenter.share("" + videoId, type, this);
                }
            }
        }
    }

    @Override
    public void onFinishShown() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (landPlayBox.getVisibility() == View.VISIBLE) {
            finishShareView.setVisibility(View.VISIBLE);
            headerView.playView.backButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFollow() {
        if (slide != null) {
            if (NetworkUtils.isNetworkAvailable()) {
                presenter.toggleFollow(slide, context);
            } else {
                ToastUtils.showShort("暂无网络连接");
            }
        }
    }

    /**
     * Opens a watch interval (the video started), which onPlayPause closes. Example: opened at 3,000 ms and closed at
     * 8,000 ms adds 5,000 ms to watchDuration.
     */
    @Override
    public void onPlayerRefresh() {
        watchStartMillis = System.currentTimeMillis();
    }

    @Override
    public void onPlayPause() {
        if (watchStartMillis > 0) {
            watchDuration += System.currentTimeMillis() - watchStartMillis;
            watchStartMillis = 0;
        }
    }

    /**
     * The description above the comments was unfolded or folded.
     */
    @Override
    public void onContentChanged() {
        // The header is told before the comment list exists, while the page is built.
        if (commentAdapter != null) {
            commentAdapter.updateExpandState(null);
        }
    }

    @Override
    public void onCommentSubmit(String content) {
        commentAdapter.sendComment(content);
    }

    @Override
    public void onReplyTargetChanged() {
        if (presenter.requireLogin("reply_comment")) {
            showCommentInput();
        }
    }

    @Override
    public void onCommentPosted(boolean needPayCoin) {
        inputView.reset();
        if (!needPayCoin) {
            layoutManager.scrollToPosition(1);
        }
    }

    @Override
    public void onShare(String type) {
        headerView.onShare(type);
    }

    @Override
    public void onReplay() {
        headerView.onReplay();
        finishShareView.setVisibility(View.GONE);
    }

    @Override
    public void joinTopic(View view) {
        ClickDebouncer.disableViewBriefly(view);
        try {
            Video video = (Video)slide;
            JSONObject jo = new JSONObject();
            jo.put("page", "react");
            jo.put("type", "open");
            JSONObject data = new JSONObject();
            data.put("name", "TopicDetail");
            JSONObject param = new JSONObject();
            param.put("topic_id","" + video.getTopicBaseBean().id);
            data.put("param", param);
            jo.put("data", data);
            UnifyJumpHandler.INS.jump(this, jo, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }

    @Override
    public void moreSetting(View view) {
        ClickDebouncer.disableViewBriefly(view);
        showMoreMenu();
    }

    @Override
    public void topicFinish(View view) {
        finish();
    }

    /**
     * Holds the extras for start; context, place and videoId are required, the rest default to 0,
     * false or null, and a requestCode of 0 means no result is wanted.
     */
    public static class LaunchBuilder {
        public int requestCode;
        public boolean showKeyboard;
        public String dmTraceId;
        public String dmSceneId;
        public String dmItemId;
        public boolean pushFlag;
        public Context context;
        public String place;
        public int videoId;

        public LaunchBuilder(Context context, String place, int videoId) {
            this.context = context;
            this.place = place;
            this.videoId = videoId;
        }

        public LaunchBuilder setDmTrace(String dmTraceId, String dmSceneId, String dmItemId) {
            this.dmTraceId = dmTraceId;
            this.dmSceneId = dmSceneId;
            this.dmItemId = dmItemId;
            return this;
        }

        public LaunchBuilder setPushFlag(boolean pushFlag) {
            this.pushFlag = pushFlag;
            return this;
        }

        public LaunchBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public LaunchBuilder setShowKeyboard(boolean showKeyboard) {
            this.showKeyboard = showKeyboard;
            return this;
        }

        public void start() {
            VideoPlayWithCommentActivity_B.start(this);
        }
    }
}
