/*
 * Backs the list of top-level comments for one item identified by eventId and kind. Each row shows
 * author, time, text, a delete button when allowed, and a nested CommentAdapter with up to three
 * replies. This adapter is also the nested adapters' ResultCallback, so reply and delete requests
 * from both levels end in openReply and confirmDelete. Replying starts Comment2Activity for result
 * and records the parent in replyTarget for a later addReply. Deletion updates the list first and
 * then calls the server in the background. Binding a row near the end asks the separate
 * actionListener to load more.
 */
package cn.galvivo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.ui.activity.Comment2Activity;
import cn.galvivo.ui.activity.ReplyDetailActivity;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommentListAdapter extends BaseAdapter implements ResultCallback{
    private Context context;
    private List<Comment> comments; // 所有的评论列表
    /**
     * Sent as the "id" extra to both reply and detail screens.
     */
    private Integer eventId;
    /**
     * Sent as "prefix" to Comment2Activity and as "kind" to ReplyDetailActivity.
     */
    private String kind;
    // 拥有者id，与当前用户相同时可删除所有评论
    private Integer ownerId;

    /**
     * Positions that have already triggered "load_more", so rebinding the same row while scrolling
     * does not request the same page twice; clearRequestedLoads empties it.
     */
    private Set<Integer> requestedLoads = new HashSet<Integer>();

    /**
     * Receives only ("load_more", seq) from getView; replies and deletions are handled inside this
     * adapter.
     */
    private ResultCallback actionListener;
    /**
     * Top-level comment of the most recent openReply; each call overwrites it, and addReply puts
     * the new reply under it.
     */
    private Comment replyTarget;

    // 评论数
    private int commentCount = 0;

    public CommentListAdapter(Context context) {

        this.context = context;
    }

    // 设置、添加、读取评论
    public void setComments(List<Comment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    /**
     * New comments go to the top. A null or empty list is replaced by a fresh ArrayList, so the
     * caller's empty list is no longer shared.
     */
    public void addComment(Comment comment) {
        if (EmptyCheckUtil.isEmptyCollection(comments))
            comments = new ArrayList<Comment>();

        comments.add(0, comment);
        notifyDataSetChanged();
    }

    /**
     * Requires setComments to have been given a non-null, modifiable list; the items are added to
     * that same list.
     */
    public void appendComments(List<Comment> comments) {
        this.comments.addAll(comments);
        notifyDataSetChanged();
    }

    public void setEventId(Integer eventId){
        this.eventId = eventId;
    }
    public void setKind(String kind){
        this.kind = kind;
    }

    public void setActionListener(ResultCallback listener) {
        actionListener = listener;
    }

    public void clearRequestedLoads() {
        requestedLoads.clear();
    }

    @Override
    public int getCount() {
        return comments != null ? comments.size() : 0;
    }

    public Comment getCommentAt(int i) {
        return comments.get(i);
    }

    @Override
    public Object getItem(int i) {
        return getCommentAt(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Views are recycled through ViewHolder: child views, the nested adapter and the click
     * listener are created once per row view, and every bind below resets all of their contents.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Comment comment = getCommentAt(i);
        ViewHolder viewHolder = null;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.video_play_comment_list_item, viewGroup, false);
            viewHolder = new ViewHolder();

            viewHolder.commentCountText = (TextView) view.findViewById(R.id.comment_count);
            viewHolder.headIcon = (HeadIconView) view.findViewById(R.id.head_icon_view);
            viewHolder.headIcon.setVipSize(13);
            viewHolder.userName = (TextView) view.findViewById(R.id.user_name);
            viewHolder.deleteButton = (TextView) view.findViewById(R.id.delete);

            // One listener per row view; setComment and setHolder at the end of each bind point it
            // at the row's current comment.
            viewHolder.clickListener = new CommentItemClickListener();
            viewHolder.deleteButton.setOnClickListener(viewHolder.clickListener);

            viewHolder.timeText = (TextView) view.findViewById(R.id.time);

            viewHolder.contentText = (TextView) view.findViewById(R.id.content);
            viewHolder.contentText.setOnClickListener(viewHolder.clickListener);

            viewHolder.subCommentView = view.findViewById(R.id.sub_comment_view);
            viewHolder.replyList = (ListView) view.findViewById(com.moxin.caipai.R.id.list_view);
            // The nested adapter reports reply and delete choices back to this adapter's onResult.
            viewHolder.replyAdapter = new CommentAdapter(context);
            viewHolder.replyAdapter.setActionListener(this);
            viewHolder.replyList.setAdapter(viewHolder.replyAdapter);

            viewHolder.moreButton = (TextView) view.findViewById(R.id.more_comments);
            viewHolder.moreButton.setOnClickListener(viewHolder.clickListener);

            viewHolder.lastTail = view.findViewById(R.id.last_tail);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // 第一个栏位显示“评论 xxx”
        if (commentCount > 0 && i == 0) {
            // The "评论 N" header appears only on the first row, and only when commentCount is
            // positive.
            viewHolder.commentCountText.setVisibility(View.VISIBLE);
            viewHolder.commentCountText.setText("评论 " + commentCount);
        } else {
            viewHolder.commentCountText.setVisibility(View.GONE);
        }
        // 头像
        viewHolder.headIcon.setHeadIcon(
                comment.getUser().getIdInServer(),
                comment.getUser().getIcon(),
                comment.getUser().getVip());
        viewHolder.userName.setText(comment.getUser().getName());
        viewHolder.timeText.setText(JsonFieldUtils.getMySringTime(comment.getCreatedAt()));
        // && binds tighter than ||: the button shows when the owner is the current user, or when
        // the current user wrote this comment.
        if (ownerId != null && ownerId.equals(ServerApi.getCurrentUserId())
                || comment.getUser().getIdInServer().equals(ServerApi.getCurrentUserId()))
            viewHolder.deleteButton.setVisibility(View.VISIBLE); // 你说了的评论，都能删
        else

            viewHolder.deleteButton.setVisibility(View.GONE);
        viewHolder.contentText.setText(comment.getContent());

        // The parent is set before the replies so clicks in the nested list carry the right
        // top-level comment.
        viewHolder.replyAdapter.setParentComment(comment);
        viewHolder.replyAdapter.setComments(comment.getReplies());

        // 评论最多只显示三条，点击可进入"更多"查看
        if (comment.getReplyCount() > 3) {
            viewHolder.moreButton.setVisibility(View.VISIBLE);
            // The {count} placeholder gets the full reply count; the button appears only above
            // three because the nested list stops at three.
            String text = MyApplication.getResString(R.string.all_comments).replace("{count}", comment.getReplyCount().toString());
            viewHolder.moreButton.setText(text);
        } else {
            viewHolder.moreButton.setVisibility(View.GONE);
        }

        // A null or empty reply list hides the whole reply area.
        if (EmptyCheckUtil.hasCollectionItems(comment.getReplies()))
            viewHolder.subCommentView.setVisibility(View.VISIBLE);
        else
            viewHolder.subCommentView.setVisibility(View.GONE);

        viewHolder.clickListener.setComment(comment);
        viewHolder.clickListener.setHolder(viewHolder);

        // 评论所有回复底部的一个小尾巴
        if (i == getCount() - 1)
            viewHolder.lastTail.setVisibility(View.VISIBLE);
        else
            viewHolder.lastTail.setVisibility(View.GONE);

        // 列表滑动到倒数第10条的时候请求新数据
        if (actionListener != null
                && !requestedLoads.contains(i) && i == getCount() - 10) {
            // Fires when the row at index count - 10 is bound. With 20 comments, binding row 10
            // sends the seq of comment 19; after 20 more arrive, row 30 fires. Lists shorter than
            // ten never trigger it.
            actionListener.onResult("load_more", getCommentAt(getCount() - 1).getSeq());
            requestedLoads.add(i);
        }

        return view;
    }

    /**
     * Expects three arguments in the order CommentAdapter sends them: action, parent comment,
     * sub-comment. A null or wrongly typed value stops handling without any message.
     */
    @Override
    public void onResult(Object... data) {
        if (data[0] == null || !(data[0] instanceof String))
            return;
        String action = (String) data[0];

        if (data[1] == null || !(data[1] instanceof Comment))
            return;
        Comment parentComment = (Comment) data[1];

        if (data[2] == null || !(data[2] instanceof Comment))
            return;
        Comment subComment = (Comment) data[2];

        if (action.equals("reply"))
            openReply(parentComment, subComment);
        else if (action.equals("delete"))
            confirmDelete(parentComment, subComment);
    }



    private class ViewHolder {
        // 评论
        View lastTail;
        TextView commentCountText;
        HeadIconView headIcon;
        TextView userName;
        TextView deleteButton;
        TextView timeText;
        TextView contentText;
        View subCommentView;
        ListView replyList;
        TextView moreButton;
        CommentAdapter replyAdapter;
        CommentItemClickListener clickListener;
    }

    /**
     * Content opens a reply to this comment, "more" opens ReplyDetailActivity, and delete asks for
     * confirmation.
     */
    private class CommentItemClickListener implements View.OnClickListener {
        private Comment comment;
        private ViewHolder holder;

        public void setComment(Comment comment) {
            this.comment = comment;
        }

        public void setHolder(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // Covers clicks on a view that has not been bound yet.
            if (comment == null)
                return;
            switch (view.getId()) {
                case R.id.content: //回复该评论
                    openReply(comment, null);
                    break;
                case R.id.more_comments:  //展示全部
                    Intent intent = new Intent(context, ReplyDetailActivity.class);
                    // Passing an object through putExtra requires Comment to be Serializable or
                    // Parcelable.
                    intent.putExtra("comment", comment);
                    intent.putExtra("kind",kind);
                    intent.putExtra("id",eventId);
                    context.startActivity(intent);
                    break;
                case R.id.delete:
                    confirmDelete(comment, null);
                    break;
            }
        }
    }


    /**
     * With no sub-comment, the reply addresses the top-level comment's author; otherwise it
     * addresses the reply's author. replyTarget is the top-level comment in both cases, so the new
     * reply shows under it.
     */
    private void openReply(Comment parentComment, Comment subComment) {
        // 要登陆才能回复
        if (!ensureLoggedIn())
            return;

        // Set only after the login check passes, so a blocked attempt does not move the target.
        replyTarget = parentComment;
        // 新的评论
        Intent intent = new Intent(context, Comment2Activity.class);

        intent.putExtra("prefix", kind);
        intent.putExtra("id", eventId);

        if (subComment == null) {
            // 一级回复，即评论
            intent.putExtra("replyName", parentComment.getUser().getName());
            intent.putExtra("replyId", parentComment.getUser().getIdInServer());
            intent.putExtra("replyCommentId", parentComment.getId());
        }else{
            // 二级回复
            intent.putExtra("replyName", subComment.getUser().getName());
            intent.putExtra("replyId", subComment.getUser().getIdInServer());
            intent.putExtra("replyCommentId", subComment.getId());
        }

        ((Activity)context).startActivityForResult(intent, 3012);
    }

    // 确定删除
    private void confirmDelete(final Comment parentComment, final Comment subComment) {
        // The list changes and redraws before the server call runs; the call's return value is
        // discarded.
        if (!ensureLoggedIn())
            return;

        MessageDialog.showConfirm(context, MyApplication.getResString(R.string.is_ok_delect), new MessageDialog.ButtonCallback() {
            @Override
            public void onPositive() {
                if (subComment == null) {
                    // Removing a top-level comment also drops its replies from view.
                    comments.remove(parentComment);
                    notifyDataSetChanged();
                } else {
                    parentComment.getReplies().remove(subComment);
                    // The count is lowered together with the list so the "more" button and its
                    // number stay in step.
                    parentComment.setReplyCount(parentComment.getReplyCount() - 1);
                    notifyDataSetChanged();
                }
                // 从服务器那里删除
                AsyncTask<String, Comment, Comment> task = new AsyncTask<String, Comment, Comment>() {
                    @Override
                    protected Comment doInBackground(String... id) {
                        if (subComment == null)
                            ServerApi.deleteComment(parentComment.getId());
                        else
                            ServerApi.deleteComment(subComment.getId());
                        return null;
                    }
                };
                // The AsyncTask moves the network delete off the main thread.
                task.execute();
            }

            @Override
            public void onNegative() {

            }
        });
    }

    // 登陆
    public boolean ensureLoggedIn() {
        // Same check as CommentAdapter.ensureLoggedIn: true when logged in, otherwise opens the
        // login screen and returns false.
        if (ServerApi.isLoggedIn())
            return true;

        RegisterAndLoginActivity.start(context, true, false);
        return false;
    }

    // 回复之后（回复成功后）添加回复进去
    public void addReply(Comment reply) {
        // Ignored when no reply was started. The reply goes first, so it is among the three shown
        // rows, and the count rises by one.
        if (replyTarget == null)
            return;
        List<Comment> replies = replyTarget.getReplies();
        if (replies == null)
            replies = new ArrayList<Comment>();
        replies.add(0, reply);
        replyTarget.setReplies(replies);
        replyTarget.setReplyCount(replyTarget.getReplyCount() + 1);
        notifyDataSetChanged();
    }
}
