/*
 * Shows the detail page for one video. It reads the video id and tracking ids from the launching
 * intent, embeds a looping player, and fetches the slide on a background task, then fills the
 * author, title, counts and buttons from that slide. The author, follow, viewfinder, gift, like,
 * comment, share and more-menu actions do nothing until the slide has loaded, because they read
 * its fields. A like is applied on screen first and then sent in the background, while a follow
 * waits for the server's new state before redrawing. EventBus events for gifts and comment counts
 * update the held slide and redraw the page, and lifecycle callbacks resume, pause and release the
 * player.
 */
package cn.galvivo.modules.story.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.eventbus.DeleteVideoEvent;
import cn.galvivo.bean.eventbus.VideoSendGiftEvent;
import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;
import cn.galvivo.modules.main.ui.views.ColorvPlayView;
import cn.galvivo.modules.story.model.bean.Story;
import cn.galvivo.modules.story.model.event.StoryCommentCountEvent;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.event.Analytics;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class VideoDetailActivityNew extends BaseActivity implements View.OnClickListener{

    /**
     * Null until the load task in loadVideo hands back a slide on the main thread; every click,
     * menu and event handler reads its fields.
     */
    private Slide slide;
    /**
     * Taken from the "id" extra, and becomes 0 when the extra is absent; it is used for the fetch,
     * gift, share and topic calls.
     */
    private Integer videoId;
    /**
     * Copied into the slide's catId once the slide loads, so later like and follow requests send
     * it as the category.
     */
    private String place;
    /**
     * Together with sceneId and itemId, it is passed through unchanged to the detail fetch, the
     * like request and the share parameters.
     */
    private String traceId;
    private String sceneId;
    private String itemId;
    private TextView topicText;
    private LinearLayout playBox;
    private ColorvPlayView playView;
    /**
     * Written by the background fetch and read in onPostExecute, where an empty value means
     * playback is never started.
     */
    private String mp4Url;

    private ImageView backIcon;
    private ImageView moreIcon;
    private ImageView userIcon;
    private TextView userName;
    private ImageView followIcon;
    private TextView descText;
    private ImageView shootIcon; // 取景图标
    private View giftBox;
    private View likeBox;
    private View commentBox;
    private TextView giftCountText;
    private TextView likeCountText;
    private TextView commentCountText;
    private ImageView likeIcon;
    private ImageView shareIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail_new);

        // Registered before any loading starts and unregistered in onDestroy; both subscribers
        // write into slide and redraw.
        EventBus.getDefault().register(this);

        videoId = getIntent().getIntExtra("id", 0);
        place = getIntent().getStringExtra("place");
        traceId = getIntent().getStringExtra("dm_trace_id");
        sceneId = getIntent().getStringExtra("dm_scene_id");
        itemId = getIntent().getStringExtra("dm_item_id");

        topicText = findViewById(R.id.tv_topic);
        playBox = findViewById(R.id.play_box);

        backIcon = findViewById(com.moxin.caipai.R.id.img_back);
        moreIcon = findViewById(R.id.img_more);
        userIcon = findViewById(R.id.user_icon);
        userName = findViewById(R.id.user_name);
        followIcon = findViewById(R.id.img_follow);
        descText = findViewById(R.id.tv_desc);
        shootIcon = findViewById(R.id.img_shoot);
        giftBox = findViewById(R.id.gift_box);
        likeBox = findViewById(R.id.like_box);
        commentBox = findViewById(R.id.comment_box);
        giftCountText = findViewById(R.id.tv_gift_count);
        likeCountText = findViewById(R.id.tv_like_count);
        commentCountText = findViewById(R.id.tv_comment_count);
        likeIcon = findViewById(R.id.img_like);
        shareIcon = findViewById(R.id.img_share);

        // The player is built in code and added to play_box. Its layout params are read after
        // addView, once the container has attached params to it, and are then stretched to fill
        // the box.
        playView = new ColorvPlayView(activity, null, 0, true);
        playBox.addView(playView);
        playView.setShowLandIcon(false);
        ViewGroup.LayoutParams params = playView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playView.setLayoutParams(params);

        // 设置 listener
        backIcon.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        followIcon.setOnClickListener(this);
        shootIcon.setOnClickListener(this);
        giftBox.setOnClickListener(this);
        likeBox.setOnClickListener(this);
        commentBox.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        topicText.setOnClickListener(this);

        // Runs last, after the views and listeners are set, because its callback starts the player
        // and calls refreshViews.
        loadVideo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.moxin.caipai.R.id.img_back:
                onBackPressed();
                break;
            case R.id.img_more:
                showMoreMenu();
                break;
            case R.id.user_icon:
                if (slide != null) {
                    Analytics.reportStatusOnly(192);
                    // Opens the author's profile, using the slide's user id as an int.
                    NewUserDetailFontActivity.start(this, slide.getUserId().intValue());
                }
                break;
            case R.id.img_follow:
                // Follow, gift and like need both a loaded slide and a true result from
                // AppUtil.afterLogin.
                if (slide != null && AppUtil.afterLogin(this)) {
                    toggleFollow();
                }
                break;
            case R.id.img_shoot:
                if (slide != null) {
                    StoryEditActivity.start(activity, slide.getIdInServer().intValue(), false);
                }
                break;
            case R.id.gift_box:
                if (slide != null && AppUtil.afterLogin(this)) {
                    VideoSendGiftDialog commentDialog = new VideoSendGiftDialog(activity);
                    // Gifts are aimed at this video under the type "type_video".
                    commentDialog.setTarget("type_video", videoId.intValue());
                    commentDialog.show();
                }
                break;
            case R.id.like_box:
                if (slide != null && AppUtil.afterLogin(this)) {
                    toggleLike();
                }
                break;
            case R.id.comment_box:
                if (slide != null) {
                    VideoCommentDialogActivity.start(this, slide);
                }
                break;
            case R.id.img_share:
                if (AppUtil.afterLogin(this) && slide != null) {
                    // The video id is passed to the share builder as a string, along with the
                    // three tracking ids from the intent.
                    StatService.onEvent(activity, "play_page", "forward");
                    new NewShareActivity.ShareParams(activity, videoId + "", "video")
                            .setDmTrace(traceId, sceneId, itemId)
                            .share();
                }
                break;
            case R.id.tv_topic:
                openStoryDetail();
                break;
            case R.id.original_icon:
                Analytics.reportStatusOnly(191);
                break;
        }
    }

    /**
     * Builds the bottom menu. Only the owner gets a delete item, so for anyone else the list is
     * empty and the method returns without showing a dialog. "cancel" is added only after some
     * other item exists.
     */
    public void showMoreMenu() {
        if (slide == null) {
            return;
        }
        List<PopStringItem> items = new ArrayList<>();
        if (isOwner()) {
            items.add(new PopStringItem("delete", MyApplication.getResString(R.string.comple_delete)));
        }

        if (EmptyCheckUtil.isEmptyCollection(items)) {
            return;
        }
        items.add(new PopStringItem("cancel", "取消"));
        BottomPopDialog popDialog = new BottomPopDialog(activity);
        popDialog.setItems(items);
        popDialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                switch (item.getId()) {
                    case "delete":
                        // The first delete attempt sends a null force value; a forced retry can
                        // follow from onDeleteResult.
                        deleteSlide(slide, null);
                        break;
                    case "cancel":
                    default:
                        break;
                }
            }
        });
        popDialog.show();
    }

    // 删除slide
    public void deleteSlide(Slide slide, String force) {
        final Dialog progress = AppUtil.showProgressDialog(activity, MyApplication.getResString(R.string.deleteing));
        Call<BaseResponse<EmptyResponse>> call = RetrofitManager.getInstance()
                .getApi()
                .deleteVideo(
                        slide.getIdInServer() + "", force
                );
        call.enqueue(new retrofit2.Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                AppUtil.safeDismiss(progress);
                BaseResponse<EmptyResponse> baseResponse = response.body();
                if (baseResponse == null) {
                    return;
                }
                if (baseResponse.state == 200) {
                    onDeleteResult(true, null);
                } else {
                    EmptyResponse errorData = baseResponse.data;
                    onDeleteResult(false, errorData != null ? errorData.error_msg : null);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                AppUtil.safeDismiss(progress);
            }
        });
    }

    /**
     * On success it sets RESULT_OK for the caller, posts DeleteVideoEvent and closes the page. If
     * the server gave a message, that message is shown in a confirm dialog whose positive button
     * repeats the delete with force "force". Without a message, only a failure toast appears.
     */
    public void onDeleteResult(boolean success, String errorMsg) {
        if (success) {
            setResult(RESULT_OK);
            EventBus.getDefault().post(new DeleteVideoEvent(""));
            finish();
        } else if (EmptyCheckUtil.hasText(errorMsg)) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setContentText(errorMsg);
            dialog.setLeftText("取消");
            dialog.setRightText("确定");
            dialog.setListener(new MessageDialog.ButtonCallback() {
                @Override
                public void onPositive() {
                    // The retry uses the slide field, which is the same slide the menu passed in
                    // the first time.
                    deleteSlide(slide, "force");
                }

                @Override
                public void onNegative() {

                }
            });
            dialog.show();
        } else {
            ToastUtil.showToast(this, MyApplication.getResString(R.string.delete_fail));
        }
    }

    /**
     * 打开话题
     */
    private void openStoryDetail() {
        final Dialog progress = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.loading));
        Call<BaseResponse<Story>> call = RetrofitManager.getInstance()
                .getApi()
                .getVideoStory(videoId);
        call.enqueue(new retrofit2.Callback<BaseResponse<Story>>() {
            @Override
            public void onResponse(Call<BaseResponse<Story>> call, Response<BaseResponse<Story>> response) {
                AppUtil.safeDismiss(progress);
                if (response == null) {
                    return;
                }
                BaseResponse<Story> baseResponse = response.body();
                if (baseResponse == null) {
                    return;
                }
                if (baseResponse.state == 200) {
                    Story story = baseResponse.data;
                    Intent intent = new Intent(activity, CategoryActivity.class);
                    intent.putExtra("story", story);
                    startActivity(intent);
                } else {
                    if (EmptyCheckUtil.hasText(baseResponse.msg)) {
                        ToastUtil.showToast(activity, baseResponse.msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Story>> call, Throwable t) {
                AppUtil.safeDismiss(progress);
            }
        });
    }

    /**
     * 更新界面
     */
    private void refreshViews() {
        // 点赞
        if (slide.getLiked()) {
            likeIcon.setImageResource(R.drawable.story_bigdetail_btn_like_pre);
        } else {
            likeIcon.setImageResource(R.drawable.story_bigdetail_btn_like);
        }
        // A count of zero or less shows the label "点赞" instead of a number.
        if (slide.getLikeCount() > 0) {
            likeCountText.setText(TextFormatUtil.formatCount(slide.getLikeCount()));
        } else {
            likeCountText.setText("点赞");
        }

        commentCountText.setText("" + slide.getCommentsCount());
        userName.setText(slide.getUserName());
        ImageLoader.loadImageAuto(activity, slide.getUserIcon(), R.mipmap.mine_unlogin, userIcon);
        topicText.setText(extractTitle(slide.getName()));
        descText.setText(extractSubtitle(slide.getName()));

        // The gift total adds diamonds and beans, so 3 diamonds and 5 beans show "8".
        Integer giftCount = slide.diamond_count + slide.bean_count;
        giftCountText.setText(giftCount + "");

        // The follow button shows only while followState is 0 and the author isn't the current
        // user.
        if (slide.getFollowState() == 0 && !slide.getUserId().equals(ServerApi.getCurrentUserId())){
            followIcon.setVisibility(View.VISIBLE);
        } else {
            followIcon.setVisibility(View.GONE);
        }

        // The more button follows the same owner test as showMoreMenu, which offers delete only to
        // the owner.
        if (isOwner()) {
            moreIcon.setVisibility(View.VISIBLE);
        }else {
            moreIcon.setVisibility(View.GONE);
        }

    }

    /**
     * 提取标题
     */
    private String extractTitle(String name) {
        if (name.contains("#")) {
            name = name.substring(1);
            if (name.indexOf("#") != -1) {
                return name.substring(0, name.indexOf("#"));
            } else {
                return name;
            }
        }
        return name;
    }

    /**
     * 提取描述
     */
    private String extractSubtitle(String name) {
        if (name.contains("#")) {
            name = name.substring(1);
            if (name.indexOf("#") != -1) {
                return name.substring(name.indexOf("#") + 1);
            } else {
                return name;
            }
        }
        return name;
    }

    /**
     * Changes the count and the liked flag on the screen before the request. The background task
     * then sends the new state, and its return code is not read back into the page.
     */
    private void toggleLike() {
        if (slide.getLiked()) {
            slide.setLikeCount(slide.getLikeCount() - 1);
        } else {
            slide.setLikeCount(slide.getLikeCount() + 1);
        }
        // The flag flips only after the count changes, so the count follows the old state: liked
        // with 10 gives 9, then liked becomes false.
        slide.setLiked(!slide.getLiked());
        refreshViews();

        AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                // Runs after the flip, so getLiked here is the state the user just chose.
                if (ServerApi.likeVideo(
                        slide.getIdInServer(),
                        slide.getLiked(),
                        slide.getCatId(),
                        traceId,
                        sceneId,
                        itemId
                )) {
                    return 1;
                } else {
                    return -1;
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A followState of 0 sends a follow, 1 or 2 sends an unfollow, and any other value returns
     * null without a call. The server's returned status becomes the new followState.
     */
    private void toggleFollow() {
        AsyncTask<String, Void, Integer> task = new AsyncTask<String, Void, Integer>() {
            private Dialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = AppUtil.showProgressDialog(activity, MyApplication.getResString(R.string.submit));
            }

            @Override
            protected Integer doInBackground(String... params) {
                if (0 == slide.getFollowState())
                    return ServerApi.followUser(slide.getUserId().toString(), slide.getCatId());
                else if (1 == slide.getFollowState() || 2 == slide.getFollowState()) {
                    return ServerApi.unfollowUser(slide.getUserId().toString(), slide.getCatId());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer status) {
                onFollowResult(status);
            }

            protected void onFollowResult(Integer status) {
                AppUtil.safeDismiss(progressDialog);
                // A null or -1 status leaves the state and the view as they were. A status of 1,
                // for example, is stored and hides the follow button on redraw.
                if (status != null && status != -1) {
                    slide.setFollowState(status);
                    refreshViews();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 加载视频详细信息
     */
    private void loadVideo() {
        final Dialog progress = AppUtil.showProgressDialog(this, MyApplication.getResString(R.string.loading));

        AsyncTask<String, Void, Slide> asyncTask = new AsyncTask<String, Void, Slide>() {
            @Override
            protected Slide doInBackground(String... params) {
                // This local slide hides the field, which is assigned only on the main thread in
                // onSlideLoaded.
                Slide slide = ServerApi.fetchSlideDetail(videoId, true, traceId, sceneId, itemId);
                if (slide != null) {
                    mp4Url = slide.getMp4Url();
                }
                return slide;
            }

            @Override
            protected void onPostExecute(Slide slide) {
                onSlideLoaded(slide);
            }

            protected void onSlideLoaded(Slide slide) {
                AppUtil.safeDismiss(progress);
                if (slide != null) {
                    VideoDetailActivityNew.this.slide = slide;
                    // Playback starts, with the slide's logo as cover and looping turned on, only
                    // when the fetch produced an mp4 URL.
                    if (EmptyCheckUtil.hasText(mp4Url)) {
                        playView.playWithCover(VideoDetailActivityNew.this.slide.getLogoUrl(), mp4Url);
                        playView.setShowLandIcon(false);
                        playView.videoView.mediaPlayer.setLooping(true);
                    }
                    DebugLog.debugTagged("ijkVideoView", "加载到Slide");
                    // A slide that carries error_msg closes the page before any view is filled.
                    // This check runs after playback may already have started.
                    if (EmptyCheckUtil.hasText(VideoDetailActivityNew.this.slide.error_msg)) {
                        finish();
                        return;
                    }
                    // catId is replaced by the intent's place before the first redraw, so like and
                    // follow send that value.
                    VideoDetailActivityNew.this.slide.setCatId(place);
                    refreshViews();

                    // Page analytics get the video id as a string, the author id, and the follow
                    // state under "r".
                    JSONObject extra = new JSONObject();
                    try {
                        extra.put("video_id", String.valueOf(videoId));
                        extra.put("author_id", VideoDetailActivityNew.this.slide.getUserId());
                        extra.put("r", VideoDetailActivityNew.this.slide.getFollowState());
                        Analytics.setPageExtra(extra);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The play event is counted only when the viewer is not the author.
                    if (!VideoDetailActivityNew.this.slide.getUserId().equals(ServerApi.getCurrentUserId())) {
                        StatService.onEvent(activity, "video_play", "");
                    }
                }
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The caller must ensure slide is loaded; a null user id counts as not the owner.
     */
    public boolean isOwner() {
        return slide.getUserId() != null && slide.getUserId().equals(ServerApi.getCurrentUserId());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first onStart runs before the slide has loaded, so the player is resumed here and
        // paused again in onStop.
        playView.resumeOrPlay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        playView.pauseOnHidden();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The player is released after unregistering, once the page is being destroyed.
        playView.releasePlayer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VideoSendGiftEvent event) {
        // Adds the event's num to the bean count, which raises the gift total that refreshViews
        // shows.
        slide.bean_count+=event.num;
        refreshViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StoryCommentCountEvent event) {
        // The count arrives as a string; Integer.parseInt throws NumberFormatException when it
        // isn't a plain integer.
        int count = Integer.parseInt(event.allRepliesCount);
        slide.setCommentsCount(count);
        refreshViews();
    }

}
