/*
 * Plays an entrance banner for each queued SystemMsgBean, one at a time, on a root view that holds
 * a background image, an icon and a line of text. enqueue calls showNext when nothing is playing.
 * showNext schedules a fixed 3 s timeline of animations on the main handler, and the last step
 * calls showNext again, so messages play in order until the queue is empty and animating drops to
 * false. The banner text is built from the message's list of items as coloured text and inline
 * images. Images are read from a disk cache keyed by the MD5 of their URL, or downloaded and saved
 * there.
 */
package cn.galvivo.modules.av.presenter;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.modules.av.ui.views.CenteredImageSpan;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;

import java.util.LinkedList;
import java.util.Queue;

public class UserEnterAnimPresenter extends Base {

    private View rootView;
    private ImageView bgView;
    private ImageView iconView;
    private TextView textView;
    /**
     * Messages waiting for their banner, played in arrival order.
     */
    private Queue<SystemMsgBean> messageQueue = new LinkedList<>();
    /**
     * True while a 3 s timeline is running; enqueue calls showNext only when it is false.
     */
    private boolean animating;
    /**
     * Fallback edge length, 20 dp converted to pixels, for inline images whose width or height is
     * 0.
     */
    private int iconSize;

    public UserEnterAnimPresenter(View rootView, ImageView bgView, ImageView iconView, TextView textView) {
        this.rootView = rootView;
        this.bgView = bgView;
        this.iconView = iconView;
        this.textView = textView;
        this.iconSize = AppUtil.dp2px(20);
    }

    public boolean enqueue(SystemMsgBean enterMessage) {
        boolean added = messageQueue.offer(enterMessage);
        if (!animating) {
            showNext();
        }
        return added;
    }

    public void showNext() {
        final SystemMsgBean message = messageQueue.poll();
        if (message != null) {
            animating = true;
            // The previous banner's fade-out leaves the root at alpha 0, so alpha is restored
            // before the slide-in; clearing the text keeps the old text from showing during the
            // slide.
            rootView.setAlpha(1);
            textView.setText("");
            if (EmptyCheckUtil.hasText(message.comeInfont)) {
                ImageLoader.loadImage(MyApplication.getContext(), message.comeInfont, R.drawable.live_user_into_anim_bg, iconView);
            }

            // Timeline from here, in ms: at 0 the banner slides in over 400; at 400 the text is
            // set and fades in over 200; at 800 the icon sweeps from -37 dp to 228 dp while fading
            // out over 600; at 2700 the whole banner fades out over 280, finishing at 2980; at
            // 3000 the next message starts.
            PropertyValuesHolder move_in = PropertyValuesHolder.ofFloat("translationX", -AppUtil.dp2px(323), 0);
            final PropertyValuesHolder alpha_in = PropertyValuesHolder.ofFloat("alpha", 0, 1);
            final PropertyValuesHolder alpha_out = PropertyValuesHolder.ofFloat("alpha", 1, 0);
            ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(rootView, move_in);
            animator1.setDuration(400);
            animator1.start();
            MyApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    for (int i = 0; i < message.list.size(); i++) {
                        SystemMsgBean.SystemMsgItem item = message.list.get(i);
                        SpannableString span = null;
                        // Text items with blank content are skipped; items of any other kind pass
                        // this test and are handled or skipped below.
                        if (!EmptyCheckUtil.isBlankText(item.content) || !"text".equals(item.kind)) {
                            if ("text".equals(item.kind)) {
                                span = new SpannableString(item.content);
                                span.setSpan(new ForegroundColorSpan(Color.parseColor(item.color)), 0, item.content.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if ("img".equals(item.kind)) {
                                // A single space carries the image span, which covers exactly that
                                // one character.
                                span = new SpannableString(" ");

                                final String img_url = item.img_url;
                                final int img_w = item.img_w;
                                final int img_h = item.img_h;
                                // The cache file name is the MD5 of the image URL, so each URL
                                // maps to one PNG under the live/tag directory of the app's root
                                // folder.
                                final String path = AppConfig.rootDir + "live/tag/" + Md5Util.md5(img_url) + ".png";
                                Bitmap bmp = ImageUtil.INS.decodeFile(path, 0, 0);
                                if (bmp != null) {
                                    appendImageSpan(span, AppUtil.dp2px(img_w), AppUtil.dp2px(img_h), bmp);
                                } else {
                                    Context context = rootView.getContext();
                                    if (context != null && context instanceof Activity) {
                                        Activity activity = (Activity) context;
                                        // only download while the hosting activity is alive
                                        if (!activity.isDestroyed() && !activity.isFinishing()) {
                                            final SpannableString ss = span;
                                            com.bumptech.glide.Glide.with(MyApplication.getContext()).load(img_url).asBitmap()
                                                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(Bitmap bitmap,
                                                        com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
                                                    // The downloaded bitmap is written to the cache path
                                                    // at quality 80, so a later message with the same
                                                    // URL decodes it from disk instead of downloading it
                                                    // again.
                                                    ImageUtil.INS.saveBitmapToFile(bitmap, path, 80, Bitmap.CompressFormat.PNG);
                                                    appendImageSpan(ss, AppUtil.dp2px(img_w), AppUtil.dp2px(img_h), bitmap);
                                                }
                                            });
                                        }
                                    }
                                }
                            } else {
                                // Item kinds other than text and img add nothing to the banner.
                                continue;
                            }

                            if (span != null) {
                                sb.append(span);
                            }
                        }
                    }
                    // LinkMovementMethod lets the text view handle taps on clickable spans in the
                    // built text.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(sb);
                    ObjectAnimator animator3 = ObjectAnimator.ofPropertyValuesHolder(textView, alpha_in);
                    animator3.setDuration(200);
                    animator3.start();
                }
            }, 400);
            MyApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PropertyValuesHolder move_out = PropertyValuesHolder.ofFloat("translationX", -AppUtil.dp2px(37),
                            AppUtil.dp2px(228));
                    ObjectAnimator animator2 = ObjectAnimator.ofPropertyValuesHolder(iconView, move_out, alpha_out);
                    animator2.setDuration(600);
                    animator2.start();
                }
            }, 800);


            MyApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator animator4 = ObjectAnimator.ofPropertyValuesHolder(rootView, alpha_out);
                    animator4.setDuration(280);
                    animator4.start();
                }
            }, 2700);

            MyApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Polls the next message; an empty queue ends the chain with animating false.
                    showNext();
                }
            }, 3000);

            // The background image is loaded only when the message names one; otherwise bgView
            // keeps whatever it showed before.
            if (EmptyCheckUtil.hasText(message.comeInBg)) {
                ImageLoader.loadImageDirect(bgView.getContext(), message.comeInBg, 0, bgView);
            }
        } else {
            animating = false;
        }
    }

    private void appendImageSpan(SpannableString span, int imgWidth, int imgHeigth, Bitmap bmp) {
        // A zero size falls back to iconSize, so a request for width 0 and height 48 px draws the
        // image iconSize wide and 48 px high.
        imgWidth = imgWidth == 0 ? iconSize : imgWidth;
        imgHeigth = imgHeigth == 0 ? iconSize : imgHeigth;

        CenteredImageSpan imgSpan = new CenteredImageSpan(MyApplication.getContext(), bmp);
        imgSpan.getDrawable().setBounds(0, 0, imgWidth, imgHeigth);
        span.setSpan(imgSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Drops only pending messages; a banner already playing finishes its timeline, and its final
     * showNext then finds the queue empty.
     */
    public void clearQueue() {
        messageQueue.clear();
    }

    public void release() {

    }
}
