/*
 * Feeds a two-level comment list for one video or story, using data it fetches itself from the
 * server API: first-level replies fill the outer rows, and each row holds a nested RecyclerView of
 * inner replies. loadReplies fetches a page into replyData, or appends the next page.
 * getAdapterItemCount recomputes the shared counters topReplyCount, showingTop and emptyState, and
 * bindFirstHolder reads them to map each row position to the top or the all section. Clicks on
 * rows call setReplyTarget to choose where sendComment posts, fire delete and like requests, and
 * edit replyData in place before refreshing the affected rows. A host registers a ReplyListener to
 * learn when the reply target changes or a post succeeds.
 */
package cn.galvivo.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.modules.im.model.bean.SimpleUser;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.CommentResponse;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.modules.story.model.event.StoryCommentCountEvent;
import cn.galvivo.net.ServerApi;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.ReplyDetailActivity;
import cn.galvivo.ui.activity.follow.UserNameSpan;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.TextTruncateUtil;
import cn.galvivo.util.ToastUtil;

import com.galmelix.zhang.gles20.utils.CollectionUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Row positions in this adapter are data positions. The top section comes first, then the all
 * section, so position p >= topReplyCount maps to all_replies index p - topReplyCount.
 */
public class VideoPlayCommentOutAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {

    private Context context;
    private int videoId;
    /**
     * Added to a data position to get the position passed to notifyItemChanged and
     * notifyItemRangeInserted. The constructor sets it to 0 for stories and 1 otherwise.
     */
    private int headerOffset = 1;
    /**
     * Last full page from loadReplies. Load-more appends to its all_replies list, and deletes and
     * inner replies change it in place.
     */
    private VideoPlayReplyResponse replyData;
    /**
     * Both this and showingTop are reset and recomputed on every getAdapterItemCount call. Binding
     * and click handlers read whatever the most recent call left.
     */
    private int topReplyCount;
    private boolean showingTop;
    /**
     * Union id of the comment a new post answers. When it is null, sendComment posts a first-level
     * comment and clears replyUserId and replyTarget.
     */
    public String parentId;
    /**
     * Inner reply being answered. Its author becomes reply_user of the locally built reply. It is
     * null when answering a first-level reply directly.
     */
    private VideoPlaySecondReplyBean replyTarget;
    public String replyUserId;
    /**
     * Positions that already started a load-more request, so rebinding the same row does not
     * request the same page again. A full reload clears the set.
     */
    private Set<Integer> requestedPositions = new HashSet<>();
    /**
     * Data position of the first-level reply that receives the next inner reply. sendComment uses
     * it to find the bean and the row to refresh.
     */
    private int replyPosition;
    private String highlightColor = "#C9AA6C";
    private ReplyListener replyListener;
    /**
     * Besides a reply's own author, the current user may delete any first-level reply when their
     * id equals this one.
     */
    private Integer ownerUserId;
    /**
     * Set by getAdapterItemCount when the data is loaded but holds no replies. The single row then
     * renders as the placeholder.
     */
    private boolean emptyState;
    /**
     * Stays false until the first full load succeeds, so an unloaded list reports zero rows rather
     * than the empty placeholder.
     */
    private boolean hasLoaded;
    private boolean isStory = false;
    private View emptyView;
    private boolean expanded;

    public VideoPlayCommentOutAdapter(Context context, int videoId) {
        this(context, videoId, false);
    }

    /**
     * The story flag picks the story row layout, hides section headers and dividers on the first
     * row of each section, and makes loads and deletes post StoryCommentCountEvent. The reply kind
     * sent to the server stays "video" in both modes.
     */
    public VideoPlayCommentOutAdapter(Context context, int videoId, boolean isStory) {
        this.context = context;
        this.videoId = videoId;
        this.isStory = isStory;
        this.headerOffset = isStory ? 0 : 1;
    }

    public void setOwnerUserId(Integer ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    /** Shown in the placeholder row, instead of the adapter's own text, once loaded empty. */
    public void setEmptyView(View emptyView, RecyclerView recyclerView) {
        this.emptyView = emptyView;
    }

    /** Expanded rows list every inner reply; collapsed ones show at most two. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setReplyListener(ReplyListener replyListener) {
        this.replyListener = replyListener;
    }

    // wraps a header or footer view
    @Override
    public RecyclerView.ViewHolder getViewHolder(View headerView) {
        return createFirstHolder(headerView);
    }

    // creates a holder for a reply row
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        return createFirstHolder(parent, viewType, isItem);
    }

    // binds a reply row
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") int position, boolean isItem) {
        bindFirstHolder((FirstReplyHolder) viewHolder, position, isItem);
    }

    // top and all replies; one placeholder row when loaded but empty
    @Override
    public int getAdapterItemCount() {
        // Example: 3 top replies and 20 others give 23 rows with topReplyCount 3. With no data
        // loaded it returns 0. After a load with both lists empty it returns 1 and sets
        // emptyState.
        int itemCount = 0;
        topReplyCount = 0;
        showingTop = false;
        if (replyData != null) {
            if (replyData.top_replies != null && CollectionUtil.isNotEmpty(replyData.top_replies.replies)) {
                topReplyCount = replyData.top_replies.replies.size();
                showingTop = true;
                itemCount += topReplyCount;
            }
            if (replyData.all_replies != null && CollectionUtil.isNotEmpty(replyData.all_replies.replies)) {
                itemCount += replyData.all_replies.replies.size();
            }
        }
        if (itemCount <= 0 && hasLoaded) {
            emptyState = true;
            itemCount = 1;
        } else {
            emptyState = false;
        }
        return itemCount;
    }

    public FirstReplyHolder createFirstHolder(View item) {
        return new FirstReplyHolder(item, false);
    }

    /**
     * The viewType is ignored; every item row uses the same layout, chosen by the story flag.
     */
    public FirstReplyHolder createFirstHolder(ViewGroup parent, int viewType, boolean isItem) {
        if (isStory) {
            return new FirstReplyHolder(LayoutInflater.from(context).inflate(R.layout.video_play_reply_out_item_story, parent, false), isItem);
        } else {
            return new FirstReplyHolder(LayoutInflater.from(context).inflate(R.layout.video_play_reply_out_item, parent, false), isItem);
        }
    }

    /**
     * Holders are recycled between the placeholder and real rows, so each branch sets visibility
     * for every view it touches rather than relying on the previous state.
     */
    public void bindFirstHolder(FirstReplyHolder holder, @SuppressLint("RecyclerView") int position, boolean isItem) {
        if (emptyState) {
            holder.topSeparator.setVisibility(View.VISIBLE);
            holder.topView.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
            holder.commentBox.setVisibility(View.GONE);
            holder.commentNoneText.setVisibility(View.VISIBLE);
            // The host's empty view is attached only when it has no parent, so it sits in at most
            // one row. The default "none" text is hidden while it shows.
            if (emptyView != null && holder.itemView instanceof ViewGroup && emptyView.getParent() == null) {
                holder.commentNoneText.setVisibility(View.GONE);
                ((ViewGroup) holder.itemView).addView(emptyView);
            }
            return;
        } else {
            // A recycled holder that once showed the placeholder still holds the empty view, so it
            // is detached before real content is bound.
            if (emptyView != null && emptyView.getParent() == holder.itemView) {
                ((ViewGroup) holder.itemView).removeView(emptyView);
            }
            holder.commentNoneText.setVisibility(View.GONE);
            holder.commentBox.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
        }
        // The first row of each section shows the section title and count and gets a full-width
        // divider. Later rows are indented 63dp.
        LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
        VideoPlayFirstReplyBean firstReply = null;
        // Example with topReplyCount 3: positions 0 to 2 read top_replies, position 3 reads
        // all_replies index 0 and carries the section header, and position 5 reads index 2.
        if (showingTop && position < topReplyCount) {
            VideoPlayReplyDetail topDetail = replyData.top_replies;
            firstReply = topDetail.replies.get(position);
            if (position == 0) {
                holder.topSeparator.setVisibility(View.VISIBLE);
                holder.topView.setVisibility(View.VISIBLE);
                holder.titleText.setText(topDetail.title);
                holder.countText.setText("(" + topDetail.count + ")");
                dividerParams.leftMargin = 0;
                if (isStory) {
                    holder.topSeparator.setVisibility(View.GONE);
                    holder.topView.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.GONE);
                }
            } else {
                holder.topSeparator.setVisibility(View.GONE);
                holder.topView.setVisibility(View.GONE);
                dividerParams.leftMargin = AppUtil.dp2px(63);
            }
        } else {
            VideoPlayReplyDetail allDetail = replyData.all_replies;
            firstReply = allDetail.replies.get(position - topReplyCount);
            if (position == topReplyCount) {
                holder.topSeparator.setVisibility(View.VISIBLE);
                holder.topView.setVisibility(View.VISIBLE);
                holder.titleText.setText(allDetail.title);
                holder.countText.setText("(" + allDetail.count + ")");
                dividerParams.leftMargin = 0;
                if (isStory) {
                    holder.topSeparator.setVisibility(View.GONE);
                    holder.topView.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.GONE);
                }
            } else {
                holder.topSeparator.setVisibility(View.GONE);
                holder.topView.setVisibility(View.GONE);
                dividerParams.leftMargin = AppUtil.dp2px(63);
            }
        }
        holder.divider.setLayoutParams(dividerParams);
        // The holder keeps the bean and position so its click handlers act on the row as it was
        // last bound.
        holder.firstReply = firstReply;
        holder.position = position;
        SimpleUser firstUser = firstReply.user;
        // parseInt requires the user id to be a numeric string.
        holder.headIcon.setHeadIcon(Integer.parseInt(firstUser.id), firstUser.icon, firstUser.vip);
        holder.userNameText.setText(firstUser.name);
        // The parsed date is cached on the bean, so later binds and transToComment reuse it
        // instead of parsing again.
        if (firstReply.createDate == null) {
            firstReply.createDate = DateUtils.parseDateTime(firstReply.created_at);
        }
        holder.timeText.setText(JsonFieldUtils.getMySringTime(firstReply.createDate));
        holder.replyTitleText.setText(firstReply.content);
        holder.likeText.setSelected(firstReply.liked == 1);
        // A count of zero or less shows the plain "like" label instead of a number.
        if (firstReply.like_count <= 0) {
            holder.likeText.setText("点赞");
        } else {
            holder.likeText.setText(firstReply.like_count + "");
        }
        final List<VideoPlaySecondReplyBean> replies = firstReply.replies;
        // The inner adapter gets the outer data position, so actions on inner replies refresh the
        // correct outer row.
        holder.secondAdapter.position = position;
        if (CollectionUtil.isNotEmpty(replies)) {
            holder.secondCommentView.setVisibility(View.VISIBLE);
            // The "view all" link appears only when the server count exceeds two, the number of
            // inner rows shown while collapsed.
            if (firstReply.reply_count > 2) {
                holder.allReplyText.setVisibility(View.VISIBLE);
                holder.allReplyText.setText("查看全部" + firstReply.reply_count + "条回复");
            } else {
                holder.allReplyText.setVisibility(View.GONE);
            }
            holder.secondAdapter.firstReply = firstReply;
            holder.secondAdapter.replies = replies;
            holder.secondAdapter.notifyDataSetChanged();
        } else {
            holder.secondCommentView.setVisibility(View.GONE);
        }

        // load more
        if (position == getItemCount() - 10 && !requestedPositions.contains(position)) {
            requestedPositions.add(position);
            loadReplies(true);
        }
    }

    /**
     * Records where the next sendComment should post, then tells the listener so the host can
     * react to the new target.
     */
    private void setReplyTarget(int position, String parentId, String replyUserId, VideoPlaySecondReplyBean replyTarget) {
        this.replyPosition = position;
        this.parentId = parentId;
        this.replyTarget = replyTarget;
        this.replyUserId = replyUserId;
        if (this.replyListener != null) {
            this.replyListener.onRepliesChanged();
        }
    }

    /**
     * Posts content as a reply to parentId, or as a first-level comment when parentId is null. On
     * success a first-level comment triggers a full reload, while an inner reply is built locally
     * and inserted without refetching.
     */
    public void sendComment(final String content) {
        if (parentId == null) {
            replyUserId = null;
            replyTarget = null;
        }
        Call<BaseResponse<CommentResponse>> commentCall = RetrofitManager.getInstance().getApi().postComment(
                "video", videoId + "", content, replyUserId, parentId);
        commentCall.enqueue(new Callback<BaseResponse<CommentResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<CommentResponse>> call, Response<BaseResponse<CommentResponse>> response) {
                if (response == null || response.body() == null) {
                    return;
                }
                // Both the envelope message and the payload's error_msg are toasted when present,
                // whatever the state code.
                if (CollectionUtil.isNotEmpty(response.body().msg)) {
                    ToastUtil.showToast(context, response.body().msg);
                }
                if (response.body().data != null && CollectionUtil.isNotEmpty(response.body().data.error_msg)) {
                    ToastUtil.showToast(context, response.body().data.error_msg);
                }
                if (response.body().state == 200 && response.body().data != null) {
                    if (replyListener != null) {
                        // Tells the host whether the successful post was an inner reply, judged by
                        // parentId after the response.
                        replyListener.onReplyStateChanged(parentId != null);
                    }
                    if (parentId == null) {
                        loadReplies(false);
                    } else {
                        CommentResponse data = response.body().data;
                        // The local copy fills only id, dates, content, the current user's id and
                        // name, and the replied-to user, which are the fields bindSecondHolder
                        // reads.
                        VideoPlaySecondReplyBean newReply = new VideoPlaySecondReplyBean();
                        newReply.id = data.id;
                        newReply.created_at = data.created_at;
                        newReply.union_id = data.union_id;
                        newReply.content = content;
                        newReply.user = new SimpleUser();
                        newReply.user.id = ServerApi.getCurrentUserId() + "";
                        newReply.user.name = ServerApi.getCurrentUser().getName();
                        if (replyTarget != null) {
                            newReply.reply_user = replyTarget.user;
                        }
                        VideoPlayFirstReplyBean firstReply = null;
                        // The first-level bean is found with the same section rule as binding: an
                        // index below the top list's size reads top_replies, and any other index
                        // has topReplyCount subtracted.
                        if (replyData.top_replies != null && CollectionUtil.isNotEmpty(replyData.top_replies.replies) && replyPosition < replyData.top_replies.replies.size()) {
                            firstReply = replyData.top_replies.replies.get(replyPosition);
                        } else {
                            firstReply = replyData.all_replies.replies.get(replyPosition - topReplyCount);
                        }
                        if(firstReply != null) {
                            firstReply.reply_count ++;
                            if (firstReply.replies == null) {
                                firstReply.replies = new ArrayList<>();
                            }
                            // Inserted at index 0 so the new reply shows among the first two inner
                            // rows even while collapsed.
                            firstReply.replies.add(0, newReply);
                            // Only the owning outer row is refreshed, which rebinds its inner list
                            // with the new reply and count.
                            notifyItemChanged(replyPosition + headerOffset);
                        }
                    }
                } else if (response.body().state == 401110) {
                    // State 401110 opens the bind-phone screen with the "comment" source instead
                    // of updating the list.
                    BindPhoneActivity.start(context, "comment", false);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<CommentResponse>> call, Throwable t) {
                ToastUtil.showToast(context, "提交失败");
            }
        });
    }

    /**
     * A full load (false) replaces replyData and resets paging state. Load-more (true) requests
     * the 20 entries after the last all_replies entry's seq, so it requires a loaded, non-empty
     * all_replies list.
     */
    public void loadReplies(final boolean isLoadMore) {
        if (!isLoadMore) {
            requestedPositions.clear();
        }
        String cursor = null;
        if (isLoadMore) {
            cursor = replyData.all_replies.replies.get(replyData.all_replies.replies.size() - 1).seq;
        }
        Call<BaseResponse<VideoPlayReplyResponse>> videoReplies = RetrofitManager.getInstance().getApi().getVideoReplies("video", videoId + "", cursor, 20);
        videoReplies.enqueue(new Callback<BaseResponse<VideoPlayReplyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<VideoPlayReplyResponse>> call, Response<BaseResponse<VideoPlayReplyResponse>> response) {
                // A response without a body or data is dropped, leaving the list and hasLoaded
                // unchanged.
                if (response == null || response.body() == null || response.body().data == null) {
                    return;
                }
                if (!isLoadMore) {
                    hasLoaded = true;
                    replyData = response.body().data;
                    if (isStory) {
                        String showingTopCount;
                        // showingTop still holds the value from the previous a() call here. a()
                        // only runs afterwards, below.
                        if (showingTop) {
                            showingTopCount = replyData.top_replies.count;
                        } else {
                            showingTopCount = replyData.all_replies.count;
                        }

                        EventBus.getDefault().post(new StoryCommentCountEvent(showingTopCount));
                    }

                    // Calling a() here recomputes the counts and flags for the new replyData
                    // before the list is refreshed.
                    getAdapterItemCount();
                    notifyDataSetChanged();
                } else {
                    // Example: headerOffset 1, 3 top replies, 20 existing and 20 new all_replies
                    // entries give an insertion of 20 rows starting at 24.
                    int oldSize = replyData.all_replies.replies.size();
                    replyData.all_replies.replies.addAll(response.body().data.all_replies.replies);
                    notifyItemRangeInserted(headerOffset + topReplyCount + oldSize, response.body().data.all_replies.replies.size());
                }
            }

            // A failed request changes nothing. Its trigger position stays in requestedPositions,
            // so that position will not request again until a full reload.
            @Override
            public void onFailure(Call<BaseResponse<VideoPlayReplyResponse>> call, Throwable t) {

            }
        });

    }

    /**
     * Inner list of one outer row. bindFirstHolder sets replies, firstReply and position and then
     * calls notifyDataSetChanged, so these fields always describe the row last bound.
     */
    private class SecondReplyAdapter extends RecyclerView.Adapter<SecondReplyHolder> {

        public List<VideoPlaySecondReplyBean> replies;
        public VideoPlayFirstReplyBean firstReply;
        public int position;

        public SecondReplyHolder createSecondHolder(ViewGroup parent, int viewType) {
            View secondItem = LayoutInflater.from(context).inflate(R.layout.video_play_reply_inner_item,
                    parent, false);
            return new SecondReplyHolder(secondItem);
        }

        /**
         * Builds "name answer2 replyName：content" when the reply targets someone and
         * "name：content" otherwise. Each name becomes a clickable UserNameSpan in highlightColor,
         * and the context must be an Activity for the cast.
         */
        public void bindSecondHolder(SecondReplyHolder holder, int position) {
            VideoPlaySecondReplyBean secondReply = replies.get(position);
            holder.secondReply = secondReply;
            holder.firstReply = firstReply;
            holder.position = this.position;
            SimpleUser user = secondReply.user;
            SimpleUser replyUser = secondReply.reply_user;
            SpannableString text;
            // Both names are shortened with TextTruncateUtil before the span indexes are computed,
            // so the indexes match the text actually displayed.
            String userName = TextTruncateUtil.truncateToWidth(user.name, 16);
            if (replyUser != null) {
                String replyName = TextTruncateUtil.truncateToWidth(replyUser.name, 16);
                String fullText = userName + MyApplication.getResString(R.string.answer2) + replyName + "：" + secondReply.content;
                text = new SpannableString(fullText);
                // The second span starts two characters past the first name and runs one past the
                // reply name, so it covers the colon. Example: "Ann" gives start 5, and "Bo" gives
                // end 7, so the span is 5 to 8.
                int startIndex = userName.length() + 2;
                int endIndex = startIndex + replyName.length();
                text.setSpan(new UserNameSpan((Activity) context, Integer.parseInt(user.id), highlightColor), 0, userName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new UserNameSpan((Activity) context, Integer.parseInt(replyUser.id), highlightColor), startIndex, endIndex + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                secondReply.content.length();
            } else {
                String fullText = userName + "：" + secondReply.content;
                text = new SpannableString(fullText);
                // Without a reply target the span covers the name plus the following colon.
                text.setSpan(new UserNameSpan((Activity) context, Integer.parseInt(user.id), highlightColor), 0, userName.length() + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                userName.length();
                secondReply.content.length();
            }
            holder.contentText.setText(text);
            // LinkMovementMethod is required for the spans' click handlers to receive touches.
            holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
        }


        @Override
        public SecondReplyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSecondHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(SecondReplyHolder holder, int position) {
            bindSecondHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            // Example: 5 replies show 2 rows when collapsed and 5 when expanded. A null or empty
            // list gives 0.
            return CollectionUtil.isNotEmpty(replies) ? (replies.size() > 2 && !expanded ? 2 : replies.size()) : 0;
        }
    }

    /**
     * Each holder carries the bean it shows and the outer data position, set on every bind, so
     * clicks act on current data.
     */
    private class SecondReplyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public VideoPlaySecondReplyBean secondReply;
        public VideoPlayFirstReplyBean firstReply;
        private TextView contentText;
        public int position;

        public SecondReplyHolder(View itemView) {
            super(itemView);
            contentText = (TextView) itemView.findViewById(R.id.content);

            contentText.setOnClickListener(this);
        }

        /**
         * On the current user's own reply, a reply/delete/cancel menu appears. On anyone else's,
         * it goes straight to setting it as the reply target. Choosing cancel matches no case and
         * does nothing.
         */
        @Override
        public void onClick(View v) {
            if(secondReply.user.id.equals(ServerApi.getCurrentUserId() + "")) {
                BottomPopDialog bottomPopDialog = new BottomPopDialog(context);
                List<PopStringItem> items = new ArrayList<>();
                items.add(new PopStringItem("reply", "回复"));
                items.add(new PopStringItem("delete", "删除"));
                items.add(new PopStringItem("cancel", "取消"));
                bottomPopDialog.setItems(items);
                bottomPopDialog.setListener(new PopStringDialog.PopItemListener() {
                    @Override
                    public void onItemClick(PopStringItem item) {
                        switch (item.getId()) {
                            case "reply":
                                // The inner reply's union_id becomes the parent and its author
                                // becomes the replied-to user, so the next post answers this inner
                                // reply.
                                setReplyTarget(position, secondReply.union_id, secondReply.user.id, secondReply);
                                break;
                            case "delete":
                                final Dialog progress = AppUtil.showProgressDialog(context, "正在提交...");
                                RetrofitManager.getInstance().getApi().deleteComment(secondReply.union_id).
                                        enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                                            @Override
                                            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                                                // The progress dialog is dismissed on both success
                                                // and failure before the response is examined.
                                                AppUtil.safeDismiss(progress);
                                                if(response == null || response.body() == null) {
                                                    return;
                                                }

                                                // On success the bean is removed from its
                                                // first-level reply, the count drops by one and the
                                                // outer row is rebound. Other states only show the
                                                // server message.
                                                if(response.body().state == 200) {
                                                    firstReply.replies.remove(secondReply);
                                                    firstReply.reply_count --;
                                                    notifyItemChanged(position + headerOffset);
                                                }
                                                if(CollectionUtil.isNotEmpty(response.body().msg)) {
                                                    ToastUtil.showToast(context, response.body().msg);
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                                                AppUtil.safeDismiss(progress);
                                            }
                                        });

                        }
                    }
                });
                bottomPopDialog.show();
            } else {
                setReplyTarget(position, secondReply.union_id, secondReply.user.id, secondReply);
            }
        }
    }

    /**
     * Header and footer holders are built with isItem false and leave every view field null. Only
     * item holders reach bindFirstHolder.
     */
    public class FirstReplyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View topSeparator;
        private View topView;
        private View divider;
        private View commentBox;
        private TextView commentNoneText;
        private TextView titleText;
        private TextView countText;
        private HeadIconView headIcon;
        private TextView userNameText;
        private TextView timeText;
        private TextView likeText;
        private TextView replyText;
        private TextView replyTitleText;
        private View secondCommentView;
        private RecyclerView itemRecycler;
        private SecondReplyAdapter secondAdapter;
        private TextView allReplyText;

        public VideoPlayFirstReplyBean firstReply;

        private int position;

        /**
         * The inner RecyclerView and its adapter are created once per holder and reused across
         * binds. Only their data fields change.
         */
        public FirstReplyHolder(View itemView, boolean isItem) {
            super(itemView);
            if (isItem) {

                topSeparator = itemView.findViewById(R.id.top_sep);
                topView = itemView.findViewById(R.id.top_view);
                divider = itemView.findViewById(R.id.view_divider);
                commentBox = itemView.findViewById(R.id.comment_box);
                commentNoneText = (TextView) itemView.findViewById(R.id.comment_none);

                titleText = (TextView) itemView.findViewById(R.id.title);
                countText = (TextView) itemView.findViewById(R.id.count);

                headIcon = (HeadIconView) itemView.findViewById(R.id.head_icon_view);
                userNameText = (TextView) itemView.findViewById(R.id.tv_user_name);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                likeText = (TextView) itemView.findViewById(R.id.tv_like);
                likeText.setOnClickListener(this);
                replyText = (TextView) itemView.findViewById(R.id.tv_reply);
                replyText.setOnClickListener(this);
                replyTitleText = (TextView) itemView.findViewById(R.id.tv_reply_title);
                replyTitleText.setOnClickListener(this);

                secondCommentView = itemView.findViewById(R.id.second_comment_view);
                itemRecycler = (RecyclerView) itemView.findViewById(R.id.item_recycler);
                secondAdapter = new SecondReplyAdapter();
                itemRecycler.setLayoutManager(new MyLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                itemRecycler.setAdapter(secondAdapter);

                allReplyText = (TextView) itemView.findViewById(R.id.tv_all_reply);
                allReplyText.setOnClickListener(this);

            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_reply:
                    // Answering a first-level reply sets a null target, so the locally built reply
                    // carries no reply_user.
                    setReplyTarget(position, firstReply.union_id, firstReply.user.id, null);
                    break;
                case R.id.tv_reply_title:
                    // Tapping the content opens the delete menu only for the reply's author or for
                    // the owner set through setOwnerUserId. For anyone else the tap has no effect.
                    if (firstReply.user.id.equals(ServerApi.getCurrentUserId() + "") ||
                            (ownerUserId != null && ownerUserId.equals(ServerApi.getCurrentUserId()))) {
                        BottomPopDialog bottomPopDialog = new BottomPopDialog(context);
                        List<PopStringItem> items = new ArrayList<>();
                        items.add(new PopStringItem("delete", "删除"));
                        items.add(new PopStringItem("cancel", "取消"));
                        bottomPopDialog.setItems(items);
                        bottomPopDialog.setListener(new PopStringDialog.PopItemListener() {
                            @Override
                            public void onItemClick(PopStringItem item) {
                                switch (item.getId()) {
                                    case "delete":
                                        final Dialog progress = AppUtil.showProgressDialog(context, "正在提交...");
                                        RetrofitManager.getInstance().getApi().deleteComment(firstReply.union_id).
                                                enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                                                    @Override
                                                    public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {
                                                        AppUtil.safeDismiss(progress);
                                                        if(response == null || response.body() == null) {
                                                            return;
                                                        }

                                                        // The reply is removed using the same section rule
                                                        // as binding. A full notifyDataSetChanged follows
                                                        // because every later row's position shifts.
                                                        if(response.body().state == 200) {
                                                            if (replyData.top_replies != null && CollectionUtil.isNotEmpty(replyData.top_replies.replies) && position < replyData.top_replies.replies.size()) {
                                                                replyData.top_replies.replies.remove(position);
                                                            } else {
                                                                replyData.all_replies.replies.remove(position - topReplyCount);

                                                            }
                                                            notifyDataSetChanged();

                                                            // Stories post the section count string as it stands
                                                            // in replyData after the removal.
                                                            if (isStory) {
                                                                String showingTopCount;
                                                                if (showingTop) {
                                                                    showingTopCount = replyData.top_replies.count;
                                                                } else {
                                                                    showingTopCount = replyData.all_replies.count;
                                                                }

                                                                EventBus.getDefault().post(new StoryCommentCountEvent(showingTopCount));
                                                            }
                                                        }
                                                        if(CollectionUtil.isNotEmpty(response.body().msg)) {
                                                            ToastUtil.showToast(context, response.body().msg);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {
                                                        AppUtil.safeDismiss(progress);
                                                    }
                                                });
                                }
                            }
                        });
                        bottomPopDialog.show();
                    }
                    break;
                case R.id.tv_like:
                    // The toggle is applied locally before the request. Example: liked 0 with 4
                    // likes becomes liked 1 with label "5". The server's answer is not examined.
                    if (ServerApi.isLoggedIn()) {
                        int newLiked = firstReply.liked == 1 ? 0 : 1;
                        likeText.setSelected(newLiked == 1);
                        firstReply.liked = newLiked;
                        firstReply.like_count += newLiked == 1 ? 1 : -1;
                        if (firstReply.like_count <= 0) {
                            likeText.setText("点赞");
                        } else {
                            likeText.setText(firstReply.like_count + "");
                        }
                        Call<BaseResponse<EmptyResponse>> likeCall = RetrofitManager.getInstance().getApi().likeComment(firstReply.union_id, newLiked == 1 ? "like" : "unlike");
                        likeCall.enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                            @Override
                            public void onResponse(Call<BaseResponse<EmptyResponse>> call, Response<BaseResponse<EmptyResponse>> response) {

                            }

                            @Override
                            public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                            }
                        });
                    } else {
                        // Logged-out users are sent to the login screen and the like state is left
                        // untouched.
                        RegisterAndLoginActivity.start(context, false, false);
                    }
                    break;
                case R.id.tv_all_reply:
                    // Opens the full reply thread with the reply converted by transToComment, plus
                    // the kind and the id of this list.
                    Intent replyDetail = new Intent(context, ReplyDetailActivity.class);
                    replyDetail.putExtra("comment", firstReply.transToComment());
                    replyDetail.putExtra("kind", "video");
                    replyDetail.putExtra("id", videoId);
                    context.startActivity(replyDetail);
                    break;
            }
        }
    }

    /**
     * onRepliesChanged fires after every setReplyTarget. onReplyStateChanged fires after a
     * successful post, with true when it was an inner reply.
     */
    public interface ReplyListener {
        void onRepliesChanged();

        void onReplyStateChanged(boolean inner);
    }

    /**
     * Either section may be null or empty. getAdapterItemCount counts only the sections that have
     * replies.
     */
    public static class VideoPlayReplyResponse implements BaseBean {
        public VideoPlayReplyDetail top_replies;
        public VideoPlayReplyDetail all_replies;
    }

    public static class VideoPlayReplyDetail implements BaseBean {
        public String title;
        /**
         * Kept as the server's string and displayed inside brackets after the title.
         */
        public String count;
        public List<VideoPlayFirstReplyBean> replies;
    }

    public static class VideoPlayFirstReplyBean implements BaseBean {
        /**
         * Not part of the server data. It is filled from created_at the first time the row is
         * bound.
         */
        public Date createDate;
        public String created_at;
        public String id;
        public String content;
        /**
         * Cursor for loadReplies paging: the seq of the last all_replies entry is sent to fetch
         * the next page.
         */
        public String seq;
        public int like_count;
        /**
         * 1 means the current user has liked this reply, and any other value means not liked.
         */
        public int liked;
        public int reply_count;
        public SimpleUser user;
        public List<VideoPlaySecondReplyBean> replies;
        public String union_id;

        /**
         * Copies this reply, its author and its loaded inner replies into the database model. The
         * Comment id is the union_id, and numeric user ids are parsed with parseInt. An empty
         * inner list leaves the replies on the Comment unset.
         */
        public Comment transToComment() {
            Comment comment = new Comment();
            comment.setId(union_id);
            comment.setContent(content);
            comment.setCreatedAt(createDate);
            comment.setSeq(seq);
            User dbUser = new User();
            dbUser.setIdInServer(Integer.parseInt(user.id));
            dbUser.setIcon(user.icon);
            dbUser.setName(user.name);
            dbUser.setVip(user.vip);
            comment.setUser(dbUser);
            comment.setLikeCount(like_count);
            comment.setLiked(liked == 1);
            comment.setReplyCount(reply_count);
            if(CollectionUtil.isNotEmpty(replies)) {
                List<Comment> dbReplies = new ArrayList<>();
                for(int i=0; i<replies.size(); i++) {
                    VideoPlaySecondReplyBean commentResponse = replies.get(i);
                    Comment replyComment = new Comment();
                    replyComment.setId(commentResponse.union_id);
                    replyComment.setContent(commentResponse.content);
                    // Inner reply dates are parsed here with DateUtils.parseDate, because inner
                    // beans carry no cached Date.
                    replyComment.setCreatedAt(DateUtils.parseDate(commentResponse.created_at));
                    User replyUser = new User();
                    replyUser.setIdInServer(Integer.parseInt(commentResponse.user.id));
                    replyUser.setIcon(commentResponse.user.icon);
                    replyUser.setName(commentResponse.user.name);
                    replyUser.setVip(commentResponse.user.vip);
                    replyComment.setUser(replyUser);

                    // The replied-to user is copied only when present, matching the two text forms
                    // in bindSecondHolder.
                    if (commentResponse.reply_user != null) {
                        User dbReplyUser = new User();
                        dbReplyUser.setIdInServer(Integer.parseInt(commentResponse.reply_user.id));
                        dbReplyUser.setIcon(commentResponse.reply_user.icon);
                        dbReplyUser.setName(commentResponse.reply_user.name);
                        dbReplyUser.setVip(commentResponse.reply_user.vip);
                        replyComment.setReplyUser(dbReplyUser);
                    }
                    dbReplies.add(replyComment);
                }
                comment.setReplies(dbReplies);
            }
            return comment;
        }
    }

    /**
     * union_id serves both as the parent id when answering this reply and as the key for deleting
     * it.
     */
    public static class VideoPlaySecondReplyBean implements BaseBean {
        public String created_at;
        public String id;
        public String content;
        public SimpleUser user;
        public SimpleUser reply_user;
        public String union_id;
    }

}
