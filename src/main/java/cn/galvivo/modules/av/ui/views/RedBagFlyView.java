/*
 * A single-line text banner announcing that a user sent a gift. It sizes itself to its text and,
 * when tapped, opens the room named in the message. setInfo stores the message, builds coloured
 * text and sets a fixed width. The click listener reads the stored message together with the
 * current room state. That state comes from LiveRoomState after setQNLive(true) and from
 * CurLiveInfo otherwise.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.presenter.LiveOptionHandler;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

public class RedBagFlyView extends AppCompatTextView {

    private int viewWidth;
    private IMSuperGiftMsg giftMsg;
    /**
     * Chooses which room-state source the click handler checks; false by default, so CurLiveInfo
     * is used until setQNLive(true).
     */
    private boolean qnLive;

    public void setQNLive(boolean qnLive) {
        this.qnLive = qnLive;
    }


    public RedBagFlyView(final Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while the viewer is hosting or publishing. Otherwise a jump
                // needs the jump flag, a non-empty room_id and a room different from the current
                // one.
                if (qnLive) {
                    if (LiveRoomState.isHost || LiveRoomState.isPublishing) {
                        return;
                    }
                    if (giftMsg != null && giftMsg.jump && EmptyCheckUtil.hasText(giftMsg.room_id) && !giftMsg.room_id.equals(String.valueOf(LiveRoomState.roomId))) {
                        // room_id is a decimal string, parsed to an int for startLive.
                        new LiveOptionHandler(context).startLive(Integer.valueOf(Integer.parseInt(giftMsg.room_id)), true);
                    }
                } else {
                    if (CurLiveInfo.is_host || CurLiveInfo.onVideoChat || CurLiveInfo.onAudioChat) {
                        return;
                    }
                    if (giftMsg != null && giftMsg.jump && EmptyCheckUtil.hasText(giftMsg.room_id) && !giftMsg.room_id.equals(String.valueOf(CurLiveInfo.room_id))) {
                        new LiveOptionHandler(context).startLive(Integer.valueOf(Integer.parseInt(giftMsg.room_id)), true);
                    }
                }
            }
        });
    }


    public void setInfo(IMSuperGiftMsg info) {
        this.setTextColor(Color.parseColor("#EBEBEB"));
        this.setTextSize(13);
        this.setSingleLine();
        // The message is stored even when it is null or has no user, so the click handler always
        // sees the latest call.
        giftMsg = info;
        this.setPadding(AppUtil.dp2px(45f), AppUtil.dp2px(16f), 0, 0);
        if (info == null || info.userInfo == null) {
            return;
        }
        String senderName = info.userInfo.name + " ";
        String giftName = info.name;
        // Count suffix, e.g. count 3 gives "x3". Below 2 there is no suffix and the padding
        // changes from 45/16dp to 35/20dp.
        String iconUrl = "x" + info.count;
        if (info.count < 2) {
            iconUrl = "";
            this.setPadding(AppUtil.dp2px(35f), AppUtil.dp2px(20f), 0, 0);
        }

        if (senderName == null || giftName == null) {
            return;
        }
        // Span indices: sender "abc " has length 4 and 发了一个 is 4 characters, so the gift name is
        // coloured from index 8 to 8 + its length.
        final SpannableString spanText = new SpannableString(senderName + "发了一个" + giftName + "，点击开抢" + iconUrl);
        spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFD00")), 0, senderName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFD00")), senderName.length() + 4, senderName.length() + 4 + giftName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The suffix is the last iconUrl.length characters; it is enlarged 1.35× and coloured
        // yellow. An empty suffix gives an empty range.
        spanText.setSpan(new RelativeSizeSpan(1.35f), spanText.length() - iconUrl.length(), spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFD00")), spanText.length() - iconUrl.length(), spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Paint mPaint = this.getPaint();
        // Width = 85dp + plain text width at the base size; the 1.35× suffix enlargement is not
        // measured.
        viewWidth = AppUtil.dp2px(85f) + (int) mPaint.measureText(spanText.toString());


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        this.setLayoutParams(layoutParams);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setText(spanText);

    }

    public int getViewWidth() {
        return viewWidth;
    }

}
