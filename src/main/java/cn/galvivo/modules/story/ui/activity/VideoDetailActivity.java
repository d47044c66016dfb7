/*
 * Shows one video's detail page as a vertical list whose header holds the player and the video's
 * info, with comments below it and a bottom bar for like, comment, share and gifts. onCreate reads
 * the video id and the three recommendation trace extras, asks SlideActionPresenter for the slide,
 * and wires up the views. The presenter answers through ActionCallback methods such as
 * onSlideLoaded, onLikeChanged and onReportResult, which update the shared slide field and the
 * header. Player callbacks move the player between the list header and a full-screen or compact
 * box, and they track watch time and session time, which are reported as play_start and play_end
 * when trace ids are present. Actions that need login pass an action name to requireLogin and are
 * replayed through LoginSuccessNextAction after login succeeds.
 */
package cn.galvivo.modules.story.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Selection;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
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
import cn.galvivo.consts.ColorvEvent;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.VideoReportActivity;
import cn.galvivo.modules.main.ui.activity.VipCenterActivity;
import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;
import cn.galvivo.modules.main.ui.views.ColorvPlayView;
import cn.galvivo.modules.main.ui.views.PlayFinishShareView;
import cn.galvivo.modules.main.ui.views.PlayHeaderView_B;
import cn.galvivo.modules.main.ui.views.TextAndEmojiInputView;
import cn.galvivo.modules.story.ui.views.VideoDetailHeader;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.MyFileManagerActivity;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.activity.VideoNoteActivity;
import cn.galvivo.ui.activity.hanlder.SlideActionHandler;
import cn.galvivo.ui.adapter.VideoPlayCommentOutAdapter;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.presenter.MakeAsNetworkChecker;
import cn.galvivo.ui.presenter.SlideActionPresenter;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.listener.TextListener;
import cn.galvivo.ui.view.likebutton.LikeTextButton;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.MyPreference;
import cn.galvivo.util.SDCardUtil;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.ZipUtil;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.log.LogController;
import cn.galvivo.util.log.LogModule;
import cn.galvivo.util.receiver.NetworkBroadcast;

import com.baidu.mobstat.StatService;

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
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the player, finish-view, header, input, reply, presenter, text and network listener
 * interfaces itself, so every component it creates reports back to this single instance and shares
 * its fields.
 */
public class VideoDetailActivity extends BaseActivity
        implements View.OnClickListener, ColorvPlayView.PlayStateListener, PlayFinishShareView.PlayFinishShareCallback,
        PlayHeaderView_B.PlayHeaderListener, TextAndEmojiInputView.CommentSubmitCallback, VideoPlayCommentOutAdapter.ReplyListener,
        SlideActionPresenter.ActionCallback, TextListener, NetworkBroadcast.NetworkListener {

    private Context context;
    /**
     * Comes from the showKeyBoard extra; when true, bindSlideData opens the comment input as soon
     * as the slide arrives.
     */
    private boolean showKeyboard;
    /**
     * Start of the current play span in milliseconds, or 0 while nothing is playing; onPlay sets
     * it and onPlayPause clears it.
     */
    private long watchStartTime;
    /**
     * Sum of play spans in milliseconds; it is sent as the watch value of play_end and then reset
     * to 0.
     */
    private long watchTime;
    /**
     * Foreground time in milliseconds summed from onResume to onPause; it is sent as the etime
     * value of play_end and then reset.
     */
    private long totalPlayTime;
    /**
     * List header that owns the player, the info texts and the header action buttons; it is built
     * once in onCreate and used by nearly every callback.
     */
    private VideoDetailHeader viewHolder;

    private ImageView backButton;
    private ImageView shareButton;
    private ImageView moreButton;
    private RelativeLayout topBar;


    private TextView mp4Text;
    private EditText nameEdit;
    /**
     * Export folder name; it is kept between openings of the export dialog, so a name typed before
     * picking a folder is shown again afterwards.
     */
    private String exportName;
    private Slide slide;
    private Integer videoId;
    private String place;

    /**
     * Recommendation trace ids from the intent; reportPlayState sends nothing unless all three
     * hold text.
     */
    private String traceId;
    private String sceneId;
    private String itemId;

    private RelativeLayout landPlayBox;
    private RecyclerView playList;
    private MyLinearLayoutManager layoutManager;
    private VideoPlayCommentOutAdapter commentAdapter;
    private TextAndEmojiInputView inputView;
    private SlideActionPresenter presenter;
    private SlideActionHandler actionHandler;
    private View giftBox;
    private View commentBox;
    private LinearLayout forwardBox;
    private TextView forwardText;
    private PlayFinishShareView finishShareView;
    private LikeTextButton likeButton;
    private LinearLayout likeBox;
    /**
     * Position of the rotate animator saved on pause, so onPlay can continue the rotation from
     * where it stopped.
     */
    private long savedPlayTime;
    /**
     * Class name sent with login requests and compared with LoginSuccessNextAction.lastPage, so
     * only this page replays the pending action.
     */
    private String activityName;

    /**
     * Carries settingVideo and makeVideo for actionHandler.handleResult when another activity
     * returns a result.
     */
    private VideoSession videoSession;
    /**
     * True only when the scroll listener paused playback, so scrolling back resumes only a pause
     * it caused itself and not one made by the user.
     */
    private boolean pausedByScroll;
    /**
     * Progress dialog shared by delete and zip download; onReportResult and onDownloadResult
     * dismiss it.
     */
    private Dialog progressDialog;
    /**
     * Makes onPlayerRefresh send play_start only on its first call per activity instance.
     */
    private boolean firstResume = true;

    private VideoSendGiftDialog giftDialog;
    /**
     * Whether the header is off screen now and on the previous scroll event; comparing the two
     * makes the listener act only on changes.
     */
    private boolean isScrolled;
    private boolean wasScrolled;
    private MakeAsNetworkChecker makeAsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and full-screen flag are set before setContentView, because Android
        // rejects requestWindowFeature once content exists.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context = this;
        // Registered here and unregistered first in onDestroy, so the @Subscribe handlers only run
        // while the activity exists.
        EventBus.getDefault().register(this);

        // Defaults to 0 when the intent has no id extra; the same id keys the adapter, gifts,
        // shares and statistics.
        videoId = getIntent().getIntExtra("id", 0);
        place = getIntent().getStringExtra("place");
        traceId = getIntent().getStringExtra("dm_trace_id");
        sceneId = getIntent().getStringExtra("dm_scene_id");
        itemId = getIntent().getStringExtra("dm_item_id");
        showKeyboard = getIntent().getBooleanExtra("showKeyBoard", false);
        // Network status changes arrive in onNetworkChanged, which hands them to the player.
        networkReceiver.setListener(this);
        presenter = new SlideActionPresenter(this);

        // The slide is requested before the views exist; onSlideLoaded uses viewHolder and
        // layoutManager, so the result must not arrive before onCreate finishes.
        presenter.fetchSlide(videoId, traceId, sceneId, itemId);

        setContentView(R.layout.activity_video_detail);
        topBar = (RelativeLayout) findViewById(com.moxin.caipai.R.id.top_bar);

        backButton = (ImageView) findViewById(com.moxin.caipai.R.id.img_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        shareButton = (ImageView) findViewById(R.id.img_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs a login (the name "share" is replayed after login) and a loaded
                // slide.
                if (!presenter.requireLogin("share") || slide == null) {
                    return;
                }
                StatService.onEvent(context, "play_page", "forward");
                new NewShareActivity.ShareParams(context, "" + videoId, "video")
                        .setDmTrace(traceId, sceneId, itemId).share();
            }
        });

        moreButton = (ImageView) findViewById(R.id.img_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu();
            }
        });


        videoSession = new VideoSession();

        landPlayBox = (RelativeLayout) findViewById(R.id.land_play_box);
        landPlayBox.setOnClickListener(this);

        playList = (RecyclerView) findViewById(R.id.video_play_list_view);
        layoutManager = new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        playList.setLayoutManager(layoutManager);

        // The adapter gets the header view, so position 0 of the list is the player header and the
        // comments follow it.
        commentAdapter = new VideoPlayCommentOutAdapter(this, videoId);
        commentAdapter.setReplyListener(this);
        viewHolder = new VideoDetailHeader(context);
        viewHolder.player.setColorvPlayViewStateListener(this);
        commentAdapter.setHeaderView(viewHolder, playList);
        playList.setAdapter(commentAdapter);
        playList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The header's top goes negative as it scrolls up, so scrollY is how far the page
                // has scrolled; the fade runs over twice the top bar's height.
                int scrollY = -viewHolder.getTop();
                int mh = topBar.getHeight() * 2;

                if (scrollY <= mh) {
                    // The alpha grows linearly with the scroll: with a 48px bar, mh is 96, and
                    // scrollY 48 gives (48/96)*255 = 127, a half-opaque white bar with white
                    // icons.
                    topBar.setBackgroundColor(Color.argb((int) (((float) scrollY / mh) * 255), 255, 255, 255));
                    backButton.setImageResource(R.drawable.nav_back_white_icon);
                    shareButton.setImageResource(R.drawable.nav_share_white_icon);
                    moreButton.setImageResource(R.drawable.nav_more_white_icon);
                } else {
                    topBar.setBackgroundResource(android.R.color.white);
                    backButton.setImageResource(R.drawable.nav_back_icon);
                    shareButton.setImageResource(R.drawable.nav_share_icon);
                    moreButton.setImageResource(R.drawable.nav_more_icon);
                }

                // The header counts as scrolled away once any later item is the first one visible.
                if (layoutManager.findFirstVisibleItemPosition() > 0) {
                    isScrolled = true;
                } else {
                    isScrolled = false;
                }
                // Only changes between on-screen and off-screen pass this point, so playback is
                // not paused or resumed on every scroll pixel.
                if (wasScrolled == isScrolled) {
                    return;
                }
                wasScrolled = isScrolled;
                if (wasScrolled) {
                    // Pauses only a normally playing video: not full screen, prepared, not
                    // finished, and not already paused by scrolling.
                    if (!pausedByScroll && !viewHolder.player.isFullScreen && viewHolder.player.isPrepared && !viewHolder.player.isCompleted && viewHolder.player.isPlaying()) {
                        pausedByScroll = true;
                        DebugLog.debugTagged("ijkVideoView", "暂停播放");
                        viewHolder.player.pausePlayer();
                        // Sends event 193 at most once per activity, on the first pause caused by
                        // scrolling.
                        if (firstPlayFlag) {
                            firstPlayFlag = false;
                            Analytics.reportStatusOnly(193);
                        }
                    }
                } else {
                    // When the header comes back, playback resumes only if scrolling paused it;
                    // otherwise the cover is shown and the video surface is bound again to the
                    // header's view.
                    if (pausedByScroll) {
                        pausedByScroll = false;
                        DebugLog.debugTagged("ijkVideoView", "恢复播放");
                        viewHolder.player.restartPlayer();
                    } else {
                        viewHolder.player.coverImage.setVisibility(View.VISIBLE);
                        viewHolder.player.videoView.rebindSurface();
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
        commentBox = findViewById(R.id.comment);
        forwardText = (TextView) findViewById(R.id.forward);
        commentBox.setOnClickListener(this);
        forwardBox = (LinearLayout) findViewById(R.id.forward_box);
        forwardBox.setOnClickListener(this);
        likeBox = (LinearLayout) findViewById(R.id.like_box);
        likeBox.setOnClickListener(this);

        inputView = (TextAndEmojiInputView) findViewById(R.id.input_view);
        inputView.setTextAndEmojiInputCallback(this);

        actionHandler = new SlideActionHandler(this);
        // Comments start collapsed.
        commentAdapter.setExpanded(false);
        // Stored for the login round trip; see activityName.
        activityName = getClass().getName();
        setupClickListeners();
    }

    private boolean firstPlayFlag = true;

    /**
     * One shared listener handles all seven header views by id; its like, comment and gift
     * branches run the same steps as the bottom-bar handlers in onClick, including the login
     * action names that are replayed after login.
     */
    private void setupClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.like_box:
                        Analytics.reportStatusOnly(189);
                        onLike();
                        break;

                    case R.id.comment_box:
                        // Needs login and a slide, and does nothing while the input is already
                        // open, so repeated taps don't reopen it.
                        if (!presenter.requireLogin("comment") || slide == null) {
                            return;
                        }
                        if (inputView.getVisibility() == View.VISIBLE) {
                            return;
                        }

                        Analytics.reportStatusOnly(190);
                        // Clearing parentId makes the input that follows start a new comment
                        // instead of a reply.
                        commentAdapter.parentId = null;
                        showCommentInput();
                        break;

                    case R.id.gift_box:
                        if (slide == null || !presenter.requireLogin("sendgift")) {
                            return;
                        }
                        Analytics.reportStatusOnly(188);
                        // The gift dialog is built once and then reused; its target is set again
                        // on every open.
                        if (giftDialog == null) {
                            giftDialog = new VideoSendGiftDialog(context);
                        }
                        giftDialog.setTarget("type_video", videoId);
                        giftDialog.show();
                        break;

                    case R.id.img_challenge:
                        if (slide == null) {
                            return;
                        }
                        Analytics.reportStatusOnly(187);
                        StoryEditActivity.start(context, slide.getIdInServer(), false);
                        break;

                    case R.id.user_icon:
                        //个人中心
                        if (slide == null) {
                            return;
                        }
                        Analytics.reportStatusOnly(192);
                        NewUserDetailFontActivity.start(VideoDetailActivity.this, slide.getUserId());
                        break;

                    case R.id.tv_follow:
                        //关注
                        onFollow();
                        break;

                    case R.id.original_icon:
                        Analytics.reportStatusOnly(191);
                        break;

                    default:
                        break;
                }
            }
        };

        viewHolder.originalIcon.setOnClickListener(listener);
        viewHolder.challengeIcon.setOnClickListener(listener);
        viewHolder.likeBox.setOnClickListener(listener);
        viewHolder.commentBox.setOnClickListener(listener);
        viewHolder.followText.setOnClickListener(listener);
        viewHolder.giftBox.setOnClickListener(listener);
        viewHolder.userIcon.setOnClickListener(listener);
    }

    /**
     * Adds video_id as a string to the statistics data sent when the page resumes.
     */
    @Override
    protected JSONObject getResumeStatData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("video_id", videoId + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Time of the last onResume, or 0 after onPause has counted it, so a second onPause without a
     * resume adds no time.
     */
    private long resumeTime;

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes or starts playback whenever the page comes back to the foreground.
        viewHolder.player.resumeOrPlay();
        resumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Adds the resumed time to totalPlayTime, closes any open play span through onPlayPause,
        // then sends play_end, which resets the counters.
        if (resumeTime > 0) {
            totalPlayTime += System.currentTimeMillis() - resumeTime;
            resumeTime = 0;
            onPlayPause();
            reportPlayState(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full screen, then compact mode, and only then closes the page, logging
        // action 0 on the way out.
        if (viewHolder.player.isFullScreen) {
            viewHolder.player.toggleFullScreen();
            return;
        } else if (viewHolder.player.isCompact) {
            viewHolder.player.toggleCompact();
            return;
        }
        logPlayAction(0);
        super.onBackPressed();
    }

    /**
     * Sends event 128 with the action and video id; for action 0 it also adds the player's max
     * time when that is not 0, and onLikeChanged uses action 1.
     */
    private void logPlayAction(int action) {
        JSONObject object = new JSONObject();
        try {
            if (action == 0 && viewHolder != null && viewHolder.player != null && viewHolder.player.getMaxTime() != 0) {
                object.put("play_time", viewHolder.player.getMaxTime());
            }
            object.put("action", action);
            object.put("video_id", videoId);
            Analytics.reportStatus(128, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies the loaded slide into the header and the bottom bar; slide must be non-null, and it
     * is called only from onSlideLoaded.
     */
    private void bindSlideData() {
        viewHolder.setSlide(slide);
        updateForwardVisibility();

        if (slide.getLiked()) {
            viewHolder.likeIcon.setImageResource(R.drawable.story_bigdetail_btn_like_pre);
        } else {
            viewHolder.likeIcon.setImageResource(R.drawable.story_bigdetail_btn_like);
        }

        // A count of 0 or less shows the fixed text label instead of a number.
        if (slide.getLikeCount() > 0) {
            viewHolder.likeCount.setText(TextFormatUtil.formatCount(slide.getLikeCount()));
        } else {
            viewHolder.likeCount.setText("点赞");
        }
        viewHolder.commentCount.setText("" + slide.getCommentsCount());
        viewHolder.userName.setText(slide.getUserName());
        ImageLoader.loadImageAuto(context, slide.getUserIcon(), R.mipmap.mine_unlogin, viewHolder.userIcon);
        viewHolder.playCount.setText(slide.getPlayCount() + "播放");

        // The slide name is split into a title and a description at '#' marks; see extractTitle
        // and extractSubtitle.
        viewHolder.topicText.setText(extractTitle(slide.getName()));
        viewHolder.descriptionText.setText(extractSubtitle(slide.getName()));
        // Shows the sum of diamond and bean counts as a plain number; VideoSendGiftEvent later
        // parses this text back and adds to it.
        viewHolder.giftCount.setText("" + (slide.diamond_count + slide.bean_count));

        onFollowChanged();

        // The more button and the gift box depend on ownership: the owner gets the menu and cannot
        // send gifts to their own video.
        if (isOwner()) {
            moreButton.setVisibility(View.VISIBLE);
        } else {
            moreButton.setVisibility(View.GONE);
        }

        if (slide.getShareCount() > 0) {
            forwardText.setText(TextFormatUtil.formatCount(slide.getShareCount()));
        } else {
            forwardText.setText("分享");
        }

        if (isOwner()) {
            giftBox.setVisibility(View.GONE);
        }

        // Opens the comment input right after the data arrives when the page was started with
        // showKeyBoard.
        if (showKeyboard) {
            commentAdapter.parentId = null;
            showCommentInput();
        }

        commentAdapter.setOwnerUserId(slide.getUserId());
    }

    /**
     * Always drops the first character, then returns the text before the next '#': "#Topic#Body"
     * gives "Topic", "#Topic" gives "Topic", and a name without '#' is returned unchanged.
     */
    private String extractTitle(String name) {
        if (name.contains("#")) {
            String n = name.substring(1);
            if (n.indexOf("#") != -1) {
                return n.substring(0, n.indexOf("#"));
            } else {
                return n;
            }
        } else {
            return name;
        }
    }

    /**
     * Uses the same split as extractTitle but returns the text after the second '#': "#Topic#Body"
     * gives "Body"; with only one '#' it returns the same text as the title.
     */
    private String extractSubtitle(String name) {
        if (name.contains("#")) {
            String n = name.substring(1);
            if (n.indexOf("#") != -1) {
                return n.substring(n.indexOf("#") + 1);
            } else {
                return n;
            }
        } else {
            return name;
        }
    }

    /**
     * The owner's unpublished video hides the share count; onPublishChanged calls this again after
     * the publish state changes.
     */
    private void updateForwardVisibility() {
        if (isOwner() && !slide.getPublished()) {
            forwardText.setVisibility(View.GONE);
        } else {
            forwardText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the input only when requireLogin passes; without a login, requireLogin decides what
     * happens next.
     */
    private void showCommentInput() {
        if (presenter.requireLogin()) {
            inputView.show();
        }
    }

    /**
     * Handles the bottom bar and the top-bar buttons; landPlayBox also uses this listener and ends
     * in the default branch.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.comment:
                if (!presenter.requireLogin("comment") || slide == null) {
                    return;
                }
                if (inputView.getVisibility() == View.VISIBLE) {
                    return;
                }

                Analytics.reportStatusOnly(190);
                commentAdapter.parentId = null;
                showCommentInput();
                break;

            case R.id.forward_box:
                if (!presenter.requireLogin("share") || slide == null) {
                    return;
                }
                // Sharing an expired video that the user owns opens the VIP prompt instead of the
                // share sheet.
                if (handleExpired(MyApplication.getAppString(R.string.share_again))) {
                    return;
                }
                StatService.onEvent(context, "play_page", "forward");
                Analytics.reportStatusOnly(186);
                new NewShareActivity.ShareParams(context, "" + videoId, "video")
                        .setDmTrace(traceId, sceneId, itemId).share();
                break;

            case R.id.giving_gift_box:
                if (slide == null || !presenter.requireLogin("sendgift")) {
                    return;
                }

                Analytics.reportStatusOnly(188);
                if (giftDialog == null) {
                    giftDialog = new VideoSendGiftDialog(context);
                }
                giftDialog.setTarget("type_video", videoId);
                giftDialog.show();
                break;

            case R.id.like_box:
                Analytics.reportStatusOnly(189);
                onLike();
                break;
            case R.id.topBarLeftBtn:
                logPlayAction(0);
                finish();
                break;

            case com.moxin.caipai.R.id.topBarRightBtn:
                showMoreMenu();
                break;

            default:
                break;
        }
    }

    /**
     * Returns true, and shows a dialog offering VipCenterActivity, only when the current user owns
     * the slide and it has expired; callers stop when it returns true. Requires a non-null slide.
     */
    private boolean handleExpired(String operation) {
        if (isOwner() && slide.getExpired()) {
            LogController.logError(LogModule.MAIN, "视频过期，弹出购买框");
            MessageDialog dialog = new MessageDialog(this);
            // The operation text replaces the {text} placeholder, so the same message fits sharing
            // and saving.
            dialog.setContentText(MyApplication.getAppString(R.string.video_expired).replace("{text}", operation));
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    VipCenterActivity.start(context, place);
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();

            return true;
        }
        return false;
    }

    /**
     * Only Video slides qualify; it reports the click and stores the video in
     * videoSession.makeVideo for the later activity result.
     */
    public void makeAsVideo() {
        if (slide instanceof Video) {
            Video video = (Video) slide;
            StatService.onEvent(context, "play_page", "video_make_as");
            // Reports the number of EVENT_MAKE_AS values together with the ordinal of
            // click_MAKE_AS.
            ColorvEvent.report(100600, ColorvEvent.EVENT_MAKE_AS.values().length,
                    ColorvEvent.EVENT_MAKE_AS.click_MAKE_AS.ordinal());

            videoSession.makeVideo = video;
        }
    }


    /**
     * Requires a non-null slide; returns false when the slide has no user id.
     */
    public boolean isOwner() {
        return slide.getUserId() != null && slide.getUserId().equals(ServerApi.getCurrentUserId());
    }

    /**
     * Builds the bottom menu, records the slide as videoSession.settingVideo, and acts on the
     * chosen item id.
     */
    public void showMoreMenu() {
        if (slide == null) {
            return;
        }
        videoSession.settingVideo = slide;

        List<PopStringItem> moreItems = new ArrayList<>();

        if (isOwner()) {
            moreItems.add(new PopStringItem("delete", MyApplication.getAppString(R.string.comple_delete)));
        }
        // Only the delete item is added here, so for anyone but the owner the list stays empty and
        // no menu opens.
        if (EmptyCheckUtil.isEmptyCollection(moreItems)) {
            return;
        }
        // Cancel is appended last and falls to the default branch, so choosing it only closes the
        // menu.
        moreItems.add(new PopStringItem("cancel", "取消"));

        BottomPopDialog dialog = new BottomPopDialog(context);
        dialog.setItems(moreItems);
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "delete":
                        // Shows progress and asks the presenter to delete; onReportResult
                        // dismisses the dialog and handles the outcome.
                        progressDialog = AppUtil.showProgressDialog(context, MyApplication.getAppString(R.string.deleteing));
                        presenter.reportSlide(slide, null);
                        break;

                    case "make_as":
                        // The checker is built once; makeAsVideo runs at once only when
                        // checkNetwork returns false, and onSelect("make_as") covers the other
                        // path.
                        if (makeAsHelper == null) {
                            makeAsHelper = new MakeAsNetworkChecker(VideoDetailActivity.this, context);
                        }
                        if (!makeAsHelper.checkNetwork()) {
                            makeAsVideo();
                        }
                        break;

                    case "fav":
                    case "unfav":
                        actionHandler.favoriteSlide(slide, slide.getCatId(), traceId, sceneId, itemId);
                        break;

                    case "downloadmaterial":
                        actionHandler.openVideoMaterial((Video) slide);
                        break;

                    case "download_music":
                        presenter.downloadAudios(slide.getIdInServer());
                        break;

                    case "video_music":
                        presenter.downloadVideoConfig((Video) slide);
                        break;

                    case "photos":
                        // With a saved zip folder the export dialog opens directly; otherwise a
                        // folder is picked first, starting in the Movies directory.
                        if (EmptyCheckUtil.hasText(MyPreference.INSTANCE.getZipPhotodPath())) {
                            showExportDialog(slide);
                        } else {
                            Intent intent = new Intent(context,
                                    MyFileManagerActivity.class);
                            intent.putExtra(
                                    "path",
                                    Environment.getExternalStorageDirectory()
                                            .getAbsolutePath() + "/Movies");
                            // Request code 1616 leads onActivityResult to save the picked folder
                            // and reopen the export dialog.
                            startActivityForResult(intent, 1616);
                        }
                        break;

                    case "export":
                        if (handleExpired(MyApplication.getAppString(R.string.save_photo_album))) {
                            return;
                        }
                        actionHandler.exportVideo(slide, false);
                        break;

                    case "report":
                        VideoReportActivity.start(context, slide.getIdInServer());
                        break;

                    case "set_privacy":
                        // Shows a confirmation only when the slide has privacy text; confirming
                        // toggles the published state, and onPublishChanged reports back.
                        if (EmptyCheckUtil.hasText(slide.set_privacy_text)) {
                            MessageDialog dialog = new MessageDialog(context);
                            dialog.setContentText(slide.set_privacy_text);
                            dialog.setGravity(Gravity.LEFT);
                            dialog.setLeftText("取消");
                            dialog.setRightText("确定");
                            dialog.setListener(new MessageDialog.ButtonCallback() {
                                @Override
                                public void onPositive() {
                                    presenter.togglePublished(slide);
                                }

                                @Override
                                public void onNegative() {
                                }
                            });
                            dialog.show();
                        }
                        break;

                    case "communicate_data":
                        Intent i = new Intent(context, VideoNoteActivity.class);
                        i.putExtra("video", slide);
                        context.startActivity(i);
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
        // Lets the player react to the page being hidden; onResume later calls resumeOrPlay.
        viewHolder.player.pauseOnHidden();
    }

    /**
     * Buying VIP clears the expired flag, so later share and export attempts pass handleExpired.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BuyVipSuccessEvent event) {
        if (slide != null) {
            slide.setExpired(false);
        }
    }

    /**
     * Adds the sent amount to the number shown; this relies on the label holding plain digits, as
     * bindSlideData writes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSendGiftEvent event) {
        viewHolder.giftCount.setText("" + (Integer.parseInt(viewHolder.giftCount.getText().toString()) + event.num));
    }

    /**
     * After a login started from this page, the stored action is replayed by clicking the matching
     * view, so the same login and slide checks run again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LoginSuccessNextAction event) {
        if (event.lastPage.equals(activityName)) {
            if ("sendgift".equals(event.action)) {
                giftBox.performClick();
            } else if ("dolike".equals(event.action)) {
                likeBox.performClick();
            } else if ("share".equals(event.action)) {
                forwardBox.performClick();
            } else if ("comment".equals(event.action)) {
                commentBox.performClick();
            } else if ("reply_comment".equals(event.action)) {
                showCommentInput();
            }
        }
    }

    /**
     * Undoes the setup from onCreate: the EventBus registration, the player, the presenter
     * callback, the lazy make-as checker and the input view's own EventBus registration.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        viewHolder.player.releasePlayer();
        presenter.detachCallback();
        if (makeAsHelper != null) {
            makeAsHelper.release();
        }
        inputView.unregisterEventBus();
        super.onDestroy();
    }

    /**
     * Sends play_start or play_end for recommended videos; calls without all three trace ids are
     * ignored.
     */
    private void reportPlayState(final boolean start) {
        if (EmptyCheckUtil.isBlankText(traceId) || EmptyCheckUtil.isBlankText(sceneId) || EmptyCheckUtil.isBlankText(itemId)) {
            return;
        }
        DmRequestBody body = new DmRequestBody();
        body.scene_id = sceneId;
        body.trace_id = traceId;
        body.item_id = new ArrayList<>();
        body.item_id.add(itemId);
        // play_end carries seconds as decimal strings: a totalPlayTime of 12500 ms is sent as
        // "12.5". All counters are then reset for the next session.
        if (!start) {
            body.extend.etime = Double.toString((double) totalPlayTime / 1000);
            body.extend.watch = Double.toString((double) watchTime / 1000);
            totalPlayTime = 0;
            watchTime = 0;
            watchStartTime = 0;
        }
        // Sent asynchronously; the response body is not read and a failure only cancels the call.
        RetrofitManager.getInstance().getApi().reportDm(start ? "play_start" : "play_end", body)
                .enqueue(new Callback<ResponseBody>() {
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

    /**
     * Request 1616 with RESULT_OK stores the picked folder as the zip photo path and reopens the
     * export dialog; every other result goes to actionHandler together with videoSession.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (1616 == requestCode
                && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    MyPreference.INSTANCE.setZipPhotosPath(bundle
                            .getString("file"));
                    showExportDialog(slide);
                }
            }

        } else {
            actionHandler.handleResult(requestCode, resultCode, data, videoSession);
        }
    }

    /**
     * Asks for a folder name under the saved zip path, then downloads and unzips the slide's photo
     * zip; the neutral button picks a different base folder through request 1616.
     */
    private void showExportDialog(final Slide slide) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(
                R.layout.export_dialog,
                (ViewGroup) findViewById(R.id.export_dialog));
        TextView path = (TextView) view.findViewById(R.id.export_path);
        nameEdit = (EditText) view.findViewById(R.id.export_name);
        mp4Text = (TextView) view.findViewById(R.id.mp4);
        mp4Text.setVisibility(View.GONE);
        // The name falls back to the slide name only while none has been kept from an earlier
        // opening.
        if (EmptyCheckUtil.isBlankText(exportName)) {
            exportName = slide.getName();
        }
        nameEdit.setText(exportName);
        Selection.selectAll(nameEdit.getText());
        // The SD card path is replaced by a readable label for display only; the real path is
        // rebuilt from preferences on confirm.
        path.setText(MyPreference.INSTANCE.getZipPhotodPath().replace(
                SDCardUtil.INS.getSDPath(), MyApplication.getAppString(R.string.sd_card))
                + "/");

        new AlertDialog.Builder(context)
                .setTitle(MyApplication.getAppString(R.string.download_zip_photo))
                .setView(view)
                .setPositiveButton(MyApplication.getAppString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // An empty name shows a toast and leaves the dialog open;
                                // otherwise the folder is created if missing, and onDownloadResult
                                // receives the result.
                                exportName = nameEdit.getText().toString();
                                if (EmptyCheckUtil.hasText(exportName)) {
                                    String path = MyPreference.INSTANCE
                                            .getZipPhotodPath()
                                            + "/"
                                            + exportName + "/";
                                    File filePath = new File(path);
                                    if (!filePath.exists()
                                            && !filePath.isDirectory()) {
                                        filePath.mkdirs();
                                    }
                                    progressDialog = AppUtil.showProgressDialog(VideoDetailActivity.this, getString(R.string.download_photo));
                                    presenter.downloadZip(slide.photo_zip_url, path);

                                    dialog.dismiss();
                                } else {
                                    ToastUtil.showToast(context, MyApplication.getAppString(R.string.w_n));
                                }
                            }
                        })
                .setNegativeButton(MyApplication.getAppString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                .setNeutralButton(MyApplication.getAppString(R.string.s_p),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Keeps the typed name before leaving, so showExportDialog shows
                                // it again when the folder picker returns.
                                exportName = nameEdit.getText().toString();
                                dialog.dismiss();
                                Intent intent = new Intent(
                                        context,
                                        MyFileManagerActivity.class);
                                String path = MyPreference.INSTANCE
                                        .getZipPhotodPath();
                                intent.putExtra(
                                        "path",
                                        EmptyCheckUtil.isBlankText(path) ? Environment
                                                .getExternalStorageDirectory()
                                                .getAbsolutePath()
                                                + "/Movies"
                                                : path);
                                startActivityForResult(
                                        intent,
                                        1616);
                            }
                        }).show();
    }

    @Override
    public void onNotLoggedIn() {
        RegisterAndLoginActivity.start(this, true, false);
    }

    @Override
    public void showLoginMessage(String notice) {
        RegisterAndLoginActivity.startWithNextAction(this, true, false, null, activityName, notice);
    }

    /**
     * A slide carrying error_msg closes the page; otherwise it becomes the shared slide and the
     * views are filled.
     */
    @Override
    public void onSlideLoaded(Slide slide) {
        DebugLog.debugTagged("ijkVideoView", "加载到Slide");
        if (EmptyCheckUtil.hasText(slide.error_msg)) {
            finish();
        } else {
            this.slide = slide;
            // The launching place is stored as the category id, which the favorite action passes
            // on.
            slide.setCatId(place);
            bindSlideData();
            // Scrolls back to the header, position 0, so the player is visible after binding.
            layoutManager.scrollToPosition(0);

            JSONObject object = new JSONObject();
            try {
                object.put("video_id", "" + videoId);
                object.put("author_id", slide.getUserId());
                object.put("r", slide.getFollowState());
                Analytics.setPageExtra(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The play statistic counts only views of other users' videos.
            if (!slide.getUserId().equals(ServerApi.getCurrentUserId())) {
                //视频播放统计
                StatService.onEvent(context, "video_play", "");
            }
        }
    }


    /**
     * Updates the local like state by one in either direction; the formatted text set further down
     * replaces the raw count, so 0 shows the label.
     */
    @Override
    public void onLikeChanged(boolean like) {
        if (like) {
            slide.setLiked(true);
            slide.setLikeCount(slide.getLikeCount() + 1);
            viewHolder.likeIcon.setImageResource(R.drawable.story_bigdetail_btn_like_pre);
            viewHolder.likeCount.setText(slide.getLikeCount() + "");
        } else {
            slide.setLiked(false);
            slide.setLikeCount(slide.getLikeCount() - 1);
            viewHolder.likeIcon.setImageResource(R.drawable.story_bigdetail_btn_like);
            viewHolder.likeCount.setText(slide.getLikeCount() + "");
        }

        if (slide.getLikeCount() > 0) {
            viewHolder.likeCount.setText(TextFormatUtil.formatCount(slide.getLikeCount()));
        } else {
            viewHolder.likeCount.setText("点赞");
        }
        // Logs action 1 for each like change.
        logPlayAction(1);
    }

    /**
     * On success the page returns RESULT_OK, posts DeleteVideoEvent and closes; a failure that
     * comes with a message asks the user to confirm a forced delete; any other failure shows a
     * toast.
     */
    @Override
    public void onReportResult(boolean success, String lastPlace) {
        AppUtil.safeDismiss(progressDialog);

        if (success) {
            setResult(RESULT_OK);
            EventBus.getDefault().post(new DeleteVideoEvent(""));
            finish();
        } else if (EmptyCheckUtil.hasText(lastPlace)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setContentText(lastPlace);
            dialog.setLeftText("取消");
            dialog.setRightText("确定");
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    progressDialog = AppUtil.showProgressDialog(context, MyApplication.getAppString(R.string.deleteing));
                    // The retry passes "force" where the first attempt passed null.
                    presenter.reportSlide(slide, "force");
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        } else {
            ToastUtil.showToast(this, MyApplication.getAppString(R.string.delete_fail));
        }
    }

    /**
     * Shows the follow text only for someone else's video that is not yet followed (state 0); when
     * it is hidden, the right padding grows from 2dp to 16dp.
     */
    @Override
    public void onFollowChanged() {
        if (slide.getFollowState() == 0 && !slide.getUserId().equals(ServerApi.getCurrentUserId())) {
            viewHolder.followText.setVisibility(View.VISIBLE);
            viewHolder.userBox.setPadding(AppUtil.dp2px(2.0F), AppUtil.dp2px(2.0F), AppUtil.dp2px(2.0F), AppUtil.dp2px(2.0F));
        } else {
            viewHolder.followText.setVisibility(View.GONE);
            viewHolder.userBox.setPadding(AppUtil.dp2px(2.0F), AppUtil.dp2px(2.0F), AppUtil.dp2px(16.0F), AppUtil.dp2px(2.0F));
        }
    }

    @Override
    public void onAudioDownloaded(boolean success) {
        if (success) {
            ToastUtil.showToast(this, MyApplication.getAppString(R.string.download_music_success));
        } else {
            ToastUtil.showToast(this, MyApplication.getAppString(R.string.download_music_failed));
        }
    }

    /**
     * A successful publish toggle refreshes whether the share count is shown.
     */
    @Override
    public void onPublishChanged(boolean success) {
        if (success) {
            updateForwardVisibility();
        } else {
            ToastUtil.showToast(this, MyApplication.getAppString(R.string.submit_fail));
        }
    }

    /**
     * Creates the end-of-play view once with this page as its callback, and hides it each time so
     * a new panel starts without it.
     */
    private void ensureFinishShareView() {
        if (finishShareView == null) {
            finishShareView = new PlayFinishShareView(context);
            finishShareView.setPlayFinishShareViewCallBack(this);
        }
        finishShareView.setVisibility(View.GONE);
    }

    /**
     * Full screen moves the player into landPlayBox, binds the surface again and turns the screen
     * to landscape; leaving removes every child and returns to portrait.
     */
    @Override
    public void onPanelVisibilityChanged(boolean full) {
        if (full) {
            landPlayBox.setVisibility(View.VISIBLE);
            landPlayBox.addView(viewHolder.player);
            viewHolder.player.videoView.rebindSurface();
            // The window flag is left alone while AppConfig.isPreview is set.
            if (!AppConfig.isPreview) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ensureFinishShareView();
            // Width and height come from the screen height and width swapped, matching the
            // landscape orientation requested above.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MyApplication.getScreenRect().height(), MyApplication.getScreenRect().width());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            landPlayBox.addView(finishShareView, params);
        } else {
            landPlayBox.setVisibility(View.GONE);
            landPlayBox.removeAllViews();
            if (!AppConfig.isPreview) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Compact mode uses the same box without changing the orientation, and sizes the end-of-play
     * view to the video's width and height.
     */
    @Override
    public void onPlayerPanelChanged(boolean show) {
        if (show) {
            landPlayBox.setVisibility(View.VISIBLE);
            landPlayBox.addView(viewHolder.player);
            ensureFinishShareView();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewHolder.player.playerController.videoWidth, viewHolder.player.playerController.videoHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            landPlayBox.addView(finishShareView, params);
        } else {
            landPlayBox.setVisibility(View.GONE);
            landPlayBox.removeAllViews();
        }
    }

    @Override
    public void onContentChanged() {
    }

    @Override
    public void onMoreClick() {
        showMoreMenu();
    }

    /**
     * Code -1 shows the video_have_no_photo message; otherwise the zip is unpacked into dest, and
     * an empty file list counts as failure.
     */
    @Override
    public void onDownloadResult(int code, String path, String dest) {
        AppUtil.safeDismiss(progressDialog);

        if (code != -1) {
            List<String> state = ZipUtil.unzipFile(path, dest);
            if (EmptyCheckUtil.hasCollectionItems(state)) {
                ToastUtil.showToast(context, MyApplication.getAppString(R.string.download_success));
            } else {
                ToastUtil.showToast(context, MyApplication.getAppString(R.string.download_failed));
            }

        } else {
            ToastUtil.showToast(context, MyApplication.getAppString(R.string.video_have_no_photo));
        }
    }

    /**
     * Runs makeAsVideo when the make_as selection is confirmed.
     */
    @Override
    public void onSelect(String dbKey) {
        if ("make_as".equals(dbKey)) {
            makeAsVideo();
        }
    }

    @Override
    public void onCancel(String dbKey) {

    }

    @Override
    public void onNetworkChanged(String status) {
        viewHolder.player.onNetworkChanged(status);
    }

    /**
     * Keeps the screen on during playback; onFinishShown clears the flag. play_start is sent only
     * on the first call.
     */
    @Override
    public void onPlayerRefresh() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (firstResume) {
            reportPlayState(true);
            firstResume = false;
        }
    }

    /**
     * Ignored until the slide has loaded; the presenter answers through onLikeChanged.
     */
    @Override
    public void onLike() {
        if (slide != null) {
            presenter.toggleLike(slide, traceId, sceneId, itemId, "dolike");
        }
    }

    /**
     * Requires login, a loaded slide and a video that has not expired for its owner before the
     * presenter shares the text content.
     */
    @Override
    public void onMessage(String content) {
        if (!presenter.requireLogin() || slide == null) {
            return;
        }
        if (handleExpired(MyApplication.getAppString(R.string.share_again))) {
            return;
        }
        presenter.share("" + videoId, content, this);
    }

    @Override
    public void onShare(String key) {

    }

    /**
     * Applies the same checks as onMessage; place is the login action name replayed after login.
     */
    @Override
    public void onShare(String platform, String place) {
        if (!presenter.requireLogin(place) || slide == null) {
            return;
        }
        if (handleExpired(MyApplication.getAppString(R.string.share_again))) {
            return;
        }
        presenter.share("" + videoId, platform, this);
    }

    /**
     * The end-of-play view and the player's back button appear only in full-screen or compact
     * mode, while landPlayBox is visible.
     */
    @Override
    public void onFinishShown() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (landPlayBox.getVisibility() == View.VISIBLE) {
            finishShareView.setVisibility(View.VISIBLE);
            viewHolder.player.backButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored until the slide has loaded; the presenter answers through onFollowChanged.
     */
    @Override
    public void onFollow() {
        if (slide != null) {
            presenter.toggleFollow(slide, context);
        }
    }

    @Override
    public void onPlay() {
        // watchStartTime marks the start of a play span. onPlayPause adds the elapsed time to
        // watchTime and clears the marker, so a pause without a play adds nothing.
        watchStartTime = System.currentTimeMillis();
        // The header animation restarts and jumps to the position saved in onPlayPause.
        viewHolder.rotateAnimator.start();
        viewHolder.rotateAnimator.setCurrentPlayTime(savedPlayTime);
    }

    /**
     * Closes an open play span: playing from 10000 ms to 14000 ms adds 4000 to watchTime. It also
     * saves the animator position.
     */
    @Override
    public void onPlayPause() {
        if (watchStartTime > 0) {
            watchTime += System.currentTimeMillis() - watchStartTime;
            watchStartTime = 0;
        }
        viewHolder.rotateAnimator.pause();
        savedPlayTime = viewHolder.rotateAnimator.getCurrentPlayTime();
    }

    /**
     * The adapter sends the comment; onReplyStateChanged follows.
     */
    @Override
    public void onCommentSubmit(String content) {
        commentAdapter.sendComment(content);
    }

    /**
     * Asks for login with the reply_comment action, which LoginSuccessNextAction maps to
     * showCommentInput, then opens the input.
     */
    @Override
    public void onRepliesChanged() {
        if (!presenter.requireLogin("reply_comment")) {
            return;
        }

        showCommentInput();
    }

    /**
     * Clears the input, scrolls to position 1 when hasContent is false, and raises the shown
     * comment count by one by parsing the current label.
     */
    @Override
    public void onReplyStateChanged(boolean hasContent) {
        inputView.reset();

        if (!hasContent) {
            layoutManager.scrollToPosition(1);
        }

        viewHolder.commentCount.setText("" + (Integer.parseInt(viewHolder.commentCount.getText().toString()) + 1));
    }

    /**
     * Hides the end-of-play view when the user replays.
     */
    @Override
    public void onReplay() {
        finishShareView.setVisibility(View.GONE);
    }

    /**
     * Builds an intent for VideoDetailActivityNew with the id, place and showKeyBoard extras, the
     * same keys onCreate reads, and starts it in a new task when asked.
     */
    public static void start(Context context, int videoId, String place, boolean showKeyboard, boolean newTask) {
        Intent intent = new Intent(context, VideoDetailActivityNew.class);
        intent.putExtra("id", videoId);
        intent.putExtra("place", place);
        intent.putExtra("showKeyBoard", showKeyboard);

        if (newTask) {
            PushHelper.openInNewTask(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

}
