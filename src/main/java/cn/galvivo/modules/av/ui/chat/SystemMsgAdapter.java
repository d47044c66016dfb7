/*
 * Binds chat lines that are either system messages described item by item or ordinary sender
 * messages. When a systemMsgBean is present, each of its list items becomes an image piece or a
 * styled text piece, and the pieces are appended in order. Otherwise the text is laid out as tag
 * placeholders, then a clickable name, then the message, drawn with CenteredImageSpan and an
 * optional name color. Tag and image bitmaps are read from a file cache named by the MD5 of their
 * source, and on a miss Glide fetches them, saves them and adds the span.
 */
package cn.galvivo.modules.av.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.model.bean.ChatEntity;
import cn.galvivo.modules.av.model.bean.LiveInfo;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.modules.av.ui.views.CenteredImageSpan;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.TextTruncateUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class SystemMsgAdapter implements BaseRecyclerView.ItemViewListener {

    /**
     * Size in pixels for the end-of-message drawable, and the fallback in applyBitmapSpan when an
     * image item has zero width or height.
     */
    private static final int drawableSize = AppUtil.dp2px(20f);

    /**
     * Callbacks raised by the name span, the message span and the holder's touch listener; each
     * call site checks that listener is not null.
     */
    public interface SystemMsgListener {
        void onUserClicked(String identity);
        void onMessageClicked(ChatEntity entity);
        void onBarrageTouched();
    }

    private Context context;
    private SystemMsgListener listener;
    /**
     * Characters taken by each tag icon; it must equal the one space appended per tag, because the
     * name and message offsets multiply by it.
     */
    private int tagWidth = 1;

    @Override
    public void onBindViewHolder(Object holder, int position, Object item, int viewType) {
        // The holder must come from onNewViewHolder and the item must be a ChatEntity, or the cast
        // fails.
        bindViewHolder((SystemMsgViewHolder) holder, position, (ChatEntity) item, viewType);
    }

    @Override
    public void onItemClick(View view, Object item) {
        handleItemClick(view, (ChatEntity) item);
    }

    @Override
    public Object onNewViewHolder(View itemView) {
        return createViewHolder(itemView);
    }

    public SystemMsgAdapter(Context context, SystemMsgListener listener){
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemLayoutResource(){
        return R.layout.item_live_barrage;
    }

    public SystemMsgViewHolder createViewHolder(View itemView) {
        return new SystemMsgViewHolder(itemView);
    }

    /**
     * Picks the layout: a present systemMsgBean is rendered piece by piece and the entity's own
     * content is ignored; otherwise the sender layout is used.
     */
    public void bindViewHolder(SystemMsgViewHolder holder, int position, final ChatEntity chatEntity, int viewType) {
        if(chatEntity.systemMsgBean != null){
            SystemMsgBean bean = chatEntity.systemMsgBean;

            SpannableStringBuilder AllSss = new SpannableStringBuilder();
            // Each list item yields one SpannableString appended in list order; an item whose kind
            // is neither "img" nor "text" leaves ss null and is skipped.
            for(int i = 0; i < bean.list.size(); i++){
                SpannableString ss = null;

                SystemMsgBean.SystemMsgItem systemMsgItem = bean.list.get(i);
                String kind = systemMsgItem.kind;
                switch (kind){
                    case "img":

                        // An image piece is a single space, so the image span has one character to
                        // cover.
                        ss = new SpannableString(" ");
                        String img_url = systemMsgItem.img_url;
                        int img_w = systemMsgItem.img_w;
                        int img_h = systemMsgItem.img_h;

                        final SpannableString finalSs = ss;
                        // The cache path is named by the MD5 of the image URL, in the same
                        // live/tag folder the tag icons use.
                        final String imgPath = AppConfig.rootDir + "live/tag/" + Md5Util.md5(img_url) + ".png";
                        // Final copies so the anonymous Glide target can read the span and the
                        // sizes.
                        final int finalImg_w = img_w;
                        final int finalImg_h = img_h;
                        Bitmap bt = ImageUtil.INS.decodeFile(imgPath, 0, 0);
                        if(bt != null){
                            // The item's width and height are converted with dp2px before
                            // applyBitmapSpan uses them as bounds.
                            applyBitmapSpan(ss, AppUtil.dp2px(img_w), AppUtil.dp2px(img_h), bt);
                        }else {
                            Glide.with(context)
                                    .load(img_url)
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                            // Saves the fetched bitmap as PNG at quality 100 to
                                            // imgPath, so a later bind of the same URL decodes it
                                            // from disk.
                                            ImageUtil.INS.saveBitmapToFile(bitmap, imgPath, 100, Bitmap.CompressFormat.PNG);
                                            applyBitmapSpan(finalSs, AppUtil.dp2px(finalImg_w), AppUtil.dp2px(finalImg_h), bitmap);
                                        }
                                    });
                        }

                        break;
                    case "text":
                        String color = systemMsgItem.color;
                        String content = systemMsgItem.content;
                        int type = systemMsgItem.style;

                        ss = new SpannableString(content);
                        // Color and style cover the whole content; Color.parseColor throws
                        // IllegalArgumentException for a string it cannot parse.
                        ss.setSpan(new ForegroundColorSpan(Color.parseColor(color)),
                                   0,
                                   content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // StyleSpan takes the Typeface styles 0 to 3 (normal, bold, italic, bold
                        // italic); a value above 3 falls back to normal.
                        if(type > 3 ){
                            type = 0;
                        }
                        ss.setSpan(new StyleSpan(type),
                                   0,
                                   content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
                if(ss != null){
                    AllSss.append(ss);
                }
            }

            // Set here as well, so both layouts handle touch the same way.
            holder.barrageText.setMovementMethod(LinkMovementMethod.getInstance());
            holder.barrageText.setText(AllSss);

        }else {
            // Sender layout: with two tags, the name "Amy" and the message "ok", the text is "
            // Amy：ok", with icons on 0..1 and 1..2, the name span on 2..6 and the message spans on
            // 6..8.
            String msg = chatEntity.getContent();
            String username = chatEntity.getSenderName();
            final StringBuilder sb = new StringBuilder();
            // Names wider than 12 width units are cut to 12 and given "..", and userNameLen is
            // taken afterwards so it counts the dots.
            if(TextTruncateUtil.countCharWidth(username) > 12){
                username = TextTruncateUtil.truncateToWidth(username, 12) + "..";
            }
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

            if(EmptyCheckUtil.hasCollectionItems(chatEntity.tags)){
                for(int i=0; i< chatEntity.tags.size(); i++){
                    // A list holding only the tag "1" shows the built-in administrator drawable on
                    // the first placeholder.
                    if(chatEntity.tags.size() == 1 && chatEntity.tags.get(0).equals("1")){
                        ss.setSpan(new CenteredImageSpan(MyApplication.getContext(),
                                                         R.drawable.live_adminstrator), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }else {
                        final String tag = chatEntity.tags.get(i);
                        // Tag icons are cached by the MD5 of the tag string; on a miss, Glide
                        // loads the tag string itself as the image source.
                        final String path = AppConfig.rootDir + "live/tag/" + Md5Util.md5(tag) + ".png";
                        // Final copy of the loop index, so the async span covers this tag's own
                        // placeholder.
                        final int j = i;
                        Bitmap bt = ImageUtil.INS.decodeFile(path, 0, 0);
                        if(bt != null){
                            CenteredImageSpan imageSpan = new CenteredImageSpan(MyApplication.getContext(), bt);
                            int w = bt.getWidth() , h = bt.getHeight();
                            // The icon is drawn at a third of the bitmap size, passed through
                            // dp2px: a 60x45 bitmap gets bounds of dp2px(20) by dp2px(15).
                            imageSpan.getDrawable().setBounds(0, 0, AppUtil.dp2px(w/3f), AppUtil.dp2px(h/3f));
                            ss.setSpan(imageSpan, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }else {
                            Glide.with(context)
                                    .load(chatEntity.tags.get(i))
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                            // Writing the bitmap to the cache path lets the next
                                            // bind of this tag skip the download.
                                            ImageUtil.INS.saveBitmapToFile(bitmap, path, 100, Bitmap.CompressFormat.PNG);
                                            CenteredImageSpan imageSpan = new CenteredImageSpan(MyApplication.getContext(), bitmap);
                                            int w = bitmap.getWidth() , h = bitmap.getHeight();
                                            imageSpan.getDrawable().setBounds(0, 0, AppUtil.dp2px(w/3f), AppUtil.dp2px(h/3f));
                                            ss.setSpan(imageSpan, j, j + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                    });
                        }
                    }
                }
            }

            // The name span covers the name and the full-width colon; its color is white for type
            // 1, otherwise userNameColor when that has text, otherwise #EFDA4B.
            ClickableSpan userNameSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if(EmptyCheckUtil.hasText(chatEntity.identity) && listener != null){
                        listener.onUserClicked(chatEntity.identity);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    if (chatEntity.getType() == 1) {
                        ds.setColor(Color.WHITE);
                    } else if(EmptyCheckUtil.hasText(chatEntity.userNameColor)){
                        // Color.parseColor throws IllegalArgumentException if userNameColor is not
                        // in a format it accepts.
                        ds.setColor(Color.parseColor(chatEntity.userNameColor));
                    }else {
                        ds.setColor(Color.parseColor("#EFDA4B"));
                    }
                    ds.setUnderlineText(false);
                }
            };
            // The name starts right after the tag placeholders; with no tags, it starts at 0 and
            // ends after the colon.
            ss.setSpan(userNameSpan,
                       EmptyCheckUtil.isEmptyCollection(chatEntity.tags) ? 0 : chatEntity.tags.size() * tagWidth,
                       EmptyCheckUtil.isEmptyCollection(chatEntity.tags) ? 1 + userNameLen: 1 + userNameLen + chatEntity.tags.size() * tagWidth ,
                       Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The message part is clickable only for the host on a message carrying imMusicMsg, or
            // when contentUserId has text.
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
                }, EmptyCheckUtil.isEmptyCollection(chatEntity.tags) ? 1 + userNameLen: 1 + userNameLen + chatEntity.tags.size() * tagWidth, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Type 1 messages get #EFDA4B text; all others get white text and may end with the
            // entity's drawable.
            if(chatEntity.getType() == 1) {
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#EFDA4B")),
                           EmptyCheckUtil.isEmptyCollection(chatEntity.tags) ? 1 + userNameLen: 1 + userNameLen + chatEntity.tags.size() * tagWidth, sb.length(),
                           Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else{
                ss.setSpan(new ForegroundColorSpan(Color.WHITE),
                           EmptyCheckUtil.isEmptyCollection(chatEntity.tags) ? 1 + userNameLen: 1 + userNameLen + chatEntity.tags.size() * tagWidth, sb.length(),
                           Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (chatEntity.drawable != null) {
                    // The drawable is scaled to a square of drawableSize before it is wrapped.
                    chatEntity.drawable.setBounds(0, 0, drawableSize, drawableSize);
                    CenteredImageSpan imageSpan = new CenteredImageSpan(chatEntity.drawable);
                    // The icon replaces the last character of the whole text, which is the colon
                    // when the message is empty.
                    ss.setSpan(imageSpan, sb.length() - 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            holder.barrageText.setMovementMethod(LinkMovementMethod.getInstance());
            holder.barrageText.setText(ss);
        }
    }

    /**
     * Puts a centered image on the first character of a one-character piece; a width or height of
     * 0 becomes drawableSize, so a call with 0 and 40 gives bounds of drawableSize by 40.
     */
    private void applyBitmapSpan(SpannableString ss, int img_w, int img_h, Bitmap bitmap){
        if(img_w == 0){
            img_w = drawableSize;
        }
        if(img_h == 0){
            img_h = drawableSize;
        }
        CenteredImageSpan imageSpan = new CenteredImageSpan(MyApplication.getContext(), bitmap);
        imageSpan.getDrawable().setBounds(0, 0, img_w, img_h);
        ss.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Left empty: taps are handled by the spans set in bindViewHolder.
     */
    public void handleItemClick(View view, ChatEntity item) {
    }
    
    /**
     * Holds the TextView of item_live_barrage, the layout the barrage adapter also uses, and
     * reports touches on it.
     */
    public class SystemMsgViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {

        public TextView barrageText;

        public SystemMsgViewHolder(View itemView) {
            super(itemView);
            barrageText = (TextView) itemView.findViewById(R.id.item_barrage);
            barrageText.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Reports the start of each touch to onBarrageTouched; returning false lets the
            // TextView and its clickable spans still handle the event.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if(listener != null){
                    listener.onBarrageTouched();
                }

            }
            return false;
        }
    }

}
