/*
 * Shows a one-line gift announcement built from an IMSuperGiftMsg and, when tapped, can send the
 * viewer to the room where the gift was sent. setInfo picks one of three sentence forms and
 * colours or enlarges parts of it by character offsets. It then sizes its own LinearLayout params
 * to the measured text width plus 280 dp, and getViewWidth returns that width. The click handler
 * reads LiveRoomState when setQNLive(true) was called and CurLiveInfo otherwise.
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
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.presenter.LiveOptionHandler;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

public class GiftCruiseView extends AppCompatTextView {

    /**
     * Set by setInfo and read on click; while it is null, a tap does nothing.
     */
    private IMSuperGiftMsg giftMsg;

    public GiftCruiseView(Context context) {
        this(context, null);
    }

    public GiftCruiseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public void setQNLive(boolean qnLive) {
        this.qnLive = qnLive;
    }
    /**
     * Total width in pixels from the last setInfo that got past its null checks; 0 before that.
     */
    private int contentWidth ;

    /**
     * Chooses which global room-state class the click handler checks.
     */
    private boolean qnLive;
    public GiftCruiseView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches ignore the tap for a host or a user already publishing or in a
                // chat. Otherwise they switch rooms only if the message allows a jump, has a room
                // id and that id differs from the current room; room_id must parse as a decimal
                // int or parseInt throws.
                if(qnLive){
                    if (LiveRoomState.isHost || LiveRoomState.isPublishing) {
                        return;
                    }

                    if (giftMsg != null && giftMsg.jump
                            && EmptyCheckUtil.hasText(giftMsg.room_id)
                            && !giftMsg.room_id.equals(String.valueOf(LiveRoomState.roomId))) {
                        new LiveOptionHandler(context).startLive(Integer.parseInt(giftMsg.room_id), true);
                    }

                }else{
                    if (CurLiveInfo.is_host
                            || CurLiveInfo.onVideoChat
                            || CurLiveInfo.onAudioChat) return;

                    if (giftMsg != null && giftMsg.jump
                            && EmptyCheckUtil.hasText(giftMsg.room_id)
                            && !giftMsg.room_id.equals(String.valueOf(CurLiveInfo.room_id))) {
                        new LiveOptionHandler(context).startLive(Integer.parseInt(giftMsg.room_id), true);
                    }
                }
            }
        });
    }




    public void setInfo(IMSuperGiftMsg info){
        // Styling, padding and giftMsg are applied before the null checks, so an incomplete
        // message still restyles the view but leaves its earlier text.
        this.setTextColor(Color.parseColor("#f55a45"));
        this.setTextSize(15);
        this.setSingleLine();
        this.giftMsg = info;
        this.setPadding(AppUtil.dp2px(65), AppUtil.dp2px(26), 0, 0);
        if(info==null||info.userInfo==null||info.receiveUserInfo==null){
            return;
        }

        String userName = info.userInfo.name;
        String toUserName = info.receiveUserInfo.name;
        String giftName = " "+info.name;
        // For a count below 2 the count becomes one space, so a single gift shows no "x1".
        String giftCount = "x"+info.count;

        if(info.count<2){
            giftCount = " ";
        }


        if(userName==null||toUserName==null) return;

        SpannableString spannableString = null;

        // The same-room test always uses CurLiveInfo, even when qnLive is set.
        if (String.valueOf(CurLiveInfo.room_id).equals(info.room_id)) {
            // 在该房间中送给主播一个 xxx 道具
            spannableString = new SpannableString(userName
                    +" 在本房间内送给主播一个 "+
                    giftName+giftCount);

            // Offset 13 is the length of the fixed phrase after userName (two spaces plus 11
            // characters). The grey span covers that phrase, and the 1.3x span covers only
            // giftCount, which follows giftName.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#996962")),userName.length(), userName.length()+13,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(1.3f), userName.length()+13+ giftName.length(), userName.length()+13+ giftName.length()+giftCount.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }else if(!info.jump){
             spannableString = new SpannableString(userName
                    +" 送给 "+
                    toUserName+giftName+giftCount);

            // " 送给 " is 4 characters. Grey spans mark it and giftName, which comes after
            // toUserName, and the 1.3x span marks giftCount.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#996962")),userName.length(), userName.length()+4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#996962")),userName.length()+4+toUserName.length(), userName.length()+4+toUserName.length()+giftName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(1.3f), userName.length()+4+toUserName.length()+ giftName.length(), userName.length()+4+toUserName.length()+ giftName.length()+giftCount.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }else{
             spannableString = new SpannableString(userName
                    +" 送给 "+
                    toUserName+giftName+",点击进入房间开启钻石宝箱！"+giftCount);

            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#996962")),userName.length(), userName.length()+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#996962")),userName.length()+4+toUserName.length(), userName.length()+4+toUserName.length()+giftName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The fixed invitation phrase sits between giftName and giftCount and stays
            // uncoloured; its length is added so the 1.3x span still lands on giftCount.
            spannableString.setSpan(new RelativeSizeSpan(1.3f), userName.length()+4+toUserName.length()+ giftName.length()+",点击进入房间开启钻石宝箱！".length(), userName.length()+4+toUserName.length()+ giftName.length()+",点击进入房间开启钻石宝箱！".length()+giftCount.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Paint mPaint = getPaint();
        // The width is measured on the plain string with the view's paint at size 15, so spans
        // such as the 1.3x count do not add to it.
        int contentWidth = (int) mPaint.measureText(spannableString.toString());
        this.contentWidth = AppUtil.dp2px(280) + contentWidth;
        // The view sets its own width, so callers read it back through getViewWidth; these params
        // suit a LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setText(spannableString);

    }

    public int getViewWidth() {
        return contentWidth;
    }

}
