/*
 * Shows one comment and the replies under it, loads them page by page from the server, and opens
 * Comment2Activity to write a new reply. Background tasks fill the shared comments list and the
 * inner adapter reads it, with the parent comment placed first on each load. Pull-down refresh
 * reloads the first page. Further pages load when the list binds the row ten from its end, using
 * the seq of the last loaded comment as the cursor. Tapping a reply's text records its author in
 * replyName and replyId, which onActivityResult later attaches to the returned comment before
 * inserting it under the parent.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.application.MyApplication;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.Comment;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.follow.UserNameSpan;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.PullToRefreshView;
import cn.galvivo.ui.view.SlideListView;
import cn.galvivo.ui.view.VerticalPullToRefreshView;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.MessageDialog;
import cn.galvivo.util.ToastUtil;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReplyDetailActivity extends BaseActivity implements View.OnClickListener {

    private SlideListView listView;
    private CommentAdapter adapter;
    /**
     * Rows backing the adapter. Each load puts the parent comment at index 0 and the replies after
     * it. Every change happens on the main thread, in onPostExecute or onActivityResult.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    private View sendButton;


    /**
     * Author of the reply being answered. It is set when a reply's text is tapped and cleared once
     * onActivityResult has used it. An empty name or an id of 0 means no target is pending.
     */
    private String replyName = "";
    private Integer replyId = 0;

    /**
     * Passed through unchanged to Comment2Activity as the prefix and id extras.
     */
    private String kind;
    private Integer targetId;
    private VerticalPullToRefreshView pullToRefreshView;

    private Comment parentComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_detail);
        parentComment = (Comment) getIntent().getSerializableExtra("comment");
        // Without the parent comment nothing can be loaded, so the activity closes, and the return
        // skips the rest of setup.
        if (parentComment == null) {
            finish();
            return;
        }

        sendButton = findViewById(R.id.send_comment);
        sendButton.setOnClickListener(this);

        kind = getIntent().getStringExtra("kind");
        targetId = getIntent().getIntExtra("id", 0);

        listView = (SlideListView) findViewById(com.moxin.caipai.R.id.list_view);
        pullToRefreshView = (VerticalPullToRefreshView) findViewById(R.id.pull_list);
        pullToRefreshView.setHeaderRefreshEnabled(true);
        // Only pull-down refresh is on; the adapter fetches further pages as rows are bound, not
        // through a footer pull.
        pullToRefreshView.setFooterRefreshEnabled(false);
        adapter = new CommentAdapter();
        listView.setAdapter(adapter);
        pullToRefreshView.setOnHeaderRefreshListener(adapter);

        loadComments();
    }

    /**
     * Fetches the first page of up to 20 replies with no cursor, then rebuilds the list as the
     * parent followed by those replies.
     */
    private void loadComments() {
        new AsyncTask<String, Object, Integer>() {
            List<Comment> newList = new ArrayList<Comment>();

            @Override
            protected Integer doInBackground(String... params) {
                newList = ServerApi.getCommentReplies(parentComment.getId(), null, 20);
                if (EmptyCheckUtil.hasCollectionItems(newList)) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // The list is rebuilt even when the fetch returns nothing, so the parent comment
                // stays visible with no replies.
                comments.clear();
                comments.add(parentComment);

                if (result == 1) {
                    comments.addAll(newList);
                    listView.setSelection(0);
                }
                adapter.notifyDataSetChanged();
                // Runs on every result, so the pull-down indicator stops whether or not replies
                // came back.
                pullToRefreshView.headerRefreshComplete();
            }
        }.execute();
    }


    @Override
    public void onClick(View v) {
        // Replying from the button targets the parent comment itself, with its author passed as
        // the reply target; replyName and replyId are not touched here.
        if (v == sendButton) {
            Intent i = new Intent(this, Comment2Activity.class);
            i.putExtra("prefix", kind);
            i.putExtra("id", targetId);
            i.putExtra("replyName", parentComment.getUser().getName());
            i.putExtra("replyId", parentComment.getUser().getIdInServer());
            i.putExtra("replyCommentId", parentComment.getId());
            i.putExtra("comment", parentComment);
            startActivityForResult(i, 3012);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the button reply (3012) and a reply to a row (1061) arrive here, with the new
        // comment in the comment extra.
        if ((requestCode == 3012 || requestCode == 1061)
                && resultCode == RESULT_OK && data != null) {
            Comment c = (Comment) data.getSerializableExtra("comment");

            // Only a row tap fills these fields. They are cleared after use so a later comment is
            // not tagged with an old target.
            if (EmptyCheckUtil.hasText(replyName) && replyId != 0) {
                User u = new User();
                u.setName(replyName);
                u.setIdInServer(replyId);
                c.setReplyUser(u);

                replyName = "";
                replyId = 0;
            }

            // Index 1 puts the new comment first under the parent at index 0, which needs at least
            // one row already in the list.
            comments.add(1, c);
            adapter.notifyDataSetChanged();
            listView.setSelection(0);
        }
    }

    class CommentAdapter extends BaseAdapter implements PullToRefreshView.HeaderRefreshListener {

        /**
         * Positions that have already triggered loadMore, so rebinding the same row does not start
         * a second fetch for the same page.
         */
        private Set<Integer> requestedPositions = new HashSet<Integer>();

        @Override
        public Object getItem(int position) {
            return getComment(position);
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        /**
         * Returns the row and, as a side effect, starts loading the next page the first time the
         * row ten from the end is requested. Example: the parent plus 20 replies gives 21 rows, so
         * fetching row 11 triggers loadMore. With fewer than ten rows the threshold is negative
         * and is never matched.
         */
        public Comment getComment(int position) {
            if (!requestedPositions.contains(position)) {
                if (position == getCount() - 10) {
                    requestedPositions.add(position);
                    loadMore();
                }
            }
            return comments.get(position);
        }

        private void loadMore() {
            new AsyncTask<String, Object, Integer>() {
                List<Comment> newList = new ArrayList<Comment>();

                @Override
                protected Integer doInBackground(String... params) {
                    // The seq of the last loaded comment is the cursor, so the server returns up
                    // to 20 replies after it.
                    newList = ServerApi.getCommentReplies(parentComment.getId(),
                            comments.get(comments.size() - 1).getSeq(), 20);
                    if (EmptyCheckUtil.hasCollectionItems(newList)) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    // An empty page changes nothing. Its threshold position is already recorded,
                    // so no retry happens until a refresh clears the set.
                    if (result == 1) {
                        comments.addAll(newList);
                        adapter.notifyDataSetChanged();
                    }
                }
            }.execute();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Going through getComment means that binding a row near the end is what drives
            // paging.
            final Comment comment = getComment(position);
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(ReplyDetailActivity.this).
                        inflate(R.layout.reply_item, parent, false);
                holder = new ViewHolder();
                holder.rootView = convertView.findViewById(R.id.root_view);
                holder.headIcon = (HeadIconView) convertView.findViewById(R.id.head_box);
                holder.headIcon.setVipSize(13);
                holder.contentView = (TextView) convertView.findViewById(R.id.message_content);
                holder.userNameView = (TextView) convertView.findViewById(R.id.user_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.deleteView = (TextView) convertView.findViewById(R.id.delete);
                holder.dividerView = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The listener is set on every bind because a recycled view would otherwise keep the
            // previous row's comment.
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatService.onEvent(ReplyDetailActivity.this, "play_page", "comment");
                    Intent i = new Intent(ReplyDetailActivity.this, Comment2Activity.class);
                    i.putExtra("id", targetId);
                    i.putExtra("prefix", kind);

                    // The target is kept in fields so that onActivityResult for request 1061 can
                    // attach it to the returned comment.
                    replyId = comment.getUser().getIdInServer();
                    i.putExtra("replyId", replyId);

                    replyName = comment.getUser().getName();
                    i.putExtra("replyName", replyName);
                    i.putExtra("replyCommentId", comment.getId());
                    startActivityForResult(i, 1061);
                }
            });

            // The delete view shows only for the current user's comments. It is hidden otherwise
            // because a recycled view may still show it from an earlier row.
            if (isOwnComment(comment)) {
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageDialog.showConfirm(ReplyDetailActivity.this,
                                MyApplication.getResString(R.string.is_ok_delect), new MessageDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive() {
                                        new AsyncTask<String, Object, Boolean>() {
                                            @Override
                                            protected Boolean doInBackground(String... params) {
                                                return ServerApi.deleteComment(comment.getId());
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean result) {
                                                super.onPostExecute(result);
                                                if (result) {
                                                    // The comment is removed from the list only after
                                                    // the server reports success; on failure the list
                                                    // stays as it is and a toast is shown.
                                                    comments.remove(comment);
                                                    adapter.notifyDataSetChanged();
                                                } else {
                                                    ToastUtil.showToast(ReplyDetailActivity.this, "删除失败");
                                                }
                                            }
                                        }.execute();
                                    }

                                    @Override
                                    public void onNegative() {

                                    }
                                });

                    }
                });
            } else {
                holder.deleteView.setVisibility(View.GONE);
            }

            holder.headIcon.setHeadIcon(comment.getUser().getIdInServer(),
                    comment.getUser().getIcon(),
                    comment.getUser().getVip());
            holder.userNameView.setText(comment.getUser().getName());
            holder.timeView.setText(JsonFieldUtils.getMySringTime(comment.getCreatedAt()));

            // After a load, row 0 is the parent comment, styled white with no divider; replies get
            // a grey background and a divider.
            if(position == 0) {
                holder.rootView.setBackgroundColor(Color.WHITE);
                holder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                holder.rootView.setBackgroundColor(Color.parseColor("#f2f2f2"));
                holder.dividerView.setVisibility(View.VISIBLE);
            }

            SpannableString ss = null;
            // A reply to someone shows as the answer prefix, that user's name, a full-width colon,
            // then the content.
            if (comment.getReplyUser() != null) {
                String text = MyApplication.getResString(R.string.answer)
                        + comment.getReplyUser().getName()
                        + "：" + comment.getContent();
                ss = new SpannableString(text);
                // The span starts at index 2, so it lines up with the name only when the answer
                // string is two characters long. It ends one past the name so it also covers the
                // colon. Example: the name Tom gives endIndex 2 + 3 + 1 = 6, spanning characters 2
                // to 5.
                int startIndex = 2;
                int endIndex = startIndex + comment.getReplyUser().getName().length() + 1;
                ss.setSpan(
                        new UserNameSpan(ReplyDetailActivity.this,
                                comment.getReplyUser().getIdInServer(),
                                ("#333333")),
                        startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ss = new SpannableString(comment.getContent());
            }
            holder.contentView.setText(ss);

            // LinkMovementMethod is what lets the UserNameSpan receive taps inside the text.
            holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());

            return convertView;
        }

        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            // Clearing the markers lets the end-of-list threshold fire again once the list has
            // been rebuilt.
            requestedPositions.clear();
            loadComments();
        }
    }

    /**
     * Compares the author's server id with the logged-in user's id using equals, so the author id
     * must not be null.
     */
    public boolean isOwnComment(Comment c) {
        return c.getUser().getIdInServer().equals(ServerApi.getCurrentUserId());
    }

    /**
     * Caches the row's child views in the view tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        private View rootView;
        private HeadIconView headIcon;
        private TextView userNameView;
        private TextView timeView;
        private TextView contentView;
        private TextView deleteView;
        private View dividerView;
    }
}
