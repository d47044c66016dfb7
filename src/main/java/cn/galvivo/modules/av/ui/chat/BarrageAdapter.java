/*
 * Renders one live-chat line per ChatEntity into a single TextView as one SpannableString: tag
 * icons first, then a clickable sender name, then the message. The
 * BaseRecyclerView.ItemViewListener callbacks cast the generic holder and item and pass them to
 * createViewHolder, bindViewHolder and handleItemClick. bindViewHolder puts one placeholder space
 * in front of the name for each tag, so every span offset is worked out from tags.size() times
 * tagWidth plus the truncated name length. Taps reach BarrageListener through the clickable spans
 * and through the holder's touch listener, and every listener call first checks that listener is
 * not null.
 */
package cn.galvivo.modules.av.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.model.bean.ChatEntity;
import cn.galvivo.modules.av.model.bean.LiveInfo;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.TextTruncateUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class BarrageAdapter implements BaseRecyclerView.ItemViewListener {

    /**
     * Callbacks raised by the name span, the message span and the holder's touch listener; a null
     * listener is allowed because each call site checks for it.
     */
    public interface BarrageListener {
        void onUserClicked(String identity);
        void onMessageClicked(ChatEntity entity);
        void onBarrageTouched();
    }

    /**
     * Side length in pixels given to chatEntity.drawable when it is drawn at the end of a message.
     */
    private static final int iconSize = AppUtil.dp2px(23f);

    private Context context;
    private BarrageListener listener;
    /**
     * Number of characters each tag icon takes in the text; it must match the single space
     * appended per tag in bindViewHolder, or the name and message spans land on the wrong
     * characters.
     */
    private int tagWidth = 1;

    @Override
    public void onBindViewHolder(Object holder, int position, Object item, int viewType) {
        // The holder must come from onNewViewHolder and the item must be a ChatEntity; any other
        // type fails the cast.
        bindViewHolder((BarrageViewHolder) holder, position, (ChatEntity) item, viewType);
    }

    @Override
    public void onItemClick(View view, Object item) {
        handleItemClick(view, (ChatEntity) item);
    }

    @Override
    public Object onNewViewHolder(View itemView) {
        return createViewHolder(itemView);
    }

    public BarrageAdapter(Context context, BarrageListener listener){
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemLayoutResource(){
        return R.layout.item_live_barrage;
    }

    public BarrageViewHolder createViewHolder(View itemView) {
        return new BarrageViewHolder(itemView);
    }

    /**
     * Builds "[one space per tag]name：message" and sets the spans over it; for example, two tags,
     * the name "Tom" and the message "hi" give "  Tom：hi", with icons on 0..1 and 1..2, the name
     * span on 2..6 and the message spans on 6..8.
     */
    public void bindViewHolder(BarrageViewHolder holder, int position, final ChatEntity chatEntity, int viewType) {
        String msg = chatEntity.getContent();
        String username = chatEntity.getSenderName();
        final StringBuilder sb = new StringBuilder();
        // Names wider than 12 width units are cut to 12 and given "..", so the name stays short on
        // one line.
        if(TextTruncateUtil.countCharWidth(username) > 12){
            username = TextTruncateUtil.truncateToWidth(username, 12) + "..";
        }
        // Measured after truncation, so the length includes the appended dots; all later offsets
        // depend on this value.
        final int userNameLen = username.length();

        // one placeholder character per tag icon
        if(EmptyCheckUtil.hasCollectionItems(chatEntity.tags)){
            for(int i=0; i< chatEntity.tags.size(); i++){
                sb.append(" ");
            }
        }
        sb.append(username);
        sb.append("：");
        sb.append(msg);

        final SpannableString ss = new SpannableString(sb.toString());

        // Each tag's icon goes over its own placeholder at index i; a list holding just the tag
        // "1" uses the built-in administrator drawable instead of a cached bitmap.
        if(EmptyCheckUtil.hasCollectionItems(chatEntity.tags)){
            for(int i=0; i< chatEntity.tags.size(); i++){
                if(chatEntity.tags.size() == 1 && chatEntity.tags.get(0).equals("1")){
                    ss.setSpan(new ImageSpan(MyApplication.getContext(),
                                             R.drawable.live_adminstrator), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else {
                    final String tag = chatEntity.tags.get(i);
                    // The cache file is named by the MD5 of the tag string; decodeFile is tried
                    // first, and on a miss Glide loads the tag string itself as the image source.
                    final String path = AppConfig.rootDir + "live/tag/" + Md5Util.md5(tag) + ".png";
                    final int j = i;
                    Bitmap bt = ImageUtil.INS.decodeFile(path, 0, 0);
                    if(bt != null){
                        ImageSpan imageSpan = new ImageSpan(MyApplication.getContext(), bt);
                        int w = bt.getWidth() , h = bt.getHeight();
                        // The icon is drawn at a third of the bitmap's pixel size, passed through
                        // dp2px: a 90x60 bitmap gets bounds of dp2px(30) by dp2px(20).
                        imageSpan.getDrawable().setBounds(0, 0, AppUtil.dp2px(w/3f), AppUtil.dp2px(h/3f));
                        ss.setSpan(imageSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }else {
                        Glide.with(context)
                                .load(chatEntity.tags.get(i))
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                        // Writes the downloaded bitmap to the cache path as PNG at
                                        // quality 100, so the next bind of this tag takes the
                                        // decodeFile branch.
                                        ImageUtil.INS.saveBitmapToFile(bitmap, path, 100, Bitmap.CompressFormat.PNG);
                                        ImageSpan imageSpan = new ImageSpan(MyApplication.getContext(), bitmap);
                                        int w = bitmap.getWidth() , h = bitmap.getHeight();
                                        imageSpan.getDrawable().setBounds(0, 0, AppUtil.dp2px(w/3f), AppUtil.dp2px(h/3f));
                                        // j is a final copy of the loop index for the anonymous
                                        // class, so the icon lands on this tag's own placeholder.
                                        ss.setSpan(imageSpan, j, j + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                });
                    }
                }
            }
        }

        // The name span runs from the end of the placeholders up to and including the full-width
        // colon; it is drawn white for type 1 and #f55a45 otherwise, and its underline is removed.
        ClickableSpan userNameSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // A click does nothing when identity is empty.
                if(EmptyCheckUtil.hasText(chatEntity.identity) && listener != null){
                    listener.onUserClicked(chatEntity.identity);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                if (chatEntity.getType() == 1) {
                    ds.setColor(Color.WHITE);
                } else {
                    ds.setColor(Color.parseColor("#f55a45"));
                }
                ds.setUnderlineText(false);
            }
        };
        ss.setSpan(userNameSpan,
                EmptyCheckUtil.isEmptyCollection(chatEntity.tags) ? 0 : chatEntity.tags.size() * tagWidth,
                EmptyCheckUtil.isEmptyCollection(chatEntity.tags) ? 1 + userNameLen: 1 + userNameLen + chatEntity.tags.size() * tagWidth ,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The message part is clickable only when the viewer is the host and the message has
        // imMusicMsg, or when contentUserId has text.
        if((LiveInfo.is_host && chatEntity.imMusicMsg != null) || EmptyCheckUtil.hasText(chatEntity.contentUserId)){
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onMessageClicked(chatEntity);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, EmptyCheckUtil.isEmptyCollection(chatEntity.tags) ? 1 + userNameLen: 1 + userNameLen + chatEntity.tags.size() * tagWidth, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Type 1 messages get #ffbb20 text; all others get white text and may end with the
        // entity's drawable.
        if(chatEntity.getType() == 1) {
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ffbb20")),
                       EmptyCheckUtil.isEmptyCollection(chatEntity.tags) ? 1 + userNameLen: 1 + userNameLen + chatEntity.tags.size() * tagWidth, sb.length(),
                       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else{
            ss.setSpan(new ForegroundColorSpan(Color.WHITE),
                       EmptyCheckUtil.isEmptyCollection(chatEntity.tags) ? 1 + userNameLen: 1 + userNameLen + chatEntity.tags.size() * tagWidth, sb.length(),
                       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (chatEntity.drawable != null) {
                chatEntity.drawable.setBounds(0, 0, iconSize, iconSize);
                ImageSpan imageSpan = new ImageSpan(chatEntity.drawable);
                // The icon replaces the last character of the whole text; when the message is
                // empty, that character is the colon.
                ss.setSpan(imageSpan, sb.length() - 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it, their
        // onClick never runs.
        holder.barrageText.setMovementMethod(LinkMovementMethod.getInstance());
        holder.barrageText.setText(ss);
    }
    
    /**
     * Left empty: taps on a line are handled by the spans in bindViewHolder, not here.
     */
    public void handleItemClick(View view, ChatEntity item) {
    }
    
    /**
     * Holds the single TextView of item_live_barrage and reports touches on it.
     */
    public class BarrageViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {

        public TextView barrageText;

        public BarrageViewHolder(View itemView) {
            super(itemView);
            barrageText = (TextView) itemView.findViewById(R.id.item_barrage);
            barrageText.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Reports the start of every touch to onBarrageTouched; returning false leaves the
            // event to the TextView, so span clicks still work.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if(listener != null){
                    listener.onBarrageTouched();
                }

            }
            return false;
        }
    }

}
