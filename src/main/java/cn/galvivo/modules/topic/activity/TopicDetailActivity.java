/*
 * Shows one topic content item with its comment thread, loading it by the "content_id" intent
 * extra and wiring the like, share, follow, comment, delete and report actions. onCreate starts
 * the content fetch, which chains a follow-state check for the author, and meanwhile builds the
 * comment list with the content view as the adapter's header. The field topicContent stays null
 * until the fetch succeeds, and handlers that need it return early until then. Like state is
 * mirrored on two buttons, one in the bottom bar and one inside the content view, and each like or
 * unlike response updates both. Sharing goes through an AsyncTask that asks the server for a share
 * object, then shares directly, shows a server-defined dialog, or opens phone binding.
 */
package cn.galvivo.modules.topic.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.ShareObject;
import cn.galvivo.modules.av.model.bean.CheckFollowStateResponse;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.RequestShareBody;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.modules.main.ui.views.TextAndEmojiInputView;
import cn.galvivo.modules.short_film.util.ClickDebouncer;
import cn.galvivo.modules.topic.TopicRnBridge;
import cn.galvivo.modules.topic.adapter.NewStyleCommentAdapter;
import cn.galvivo.modules.topic.bean.TopicContentBean;
import cn.galvivo.modules.topic.event.TopicContentDeleteEvent;
import cn.galvivo.modules.topic.view.TopicContentView;
import cn.galvivo.modules.topic.view.TopicHeaderView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.activity.hanlder.ShareHelper;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.likebutton.LikeTextButton;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import com.blankj.utilcode.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the comment input's submit callback, the content view's share callback and the
 * header's listener, so those views call back into the methods below.
 */
public class TopicDetailActivity extends BaseActivity implements TextAndEmojiInputView.CommentSubmitCallback, TopicContentView.ShareCallback, TopicHeaderView.TopicHeadListener {
    // 页眉
    @BindView(R.id.header_topic)
    TopicHeaderView mTopicHeader;
    // 评论
    @BindView(R.id.rlv_comment)
    RecyclerView mCommentRlv;
    // 输入评论栏
    @BindView(R.id.comment)
    RelativeLayout mCommentRl;
    //推荐喜欢
    @BindView(R.id.ltb_like)
    LikeTextButton ltbLike;
    //头部的点赞按钮
    LikeTextButton headerLikeButton;
    /**
     * Tap target for liking; onLikeClick forwards the content view's like tap here through
     * performClick, so both taps run the same handler.
     */
    @BindView(R.id.like_box)
    LinearLayout likeBox;
    /**
     * Comment input; submissions arrive in onCommentSubmit, and onCreate hides its quick answer
     * button.
     */
    @BindView(R.id.input_view)
    TextAndEmojiInputView inputView;
    //分享按钮
    @BindView(R.id.forward_box)
    LinearLayout mShareBox;
    /**
     * Shows the share count, or the share label when the count is zero or less.
     */
    @BindView(R.id.forward)
    TextView mShareTv;

    /**
     * Found inside contentView rather than bound; its text doubles as follow state: the follow
     * label means not followed, the followed label means followed.
     */
    private TextView followButton;
    /**
     * Null until getTopicContent returns state 200 with data; the like handlers change its
     * like_count and is_like in place.
     */
    private TopicContentBean topicContent;
    /**
     * Used as a string for delete and report, and parsed with Integer.valueOf for the comment
     * adapter, so a missing or non-numeric extra throws there.
     */
    private String contentId;

    /**
     * Built in code and installed as the comment list's header, so the header like button and
     * follow button live inside the list.
     */
    private TopicContentView contentView;
    private NewStyleCommentAdapter commentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topic_detail);
        ButterKnife.bind(this);

        contentId = getIntent().getStringExtra("content_id");
        contentView = new TopicContentView(this);
        contentView.setShareCallback(this);
        inputView.hideQuickAnswerButton();

        // Second like button inside the content view; every like update below sets it together
        // with ltbLike.
        headerLikeButton = (LikeTextButton) contentView.findViewById(R.id.ltb_like_header);

        //获取 contentView
        RetrofitManager.getInstance().getApi().getTopicContent(contentId).enqueue(new Callback<BaseResponse<TopicContentBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<TopicContentBean>> call, Response<BaseResponse<TopicContentBean>> response) {
                // Only a non-null body with data and state 200 is applied; any other response or a
                // network failure leaves the screen unfilled and topicContent null.
                if (response != null && response.body() != null && response.body().data != null && response.body().state == 200) {
                    final TopicContentBean data = response.body().data;
                    topicContent = data;

                    contentView.bind(topicContent, true);
                    mTopicHeader.bindTopic(topicContent.topic);

                    // A count of 5 shows "5" on both buttons; a count of 0 shows the like label
                    // instead of a number.
                    if (data.like_count > 0) {
                        String text =  data.like_count + "";
                        ltbLike.setText(text);
                        headerLikeButton.setText(text);
                    } else {
                        ltbLike.setText("点赞");
                        headerLikeButton.setText("点赞");
                    }

                    // Only 1 counts as liked; any other value shows both buttons unselected.
                    boolean isLike = data.is_like == 1;
                    headerLikeButton.setSelect(isLike);
                    ltbLike.setSelect(isLike);

                    if (data.share_count > 0) {
                        mShareTv.setText(data.share_count + "");
                    } else {
                        mShareTv.setText("分享");
                    }

                    // Started only after the content arrives because it needs the author's
                    // user_id.
                    RetrofitManager.getInstance().getApi().checkFollowState(data.user_id + "").enqueue(new Callback<BaseResponse<CheckFollowStateResponse>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<CheckFollowStateResponse>> call, Response<BaseResponse<CheckFollowStateResponse>> response) {
                            if (response.body() != null && response.body().state == 200) {
                                CheckFollowStateResponse checkFollowState = response.body().data;
                                if (checkFollowState != null) {
                                    // The follow button is hidden when the viewer already follows
                                    // the author or is the author; otherwise it shows with the
                                    // follow label, which the click handler reads.
                                    if (checkFollowState.is_followed || ServerApi.getCurrentUserId() == data.user_id) {
                                        followButton.setVisibility(View.GONE);
                                    } else {
                                        followButton.setVisibility(View.VISIBLE);
                                        followButton.setText("关注");
                                    }

                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<CheckFollowStateResponse>> call, Throwable t) {
                        }
                    });

                }
            }

            @Override
            public void onFailure(Call<BaseResponse<TopicContentBean>> call, Throwable t) {

            }
        });

        mTopicHeader.setTopicHeadListener(this);

        //评论列表
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mCommentRlv.setLayoutManager(layoutManager);
        // The adapter takes the content id as an int and comments of kind "content".
        commentAdapter = new NewStyleCommentAdapter(this, Integer.valueOf(contentId));
        commentAdapter.setKind("content");
        followButton = (TextView) contentView.findViewById(R.id.tv_follow);

        // Makes the content view the list header before the first comments load in "desc" order.
        commentAdapter.setHeaderView(contentView, mCommentRlv);
        commentAdapter.loadComments(false, "desc");

        commentAdapter.setListener(new NewStyleCommentAdapter.Listener() {
            @Override
            public void onReplyTargetChanged() {
                inputView.show();
            }

            @Override
            public void onCommentPosted(boolean positivePole) {
                inputView.reset();
                if (!positivePole) {
                    layoutManager.scrollToPosition(1);
                }
            }
        });

        mCommentRlv.setAdapter(commentAdapter);


        mCommentRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any reply target left by tapping a comment, then opens the input.
                commentAdapter.replyToCommentId = null;
                inputView.show();
            }
        });
        inputView.setTextAndEmojiInputCallback(this);


        likeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkLogin()) {
                    return;
                }

                if (topicContent == null) {
                    return;
                }

                // Only 0 and 1 are acted on; any other is_like value makes the tap do nothing.
                int isLike = topicContent.is_like;
                if (isLike == 1) {
                    //已经点赞了，需要进行取消点赞
                    RetrofitManager.getInstance().getApi().unlikeTopicContent(topicContent.id).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                            // The body is not inspected: any delivered response decrements the
                            // count and clears is_like, e.g. 3 becomes 2 and both buttons show
                            // "2", while 1 becomes 0 and they show the like label.
                            topicContent.like_count--;
                            topicContent.is_like = 0;

                            if (topicContent.like_count == 0) {
                                ltbLike.setText("点赞");
                                headerLikeButton.setText("点赞");
                            } else {
                                ltbLike.setText(topicContent.like_count + "");
                                headerLikeButton.setText(topicContent.like_count + "");
                            }

                            ltbLike.setSelect(false);
                            headerLikeButton.setSelect(false);

                        }

                        @Override
                        public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                        }
                    });
                } else if (isLike == 0) {
                    //没有点赞需要设置点赞
                    RetrofitManager.getInstance().getApi().likeTopicContent(topicContent.id).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {

                            // E.g. 0 becomes 1 and both buttons show "1" in place of the like
                            // label.
                            topicContent.like_count++;
                            topicContent.is_like = 1;

                            ltbLike.setText(topicContent.like_count + "");
                            ltbLike.setSelect(true);

                            headerLikeButton.setText(topicContent.like_count + "");
                            headerLikeButton.setSelect(true);
                        }

                        @Override
                        public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                        }
                    });
                }

            }
        });

        mShareBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkLogin()) {
                    return;
                }

                if (topicContent == null) {
                    return;
                }

                // Shares through NewShareActivity with kind "topic_content", separate from the
                // channel-specific shareTopic path.
                NewShareActivity.ShareParams params = new NewShareActivity.ShareParams(TopicDetailActivity.this, topicContent.id + "", "topic_content");
                params.share();
            }
        });

        //关注按钮
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkLogin()) {
                    return;
                }

                // The button's text picks the action; text other than the two labels does nothing.
                String followStr = followButton.getText().toString();
                if ("关注".equals(followStr)) {
                    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            return followInBackground(params);
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            handleFollowResult(result);
                        }

                        protected Integer followInBackground(Void... params) {
                            // Runs on a pool thread; the returned code is judged in
                            // handleFollowResult on the main thread.
                            return ServerApi.followUser(topicContent.user_id + "", "content");
                        }

                        protected void handleFollowResult(Integer result) {
                            super.onPostExecute(result);
                            // Codes 1 and 2 both count as success and flip the text to the
                            // followed label; any other code only shows the failure toast.
                            if (result == 1 || result == 2) {
                                ToastUtils.showShort("关注成功");
                                followButton.setText("已关注");
                            } else {
                                ToastUtils.showShort("关注失败");
                            }
                        }
                    };
                    // Runs on the thread pool instead of the default serial executor, so it does
                    // not queue behind other AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if ("已关注".equals(followStr)) {
                    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            return unfollowInBackground(params);
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            handleUnfollowResult(result);
                        }

                        protected Integer unfollowInBackground(Void... params) {
                            return ServerApi.unfollowUser(topicContent.user_id + "", "content");
                        }

                        protected void handleUnfollowResult(Integer result) {
                            super.onPostExecute(result);
                            // Unlike following, only code 0 counts as success here, and it
                            // restores the follow label.
                            if (result == 0) {
                                ToastUtils.showShort("取关成功");
                                followButton.setText("关注");
                            } else {
                                ToastUtils.showShort("取消关注失败");
                            }
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Rebuilds a JSONObject from topic_route's string form and hands it to the unified jump
     * handler; a parse failure is only logged.
     */
    @Override
    public void joinTopic(View view) {
        // Briefly disables the tapped view to absorb repeated taps.
        ClickDebouncer.disableViewBriefly(view);
        if (topicContent == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(topicContent.topic_route.toString());
            UnifyJumpHandler.INS.jump(this, json, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void moreSetting(View view) {
        ClickDebouncer.disableViewBriefly(view);
        // The menu lists delete only for the author, then report and cancel in that order.
        final BottomPopDialog dialog = new BottomPopDialog(activity);

        List<PopStringItem> items = new ArrayList<>();

        // 只有作者本人可以删除
        if (topicContent != null && ServerApi.getCurrentUserId() != null && ServerApi.getCurrentUserId() == topicContent.user_id) {
            items.add(new PopStringItem("delete", "删除"));
        }

        items.add(new PopStringItem("report", "举报"));
        items.add(new PopStringItem("cancel", "取消"));

        dialog.setItems(items);
        dialog.setListener(new PopStringDialog.PopItemListener() {
            @Override
            public void onItemClick(PopStringItem item) {
                String id = item.getId();
                switch (id) {
                    case "delete":
                        //删除
                        if (!ServerApi.isLoggedIn()) {
                            RegisterAndLoginActivity.start(TopicDetailActivity.this, true, false);
                            return;
                        }

                        // Deletes by the intent's contentId, not by topicContent.id.
                        deleteTopic(contentId);
                        break;
                    case "report":
                        if (!ServerApi.isLoggedIn()) {
                            RegisterAndLoginActivity.start(TopicDetailActivity.this, true, false);
                            return;
                        }
                        reportTopic("content", contentId);
                        break;
                    case "cancel":
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.show();
    }

    //********************************************** 登录检测 **********************************************

    private boolean checkLogin() {
        if (!ServerApi.isLoggedIn()) {
            RegisterAndLoginActivity.start(activity, true, false);
            return false;
        }

        return true;
    }

    //********************************************** 点赞和分享 **********************************************

    @Override
    public void onLikeClick() {
        likeBox.performClick();
    }


    @Override
    public void onShareQuanClick() {
        if (topicContent == null) {
            return;
        }
        // Passes channel code "1" here and "2" from onShareWxClick; shareTopic puts it in the
        // request body and passes it as the request's channel argument.
        shareTopic(String.valueOf(topicContent.id), "1", this);
    }

    @Override
    public void onShareWxClick() {
        if (topicContent == null) {
            return;
        }
        shareTopic(String.valueOf(topicContent.id), "2", this);
    }

    // 删除专辑文章内容
    private void deleteTopic(final String id) {
        RetrofitManager.getInstance().getApi().deleteTopicContent(id).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                if (response.body() != null && response.body().state == 200) {
                    ToastUtils.showShort("删除成功");
                    TopicRnBridge.getInstance().pushData(id);
                    EventBus.getDefault().post(new TopicContentDeleteEvent("delete_topic_content_message"));
                    finish();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                ToastUtils.showShort("删除失败");
            }
        });
    }

    // 未登录时先跳转登录，否则打开举报页
    private void reportTopic(String kind, String id) {
        // Logged-out users go to login; otherwise the report screen opens for the given kind and
        // id.
        if (ServerApi.isLoggedIn()) {
            TopicReportActivity.openReport(this, kind, id);
        } else {
            RegisterAndLoginActivity.start(activity, true, false);
        }
    }


    @Override
    public void onCommentSubmit(String commentBody) {
        if (!checkLogin()) {
            return;
        }

        //注意回复的评论的Id
        commentAdapter.sendComment(commentBody);

    }

    /**
     * Result codes: 1 shares at once through ShareHelper, 2 shows the server's dialog, 3 opens
     * phone binding, and -1 shows the server's error message when there is one. onPreExecute runs
     * on the main thread, so the body, helper and progress dialog exist before doInBackground
     * reads them.
     */
    public void shareTopic(String id, String channel, Context context) {
        AsyncTask<String, Void, Integer> shareTask = new AsyncTask<String, Void, Integer>() {

            RequestShareBody body;
            ShareObject shareObject;
            String errorMsg;
            Dialog dialog;
            ShareHelper shareHelper = null;

            @Override
            protected void onPreExecute() {
                body = new RequestShareBody();
                body.id = id;
                body.kind = "topic_content";
                body.channel = channel;
                // The context is cast to Activity, so callers must pass an Activity.
                shareHelper = new ShareHelper((Activity) context);
                dialog = AppUtil.showProgressDialog(context, "准备分享");
            }

            @Override
            protected Integer doInBackground(String... params) {
                return shareInBackground(params);
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleShareResult(result);
            }

            protected Integer shareInBackground(String... params) {

                // Executed synchronously, which is allowed here because this runs on the
                // AsyncTask's background thread.
                Call<BaseResponse<ShareObject>> call = RetrofitManager.getInstance().getApi().requestShare(body, channel);
                try {
                    Response<BaseResponse<ShareObject>> response = call.execute();
                    if (response.body() != null && response.body().data != null) {
                        shareObject = response.body().data;

                        // Checked before the state, so a phone-binding requirement wins even on a
                        // non-200 response.
                        if (shareObject.need_bind_phone) {
                            return 3;
                        }
                        if (response.body().state == 200) {
                            if (!shareObject.show_dialog) {
                                // Falls back to the body's picture_url only when the server gave
                                // no logo.
                                if (EmptyCheckUtil.isEmpty(shareObject.logo_url) && EmptyCheckUtil.isNotEmpty(body.picture_url)) {
                                    shareObject.logo_url = body.picture_url;
                                }
                                shareObject.channel = channel;

                                if (EmptyCheckUtil.isNotEmpty(shareObject.logo_url)) {
                                    // A logo of "a.png" gives the mini key "a.png_mini.jpg", which
                                    // ShareHelper resolves to a cached local path stored in
                                    // mini_path.
                                    String miniLogoUrl = shareObject.logo_url + "_mini.jpg";
                                    shareObject.mini_path = shareHelper.resolveCachedImage(shareObject.logo_url, miniLogoUrl);
                                }
                                return 1;
                            } else {
                                return 2;
                            }
                        } else {
                            errorMsg = shareObject.error_msg;
                            return -1;
                        }
                    } else {
                        return -1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }

            protected void handleShareResult(Integer result) {
                // The progress dialog is dismissed first, whatever the result.
                AppUtil.safeDismiss(dialog);
                if (result == 1) {
                    shareHelper.share(shareObject);
                } else if (result == 2) {
                    showShareDialog(context, shareObject);
                } else if (result == 3) {
                    BindPhoneActivity.start(context, "common_share", false);
                } else {
                    // An IOException or missing body leaves errorMsg null, so those failures show
                    // no toast.
                    if (EmptyCheckUtil.isNotEmpty(errorMsg)) {
                        ToastUtil.showToast(context, errorMsg);
                    }
                }
            }

        };
        // Plain execute uses the serial executor, unlike the follow tasks above.
        shareTask.execute();
    }

    @Override
    public void topicFinish(View view) {
        finish();
    }

    /**
     * Shows the server-supplied title and button texts in a non-cancelable dialog; the positive
     * button jumps to shareObject.route and the negative button runs no code of its own.
     */
    private void showShareDialog(final Context context, final ShareObject shareObject) {
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setContentText(shareObject.dialog_title);
        dialog.setLeftText(shareObject.dialog_left_text);
        dialog.setRightText(shareObject.dialog_right_text);
        dialog.setCancelable(false);
        dialog.show();
        dialog.setListener(new MessageDialog.ButtonCallback() {
            @Override
            public void onNegative() {

            }

            @Override
            public void onPositive() {
                UnifyJumpHandler.INS.jump(context, shareObject.route, false);
            }
        });
    }

}
