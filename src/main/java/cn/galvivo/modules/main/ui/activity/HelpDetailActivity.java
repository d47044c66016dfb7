/*
 * Shows one help post with its header and a two-level reply list, and lets the user reply, like,
 * share, report and delete. onCreate wires the views and fires two independent requests:
 * loadDetail fills helpDetail and the header, and loadReplies fills replyBean, which
 * CommentAdapter renders as pinned top replies followed by all replies, each row showing up to two
 * nested replies through SecondReplyAdapter. Clicking a reply control stores the target
 * (replyPosition, replyToId, secondReplyTarget) through onReplyClick before the reply box opens,
 * and sendReply reads those fields when the user submits and again when the server answers. Rows
 * use data indices: topReplyCount, recomputed in getAdapterItemCount, splits the two lists, and
 * headerCount shifts indices when notifying the RecyclerView. Activity-level clicks are ignored
 * until helpDetail has loaded.
 */
package cn.galvivo.modules.main.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.bean.PushHelper;
import cn.galvivo.bean.eventbus.PostDeleteEvent;
import cn.galvivo.modules.im.model.bean.SimpleUser;
import cn.galvivo.modules.im.ui.activity.CommonReportActivity;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.CommentResponse;
import cn.galvivo.modules.main.model.bean.HelpDeleteCommentRequest;
import cn.galvivo.modules.main.model.bean.HelpDetailBean;
import cn.galvivo.modules.main.model.bean.HelpReplyBean;
import cn.galvivo.modules.main.model.bean.HelpReplyRequest;
import cn.galvivo.modules.main.ui.views.HelpDetailHeaderView;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.activity.follow.UserNameSpan;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.TextTruncateUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.ormlite.JsonFieldUtils;
import com.galmelix.zhang.gles20.utils.CollectionUtil;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity that owns all list state; the inner adapters and holders read and mutate its fields
 * directly instead of holding copies.
 */
public class HelpDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept as this so anonymous callbacks and inner classes can reach the activity as a Context,
     * and cast it to Activity for the name spans.
     */
    private Context context;

    /**
     * Read from the "id" extra put by start; passed to every request, and parsed with
     * Integer.parseInt when reporting the post, so that path needs a numeric id.
     */
    public String helpId;

    private HelpDetailHeaderView detailHeader;

    private RecyclerView recyclerView;
    private CommentAdapter commentAdapter;

    private View bottomView;
    private TextView publishReplyView;
    private TextView shareView;

    private View replyBox;
    private TextView replyCancelView;
    private TextView replyDoneView;
    private EditText editText;

    /**
     * Null until loadDetail gets a state-200 response with data; onClick returns early while it is
     * null, and the comment menus read its owner flag.
     */
    private HelpDetailBean helpDetail;
    /**
     * Current reply pages: replaced on a first-page load, extended on load-more, and edited in
     * place when replies or nested replies are added or removed.
     */
    private HelpReplyBean replyBean;
    /**
     * Built on the first top-bar click and then reused, so its delete entry depends on
     * helpDetail.owner as it was at that first click.
     */
    private BottomPopDialog popDialog;

    /**
     * Reply target recorded by onReplyClick: a null replyToId means a reply to the post itself,
     * replyPosition is the data index of the parent row, and a non-null secondReplyTarget means
     * the answer is to one nested reply.
     */
    private String replyToId;
    private int replyPosition;
    private HelpReplyBean.HelpSecondReply secondReplyTarget;

    /**
     * Both are recomputed on every getAdapterItemCount call; bindItem and the position lookups in
     * the callbacks depend on them matching the current replyBean.
     */
    private int topReplyCount;
    private boolean showingTop;

    /**
     * Either "oldest" or "newest"; flipped by the sort icon and sent with every page request.
     */
    public String sortOrder = "oldest";

    /**
     * One header view sits ahead of the data rows, so a data index plus headerCount gives the
     * RecyclerView position for notify calls.
     */
    private int headerCount = 1;
    /**
     * Data indices that have already triggered a load-more, so rebinding the same row while
     * scrolling does not request the next page twice; cleared when the first page is replaced.
     */
    private Set<Integer> loadedPositions = new HashSet<>();

    /**
     * Colour given to each UserNameSpan for clickable names in nested replies.
     */
    private String linkColor = "#5a79ac";

    /**
     * Opens the screen for one post id; needLogin is handed to PushHelper, which decides how the
     * intent is started.
     */
    public static void start(Context context, String helpId, boolean needLogin) {
        Intent it = new Intent(context, HelpDetailActivity.class);
        it.putExtra("id", helpId);
        PushHelper.startActivity(context, it, needLogin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_detail);
        context = this;
        helpId = getIntent().getStringExtra("id");
        // The top-bar button opens the post menu; its id comes from a different R class than the
        // other views.
        findViewById(com.moxin.caipai.R.id.topBarRightBtn).setOnClickListener(this);
        detailHeader = new HelpDetailHeaderView(context);
        recyclerView = (RecyclerView)findViewById(R.id.recycler_comment);
        // The 1 is the vertical orientation constant, and false keeps items in normal order.
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this, 1, false));
        commentAdapter = new CommentAdapter();
        recyclerView.setAdapter(commentAdapter);
        // The header is attached after the adapter is set on the RecyclerView, and only once per
        // activity.
        commentAdapter.setHeaderView(detailHeader, recyclerView);

        bottomView = findViewById(R.id.bottom_view);

        publishReplyView = (TextView)findViewById(R.id.tv_publish_reply);
        publishReplyView.setOnClickListener(this);
        shareView = (TextView)findViewById(R.id.tv_share);
        shareView.setOnClickListener(this);

        replyBox = findViewById(R.id.reply_box);
        findViewById(R.id.reply_box_shade).setOnClickListener(this);
        replyCancelView = (TextView)findViewById(R.id.tv_reply_cancel);
        replyCancelView.setOnClickListener(this);
        replyDoneView = (TextView)findViewById(R.id.tv_reply_done);
        replyDoneView.setOnClickListener(this);
        editText = (EditText)findViewById(R.id.edit_text);
        // Only afterTextChanged does anything; the other two callbacks are required by the
        // interface.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Warns once the text reaches 100 characters but does not cut it, so each further
                // edit at or over the limit toasts again.
                if (s.length() >= 100) {
                    ToastUtil.showToast(context, "评论不可超过100字符");
                }
                updateReplyButtonColor();
            }
        });


        // The two requests run in parallel and may finish in either order, so replies can render
        // before the header is bound.
        loadDetail();
        loadReplies(true, false);

    }


    /**
     * Dark text when the field holds any text, grey when empty; only visual, because the done
     * click checks emptiness itself.
     */
    private void updateReplyButtonColor() {
        if (CollectionUtil.isNotEmptyString(editText.getText().toString())) {
            replyDoneView.setTextColor(Color.parseColor("#333435"));
        } else {
            replyDoneView.setTextColor(Color.parseColor("#8e9197"));
        }
    }

    /**
     * A state-200 response with data stores helpDetail and binds the header; any other state
     * closes the screen. The server message is toasted in both cases, and a network failure leaves
     * helpDetail null so activity clicks stay ignored.
     */
    private void loadDetail() {
        RetrofitManager.getInstance().getApi().getHelpDetail(helpId).enqueue(new Callback<BaseResponse<HelpDetailBean>>() {
            @Override
            public void onResponse(Call<BaseResponse<HelpDetailBean>> call, Response<BaseResponse<HelpDetailBean>> response) {
                if (response != null && response.body() != null) {
                    BaseResponse<HelpDetailBean> res = response.body();
                    if (res.state == 200) {
                        HelpDetailBean resData = response.body().data;
                        if (resData != null) {
                            helpDetail = resData;
                            refreshHeader();
                        }
                    } else {
                        // Non-200 means the post cannot be shown, so the activity finishes rather
                        // than showing an empty header.
                        finish();
                    }
                    if (CollectionUtil.isNotEmptyString(res.msg)) {
                        ToastUtil.showToast(context, res.msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<HelpDetailBean>> call, Throwable t) {

            }
        });
    }

    /**
     * Binds the loaded post into the header view; the true flag is passed through as is.
     */
    private void refreshHeader() {
        detailHeader.bind(helpDetail, true);
    }

    /**
     * Loads one page of 20 replies in the current sortOrder. With refresh true, or with no replies
     * yet, no cursor is sent and the first page replaces everything; otherwise the seq of the last
     * loaded all-replies item is sent as the cursor and the result is appended. forToast adds a
     * blocking progress dialog.
     */
    private void loadReplies(boolean refresh, boolean forToast) {

        String lastSeq = null;
        // Load-more on an empty list leaves lastSeq null, so the result is treated as a fresh
        // first page.
        if (!refresh) {
            if (replyBean != null
                    && replyBean.all_replies != null
                    && CollectionUtil.isNotEmpty(replyBean.all_replies.replies)) {
                lastSeq = replyBean.all_replies.replies.get(replyBean.all_replies.replies.size() - 1).seq;
            }
        }

        Dialog progress = null;
        if (forToast) {
            progress = AppUtil.showProgressDialog(context, "正在加载...");
        }
        // Final copies so the anonymous callback can read the dialog and cursor chosen for this
        // call.
        final Dialog finalProgress = progress;
        final String finalLastSeq = lastSeq;
        RetrofitManager.getInstance().getApi().getHelpReplies(helpId, lastSeq, 20, sortOrder)
                .enqueue(new Callback<BaseResponse<HelpReplyBean>>() {
                    @Override
                    public void onResponse(Call<BaseResponse<HelpReplyBean>> call, Response<BaseResponse<HelpReplyBean>> response) {

                        // Dismissed first so the dialog closes even when the body is missing.
                        AppUtil.safeDismiss(finalProgress);

                        if (response != null && response.body() != null) {

                            HelpReplyBean helpReplyBean = response.body().data;
                            if (helpReplyBean != null) {
                                // The branch follows the cursor actually sent, not the refresh
                                // flag: a null cursor means these rows start a new list.
                                if (finalLastSeq == null) {
                                    // Old load-more markers refer to rows of the discarded list,
                                    // so they are cleared before the swap.
                                    loadedPositions.clear();
                                    replyBean = helpReplyBean;
                                    commentAdapter.notifyDataSetChanged();
                                } else {
                                    if (CollectionUtil.isNotEmpty(helpReplyBean.all_replies.replies)) {
                                        // Example: with 20 replies already loaded and 20 new ones,
                                        // startPos is 20, the list grows to 40, and the notified
                                        // range starts at 21 and covers 20 rows.
                                        int startPos = replyBean.all_replies.replies.size();
                                        replyBean.all_replies.replies.addAll(helpReplyBean.all_replies.replies);
                                        commentAdapter.notifyItemRangeChanged(startPos + headerCount, helpReplyBean.all_replies.replies.size());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse<HelpReplyBean>> call, Throwable t) {
                        AppUtil.safeDismiss(finalProgress);
                    }
                });
    }

    /**
     * Handles the top-bar menu, the publish and share buttons and the reply box controls;
     * everything waits for helpDetail.
     */
    @Override
    public void onClick(View v) {
        if (helpDetail == null) {
            return;
        }
        switch (v.getId()) {
            case com.moxin.caipai.R.id.topBarRightBtn:
                // The item list is fixed on first build; owners get delete, everyone gets report
                // and cancel, and cancel has no case so it only closes the dialog.
                if (popDialog == null) {
                    popDialog = new BottomPopDialog(context);
                    List<PopStringItem> items = new ArrayList<>();
                    if (helpDetail.owner) {
                        items.add(new PopStringItem("delete", "删除"));
                    }
                    items.add(new PopStringItem("report", "举报"));
                    items.add(new PopStringItem("cancel", "取消"));

                    popDialog.setItems(items);

                    popDialog.setListener(new PopStringDialog.PopItemListener() {
                        @Override
                        public void onItemClick(PopStringItem item) {

                            switch (item.getId()) {

                                case "report":
                                    // Reports the post itself under the "post_bar" type using the
                                    // numeric post id.
                                    CommonReportActivity.start(context, Integer.parseInt(helpId), "post_bar");
                                    break;
                                case "delete":
                                    final Dialog progress = AppUtil.showProgressDialog(context, "正在提交...");
                                    RetrofitManager.getInstance().getApi().deleteHelp(helpId).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                                        @Override
                                        public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {

                                            AppUtil.safeDismiss(progress);
                                            if (response != null && response.body() != null) {
                                                if (response.body().state == 200) {
                                                    // A success posts PostDeleteEvent on the default
                                                    // EventBus before finishing, so subscribers can drop
                                                    // the post.
                                                    EventBus.getDefault().post(new PostDeleteEvent(""));
                                                    finish();
                                                }

                                                // Shown whether or not the delete succeeded, so a
                                                // failure message reaches the user too.
                                                if (CollectionUtil.isNotEmptyString(response.body().msg)) {
                                                    ToastUtil.showToast(context, response.body().msg);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                                            AppUtil.safeDismiss(progress);
                                        }
                                    });
                                    break;
                            }
                        }
                    });
                }
                popDialog.show();
                break;
            case R.id.tv_publish_reply:
                // A null id and null nested target make this a reply to the post, which sendReply
                // answers by reloading the first page.
                onReplyClick(0, null, null);
                break;

            case R.id.tv_share:
                // Shares the post with the "post_bar_v2" type over the default channels.
                NewShareActivity.ShareParams params = new NewShareActivity.ShareParams(context, helpId, "post_bar_v2");
                params.setDefaultChannels().share();
                break;

            // Tapping the shade or cancel only hides the box; the text stays in editText and shows
            // again next time.
            case R.id.reply_box_shade:
            case R.id.tv_reply_cancel:
                setReplyBoxVisible(false);
                break;
            case R.id.tv_reply_done:
                // Empty input is ignored and the box stays open. Otherwise the box closes at once
                // while the request runs; the text is cleared only on success, so a failed send
                // keeps the draft.
                String reply = editText.getText().toString();
                if (CollectionUtil.isNotEmptyString(reply)) {
                    sendReply(reply);
                    setReplyBoxVisible(false);
                }
                break;
        }
    }

    /**
     * Builds the request from the stored target and posts it. On success a reply to a comment is
     * inserted locally into its parent row, while a reply to the post reloads the first page. The
     * target fields are read again when the response arrives, so they reflect the most recent
     * onReplyClick at that moment.
     */
    private void sendReply(final String content) {

        HelpReplyRequest req = new HelpReplyRequest();
        req.replied_comment_id = replyToId;
        if (secondReplyTarget != null) {
            // Only set when answering one nested reply; otherwise the request carries just the
            // parent comment id.
            req.replied_second_comment_id = secondReplyTarget.id;
        }
        req.desc = content;

        RetrofitManager.getInstance().getApi().replyHelp(helpId, req).enqueue(new Callback<BaseResponse<CommentResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<CommentResponse>> call, Response<BaseResponse<CommentResponse>> response) {
                if (response != null && response.body() != null) {
                    String msg = response.body().msg;
                    if (CollectionUtil.isNotEmptyString(msg)) {
                        ToastUtil.showToast(context, msg);
                    }
                    if (response.body().state == 200) {
                        editText.setText("");
                        // A parent id plus a returned id lets the new nested reply be shown at
                        // once without reloading.
                        if (replyToId != null && response.body().data != null && response.body().data.id != null) {
                            // 刷新被点击的某个
                            String replyId = response.body().data.id;
                            // Local copy of the new nested reply built from the current user; the
                            // id is stored as a string so the ownership check in
                            // SecondReplyViewHolder matches it.
                            HelpReplyBean.HelpSecondReply secondReply = new HelpReplyBean.HelpSecondReply();
                            secondReply.id = replyId;
                            secondReply.content = content;
                            secondReply.user = new HelpDetailBean.HelpDetailUser();
                            secondReply.user.id = "" + ApiClient.getCurrentUserId();
                            secondReply.user.name = ApiClient.getCurrentUser().getName();
                            // Gives the "A answers B" display when replying to a nested reply;
                            // left null for a direct reply to the comment.
                            if (secondReplyTarget != null) {
                                secondReply.reply_user = secondReplyTarget.user;
                            }

                            // Resolves the data index to a list: indices below the top list size
                            // pick the top list, the rest subtract topReplyCount. Example: with 3
                            // top replies, replyPosition 5 selects all_replies index 2.
                            HelpReplyBean.HelpReplyDetail replyDetail = null;
                            if (replyBean.top_replies != null && CollectionUtil.isNotEmpty(replyBean.top_replies.replies)
                                    && replyPosition < replyBean.top_replies.replies.size()) {
                                replyDetail = replyBean.top_replies.replies.get(replyPosition);
                            } else {
                                replyDetail = replyBean.all_replies.replies.get(replyPosition - topReplyCount);
                            }
                            if (replyDetail != null) {

                                // Count and list are both updated so the "view all" text and the
                                // first two shown nested replies agree; the new item goes first.
                                replyDetail.reply_count += 1;
                                replyDetail.replies.add(0, secondReply);
                                commentAdapter.notifyItemChanged(replyPosition + headerCount);
                            }
                        } else {
                            // 刷新第一页
                            loadReplies(true, false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<CommentResponse>> call, Throwable t) {

            }
        });
    }

    /**
     * Records the reply target and opens the box only for a logged-in user; otherwise the login
     * screen opens and the previous target is kept.
     */
    private void onReplyClick(int position, String id, HelpReplyBean.HelpSecondReply secondReply) {
        if (ApiClient.isLoggedIn()) {
            replyPosition = position;
            replyToId = id;
            secondReplyTarget = secondReply;
            setReplyBoxVisible(true);
        } else {
            RegisterAndLoginActivity.start(context, false, false);
        }
    }

    /**
     * Showing the box also raises the keyboard on editText, and hiding it closes the keyboard.
     */
    private void setReplyBoxVisible(boolean visible) {
        if (visible) {
            replyBox.setVisibility(View.VISIBLE);
            AppUtil.showKeyBoard(editText);
        } else {
            replyBox.setVisibility(View.GONE);
            AppUtil.closeKeyBoard(editText);
        }
    }

    /**
     * Adapter for the reply rows under the header; the base class adds the header, and this class
     * sees only data indices.
     */
    private class CommentAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position, boolean haveLoadMore) {
            bindItem((ReplyViewHolder) holder, position, haveLoadMore);
        }

        /**
         * Holders made here skip the findViewById step, so their view fields stay null.
         */
        @Override
        public RecyclerView.ViewHolder getViewHolder(View view) {
            return createEmptyHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean haveLoadMore) {
            return createHolder(parent, viewType, haveLoadMore);
        }

        public ReplyViewHolder createEmptyHolder(View view) {
            return new ReplyViewHolder(view, false);
        }

        public ReplyViewHolder createHolder(ViewGroup parent, int viewType, boolean haveLoadMore) {
            return new ReplyViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.help_reply_out_item, parent, false), true);
        }

        /**
         * Binds one reply. Indices below topReplyCount come from the top list when it is shown;
         * later ones from all_replies at position minus topReplyCount. The first row of each
         * section also shows the section title and count, and only the all-replies section shows
         * the sort icon. Example: with 3 top replies, index 0 and index 3 carry titles, and index
         * 4 binds all_replies item 1.
         */
        public void bindItem(ReplyViewHolder holder, @SuppressLint("RecyclerView") int position, boolean haveLoadMore) {

            HelpReplyBean.HelpReplyDetail replyDetail;
            // showingTop and topReplyCount are written by getAdapterItemCount, which therefore has
            // to run for the current replyBean before binding.
            if (showingTop && position < topReplyCount) {
                HelpReplyBean.HelpReplyInfo positionInfo = replyBean.top_replies;
                replyDetail = positionInfo.replies.get(position);
                // show top title
                if (position == 0) {
                    holder.topSepView.setVisibility(View.VISIBLE);
                    holder.topView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(positionInfo.title);
                    holder.countView.setText("(" + positionInfo.count + ")");
                    holder.orderImage.setVisibility(View.GONE);
                } else {
                    holder.topSepView.setVisibility(View.GONE);
                    holder.topView.setVisibility(View.GONE);
                }
            } else {
                HelpReplyBean.HelpReplyInfo positionInfo = replyBean.all_replies;
                replyDetail = positionInfo.replies.get(position - topReplyCount);

                // show sort title
                if (position == topReplyCount) {
                    holder.topSepView.setVisibility(View.VISIBLE);
                    holder.topView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(positionInfo.title);
                    holder.countView.setText("(" + positionInfo.count + ")");
                    holder.orderImage.setVisibility(View.VISIBLE);
                    // The icon reflects sortOrder at bind time; the holder click flips both.
                    holder.orderImage.setImageResource(sortOrder.equals("newest")
                            ? R.drawable.order_the_new : R.drawable.order_the_old);
                } else {
                    holder.topSepView.setVisibility(View.GONE);
                    holder.topView.setVisibility(View.GONE);
                }
            }

            // Stored so the holder click handler acts on the reply and data index it last showed.
            holder.replyDetail = replyDetail;
            holder.position = position;

            // message content
            HelpDetailBean.HelpDetailUser user = replyDetail.user;
            // The user id string is parsed as an integer for the head icon.
            holder.headIconView.setHeadIcon(Integer.valueOf(user.id), user.icon, user.vip);
            holder.userNameView.setText(user.name);
            if (CollectionUtil.isNotEmptyString(user.tag)) {
                holder.tagView.setVisibility(View.VISIBLE);
                holder.tagView.setText(user.tag);
            } else {
                holder.tagView.setVisibility(View.GONE);
            }
            holder.floorView.setText(replyDetail.floor);
            // Parsed once from created_at and cached on the bean, so later binds skip parsing.
            if (replyDetail.createDate == null) {
                replyDetail.createDate = DateUtils.parseDateTime(replyDetail.created_at);
            }
            holder.timeView.setText(JsonFieldUtils.getMySringTime(replyDetail.createDate));
            holder.replyTitleView.setText(replyDetail.content);
            holder.likeView.setSelected(replyDetail.liked);
            // A count of zero or below shows the plain like label instead of a number.
            if (replyDetail.like_count <= 0) {
                holder.likeView.setText("点赞");
            } else {
                holder.likeView.setText("" + replyDetail.like_count);
            }

            // second reply
            List<HelpReplyBean.HelpSecondReply> secondReplies = replyDetail.replies;
            // Set before binding nested rows so their holders copy the parent index.
            holder.secondAdapter.parentPosition = position;
            if (CollectionUtil.isNotEmpty(secondReplies)) {
                holder.secondCommentView.setVisibility(View.VISIBLE);
                // More than two replies links to the full list, matching the two-item limit of
                // SecondReplyAdapter.
                if (replyDetail.reply_count > 2) {
                    holder.allReplyView.setVisibility(View.VISIBLE);
                    holder.allReplyView.setText("查看全部" + replyDetail.reply_count + "条回复");
                } else {
                    holder.allReplyView.setVisibility(View.GONE);
                }
                // The parent is set before setReplies, because setReplies triggers the nested
                // rebind that reads it.
                holder.secondAdapter.setParentDetail(replyDetail);
                holder.secondAdapter.setReplies(secondReplies);
            } else {
                holder.secondCommentView.setVisibility(View.GONE);
            }


            // 加载更多
            if (position == getItemCount() - 10 && !loadedPositions.contains(position)) {
                loadedPositions.add(position);
                loadReplies(false, false);
            }
        }

        /**
         * Counts rows and, as a side effect, resets and recomputes topReplyCount and showingTop. A
         * null replyBean or empty lists give 0 and no top section. Example: 3 top replies and 20
         * others return 23.
         */
        @Override
        public int getAdapterItemCount() {
            topReplyCount = 0;
            showingTop = false;
            int count = 0;
            if (replyBean != null) {
                if (replyBean.top_replies != null && CollectionUtil.isNotEmpty(replyBean.top_replies.replies)) {
                    topReplyCount = replyBean.top_replies.replies.size();
                    showingTop = true;
                    count += topReplyCount;
                }
                if (replyBean.all_replies != null && CollectionUtil.isNotEmpty(replyBean.all_replies.replies)) {
                    count += replyBean.all_replies.replies.size();
                }
            }
            return count;
        }
    }


    /**
     * Holder for one reply row; its clicks handle sorting, likes, reply, the full-reply page and
     * the per-reply menu.
     */
    private class ReplyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Data index from the last bind, used for replying and for removal after a delete.
         */
        public int position;

        private View topSepView;
        private View topView;
        private TextView titleView;
        private TextView countView;
        private ImageView orderImage;
        private HeadIconView headIconView;
        private TextView userNameView;
        private TextView tagView;
        private TextView floorView;
        private TextView timeView;

        private TextView likeView;
        private TextView replyView;

        private TextView replyTitleView;

        private View secondCommentView;
        private RecyclerView secondRecycler;
        private SecondReplyAdapter secondAdapter;

        private TextView allReplyView;

        public HelpReplyBean.HelpReplyDetail replyDetail;

        /**
         * With findView false no views are looked up and no listeners are set.
         */
        public ReplyViewHolder(View itemView, boolean findView) {
            super(itemView);
            if (findView) {

                // top view
                topSepView = itemView.findViewById(R.id.top_sep);
                topView = itemView.findViewById(R.id.top_view);
                titleView = (TextView)itemView.findViewById(R.id.title);
                countView = (TextView)itemView.findViewById(R.id.count);
                orderImage = (ImageView)itemView.findViewById(R.id.img_order);
                // Registered on every row, though only the first all-replies row shows the icon.
                orderImage.setOnClickListener(this);

                // message
                headIconView = (HeadIconView)itemView.findViewById(R.id.head_icon_view);
                userNameView = (TextView)itemView.findViewById(R.id.tv_user_name);
                tagView = (TextView)itemView.findViewById(R.id.tv_tag);
                floorView = (TextView)itemView.findViewById(R.id.tv_floor);
                timeView = (TextView)itemView.findViewById(R.id.tv_time);
                likeView = (TextView)itemView.findViewById(R.id.tv_like);
                likeView.setOnClickListener(this);
                replyView = (TextView)itemView.findViewById(R.id.tv_reply);
                replyView.setOnClickListener(this);

                replyTitleView = (TextView)itemView.findViewById(R.id.tv_reply_title);
                replyTitleView.setOnClickListener(this);

                // second comment
                secondCommentView = itemView.findViewById(R.id.second_comment_view);
                secondRecycler = (RecyclerView)itemView.findViewById(R.id.item_recycler);
                secondAdapter = new SecondReplyAdapter();
                secondRecycler.setLayoutManager(new MyLinearLayoutManager(context, 1, false));
                secondRecycler.setAdapter(secondAdapter);

                // all reply
                allReplyView = (TextView) itemView.findViewById(R.id.tv_all_reply);
                allReplyView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_order:
                    // Flips the sort order and icon at once, then reloads the first page with a
                    // progress dialog.
                    if (sortOrder.equals("newest")) {
                        sortOrder = "oldest";
                        orderImage.setImageResource(R.drawable.order_the_old);
                    } else {
                        sortOrder = "newest";
                        orderImage.setImageResource(R.drawable.order_the_new);
                    }
                    loadReplies(true, true);
                    break;
                case R.id.tv_all_reply:
                    // Opens the reply's full thread page in H5Activity.
                    H5Activity.start(context, replyDetail.reply_detail_url, true);
                    break;
                case R.id.tv_like:
                    // Optimistic like for logged-in users: the flag, count and label change before
                    // the request. Trace: liking sets liked true, toLiked becomes false and 1 is
                    // sent; unliking sends 0. The response only toasts its message, and a failure
                    // keeps the local change.
                    if (ApiClient.isLoggedIn()) {
                        replyDetail.liked = !replyDetail.liked;
                        likeView.setSelected(replyDetail.liked);
                        replyDetail.like_count += replyDetail.liked ? 1 : -1;
                        if (replyDetail.like_count <= 0) {
                            likeView.setText("点赞");
                        } else {
                            likeView.setText("" + replyDetail.like_count);
                        }
                        final boolean toLiked = !replyDetail.liked;
                        RetrofitManager.getInstance().getApi().likeHelpReply(helpId, replyDetail.id, toLiked ? 0 : 1).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                            @Override
                            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                                if (response != null && response.body() != null && CollectionUtil.isNotEmptyString(response.body().msg)) {
                                    ToastUtil.showToast(context, response.body().msg);
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                            }
                        });
                    } else {
                        RegisterAndLoginActivity.start(context, false, false);
                    }
                    break;
                case R.id.tv_reply:
                    // Replies to this top-level comment; a null nested target keeps
                    // replied_second_comment_id unset.
                    onReplyClick(position, replyDetail.id, null);
                    break;

                case R.id.tv_reply_title:
                    // Menu depends on who is looking: the reply's author gets delete, the post
                    // owner gets delete and report, and anyone else gets report only. Unhandled
                    // ids such as cancel just close the dialog.
                    if (replyDetail.user.id.equals("" + ApiClient.getCurrentUserId())) {
                        BottomPopDialog dialog = new BottomPopDialog(context);
                        List<PopStringItem> items = new ArrayList<>();
                        items.add(new PopStringItem("delete", "删除"));
                        items.add(new PopStringItem("cancel", "取消"));
                        dialog.setItems(items);
                        dialog.setListener(new PopStringDialog.PopItemListener() {
                            @Override
                            public void onItemClick(PopStringItem item) {
                                switch (item.getId()) {
                                    case "delete":
                                        HelpDeleteCommentRequest req = new HelpDeleteCommentRequest();
                                        req.replied_comment_id = replyDetail.id;
                                        final Dialog progress = AppUtil.showProgressDialog(context, "正在提交...");
                                        RetrofitManager.getInstance().getApi().deleteHelpComment(helpId, req).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                                            @Override
                                            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {

                                                AppUtil.safeDismiss(progress);
                                                if (response != null && response.body() != null) {
                                                    if (response.body().state == 200) {
                                                        // Removes the row at the holder's stored index using
                                                        // the same top/all split as bindItem, then rebinds
                                                        // everything so later indices shift down.
                                                        if (replyBean.top_replies != null && CollectionUtil.isNotEmpty(replyBean.top_replies.replies)
                                                                && position < replyBean.top_replies.replies.size()) {
                                                            replyBean.top_replies.replies.remove(position);
                                                        } else {
                                                            replyBean.all_replies.replies.remove(position - topReplyCount);
                                                        }
                                                        commentAdapter.notifyDataSetChanged();
                                                    }

                                                    if (CollectionUtil.isNotEmptyString(response.body().msg)) {
                                                        ToastUtil.showToast(context, response.body().msg);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                                                AppUtil.safeDismiss(progress);
                                            }
                                        });
                                        break;
                                }
                            }
                        });
                        dialog.show();
                    } else if (helpDetail.owner) {

                        BottomPopDialog dialog = new BottomPopDialog(context);
                        List<PopStringItem> items = new ArrayList<>();
                        items.add(new PopStringItem("delete", "删除"));
                        items.add(new PopStringItem("report", "举报"));
                        items.add(new PopStringItem("cancel", "取消"));
                        dialog.setItems(items);
                        dialog.setListener(new PopStringDialog.PopItemListener() {
                            @Override
                            public void onItemClick(PopStringItem item) {
                                switch (item.getId()) {
                                    case "report":
                                        // Reports the reply's author by numeric user id under
                                        // "post_bar_reply".
                                        CommonReportActivity.start(context, Integer.parseInt(replyDetail.user.id), "post_bar_reply");
                                        break;
                                    case "delete":
                                        HelpDeleteCommentRequest req = new HelpDeleteCommentRequest();
                                        req.replied_comment_id = replyDetail.id;
                                        final Dialog progress = AppUtil.showProgressDialog(context, "正在提交...");
                                        RetrofitManager.getInstance().getApi().deleteHelpComment(helpId, req).enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                                            @Override
                                            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {

                                                AppUtil.safeDismiss(progress);
                                                if (response != null && response.body() != null) {
                                                    if (response.body().state == 200) {
                                                        // 刷新被点击的某个
                                                        if (replyBean.top_replies != null && CollectionUtil.isNotEmpty(replyBean.top_replies.replies)
                                                                && position < replyBean.top_replies.replies.size()) {
                                                            replyBean.top_replies.replies.remove(position);
                                                        } else {
                                                            replyBean.all_replies.replies.remove(position - topReplyCount);
                                                        }
                                                        commentAdapter.notifyDataSetChanged();
                                                    }

                                                    if (CollectionUtil.isNotEmptyString(response.body().msg)) {
                                                        ToastUtil.showToast(context, response.body().msg);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                                                AppUtil.safeDismiss(progress);
                                            }
                                        });
                                        break;
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        BottomPopDialog dialog = new BottomPopDialog(context);
                        List<PopStringItem> items = new ArrayList<>();
                        items.add(new PopStringItem("report", "举报"));
                        items.add(new PopStringItem("cancel", "取消"));
                        dialog.setItems(items);
                        dialog.setListener(new PopStringDialog.PopItemListener() {
                            @Override
                            public void onItemClick(PopStringItem item) {
                                switch (item.getId()) {
                                    case "report":
                                        CommonReportActivity.start(context, Integer.parseInt(replyDetail.user.id), "post_bar_reply");
                                        break;
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
            }
        }
    }

    /**
     * Shows at most two nested replies of one parent row; the list reference is stored directly,
     * so edits to the parent's replies show on the next rebind.
     */
    private class SecondReplyAdapter extends RecyclerView.Adapter {

        /**
         * Same list object as the parent's replies, set by setReplies.
         */
        private List<HelpReplyBean.HelpSecondReply> replies;
        /**
         * Data index of the parent row, copied into each nested holder for reply and delete.
         */
        public int parentPosition;

        private HelpReplyBean.HelpReplyDetail parentDetail;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindReply((SecondReplyViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public void setReplies(List<HelpReplyBean.HelpSecondReply> replies) {
            this.replies = replies;
            notifyDataSetChanged();
        }

        public void setParentDetail(HelpReplyBean.HelpReplyDetail parentDetail) {
            this.parentDetail = parentDetail;
        }

        public SecondReplyViewHolder createHolder(ViewGroup parent, int viewType) {
            return new SecondReplyViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.help_reply_inner_item, parent, false));
        }

        /**
         * Builds "name：content", or "name" plus the answer string plus "replyName：content" when a
         * reply_user exists, and makes each name a clickable span opening that user.
         */
        public void bindReply(SecondReplyViewHolder holder, int position) {
            HelpReplyBean.HelpSecondReply secondReply = replies.get(position);
            holder.secondReply = secondReply;
            holder.replyDetail = parentDetail;
            holder.detailPosition = parentPosition;

            HelpDetailBean.HelpDetailUser user = secondReply.user;
            SimpleUser replyUser = secondReply.reply_user;

            // Names are shortened with TextTruncateUtil to a width of 16 before building the text,
            // so span offsets use the shortened lengths.
            String userName = TextTruncateUtil.truncateToWidth(user.name, 16);
            SpannableString spannableString;
            if (replyUser != null) {
                String replyUserName = TextTruncateUtil.truncateToWidth(replyUser.name, 16);

                String content = userName
                        + MyApplication.getResString(R.string.answer2)
                        + replyUserName + "："
                        + secondReply.content;
                spannableString = new SpannableString(content);

                // The second span starts two characters after the first name and ends one past the
                // second name. Example: a first name of length 5 and a second of length 4 give a
                // span from 7 to 12.
                int startPosition = userName.length() + 2;
                int endPosition = startPosition + replyUserName.length();
                // 设置用户名1可点击
                spannableString.setSpan(new UserNameSpan((Activity) context,
                                Integer.valueOf(user.id), linkColor), 0, userName.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 设置用户名2可点击
                spannableString.setSpan(new UserNameSpan((Activity) context,
                                Integer.valueOf(replyUser.id), linkColor), startPosition,
                        endPosition+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                secondReply.content.length();

            } else {
                // Without a reply_user, the span covers the name plus the following colon.
                spannableString = new SpannableString(
                        userName + "：" + secondReply.content);

                // 设置用户名可点击
                spannableString.setSpan(new UserNameSpan((Activity) context,
                                Integer.valueOf(user.id), linkColor), 0, userName.length()+1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                userName.length();
                secondReply.content.length();

            }
            holder.contentView.setText(spannableString);
            // LinkMovementMethod is needed for the UserNameSpan clicks to fire.
            holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        @Override
        public int getItemCount() {
            // Null or empty lists show nothing; longer lists are cut to two rows.
            return CollectionUtil.isNotEmpty(replies) ? Math.min(2, replies.size()) : 0;
        }
    }

    /**
     * Holder for one nested reply; a tap opens a menu that depends on ownership.
     */
    private class SecondReplyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public HelpReplyBean.HelpSecondReply secondReply;
        /**
         * Parent row index and parent reply captured at bind time, used to locate the parent again
         * after a delete.
         */
        public int detailPosition;
        public HelpReplyBean.HelpReplyDetail replyDetail;

        private TextView contentView;

        public SecondReplyViewHolder(View itemView) {
            super(itemView);
            contentView = (TextView)itemView.findViewById(R.id.content);
            contentView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The nested reply's author gets reply and delete, the post owner gets reply, delete
            // and report, and anyone else gets reply and report.
            if (secondReply.user.id.equals("" + ApiClient.getCurrentUserId())) {
                BottomPopDialog popDialog = new BottomPopDialog(context);
                List<PopStringItem> items = new ArrayList<>();
                items.add(new PopStringItem("reply", "回复"));
                items.add(new PopStringItem("delete", "删除"));
                items.add(new PopStringItem("cancel", "取消"));
                popDialog.setItems(items);
                popDialog.setListener(new PopStringDialog.PopItemListener() {
                    @Override
                    public void onItemClick(PopStringItem item) {
                        switch (item.getId()) {
                            case "reply":
                                // Passing this nested reply as the target makes sendReply set
                                // replied_second_comment_id and show the new item as an answer to
                                // its author.
                                onReplyClick(detailPosition, replyDetail.id, secondReply);
                                break;
                            case "delete":
                                HelpDeleteCommentRequest req = new HelpDeleteCommentRequest();
                                req.replied_comment_id = replyDetail.id;
                                req.replied_second_comment_id = secondReply.id;
                                final Dialog progress = AppUtil.showProgressDialog(context, "正在提交...");
                                RetrofitManager.getInstance().getApi().deleteHelpComment(helpId, req)
                                        .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                                            @Override
                                            public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                                                   Response<BaseResponse<EmptyResponse>> response) {

                                                AppUtil.safeDismiss(progress);
                                                if (response != null && response.body() != null) {
                                                    if (response.body().state == 200) {
                                                        // The parent is looked up again from replyBean by
                                                        // detailPosition at response time, and the nested
                                                        // item is removed by object rather than by index
                                                        // before rebinding that row.
                                                        HelpReplyBean.HelpReplyDetail replyDetail = null;
                                                        if (replyBean.top_replies != null && CollectionUtil.isNotEmpty(replyBean.top_replies.replies)
                                                                && detailPosition < replyBean.top_replies.replies.size()) {
                                                            replyDetail = replyBean.top_replies.replies.get(detailPosition);
                                                        } else {
                                                            replyDetail = replyBean.all_replies.replies.get(detailPosition - topReplyCount);
                                                        }
                                                        if (replyDetail != null) {
                                                            replyDetail.replies.remove(secondReply);
                                                            commentAdapter.notifyItemChanged(detailPosition + headerCount);
                                                        }
                                                    }

                                                    if (CollectionUtil.isNotEmptyString(response.body().msg)) {
                                                        ToastUtil.showToast(context, response.body().msg);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                                                AppUtil.safeDismiss(progress);
                                            }
                                        });
                                break;
                        }
                    }
                });
                popDialog.show();
            } else if (helpDetail.owner) {
                BottomPopDialog popDialog = new BottomPopDialog(context);
                List<PopStringItem> items = new ArrayList<>();
                items.add(new PopStringItem("reply", "回复"));
                items.add(new PopStringItem("delete", "删除"));
                items.add(new PopStringItem("report", "举报"));
                items.add(new PopStringItem("cancel", "取消"));
                popDialog.setItems(items);
                popDialog.setListener(new PopStringDialog.PopItemListener() {
                    @Override
                    public void onItemClick(PopStringItem item) {
                        switch (item.getId()) {
                            case "reply":
                                onReplyClick(detailPosition, replyDetail.id, secondReply);
                                break;
                            case "delete":
                                HelpDeleteCommentRequest req = new HelpDeleteCommentRequest();
                                req.replied_comment_id = replyDetail.id;
                                req.replied_second_comment_id = secondReply.id;
                                final Dialog progress = AppUtil.showProgressDialog(context, "正在提交...");
                                RetrofitManager.getInstance().getApi().deleteHelpComment(helpId, req)
                                        .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                                            @Override
                                            public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                                                   Response<BaseResponse<EmptyResponse>> response) {

                                                AppUtil.safeDismiss(progress);
                                                if (response != null && response.body() != null) {
                                                    if (response.body().state == 200) {
                                                        HelpReplyBean.HelpReplyDetail replyDetail = null;
                                                        // 刷新被点击的某个
                                                        if (replyBean.top_replies != null && CollectionUtil.isNotEmpty(replyBean.top_replies.replies)
                                                                && detailPosition < replyBean.top_replies.replies.size()) {
                                                            replyDetail = replyBean.top_replies.replies.get(detailPosition);
                                                        } else {
                                                            replyDetail = replyBean.all_replies.replies.get(detailPosition - topReplyCount);
                                                        }
                                                        if (replyDetail != null) {
                                                            replyDetail.replies.remove(secondReply);
                                                            commentAdapter.notifyItemChanged(detailPosition + headerCount);
                                                        }
                                                    }

                                                    if (CollectionUtil.isNotEmptyString(response.body().msg)) {
                                                        ToastUtil.showToast(context, response.body().msg);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                                                AppUtil.safeDismiss(progress);
                                            }
                                        });
                                break;

                            case "report":
                                // Reports with an id joining the post id, the parent author's id
                                // and the nested author's id with underscores.
                                CommonReportActivity.start(context, helpId + "_" + replyDetail.user.id + "_" + secondReply.user.id, "post_bar_reply");
                                break;
                        }
                    }
                });
                popDialog.show();
            } else {
                // Other users can answer or report a nested reply but not delete it.
                BottomPopDialog popDialog = new BottomPopDialog(context);
                List<PopStringItem> items = new ArrayList<>();
                items.add(new PopStringItem("reply", "回复"));
                items.add(new PopStringItem("report", "举报"));
                items.add(new PopStringItem("cancel", "取消"));
                popDialog.setItems(items);
                popDialog.setListener(new PopStringDialog.PopItemListener() {
                    @Override
                    public void onItemClick(PopStringItem item) {
                        switch (item.getId()) {
                            case "reply":
                                onReplyClick(detailPosition, replyDetail.id, secondReply);
                                break;

                            case "report":
                                CommonReportActivity.start(context, helpId + "_" + replyDetail.user.id + "_" + secondReply.user.id, "post_bar_reply");
                                break;
                        }
                    }
                });
                popDialog.show();
            }
        }
    }
}
