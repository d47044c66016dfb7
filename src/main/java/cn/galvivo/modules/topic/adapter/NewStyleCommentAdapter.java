/*
 * Shows the comments for one content item as a two-section list: top replies first, then all
 * replies, with each first-level comment previewing at most two of its second-level replies in a
 * nested list. loadComments fetches pages into replyResponse. getAdapterItemCount derives
 * topReplyCount and showingTopReplies from that response, and bindHolder uses them to turn a list
 * index into a comment. Tapping reply controls records a reply target through setReplyTarget, and
 * sendComment then posts either a new top-level comment, which reloads the list, or a reply that
 * is inserted locally. Like, delete and report actions change the same shared response objects and
 * then ask the list to rebind.
 */
package cn.galvivo.modules.topic.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.bean.EmptyResponse;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.im.model.bean.SimpleUser;
import cn.galvivo.modules.im.ui.views.CircleImageView;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.model.bean.CommentResponse;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.modules.topic.activity.TopicReportActivity;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.NewUserDetailFontActivity;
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
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewStyleCommentAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {

    /**
     * Union id of the first-level comment being answered. When it is null, sendComment posts a
     * top-level comment and clears the other reply-target fields first.
     */
    public String replyToCommentId;
    /**
     * Id of the user being answered. It is sent with the post only while replyToCommentId is set.
     */
    public String replyToUserId;

    /**
     * Response body for one page of comments. top_replies is optional, and all_replies is the
     * section that paging appends to.
     */
    public static class VideoPlayReplyResponse implements BaseBean {
        public VideoPlayReplyDetail all_replies;
        public VideoPlayReplyDetail top_replies;
    }

    /**
     * count holds a number as text. The delete handler parses it with Integer.valueOf and writes
     * it back after subtracting.
     */
    public static class VideoPlayReplyDetail implements BaseBean {
        public String title;
        public String count;
        public List<VideoPlayFirstReplyBean> replies;
    }

    /**
     * A first-level comment as parsed from the server. seq is the paging cursor and union_id is
     * the id used for liking, deleting and replying.
     */
    public static class VideoPlayFirstReplyBean implements BaseBean {
        public String seq;
        public String id;
        public String union_id;
        public String content;
        /**
         * Filled lazily from created_at the first time the row is bound, so later binds reuse the
         * parsed date.
         */
        public Date createDate;
        public String created_at;
        public SimpleUser user;
        public int like_count;
        /**
         * 1 means the current user has liked this comment; any other value is treated as not
         * liked.
         */
        public int liked;
        public int reply_count;
        public List<VideoPlaySecondReplyBean> replies;

        /**
         * Copies this comment and its preview replies into a Comment for ReplyDetailActivity,
         * using union_id as the Comment id. Every user id goes through Integer.parseInt, so a null
         * user or a non-numeric id throws.
         */
        public Comment transToComment() {
            Comment comment = new Comment();
            comment.setId(union_id);
            comment.setContent(content);
            comment.setCreatedAt(createDate);
            comment.setSeq(seq);
            User u = new User();
            u.setIdInServer(Integer.parseInt(user.id));
            u.setIcon(user.icon);
            u.setName(user.name);
            u.setVip(user.vip);
            comment.setUser(u);
            comment.setLikeCount(like_count);
            comment.setLiked(liked == 1);
            comment.setReplyCount(reply_count);
            // setReplies is only called when there are preview replies, so a comment with none
            // leaves the Comment's reply list unset.
            if (CollectionUtil.isNotEmpty(replies)) {
                List<Comment> inner_replies = new ArrayList<>();
                for (int i = 0; i < replies.size(); i++) {
                    VideoPlaySecondReplyBean reply = replies.get(i);
                    Comment inner_reply = new Comment();
                    inner_reply.setId(reply.union_id);
                    inner_reply.setContent(reply.content);
                    // Nested reply dates are parsed here with DateUtils.parseDate, while the
                    // adapter's own rows parse created_at with parseDateTime.
                    inner_reply.setCreatedAt(DateUtils.parseDate(reply.created_at));
                    User ru = new User();
                    ru.setIdInServer(Integer.parseInt(reply.user.id));
                    ru.setIcon(reply.user.icon);
                    ru.setName(reply.user.name);
                    ru.setVip(reply.user.vip);
                    inner_reply.setUser(ru);

                    // reply_user is present only when the reply answers another second-level
                    // reply, so replies to the first-level comment get no reply user.
                    if (reply.reply_user != null) {
                        User reply_reply_user = new User();
                        reply_reply_user.setIdInServer(Integer.parseInt(reply.reply_user.id));
                        reply_reply_user.setIcon(reply.reply_user.icon);
                        reply_reply_user.setName(reply.reply_user.name);
                        reply_reply_user.setVip(reply.reply_user.vip);
                        inner_reply.setReplyUser(reply_reply_user);
                    }
                    inner_replies.add(inner_reply);
                }
                comment.setReplies(inner_replies);
            }

            return comment;
        }
    }

    /**
     * A second-level reply. reply_user names the person it answers, or is null when it answers the
     * first-level comment.
     */
    public static class VideoPlaySecondReplyBean implements BaseBean {
        public String id;
        public String union_id;
        public String content;
        public String created_at;
        public SimpleUser user;
        public SimpleUser reply_user;
    }

    /**
     * Callbacks to the hosting screen: one when the reply target changes, one after a comment is
     * posted, with true when it was a reply to a comment.
     */
    public interface Listener {
        void onReplyTargetChanged();

        void onCommentPosted(boolean had_replied);
    }

    private Context context;

    /**
     * Content type sent with every request. The default "video" also hides the sort-order button
     * in each row.
     */
    private String kind = "video";
    private String order = "desc"; // asc, desc

    /**
     * Id of the content whose comments are listed. It is sent as a string in the post and fetch
     * calls and passed to ReplyDetailActivity as an int.
     */
    private int commentSourceId;
    /**
     * User who may delete any comment in this list, in addition to each comment's own author. When
     * it is null, only the author may delete.
     */
    private Integer authorId;

    /**
     * The header above the comments (a video's description) was unfolded or folded: it is laid out
     * again.
     */
    public void updateExpandState(String action) {
        // action is not read; only the header row at position 0 is rebound.
        notifyItemChanged(0);
    }

    public void setAuthorId(Integer authorId) {
        this.authorId = authorId;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * Becomes true after the first full load succeeds. It separates "not loaded yet", which shows
     * zero rows, from "loaded and empty", which shows one placeholder row.
     */
    private boolean hasLoaded;

    /**
     * List index of the first-level comment being answered. It stays within the comment indexes,
     * without headerOffset, until it is used to notify the list.
     */
    private int replyPosition;
    /**
     * Second-level reply being answered, or null when the first-level comment itself is the
     * target. Its user becomes the reply_user of the locally inserted reply.
     */
    private VideoPlaySecondReplyBean replyTarget;

    /**
     * The single source of rows. A full load replaces it, load-more appends to
     * all_replies.replies, and delete and reply handlers change its lists in place.
     */
    private VideoPlayReplyResponse replyResponse;
    private Listener listener;

    private String linkColor = "#4A90E2";

    /**
     * Number of list positions taken by the header row at position 0. It is added to comment
     * indexes whenever the adapter is notified about a single comment row or an insert.
     */
    private int headerOffset = 1;

    /**
     * Recomputed on every getAdapterItemCount call. Indexes below this value map to top replies,
     * and the rest map to all_replies at index minus this value.
     */
    private int topReplyCount;

    private boolean showingTopReplies;

    /**
     * Row indexes that have already triggered a load-more, so binding the same row again does not
     * request the same page twice. A full load clears it.
     */
    private Set<Integer> loadedPositions = new HashSet<Integer>();

    /**
     * Set by getAdapterItemCount when a load has finished with no comments, so the single row
     * shows the empty view instead of a comment.
     */
    private boolean noComments;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public OuterReplyViewHolder createHolder(View v) {
        return new OuterReplyViewHolder(v, false);
    }

    public OuterReplyViewHolder createHolder(ViewGroup parent, int viewType, boolean isItem) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.video_play_reply_out_item2, parent, false);
        return new OuterReplyViewHolder(v, isItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int i, boolean isItem) {
        bindHolder((OuterReplyViewHolder) holder, i, isItem);
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return createHolder(v);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i, boolean isItem) {
        return createHolder(parent, i, isItem);
    }


    /**
     * Fills one comment row. It chooses the section from topReplyCount, shows the section title
     * only on that section's first row, and starts paging when a row near the end is bound. It
     * relies on getAdapterItemCount having already set topReplyCount, showingTopReplies and
     * noComments.
     */
    public void bindHolder(final OuterReplyViewHolder holder, @SuppressLint("RecyclerView") final int i, boolean isItem) {
        // With no comments, the only row hides the section header and the comment body and shows
        // the empty view, so no comment is read.
        if (noComments) {
            holder.topView.setVisibility(View.GONE);
            holder.commentBox.setVisibility(View.GONE);
            holder.commentNoneView.setVisibility(View.VISIBLE);
            return;
        } else {
            holder.commentNoneView.setVisibility(View.GONE);
            holder.commentBox.setVisibility(View.VISIBLE);
        }
        final VideoPlayFirstReplyBean reply;
        // Example: with 3 top replies, indexes 0 to 2 read top_replies, and index 3 reads
        // all_replies[0] and shows the "all" title with the count.
        if (showingTopReplies && i < topReplyCount) {
            // top replies section
            final VideoPlayReplyDetail top_replies = replyResponse.top_replies;
            reply = top_replies.replies.get(i);
            if (i == 0) {
                holder.topView.setVisibility(View.VISIBLE);
                holder.titleView.setText(top_replies.title);
                holder.titleView.setTextSize(24);
                holder.topSeparator.setVisibility(View.VISIBLE);
            } else {
                holder.topView.setVisibility(View.GONE);
                holder.topSeparator.setVisibility(View.GONE);
            }
        } else {
            // all replies section
            final VideoPlayReplyDetail all_replies = replyResponse.all_replies;
            reply = all_replies.replies.get(i - topReplyCount);
            if (i == topReplyCount) {
                holder.topView.setVisibility(View.VISIBLE);
                holder.titleView.setText(all_replies.title);
                holder.titleView.setTextSize(18);
                holder.commentCountView.setText("(" + all_replies.count + ")");
                holder.topSeparator.setVisibility(View.VISIBLE);
            } else {
                holder.topView.setVisibility(View.GONE);
                holder.topSeparator.setVisibility(View.GONE);
            }
        }
        // The row's comment and index are stored on the holder because its click handlers act on
        // them later.
        holder.reply = reply;
        holder.position = i;

        final SimpleUser user = reply.user;
        final List<VideoPlaySecondReplyBean> replies = reply.replies;

        holder.headIconView.setHeadIcon(Integer.valueOf(Integer.parseInt(user.id)), user.icon, user.vip);
        holder.userNameView.setText(user.name);

        // The parsed date is cached on the bean, so scrolling does not parse the same string
        // again.
        if (reply.createDate == null) {
            reply.createDate = DateUtils.parseDateTime(reply.created_at);
        }
        holder.timeView.setText(formatTime(reply.createDate));
        holder.replyTitleView.setText(reply.content);
        holder.likeView.setSelected(reply.liked == 1);

        // A count of zero or below shows the like label instead of a number.
        if (reply.like_count <= 0) {
            holder.likeView.setText("点赞");
        } else {
            holder.likeView.setText("" + reply.like_count);
        }

        // The inner adapter needs the parent index so that taps on its rows can set the reply
        // target and refresh the right outer row.
        holder.innerAdapter.parentPosition = i;
        if (CollectionUtil.isNotEmpty(replies)) {
            holder.secondCommentView.setVisibility(View.VISIBLE);
            // The nested list never shows more than two replies. Example: reply_count 5 shows two
            // replies plus a "view all 5 replies" link; reply_count 2 shows both replies and no
            // link.
            if (reply.reply_count > 2) {
                holder.allRepliesView.setVisibility(View.VISIBLE);
                holder.allRepliesView.setText("查看全部" + reply.reply_count + "条回复");
            } else {
                holder.allRepliesView.setVisibility(View.GONE);
            }
            holder.innerAdapter.parentReply = reply;
            holder.innerAdapter.replies = replies;
            holder.innerAdapter.notifyDataSetChanged();

        } else {
            holder.secondCommentView.setVisibility(View.GONE);
        }

        // Paging starts when the row ten positions before the value getItemCount returns is bound.
        // Example: with getItemCount 30, binding index 20 requests the next page.
        if (i == (getItemCount() - 10)) {
            // load more
            if (!loadedPositions.contains(i)) {
                loadedPositions.add(i);
                loadComments(true, order);
            }
        }
    }

    /**
     * Stores everything sendComment needs to answer a comment, then tells the host so it can
     * update the input.
     */
    private void setReplyTarget(int position, String union_id, String replied_user_id, VideoPlaySecondReplyBean reply) {
        replyPosition = position;
        replyToCommentId = union_id;
        replyTarget = reply;
        replyToUserId = replied_user_id;
        if (listener != null) {
            listener.onReplyTargetChanged();
        }

    }

    @Override
    public int getAdapterItemCount() {
        // This method has side effects: every call resets and recomputes topReplyCount,
        // showingTopReplies and noComments. Binding and the click handlers read those fields, so
        // the list's row mapping depends on this running first.
        int count = 0;
        topReplyCount = 0;
        showingTopReplies = false;
        if (replyResponse != null) {
            if (replyResponse.top_replies != null && CollectionUtil.isNotEmpty(replyResponse.top_replies.replies)) {
                topReplyCount = replyResponse.top_replies.replies.size();
                count += topReplyCount;
                showingTopReplies = true;

            }
            if (replyResponse.all_replies != null && CollectionUtil.isNotEmpty(replyResponse.all_replies.replies)) {
                count += replyResponse.all_replies.replies.size();
            }
        }
        // Example: before the first load, count 0 with hasLoaded false returns 0 rows; after an
        // empty load, it returns 1 row flagged as noComments.
        if (count <= 0 && hasLoaded) {
            noComments = true;
            return 1;
        } else {
            noComments = false;
        }
        return count;
    }

    public NewStyleCommentAdapter(Context context, int commentSourceId) {
        this.context = context;
        this.commentSourceId = commentSourceId;
    }

    /**
     * reply to publisher or comment
     */
    public void sendComment(final String content) {
        // Without a comment target, a leftover user id or reply target from an earlier selection
        // must not be sent or used as reply_user.
        if (replyToCommentId == null) {
            replyToUserId = null;
            replyTarget = null;
        }

        Call<BaseResponse<CommentResponse>> call = RetrofitManager.getInstance()
                .getApi().postComment(kind, commentSourceId + "", content, replyToUserId, replyToCommentId);
        call.enqueue(new Callback<BaseResponse<CommentResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<CommentResponse>> call,
                                   Response<BaseResponse<CommentResponse>> response) {
                // Both the server message and any error_msg in data are shown as toasts, whether
                // or not the post succeeded.
                if (response != null && response.body() != null) {
                    if (CollectionUtil.isNotEmpty(response.body().msg)) {
                        ToastUtil.showToast(context, response.body().msg);
                    }
                    if (response.body().data != null && CollectionUtil.isNotEmpty(response.body().data.error_msg)) {
                        ToastUtil.showToast(context, response.body().data.error_msg);
                    }
                    // A reply to a comment stays in place locally. The reply-target fields are not
                    // cleared here, so a later send answers the same comment until the target
                    // changes.
                    if (response.body().state == 200 && response.body().data != null) {
                        if (listener != null) {
                            listener.onCommentPosted(replyToCommentId != null);
                        }

                        // A top-level comment triggers a full reload, which also clears
                        // loadedPositions.
                        if (replyToCommentId == null) {
                            // fresh list when post comment on publisher
                            loadComments(false, order);
                        } else {
                            // insert comment into list when post comment on comment
                            CommentResponse resp = response.body().data;
                            VideoPlaySecondReplyBean reply = new VideoPlaySecondReplyBean();
                            reply.id = resp.id;
                            reply.created_at = resp.created_at;
                            reply.union_id = resp.union_id;
                            reply.content = content;
                            reply.user = new SimpleUser();
                            // The inserted reply is built from the server's ids and time plus the
                            // current user's name and icon, so it shows without refetching.
                            reply.user.id = "" + ApiClient.getCurrentUserId();
                            reply.user.name = ApiClient.getCurrentUser().getName();
                            reply.user.icon = ApiClient.getCurrentUser().getIcon();
                            if (replyTarget != null) {
                                reply.reply_user = replyTarget.user;
                            }
                            VideoPlayFirstReplyBean reply_to;
                            // This uses the same section test as bindHolder, so replyPosition maps
                            // to the same comment the user tapped, provided the lists have not
                            // shifted since then.
                            if (replyResponse.top_replies != null && CollectionUtil.isNotEmpty(replyResponse.top_replies.replies)
                                    && replyPosition < replyResponse.top_replies.replies.size()) {
                                reply_to = replyResponse.top_replies.replies.get(replyPosition);
                            } else {
                                reply_to = replyResponse.all_replies.replies.get(replyPosition - topReplyCount);
                            }

                            if (reply_to != null) {
                                reply_to.reply_count++;
                                if (reply_to.replies == null) {
                                    reply_to.replies = new ArrayList<>();
                                }
                                // The reply is inserted at the front, so it appears in the nested
                                // list's two-item preview.
                                reply_to.replies.add(0, reply);
                                notifyItemChanged(replyPosition + headerOffset);
                            }
                        }
                    } else if (response.body().state == 401110) {
                        // This server state sends the user to bind a phone number before
                        // commenting.
                        BindPhoneActivity.start(context, "comment", false);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<CommentResponse>> call, Throwable t) {
                // Only network failures show this toast. Non-200 responses were handled above.
                ToastUtil.showToast(context, "提交失败");
            }
        });
    }

    /**
     * Formats a date relative to now: the today prefix for the same day of the year, the yesterday
     * prefix when the day of the year is one less, month and day within the same year, and the
     * full date otherwise. A null date gives an empty string.
     */
    private String formatTime(Date date) {
        String time = "";
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            // The current day and year are read before setTime replaces the calendar's time with
            // the target date.
            int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            int year = calendar.get(Calendar.YEAR);
            calendar.setTime(date);
            int targetDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            int targetYear = calendar.get(Calendar.YEAR);
            if (targetDayOfYear == dayOfYear) {
                time = "今天 " + DateUtils.formatDateWith(date, "HH:mm");
            } else if (dayOfYear - targetDayOfYear == 1) {
                time = "昨天 " + DateUtils.formatDateWith(date, "HH:mm");
            } else if (year == targetYear) {
                // A pattern such as "03-07" splits into month and day, and these are joined with
                // the month and day suffixes before the time.
                String[] dateParts = DateUtils.formatDateWith(date, "MM-dd").split("-");
                time = dateParts[0] + "月" + dateParts[1] + "日 " + DateUtils.formatDateWith(date, "HH:mm");
            } else {
                String[] dateParts = DateUtils.formatDateWith(date, "yyyy-MM-dd").split("-");
                time = dateParts[0] + "年" + dateParts[1] + "月" + dateParts[2] + "日 " + DateUtils.formatDateWith(date, "HH:mm");
            }
        }
        return time;
    }

    /**
     * Maps the internal order to the server's sort name: "desc" becomes "lastest", and anything
     * else becomes "oldest".
     */
    private String orderParam(String order) {
        return "desc".equals(order) ? "lastest" : "oldest";
    }

    /**
     * Fetches one page of 20 comments in the given order. A full load replaces replyResponse.
     * Load-more appends to all_replies and requires an earlier load with at least one comment in
     * all_replies.
     */
    public void loadComments(final boolean loadMore, String order) {
        this.order = order;
        if (!loadMore) {
            loadedPositions.clear();
        }
        // Paging uses the seq of the last loaded comment in all_replies as the cursor. A full load
        // sends null to start from the beginning.
        String seq = null;
        if (loadMore) {
            List<VideoPlayFirstReplyBean> replies = replyResponse.all_replies.replies;
            VideoPlayFirstReplyBean lastReply = replies.get(replies.size() - 1);
            seq = lastReply.seq;
        }

        Call<BaseResponse<VideoPlayReplyResponse>> call = RetrofitManager.getInstance()
                .getApi().getComments(kind, commentSourceId + "", seq, 20, order, orderParam(order));

        call.enqueue(new Callback<BaseResponse<VideoPlayReplyResponse>>() {
            @Override
            public void onResponse(Call<BaseResponse<VideoPlayReplyResponse>> call,
                                   Response<BaseResponse<VideoPlayReplyResponse>> response) {
                // A response without data is ignored, and so are failures, so the list keeps what
                // it had.
                if (response != null && response.body() != null && response.body().data != null) {
                    if (!loadMore) {
                        hasLoaded = true;
                        replyResponse = response.body().data;
                        // The range starts at 1 to skip the header row at position 0.
                        // getAdapterItemCount also refreshes topReplyCount before the rows rebind.
                        notifyItemRangeChanged(1, getAdapterItemCount());
                    } else {
                        int originCount = replyResponse.all_replies.replies.size();
                        replyResponse.all_replies.replies.addAll(response.body().data.all_replies.replies);
                        // Example: header 1, 3 top replies and 20 loaded comments, so a page of 20
                        // is inserted starting at position 24.
                        notifyItemRangeInserted(headerOffset + topReplyCount + originCount, response.body().data.all_replies.replies.size());
                    }

                }
            }

            @Override
            public void onFailure(Call<BaseResponse<VideoPlayReplyResponse>> call, Throwable t) {

            }
        });
    }

    /**
     * Holds one comment row's views and its nested reply list, and handles the row's taps by view
     * id, working on the row's reply and position.
     */
    public class OuterReplyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public VideoPlayFirstReplyBean reply;

        private View topView;
        private View topSeparator;
        private TextView titleView;
        private TextView commentCountView;
        private ImageView orderView;
        private ImageView settingButton;
        private View commentBox;
        private TextView commentNoneView;
        private LinearLayout outerContainer;
        private HeadIconView headIconView;
        private TextView userNameView;
        private TextView timeView;
        private TextView likeView;
        private TextView replyView;
        private TextView replyTitleView;
        private RecyclerView repliesRecycler;
        private TextView allRepliesView;

        /**
         * Index within the comment sections, without headerOffset, used to find the comment again
         * when deleting or replying.
         */
        private int position;
        private View secondCommentView;
        private InnerReplyAdapter innerAdapter;

        /**
         * Shows up to two second-level replies of parentReply. The fields are reset by the outer
         * bindHolder before each refresh, so a recycled holder shows the new parent's replies.
         */
        private class InnerReplyAdapter extends RecyclerView.Adapter<InnerReplyViewHolder> {
            public List<VideoPlaySecondReplyBean> replies;
            public VideoPlayFirstReplyBean parentReply;

            public int parentPosition;

            @Override
            public InnerReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View v = inflater.inflate(R.layout.video_play_reply_inner_item4, parent, false);
                return new InnerReplyViewHolder(v);
            }


            @Override
            public void onBindViewHolder(InnerReplyViewHolder holder, int position) {
                bindHolder(holder, position);
            }

            public void bindHolder(InnerReplyViewHolder holder, int position) {
                VideoPlaySecondReplyBean reply = replies.get(position);
                holder.reply = reply;
                // Each inner row holds its parent comment and the parent's index, so delete and
                // reply handlers can update the parent.
                holder.topReply = parentReply;
                holder.position = parentPosition;
                SimpleUser user = reply.user;
                SimpleUser reply_user = reply.reply_user;
                // The avatar address is the user root directory with the icon path appended.
                Glide.with(context)
                        .load(AppConfig.getUserRootDir() + user.icon)
                        .into(holder.avatarView);
                // Names are cut to a width of 12 by the truncation utility, and an ellipsis is
                // added only when the full name is wider than that.
                String user_name = TextTruncateUtil.truncateToWidth(user.name, 12);
                if (TextTruncateUtil.countCharWidth(user.name) > 12)
                    user_name = user_name + "...";
                SpannableString ss;
                if (reply_user != null) {
                    String reply_user_name = TextTruncateUtil.truncateToWidth(reply_user.name, 12);
                    if (TextTruncateUtil.countCharWidth(reply_user.name) > 12)
                        reply_user_name = reply_user_name + "...";
                    // The reply line reads "name answer2 repliedName". The second span starts two
                    // characters after the first name, so the offsets count the answer2 text as
                    // two characters. Example: "Amy" and "Bob" give spans 0 to 3 and 5 to 8.
                    ss = new SpannableString(user_name + MyApplication.getResString(R.string.answer2) + reply_user_name);
                    int start = user_name.length();
                    int end = start + reply_user_name.length() + 2;
                    // The context is cast to Activity for the name spans, so this adapter must be
                    // built with an Activity context, or binding throws ClassCastException.
                    ss.setSpan(new UserNameSpan((Activity) context,
                            Integer.valueOf(Integer.parseInt(user.id)), linkColor), 0, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new UserNameSpan((Activity) context,
                            Integer.valueOf(Integer.parseInt(reply_user.id)), linkColor), start + 2, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ss = new SpannableString(user_name);
                    ss.setSpan(new UserNameSpan((Activity) context,
                            Integer.valueOf(Integer.parseInt(user.id)), linkColor), 0, user_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.userReplyView.setText(ss);
                // LinkMovementMethod passes taps on the text to any ClickableSpan in it.
                holder.userReplyView.setMovementMethod(LinkMovementMethod.getInstance());
                holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                // Unlike outer rows, inner rows parse created_at on every bind.
                Date date = DateUtils.parseDateTime(reply.created_at);
                holder.timeView.setText(formatTime(date));
                holder.contentView.setText(reply.content);
            }

            @Override
            public int getItemCount() {
                // Caps the nested list at two rows, matching the "view all" link shown when
                // reply_count is above 2.
                return CollectionUtil.isNotEmpty(replies) ? (replies.size() <= 2 ? replies.size() : 2) : 0;
            }
        }

        @Override
        public void onClick(View v) {
            // Taps on the comment text open the delete or report menu. The setting button forwards
            // to that same handler. The like, reply, view-all and sort-order controls are handled
            // below.
            switch (v.getId()) {
                case R.id.tv_reply_title:
                    BottomPopDialog pd = new BottomPopDialog(context);
                    List<PopStringItem> items = new ArrayList<>();
                    // Delete is offered to the comment's author or to authorId; everyone else gets
                    // report. Both options sit above cancel.
                    if (reply.user.id.equals("" + ApiClient.getCurrentUserId()) || (authorId != null && authorId.equals(
                            ApiClient.getCurrentUserId()))) {
                        items.add(new PopStringItem("delete", "删除"));
                    } else {
                        items.add(new PopStringItem("report", "举报"));
                    }
                    items.add(new PopStringItem("cancel", "取消"));
                    pd.setItems(items);
                    pd.setListener(new PopStringDialog.PopItemListener() {
                        @Override
                        public void onItemClick(PopStringItem item) {
                            switch (item.getId()) {
                                case "delete":
                                    // Deleting requires login. A logged-out user is sent to login
                                    // and the menu does nothing else.
                                    if (!ApiClient.isLoggedIn()) {
                                        RegisterAndLoginActivity.start10(context, true, false);
                                        return;
                                    }
                                    // The progress dialog is dismissed in both the response and
                                    // the failure callbacks.
                                    final Dialog progressDialog = AppUtil.showProgressDialog(context, "正在提交...");
                                    RetrofitManager.getInstance().getApi().deleteComment(reply.union_id)
                                            .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                                                @Override
                                                public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                                                       Response<BaseResponse<EmptyResponse>> response) {
                                                    AppUtil.safeDismiss(progressDialog);
                                                    if (response != null && response.body() != null) {
                                                        if (response.body().state == 200) {
                                                            // The comment is removed from whichever section
                                                            // position falls in, using the same index split as
                                                            // bindHolder.
                                                            if (replyResponse.top_replies != null && CollectionUtil.isNotEmpty(replyResponse.top_replies.replies)
                                                                    && position < replyResponse.top_replies.replies.size()) {
                                                                replyResponse.top_replies.replies.remove(position);
                                                            } else {
                                                                VideoPlayFirstReplyBean removed_reply = replyResponse.all_replies.replies
                                                                        .get(position
                                                                                - topReplyCount);
                                                                // The "all" count drops by the comment plus its
                                                                // replies. Example: count "50" and a comment with 4
                                                                // replies gives 45.
                                                                int total_reply_count
                                                                        = Integer.valueOf(replyResponse.all_replies.count)
                                                                        - (removed_reply.reply_count + 1);
                                                                replyResponse.all_replies.replies.remove(position
                                                                        - topReplyCount);
                                                                replyResponse.all_replies.count = String.valueOf(total_reply_count);
                                                            }

                                                            // A full refresh is needed because removing a row
                                                            // shifts the index of every row after it.
                                                            notifyDataSetChanged();
                                                        }
                                                        if (CollectionUtil.isNotEmpty(response.body().msg)) {
                                                            ToastUtil.showToast(context, response.body().msg);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<BaseResponse<EmptyResponse>> call,
                                                                      Throwable t) {
                                                    AppUtil.safeDismiss(progressDialog);
                                                }
                                            });
                                    break;
                                case "report":

                                    if (!ApiClient.isLoggedIn()) {
                                        RegisterAndLoginActivity.start10(context, true, false);
                                        return;
                                    }
                                    // Reports use the comment's id, while liking, deleting and
                                    // replying use union_id.
                                    TopicReportActivity.openReport(context, "comment", reply.id);
                                    break;
                            }
                        }
                    });
                    pd.show();
                    break;
                case R.id.tv_all_reply:
                    // open reply detail activity
                    Intent intent = new Intent(context, ReplyDetailActivity.class);
                    // The detail screen gets the comment converted by transToComment, with its
                    // preview replies, plus the kind and source id so it can load the rest.
                    intent.putExtra("comment", reply.transToComment());
                    intent.putExtra("kind", kind);
                    intent.putExtra("id", commentSourceId);
                    context.startActivity(intent);
                    break;
                case R.id.iv_item_setting:
                    // open the action menu of the current comment
                    replyTitleView.performClick();
                    break;
                case R.id.tv_like:
                    if (!ApiClient.isLoggedIn()) {
                        RegisterAndLoginActivity.start10(context, false, false);
                        return;
                    }
                    // The like is toggled locally first. Example: liked 0 with count 4 becomes
                    // liked 1 with count 5, and the label updates immediately.
                    int liked = reply.liked == 1 ? 0 : 1; // current state's reverse
                    likeView.setSelected(liked == 1);
                    reply.liked = liked;
                    reply.like_count = reply.like_count + (liked == 1 ? 1 : -1);
                    if (reply.like_count <= 0) {
                        likeView.setText("点赞");
                    } else {
                        likeView.setText("" + reply.like_count);
                    }
                    // Both callbacks are empty, so the local like state stays as set whatever the
                    // server answers.
                    RetrofitManager.getInstance().getApi().likeComment(reply.union_id,
                            liked == 1 ? "like" : "unlike").enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                        @Override
                        public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                               Response<BaseResponse<EmptyResponse>> response) {

                        }

                        @Override
                        public void onFailure(Call<BaseResponse<EmptyResponse>> call, Throwable t) {

                        }
                    });
                    break;
                case R.id.tv_reply:
                    // reply comment
                    setReplyTarget(position, reply.union_id, reply.user.id, null);
                    break;
                case R.id.iv_comment_order:
                    // change order
                    if (order.equals("desc")) {
                        order = "asc";
                        orderView.setImageResource(R.drawable.post_comments_oldest);
                    } else {
                        order = "desc";
                        orderView.setImageResource(R.drawable.post_comments_newest);
                    }
                    // A full reload in the new order, which also resets the paging guard.
                    loadComments(false, order);
                    break;
            }
        }

        /**
         * Views are looked up and listeners attached only when isItem is true. Otherwise every
         * view field stays null.
         */
        public OuterReplyViewHolder(View itemView, boolean isItem) {
            super(itemView);

            if (isItem) {
                outerContainer = (LinearLayout) itemView.findViewById(R.id.ll_outer_container);
                settingButton = (ImageView) itemView.findViewById(R.id.iv_item_setting);
                topSeparator = itemView.findViewById(R.id.top_sep);
                topView = itemView.findViewById(R.id.top_view);
                commentBox = itemView.findViewById(R.id.comment_box);
                commentNoneView = (TextView) itemView.findViewById(R.id.comment_none);
                titleView = (TextView) itemView.findViewById(R.id.title);
                headIconView = (HeadIconView) itemView.findViewById(R.id.head_icon_view);
                userNameView = (TextView) itemView.findViewById(R.id.tv_user_name);
                timeView = (TextView) itemView.findViewById(R.id.tv_time);
                likeView = (TextView) itemView.findViewById(R.id.tv_like);
                likeView.setOnClickListener(this);
                replyView = (TextView) itemView.findViewById(R.id.tv_reply);
                replyView.setOnClickListener(this);
                replyTitleView = (TextView) itemView.findViewById(R.id.tv_reply_title);
                replyTitleView.setOnClickListener(this);

                secondCommentView = itemView.findViewById(R.id.second_comment_view);
                repliesRecycler = (RecyclerView) itemView.findViewById(R.id.item_recycler);
                innerAdapter = new InnerReplyAdapter();
                // A custom linear layout manager is used for the nested list, set before the
                // adapter is attached.
                repliesRecycler.setLayoutManager(new MyLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                repliesRecycler.setAdapter(innerAdapter);

                allRepliesView = (TextView) itemView.findViewById(R.id.tv_all_reply);
                allRepliesView.setOnClickListener(this);
                settingButton.setOnClickListener(this);
                orderView = (ImageView) itemView.findViewById(R.id.iv_comment_order);
                orderView.setOnClickListener(this);
                // The sort-order button is hidden for video comments, whose order cannot be
                // changed here.
                if ("video".equals(kind)) {
                    orderView.setVisibility(View.GONE);
                }
                // The icon reflects the adapter-wide order at the time the holder is created.
                if (order.equals("desc")) {
                    orderView.setImageResource(R.drawable.post_comments_newest);
                } else {
                    orderView.setImageResource(R.drawable.post_comments_oldest);
                }
                commentCountView = (TextView) itemView.findViewById(R.id.tv_comment_count);
            }
        }

    }

    /**
     * One second-level reply row. Taps on the content, the avatar or the more button act on reply,
     * using topReply and position to update the parent row.
     */
    private class InnerReplyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CircleImageView avatarView;
        private TextView userReplyView;
        private TextView contentView;
        private TextView timeView;
        private ImageView moreButton;

        public VideoPlaySecondReplyBean reply;
        public VideoPlayFirstReplyBean topReply;

        /**
         * The parent comment's index, not this reply's index within the nested list.
         */
        public int position;

        public InnerReplyViewHolder(View itemView) {
            super(itemView);

            contentView = (TextView) itemView.findViewById(R.id.content);
            contentView.setOnClickListener(this);
            avatarView = (CircleImageView) itemView.findViewById(R.id.civ_avatar_reply);
            avatarView.setOnClickListener(this);
            moreButton = (ImageView) itemView.findViewById(R.id.iv_more);
            moreButton.setOnClickListener(this);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            userReplyView = (TextView) itemView.findViewById(R.id.tv_user_reply);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_more:

                    // more actions on reply
                    BottomPopDialog pd = new BottomPopDialog(context);
                    List<PopStringItem> items = new ArrayList<>();
                    if (reply.user.id.equals("" + ApiClient.getCurrentUserId()) || (authorId != null && authorId.equals(
                            ApiClient.getCurrentUserId()))) {
                        items.add(new PopStringItem("delete", "删除"));
                    } else {
                        items.add(new PopStringItem("report", "举报"));
                    }
                    items.add(new PopStringItem("cancel", "取消"));
                    pd.setItems(items);
                    pd.setListener(new PopStringDialog.PopItemListener() {
                        @Override
                        public void onItemClick(PopStringItem item) {
                            switch (item.getId()) {
                                case "delete":
                                    final Dialog progressDialog = AppUtil.showProgressDialog(context, "正在提交...");
                                    RetrofitManager.getInstance().getApi().deleteComment(reply.union_id)
                                            .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                                                @Override
                                                public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                                                       Response<BaseResponse<EmptyResponse>> response) {
                                                    AppUtil.safeDismiss(progressDialog);
                                                    if (response != null && response.body() != null) {
                                                        if (response.body().state == 200) {
                                                            // The reply is removed from the parent's list and
                                                            // the parent's count goes down. The whole outer list
                                                            // is then refreshed, which rebinds the nested list
                                                            // through the outer bindHolder.
                                                            topReply.replies.remove(reply);
                                                            topReply.reply_count--;
                                                            notifyDataSetChanged();
                                                        }
                                                        if (CollectionUtil.isNotEmpty(response.body().msg)) {
                                                            ToastUtil.showToast(context, response.body().msg);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<BaseResponse<EmptyResponse>> call,
                                                                      Throwable t) {
                                                    AppUtil.safeDismiss(progressDialog);
                                                }
                                            });
                                    break;
                                case "report":
                                    // Reports use the reply's id, not its union_id.
                                    TopicReportActivity.openReport(context, "comment", reply.id);
                                    break;
                            }
                        }
                    });
                    pd.show();
                    break;
                case R.id.content:
                    // more actions on reply
                    if (reply.user.id.equals("" + ApiClient.getCurrentUserId())) {
                        BottomPopDialog pd1 = new BottomPopDialog(context);
                        List<PopStringItem> items1 = new ArrayList<>();
                        items1.add(new PopStringItem("reply", "回复"));
                        items1.add(new PopStringItem("delete", "删除"));
                        items1.add(new PopStringItem("cancel", "取消"));
                        pd1.setItems(items1);
                        pd1.setListener(new PopStringDialog.PopItemListener() {
                            @Override
                            public void onItemClick(PopStringItem item) {
                                switch (item.getId()) {
                                    case "reply":
                                        // reply comment
                                        setReplyTarget(position, reply.union_id, reply.user.id, reply);
                                        break;
                                    case "delete":
                                        final Dialog progressDialog = AppUtil.showProgressDialog(context, "正在提交...");
                                        RetrofitManager.getInstance().getApi().deleteComment(reply.union_id)
                                                .enqueue(new Callback<BaseResponse<EmptyResponse>>() {
                                                    @Override
                                                    public void onResponse(Call<BaseResponse<EmptyResponse>> call,
                                                                           Response<BaseResponse<EmptyResponse>> response) {
                                                        AppUtil.safeDismiss(progressDialog);
                                                        if (response != null && response.body() != null) {
                                                            if (response.body().state == 200) {
                                                                topReply.replies.remove(reply);
                                                                topReply.reply_count--;
                                                                // Only the parent's row is rebound, at its index
                                                                // plus headerOffset, because the outer list's row
                                                                // count does not change.
                                                                notifyItemChanged(position + headerOffset);
                                                            }
                                                            if (CollectionUtil.isNotEmpty(response.body().msg)) {
                                                                ToastUtil.showToast(context, response.body().msg);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<BaseResponse<EmptyResponse>> call,
                                                                          Throwable t) {
                                                        AppUtil.safeDismiss(progressDialog);
                                                    }
                                                });
                                        break;
                                }
                            }
                        });
                        pd1.show();
                    } else {
                        // reply comment
                        setReplyTarget(position, reply.union_id, reply.user.id, reply);
                    }
                    break;
                case R.id.civ_avatar_reply:
                    SimpleUser simpleUser = reply.user;
                    if (simpleUser != null) {
                        // The user id is parsed with Integer.valueOf, so a non-numeric id throws
                        // here.
                        NewUserDetailFontActivity.start(context, Integer.valueOf(simpleUser.id));
                    }
                    break;
            }
        }
    }


}
