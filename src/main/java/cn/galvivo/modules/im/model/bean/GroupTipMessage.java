/*
 * Renders IM group tip events (quit, kick, group-info and admin changes, joins, member-info
 * changes) as chat system lines. getSummary builds the text from the message's first element and
 * colours joined names; showMessage hides both chat bubbles and places that text in the
 * system-message container.
 */
package cn.galvivo.modules.im.model.bean;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.im.ui.adapter.MessageAdapter;

import com.tencent.TIMGroupMemberInfo;
import com.tencent.TIMGroupTipsElem;
import com.tencent.TIMGroupTipsType;
import com.tencent.TIMMessage;

import java.util.Iterator;
import java.util.Map;

public class GroupTipMessage extends Message {

    /**
     * getSummary and showMessage read the first element of this message as a group tip.
     */
    public GroupTipMessage(TIMMessage message) {
        this.message = message;
    }

    @Override
    public SpannableStringBuilder getSummary() {
        // Casts without checking, so a first element of another type throws ClassCastException.
        TIMGroupTipsElem tip = (TIMGroupTipsElem) message.getElement(0);
        final StringBuilder builder = new StringBuilder();
        // Iterator over changed members, consumed only by the Join and ModifyMemberInfo cases.
        Iterator<Map.Entry<String, TIMGroupMemberInfo>> iterator = tip.getChangedGroupMemberInfo().entrySet().iterator();
        switch (tip.getTipsType()){
            case Quit:
                return new SpannableStringBuilder(tip.getOpUser() + MyApplication.getContext().getString(R.string.summary_group_mem_quit));
            case Kick:
                // Only the first listed user is named, even if several were removed.
                return new SpannableStringBuilder(tip.getUserList().get(0) + MyApplication.getContext().getString(R.string.summary_group_mem_kick));
            case ModifyGroupInfo:
                return new SpannableStringBuilder(MyApplication.getContext().getString(R.string.summary_group_info_change));
            case SetAdmin:
            // Setting and removing an admin share one summary.
            case CancelAdmin:
                return new SpannableStringBuilder(MyApplication.getContext().getString(R.string.summary_group_admin_change));
            case Join:
                // Each name is followed by one space, so a non-empty builder ends with a trailing
                // space.
                while (iterator.hasNext()){
                    builder.append(getName(iterator.next().getValue()));
                    builder.append(" ");
                }
                SpannableStringBuilder result = new SpannableStringBuilder(builder + MyApplication.getContext().getString(R.string.summary_group_mem_add));
                // Names are coloured up to but not including that trailing space. For example,
                // "Ann Bob " has length 8, so the first span covers 0..7 and the second starts at
                // 8, the first character of the suffix; with no names the first span is 0..0.
                result.setSpan(new ForegroundColorSpan(Color.parseColor("#3b5f9a")), 0, builder.length() == 0 ? 0 : builder.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), builder.length(), result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return result;
            case ModifyMemberInfo:
                while(iterator.hasNext()){
                    builder.append(getName(iterator.next().getValue()));
                    builder.append(" ");
                }
                return new SpannableStringBuilder(builder + MyApplication.getContext().getString(R.string.summary_group_mem_modify));
        }
        // Any other tip type yields empty text.
        return new SpannableStringBuilder("");
    }

    @Override
    public void showMessage(MessageAdapter.MessageViewHolder viewHolder, Context context) {
        // Hides both chat bubbles so only the centred system line shows.
        viewHolder.rightPanel.setVisibility(View.GONE);
        viewHolder.leftPanel.setVisibility(View.GONE);
        viewHolder.systemMessage.setVisibility(View.VISIBLE);
        // Clears views added when this holder showed an earlier message; without it a reused
        // holder would stack several tip lines.
        viewHolder.systemMessage.removeAllViews();
        TextView textView = new TextView(MyApplication.getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        textView.setTextColor(Color.parseColor("#585b63"));
        textView.setGravity(Gravity.CENTER);
        textView.setText(getSummary());
        // 进群消息显示背景
        if (message.getElement(0) != null && ((TIMGroupTipsElem) message.getElement(0)).getTipsType().equals(TIMGroupTipsType.Join)) {
            textView.setBackgroundResource(R.drawable.shape_im_system_tip);
        }
        viewHolder.systemMessage.addView(textView);
    }

    @Override
    public void save() {
        //nothing to do
    }

    /**
     * Prefers the member's group name card and falls back to getUser when the card is empty.
     */
    private String getName(TIMGroupMemberInfo member){
        if (member.getNameCard().equals("")){
            return member.getUser();
        }else{
            return member.getNameCard();
        }
    }
}
