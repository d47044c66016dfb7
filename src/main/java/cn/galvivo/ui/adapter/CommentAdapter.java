/*
 * Renders up to three replies under one parent comment, each as a single text line in which the
 * author's name, any replied-to name and the body are separate clickable spans. Clicking a body
 * checks login first, then either offers reply/delete/cancel for the current user's own reply or
 * goes straight to reply for anyone else's. Each choice reaches the action listener as (action,
 * parentComment, comment); CommentListAdapter registers itself as that listener, so
 * setParentComment must be called before the row can be clicked with the right parent.
 */
package cn.galvivo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.ui.activity.follow.UserNameSpan;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.view.PopStringDialog;
import cn.galvivo.util.TextTruncateUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
    private Context context;
    private List<Comment> comments;
    /**
     * Sent back as the second listener argument; null until setParentComment is called.
     */
    private Comment parentComment;
    /**
     * When null, clicks still run the login check but report nothing.
     */
    private ResultCallback actionListener;

    public CommentAdapter(Context context) {
        this.context = context;
    }

    public void setParentComment(Comment parentComment) {
        this.parentComment = parentComment;
    }

    /**
     * Keeps the caller's list itself; changes made to it elsewhere appear on the next redraw.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    public void setActionListener(ResultCallback actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * A null list gives 0 rows; five replies give three rows, the first three of the list.
     */
    @Override
    public int getCount() {
        int ct = comments != null ? comments.size() : 0;
        // 最多取三条评论
        return ct > 3 ? 3 : ct;
    }

    /**
     * No bounds or null check; callers only ask for positions below getCount.
     */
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

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Comment comment = getCommentAt(i);
        ViewHolder viewHolder = null;

        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_comment_inner, viewGroup, false);
            viewHolder.contentView = (TextView) view.findViewById(R.id.content);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // 拼评论文本，添加点击事件
        int ustart, uend, rustart, ruend, ccstart, ccend;
        SpannableString span;
        // Names are shortened through TextTruncateUtil before the offsets below are measured, so
        // the spans cover the shortened text.
        String uname = comment.getUser().getName();
        uname = TextTruncateUtil.truncateToWidth(uname, 16);
        if (comment.getReplyUser() != null) {
            String rname = comment.getReplyUser().getName();
            rname = TextTruncateUtil.truncateToWidth(rname, 16);
            // Offsets assume R.string.answer2 is two characters long. With uname "Amy" and rname
            // "Bo": the user span is 0..3, the reply-name span 5..8 (the name plus the full-width
            // colon), and the body runs from 8 to 8 plus the content length.
            String text = uname + MyApplication.getResString(R.string.answer2) + rname + "："
                    + comment.getContent();
            span = new SpannableString(text);
            ustart = 0;
            rustart = uname.length() + 2;
            ccstart = rustart + rname.length() + 1;
            // The author span stops before the separator, while the reply-name span below includes
            // its trailing colon.
            uend = uname.length();
            ruend = rustart + rname.length() + 1;
            ccend = ccstart + comment.getContent().length();

            CommentClickSpan ccSpan = new CommentClickSpan(comment);
            span.setSpan(ccSpan, ccstart, ccend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The context must be an Activity, since it is cast here for each UserNameSpan.
            UserNameSpan uSpan = new UserNameSpan((Activity) context, comment.getUser().getIdInServer());
            UserNameSpan rSpan = new UserNameSpan((Activity) context, comment.getReplyUser().getIdInServer());
            span.setSpan(uSpan, ustart, uend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(rSpan, rustart, ruend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // No replied-to user: "name：content". Here the author span includes the colon; for
            // "Amy" it covers 0..4 and the body starts at 4.
            String text = uname + "：" + comment.getContent();
            span = new SpannableString(text);
            ustart = 0;
            ccstart = uname.length() + 1;
            uend = uname.length() + 1;
            ccend = ccstart + comment.getContent().length();

            CommentClickSpan ccSpan = new CommentClickSpan(comment);
            span.setSpan(ccSpan, ccstart, ccend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            UserNameSpan uSpan = new UserNameSpan((Activity) context, comment.getUser().getIdInServer());
            span.setSpan(uSpan, ustart, uend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        viewHolder.contentView.setText(span);
        // ClickableSpan clicks are only delivered when the TextView uses LinkMovementMethod.
        viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    // 回复前确保已登陆
    public boolean ensureLoggedIn() {
        // Returns true when logged in; otherwise opens the login screen and returns false so the
        // caller aborts, leaving the user to click again after logging in.
        if (ServerApi.isLoggedIn())
            return true;

        RegisterAndLoginActivity.start(context, true, false);
        return false;
    }

    private class ViewHolder {
        // 评论文本
        TextView contentView;
    }

    // 评论点击监听，对应回复按钮
    public class CommentClickSpan extends ClickableSpan { // 可点击的评论文本

        // 被点击的是哪条评论
        public CommentClickSpan(Comment comment) {
            this.comment = comment;
        }

        private Comment comment;

        /**
         * Replaces the default link look with plain grey #717171 text and no underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {// 去掉下划线并设置文字颜色
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(Color.parseColor("#717171"));
        }

        /**
         * Login is required before any action. Own replies get a bottom dialog; other people's
         * replies go straight to the listener as "reply".
         */
        @Override
        public void onClick(View view) {// 重写父类点击事件
            // 回复前确保已登陆
            if (!ensureLoggedIn())
                return;
            // 评论者是不是当前用户
            if (comment.getUser().getIdInServer().equals(ServerApi.getCurrentUserId())) {
                // 弹窗选择操作（回复、删除、取消）
                List<PopStringItem> items = new ArrayList<PopStringItem>();
                // The "cancel" id matches no case in the switch below, so picking it sends nothing
                // to the listener.
                items.add(new PopStringItem("reply", "回复"));
                items.add(new PopStringItem("delete", "删除"));
                items.add(new PopStringItem("cancel", "取消"));
                BottomPopDialog dialog = new BottomPopDialog(context);
                dialog.setItems(items);
                dialog.setListener(new PopStringDialog.PopItemListener() {
                    @Override
                    public void onItemClick(PopStringItem item) {
                        // A choice made while no listener is set is dropped.
                        if (actionListener == null)
                            return;

                        switch (item.getId()) {
                            case "reply":
                                actionListener.onResult("reply", parentComment, comment);
                                break;
                            case "delete":
                                actionListener.onResult("delete", parentComment, comment);
                                break;
                        }
                    }
                });

                dialog.show();
            } else {
                if (actionListener != null)
                    actionListener.onResult("reply", parentComment, comment);
            }
        }
    }
}
