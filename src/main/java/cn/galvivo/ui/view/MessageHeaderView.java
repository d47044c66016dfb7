/*
 * Header row with four message categories (comment, like, follow, notification), each with a tap
 * target and a badge. updateCounts fills the badges from a MessageCount when the user is logged
 * in, and hides every badge otherwise. A tap opens MessageListActivity with the matching category
 * string.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.MessageCount;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.activity.MessageListActivity;

public class MessageHeaderView extends RelativeLayout implements View.OnClickListener {

    private View commentBox;
    private TextView commentNew;
    private View likeBox;
    private TextView likeNew;
    private View followBox;
    private TextView followNew;
    private View noticeBox;
    private TextView noticeNew;

    private Context context;

    public MessageHeaderView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context){
        this.context = context;
        // Inflated with attachToRoot true, so the returned layout is this view and the lookups
        // below search its children.
        View layout = LayoutInflater.from(context).inflate(R.layout.message_header_view, this, true);

        commentBox = layout.findViewById(R.id.comment_box);
        commentBox.setOnClickListener(this);
        commentNew = (TextView) layout.findViewById(R.id.comment_new);

        likeBox = layout.findViewById(R.id.like_box);
        likeBox.setOnClickListener(this);
        likeNew = (TextView) layout.findViewById(R.id.like_new);

        followBox = layout.findViewById(R.id.follow_box);
        followBox.setOnClickListener(this);
        followNew = (TextView) layout.findViewById(R.id.follow_new);

        noticeBox = layout.findViewById(R.id.notice_box);
        noticeBox.setOnClickListener(this);
        noticeNew = (TextView) layout.findViewById(R.id.notice_new);


    }
    public void updateCounts(MessageCount messageCount) {
        // A null count leaves the badges as they were.
        if(messageCount == null)
            return;

        if (ServerApi.isLoggedIn()) {
            setBadge(commentNew, messageCount.comment_count);
            setBadge(likeNew, messageCount.like_count);
            setBadge(followNew, messageCount.new_fans_count);
            setBadge(noticeNew, messageCount.notification_count);
        } else {
            commentNew.setVisibility(GONE);
            likeNew.setVisibility(GONE);
            followNew.setVisibility(GONE);
            noticeNew.setVisibility(GONE);
        }
    }
    private void setBadge(TextView badge, int count) {
        // Zero or negative counts hide the badge. Counts above 99 show as "99+", so 100 gives
        // "99+" and 42 gives "42".
        if (count > 0) {
            badge.setVisibility(VISIBLE);
            String str = String.valueOf(count);
            badge.setText(count > 99 ? "99+" : str);
        } else {
            badge.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity; a click from any other view does nothing.
        if(v == commentBox){
            MessageListActivity.start(context, "comment");
        } else if(v == likeBox){
            MessageListActivity.start(context, "like");
        } else if(v == followBox){
            MessageListActivity.start(context, "follow");
        } else if(v == noticeBox){
            MessageListActivity.start(context, "notification");
        }
    }
}
