/*
 * Queues and animates incoming gift messages into two stacked gift slots and one text tip slot.
 * addGift and addTipGift first try to merge a message into what is already on screen when it
 * matches by gift id, sender and, optionally, receiver. Otherwise the message is queued in an
 * insertion-ordered map under the same identity, and showNextGift or showNextTip moves the oldest
 * entry into a free slot. Each shown entry slides in and then starts a hide timer on the handler;
 * when the timer fires, the entry slides or fades out, its slot is emptied and the next queued
 * entry is pulled in. All slot, view and queue state lives in fields shared by these steps.
 */
package cn.galvivo.modules.av.presenter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.modules.av.model.bean.GiftViewHolder;
import cn.galvivo.modules.av.model.bean.IMGiftMsg;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GiftShowPresenter extends Base {

    /**
     * Message codes for the hide timers, one per slot, so removing a code cancels only that slot's
     * pending timer.
     */
    private static final int MSG_GIFT_TOP_OUT = 101;
    private static final int MSG_GIFT_SECOND_OUT = 102;
    private static final int MSG_GIFT_TIP_OUT = 103;

    /**
     * Gifts waiting for a free top or bottom slot, keyed by getGiftKey. LinkedHashMap keeps
     * arrival order, and a put on an existing key replaces the value while keeping its place in
     * the queue.
     */
    private LinkedHashMap<String, IMGiftMsg> pendingTopGifts;
    /**
     * Tips waiting for the single tip slot, keyed and ordered the same way as pendingTopGifts.
     */
    private LinkedHashMap<String, IMGiftMsg> pendingTipGifts;
    /**
     * The message shown in each slot, used by addGift for merging; showGift sets it and clearSlot
     * resets it to null.
     */
    private IMGiftMsg topGift;
    private IMGiftMsg secondGift;
    private GiftViewHolder topHolder;
    private GiftViewHolder secondHolder;
    private IMGiftMsg tipGift;
    private TextView tipView;
    private Context context;
    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    private LinearLayout tipLayout;
    /**
     * When true, the receiver's id also takes part in keys and matching, so the same gift from one
     * sender to two receivers is shown as two entries.
     */
    private boolean includeReceiver;
    /**
     * Fallback display time in milliseconds, used by getDisplayDuration.
     */
    private int defaultDuration = 3000;

    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * builds the presenter. Each message marks the expiry of one slot's display time.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GIFT_TOP_OUT:
                    slideOutGift(topHolder, true);
                    break;
                case MSG_GIFT_SECOND_OUT:
                    slideOutGift(secondHolder, false);
                    break;
                case MSG_GIFT_TIP_OUT:
                    hideTip();
                    break;
            }
        }
    };

    public GiftShowPresenter(
            LinearLayout topLayout,
            LinearLayout bottomLayout,
            LinearLayout tipLayout,
            boolean includeReceiver,
            Context context
    ) {
        this.topLayout = topLayout;
        this.bottomLayout = bottomLayout;
        this.tipLayout = tipLayout;
        this.includeReceiver = includeReceiver;
        this.context = context;
        pendingTopGifts = new LinkedHashMap<>();
        pendingTipGifts = new LinkedHashMap<>();
    }

    /**
     * Drops queued entries only; gifts already on screen and their timers carry on.
     */
    public void clearAll() {
        if (pendingTopGifts != null) {
            pendingTopGifts.clear();
        }
        if (pendingTipGifts != null) {
            pendingTipGifts.clear();
        }
    }

    public void addGift(IMGiftMsg msg) {
        // A message matching the top gift extends it as a combo instead of being queued.
        // compareTime returns 1 only when both times are positive and the new one is earlier, so
        // an out-of-order older message is dropped.
        if(topGift != null && isSameGift(msg,topGift)){
            int compareValue = compareTime(msg,topGift);
            if(compareValue > 0){
                return;
            }
            topGift = msg;
            // Cancel the running hide timer before bumpGiftCount schedules a new one; otherwise
            // the old timer would slide the slot out before the refreshed duration ends.
            handler.removeMessages(MSG_GIFT_TOP_OUT);
            bumpGiftCount(topHolder,true,msg);
            return;
        }
        if(secondGift != null && isSameGift(msg,secondGift)){
            int compareValue = compareTime(msg,secondGift);
            if(compareValue > 0){
                return;
            }
            secondGift = msg;
            handler.removeMessages(MSG_GIFT_SECOND_OUT);
            bumpGiftCount(secondHolder,false,msg);
            return;
        }
        // No match is on screen, so queue the message. A still-queued entry with the same key is
        // overwritten by this message without any time check.
        pendingTopGifts.put(getGiftKey(msg), msg);
        showNextGift();
    }

    /**
     * Tip counterpart of addGift with a single slot. A match updates the text in place and
     * restarts the hide timer with the new message's duration.
     */
    public void addTipGift(IMGiftMsg msg) {
        if(tipGift != null && isSameGift(msg,tipGift)){
            int compareValue = compareTime(msg,tipGift);
            if(compareValue > 0){
                return;
            }
            tipGift = msg;
            handler.removeMessages(MSG_GIFT_TIP_OUT);
            tipGift = msg;
            if (tipView != null) {
                tipView.setText(buildTipText(msg));
            }
            handler.sendEmptyMessageDelayed(MSG_GIFT_TIP_OUT, getDisplayDuration(msg));
            return ;
        }
        pendingTipGifts.put(getGiftKey(msg), msg);
        showNextTip();
    }

    private void showNextTip() {
        Iterator<Map.Entry<String, IMGiftMsg>> it = pendingTipGifts.entrySet().iterator();
        // An empty queue means nothing to do; hideTip's end callback calls back in when the slot
        // frees.
        if (!it.hasNext()) return;
        Map.Entry<String, IMGiftMsg> entry = it.next();
        IMGiftMsg msg = entry.getValue();
        if (msg == null) return;
        // Only one tip at a time: while a tip view is in the layout, the entry stays queued until
        // hideTip finishes.
        if (tipLayout.getChildCount() == 0)
            showTip(msg);
    }

    /**
     * Builds a new tip view, removes the message from the queue and slides the view in from the
     * left. The hide timer starts only once the slide is under way.
     */
    private void showTip(IMGiftMsg msg) {
        tipGift = msg;
        pendingTipGifts.remove(getGiftKey(msg));
        tipView = new TextView(context);
        tipView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                AppUtil.dp2px(22)
        ));
        tipView.setBackgroundResource(R.drawable.shape_senior_gift_tip);
        tipView.setPadding(AppUtil.dp2px(10), AppUtil.dp2px(2),
                AppUtil.dp2px(10), AppUtil.dp2px(2));
        tipView.setGravity(Gravity.CENTER);
        tipView.setTextSize(14);
        tipView.setTextColor(Color.WHITE);
        tipView.setText(buildTipText(msg));
        tipLayout.addView(tipView);

        // Measure with unspecified specs to learn the text's natural width before layout, so the
        // slide can start exactly one width off to the left.
        int width = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        tipView.measure(width, height);
        ValueAnimator animator = ValueAnimator.ofInt(-tipView.getMeasuredWidth(), AppUtil.dp2px(12));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            int threshold = 0; // 飞入完成阀值
            boolean pending = true; //是否是飞入阶段

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                tipView.setTranslationX(value);
                // Fires once, on the first frame past 0, when the tip's left edge reaches the
                // layout edge; the slide itself continues to 12dp.
                if (value > threshold && pending) {
                    pending = false;
                    handler.sendEmptyMessageDelayed(MSG_GIFT_TIP_OUT, getDisplayDuration(msg)); //启动隐藏倒计时
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Builds "nick送了gift ×count" and colors the count part. Example: nick "A", gift "Rose", count
     * 5 gives "A送了Rose ×5", where giftText has length 7 and the span covers positions 8 to 10,
     * that is "×5".
     */
    private SpannableString buildTipText(IMGiftMsg msg) {
        String nick = msg.userInfo.name;
        String giftName = msg.name;
        int count = msg.count;
        String giftText = nick + "送了" + giftName;
        String countText = " ×" + count;
        // A single gift shows no count; the lone space makes the span below start at the text's
        // end, so it colors nothing.
        if (count < 2) countText = " ";
        SpannableString ss = new SpannableString(giftText + countText);
        int colorId = Color.parseColor("#f3d74b");
        ss.setSpan(new ForegroundColorSpan(colorId), giftText.length() + 1, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Fades the tip to transparent while lifting it by up to 13dp over 300ms. The end callback
     * empties the layout, and that empty layout is what lets showNextTip place the next entry.
     */
    private void hideTip() {
        if (tipView == null) return;
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            int offset = -AppUtil.dp2px(13);
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                tipView.setAlpha(value);
                tipView.setTranslationY(offset * (1 - value));
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tipLayout.removeAllViews();
                tipGift = null;
                showNextTip();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300);
        animator.start();
    }

    /**
     * durationTime is in seconds; any result under one second, such as from 0 or a negative value,
     * falls back to defaultDuration. Example: 5 gives 5000ms, and 0 gives 3000ms.
     */
    private int getDisplayDuration(IMGiftMsg msg) {
        int value = msg.durationTime * 1000;
        if (value < 1000) {
            value = defaultDuration;
        }
        return value;
    }

    /**
     * Takes the oldest queued gift and fills the bottom slot first, then the top. If both slots
     * are occupied, the entry waits until slideOutGift frees one.
     */
    private void showNextGift() {
        Iterator<Map.Entry<String, IMGiftMsg>> it = pendingTopGifts.entrySet().iterator();
        if (!it.hasNext()) return;
        Map.Entry<String, IMGiftMsg> entry = it.next();
        IMGiftMsg msg = entry.getValue();
        if (msg == null) return;
        if (bottomLayout.getChildCount() == 0) {
            showGift(msg, false);
        } else if (topLayout.getChildCount() == 0) {
            showGift(msg, true);
        }
    }

    /**
     * Marks the slot as occupied before binding, so later addGift calls can merge into it.
     */
    private void showGift(IMGiftMsg msg, boolean isTop) {
        if (isTop)
            topGift = msg;
        else
            secondGift = msg;
        pendingTopGifts.remove(getGiftKey(msg));
        bindGift(isTop,msg);
    }

    /**
     * Each bind makes a fresh holder and replaces the layout's content, so the slot's holder field
     * always refers to the views on screen.
     */
    private void bindGift(boolean isTop,IMGiftMsg msg) {
        if (isTop) {
            topHolder = new GiftViewHolder(context);
            topLayout.removeAllViews();
            topLayout.addView(topHolder.rootView);
            topHolder.headIconViewUserPhoto.setImages(msg.userInfo.icon, msg.userInfo.pendant_path);
            ImageLoader.loadImageDirect(context, msg.icon, R.drawable.live_gift_pic, topHolder.imageViewGift);
            topHolder.textViewUserName.setText(msg.userInfo.name + "");
            topHolder.textViewUserAction.setText("送了"+msg.name);
            slideInGift(topHolder,isTop,msg);
        } else {
            secondHolder = new GiftViewHolder(context);
            bottomLayout.removeAllViews();
            bottomLayout.addView(secondHolder.rootView);
            secondHolder.headIconViewUserPhoto.setImages(msg.userInfo.icon, msg.userInfo.pendant_path);
            ImageLoader.loadImageDirect(context, msg.icon, R.drawable.live_gift_pic, secondHolder.imageViewGift);
            secondHolder.textViewUserName.setText(msg.userInfo.name + "");
            secondHolder.textViewUserAction.setText("送了"+msg.name);
            slideInGift(secondHolder,isTop,msg);
        }
    }

    private void slideInGift(GiftViewHolder holder,boolean isTop,IMGiftMsg msg) {
        if(holder == null || msg == null)return;
        setBackgroundByCount(msg,holder.linearLayoutGiftDetail);
        // Slides the gift row in from 220dp left of its resting place to 0 over 260ms.
        ValueAnimator animator = ValueAnimator.ofInt(-AppUtil.dp2px(220), 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            int threshold = -AppUtil.dp2px(20); // 飞入完成阀值
            boolean pending = true; //是否是飞入阶段

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                holder.linearLayoutGiftView.setTranslationX(value);
                // Once the row is within 20dp of its place, draw the count and start the hide
                // timer, but only if the count row is still empty, so this happens once per slide.
                if (pending && value > threshold) {
                    pending = false;
                    if(holder.linearLayoutGiftCount == null || holder.linearLayoutGiftCount.getChildCount() <= 0){
                        bumpGiftCount(holder,isTop,msg); //显示礼物数量
                    }
                }
            }
        });
        animator.setDuration(260);
        animator.start();
    }

    /**
     * Draws the current count with a pop, refreshes the background tier and schedules the slot's
     * hide timer. It runs for a first display via slideInGift and for every merged repeat via
     * addGift.
     */
    private void bumpGiftCount(GiftViewHolder holder,boolean isTop,IMGiftMsg msg) {
        if(holder == null)return;
        //连击动画，数量淡入
        if(holder.linearLayoutGiftCount.getChildCount() > 0){
            ValueAnimator animator1 = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float)animation.getAnimatedValue();
                    holder.linearLayoutGiftCount.setAlpha(value);
                }
            });
            animator1.setDuration(80);
            animator1.start();
        }
        //连击动画，显示礼物数量
        setBackgroundByCount(msg,holder.linearLayoutGiftDetail);
        fillGiftCount(holder,msg);
        // The scale runs from 1.0 to 1.7 but is folded above 1.5 by taking 3 minus the value, so
        // it rises to 1.5 and then falls back; the final 1.7 becomes 1.3.
        ValueAnimator animator2 = ValueAnimator.ofFloat(1.0f, 1.7f);
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();
                if(value > 1.5){
                    value = 3f-value;
                }
                holder.linearLayoutGiftCount.setScaleX(value);
                holder.linearLayoutGiftCount.setScaleY(value);
                // Pivot at the left edge, so the digits grow toward the right.
                holder.linearLayoutGiftCount.setPivotX(0);
            }
        });
        animator2.setDuration(200);
        animator2.start();
        //隐藏倒计时
        handler.sendEmptyMessageDelayed((isTop ? MSG_GIFT_TOP_OUT : MSG_GIFT_SECOND_OUT), getDisplayDuration(msg));
    }

    /**
     * Rebuilds the count as images: an x sign, then one image per decimal digit, found by resource
     * name. Example: 25 gives the x image, then gift_count_2, then gift_count_5.
     */
    private void fillGiftCount(GiftViewHolder holder,IMGiftMsg msg) {
        String countStr = String.valueOf(msg.count);
        ImageView xImageView = new ImageView(context);
        xImageView.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dp2px(14), AppUtil.dp2px(20)));
        xImageView.setImageResource(R.drawable.gift_count_x);
        holder.linearLayoutGiftCount.removeAllViews();
        holder.linearLayoutGiftCount.addView(xImageView);
        for (int i = 0; i < countStr.length(); i++) {
            String numStr = countStr.substring(i, i + 1);
            int resId = MyApplication.getContext().getResources().getIdentifier("gift_count_" + numStr, "drawable", "cn.galvivo");
            ImageView child= new ImageView(context);
            child.setLayoutParams(new ViewGroup.LayoutParams(AppUtil.dp2px(14), AppUtil.dp2px(20)));
            // getIdentifier returns 0 when no drawable has that name, as with the "-" of a
            // negative count, so the zero image is used instead.
            if (resId > 0)
                child.setImageResource(resId);
            else
                child.setImageResource(R.drawable.gift_count_0);
            holder.linearLayoutGiftCount.addView(child);
        }
    }

    /**
     * Fades the count, detail and avatar and lifts them by up to 10dp over 200ms. The slot is
     * cleared and the queue advanced only when the animation ends, so the next gift never overlaps
     * the one leaving.
     */
    private void slideOutGift(GiftViewHolder holder,boolean isTop) {
        if(holder == null)return;
        ValueAnimator animator1 = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            int offset = -AppUtil.dp2px(10);

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                holder.linearLayoutGiftCount.setAlpha(value);
                holder.linearLayoutGiftCount.setTranslationY(offset * (1 - value));
                holder.linearLayoutGiftDetail.setAlpha(value);
                holder.linearLayoutGiftDetail.setTranslationY(offset * (1 - value));
                holder.headIconViewUserPhoto.setAlpha(value);
                holder.headIconViewUserPhoto.setTranslationY(offset * (1 - value));
            }
        });
        animator1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                clearSlot(isTop);
                showNextGift();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator1.setInterpolator(new AccelerateDecelerateInterpolator());
        animator1.setDuration(200);
        animator1.start();
    }

    /**
     * Frees a slot both for matching, by nulling the gift field, and for showNextGift, by emptying
     * the layout.
     */
    private void clearSlot(boolean isTop) {
        if (isTop) {
            topGift = null;
            if (topLayout == null) return;
            topLayout.removeAllViews();
        } else {
            if (bottomLayout == null) return;
            secondGift = null;
            bottomLayout.removeAllViews();
        }
    }

    /**
     * Plain concatenation of ids, used as the queue key. It mirrors the fields isSameGift
     * compares, so a queued duplicate is replaced rather than added.
     */
    private String getGiftKey(IMGiftMsg msg) {
        if (includeReceiver) {
            return msg.id + msg.userInfo.id + msg.receiveUserInfo.id;
        } else {
            return msg.id + msg.userInfo.id;
        }
    }

    /**
     * Null-unsafe equals on each id; every message is expected to carry the id, the sender and,
     * when includeReceiver is set, the receiver.
     */
    private boolean isSameGift(IMGiftMsg msg1, IMGiftMsg msg2) {
        if (includeReceiver) {
            return msg1.id.equals(msg2.id) &&
                    msg1.userInfo.id.equals(msg2.userInfo.id) &&
                    msg1.receiveUserInfo.id.equals(msg2.receiveUserInfo.id);
        } else {
            return msg1.id.equals(msg2.id) &&
                    msg1.userInfo.id.equals(msg2.userInfo.id);
        }
    }

    /**
     * Returns 1 only when both times are positive and msg2 is later. Equal times, or any time of
     * zero or below, give -1, which callers treat as not older. Example: times 100 and 120 give 1.
     */
    private int compareTime(IMGiftMsg msg1, IMGiftMsg msg2) {
        //比较时间，返回1表示msg1比msg2旧
        if (msg1.time > 0 && msg2.time > 0) {
            if (msg2.time > msg1.time) {
                return 1;
            } else {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Picks a background tier by count. Example: count 45 is below 50 but at least 30, so bg2 is
     * used; counts under 10, including 0, get the base shape.
     */
    private void setBackgroundByCount(IMGiftMsg msg,LinearLayout layout){
        int count = msg.count;
        if(count >= 200){
            layout.setBackgroundResource(R.drawable.shape_circle_rect_gift_bg6);
        }else if(count >= 150){
            layout.setBackgroundResource(R.drawable.shape_circle_rect_gift_bg5);
        }else if(count >= 100){
            layout.setBackgroundResource(R.drawable.shape_circle_rect_gift_bg4);
        }else if(count >= 50){
            layout.setBackgroundResource(R.drawable.shape_circle_rect_gift_bg3);
        }else if(count >= 30){
            layout.setBackgroundResource(R.drawable.shape_circle_rect_gift_bg2);
        }else if(count >= 10){
            layout.setBackgroundResource(R.drawable.shape_circle_rect_gift_bg1);
        }else{
            layout.setBackgroundResource(R.drawable.shape_circle_rect_gift_bg);
        }
    }

    /**
     * Cancels all pending hide timers; queues, views and running animations are left as they are.
     */
    public void release(){
        handler.removeMessages(MSG_GIFT_TOP_OUT);
        handler.removeMessages(MSG_GIFT_SECOND_OUT);
        handler.removeMessages(MSG_GIFT_TIP_OUT);
    }
}
