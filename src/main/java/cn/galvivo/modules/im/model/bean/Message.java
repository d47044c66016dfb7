package cn.galvivo.modules.im.model.bean;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.im.ui.adapter.MessageAdapter;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.util.DateUtils;
import cn.galvivo.util.EmptyCheckUtil;

import com.tencent.TIMConversationType;
import com.tencent.TIMMessage;
import com.tencent.TIMUserProfile;

/**
 * One chat message wrapping its IM message. A row shows the message in the bubble of its side (right
 * for the user's own), the time above it when it is the first in five minutes, the send status and a
 * description under own messages (e.g. why sending failed).
 */
public abstract class Message {

    /** Seconds between two messages after which the later one shows its time. */
    private static final long TIME_GAP = 5 * 60;

    protected TIMMessage message;

    private boolean hasTime;
    private String desc;

    public TIMMessage getMessage() {
        return message;
    }

    /**
     * Shows this message in a chat row.
     */
    public abstract void showMessage(MessageAdapter.MessageViewHolder viewHolder, Context context);

    /**
     * The text shown for this message in the conversation list.
     */
    public abstract SpannableStringBuilder getSummary();

    /**
     * Saves what the message carries (e.g. a file) on the device.
     */
    public abstract void save();

    /**
     * Sets the side of the row, its time line and sender, and returns the bubble to fill.
     */
    public RelativeLayout getBubbleView(MessageAdapter.MessageViewHolder viewHolder) {
        if (hasTime) {
            viewHolder.systemMessage.setVisibility(View.VISIBLE);
            viewHolder.systemMessage.removeAllViews();
            TextView timeView = new TextView(MyApplication.getContext());
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            timeView.setTextColor(Color.parseColor("#999999"));
            timeView.setGravity(Gravity.CENTER);
            timeView.setText(JsonFieldUtils.getMySringTime(DateUtils.fromUnixSeconds(message.timestamp())));
            viewHolder.systemMessage.addView(timeView);
        } else {
            viewHolder.systemMessage.setVisibility(View.GONE);
        }
        if (message.isSelf()) {
            viewHolder.leftPanel.setVisibility(View.GONE);
            viewHolder.rightPanel.setVisibility(View.VISIBLE);
            if (EmptyCheckUtil.hasText(desc)) {
                viewHolder.rightDescription.setVisibility(View.VISIBLE);
                viewHolder.rightDescription.setText(desc);
            } else {
                viewHolder.rightDescription.setVisibility(View.GONE);
            }
            return viewHolder.rightBubble;
        }
        viewHolder.leftPanel.setVisibility(View.VISIBLE);
        viewHolder.rightPanel.setVisibility(View.GONE);
        // Only a group chat names the sender above the bubble.
        boolean group = message.getConversation() != null
                && message.getConversation().getType() == TIMConversationType.Group;
        viewHolder.senderName.setVisibility(group ? View.VISIBLE : View.GONE);
        return viewHolder.leftBubble;
    }

    /**
     * Shows the sending progress or the resend icon of an own message.
     */
    public void showStatus(MessageAdapter.MessageViewHolder viewHolder) {
        switch (message.status()) {
            case Sending:
                viewHolder.sendErrorIcon.setVisibility(View.GONE);
                viewHolder.sendingProgress.setVisibility(View.VISIBLE);
                break;
            case SendFail:
                viewHolder.sendErrorIcon.setVisibility(View.VISIBLE);
                viewHolder.sendingProgress.setVisibility(View.GONE);
                break;
            default:
                viewHolder.sendErrorIcon.setVisibility(View.GONE);
                viewHolder.sendingProgress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Empties the bubble a recycled row last showed.
     */
    public void clearView(MessageAdapter.MessageViewHolder viewHolder) {
        RelativeLayout bubble = getBubbleView(viewHolder);
        bubble.removeAllViews();
        bubble.setOnClickListener(null);
    }

    /**
     * Decides whether this message shows its time: the first message (previous null) does, a later one
     * does when more than five minutes passed since the previous message.
     */
    public void setHasTime(TIMMessage previous) {
        if (previous == null) {
            hasTime = true;
            return;
        }
        hasTime = message.timestamp() - previous.timestamp() > TIME_GAP;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * The sender's nickname, or the sender's IM id when the profile has none.
     */
    public String getSender() {
        TIMUserProfile profile = message.getSenderProfile();
        if (profile != null && EmptyCheckUtil.hasText(profile.getNickName())) {
            return profile.getNickName();
        }
        return message.getSender() == null ? "" : message.getSender();
    }

    /**
     * Deletes the message from the local history.
     */
    public void remove() {
        if (message != null) {
            message.remove();
        }
    }
}
