/*
 * Plays queued system messages one at a time as a frame-by-frame image animation over a message
 * banner. enqueue adds a PendingMsg and starts playback itself when the playing flag is clear.
 * playNext finds the message's downloaded gift directory, reads its config.json, fills the text
 * and background views, and drives frames from a ValueAnimator. The animator's end callback hides
 * the views and calls playNext for the next message. The playing flag is set when an animation
 * starts and cleared when it ends or is cancelled.
 */
package cn.galvivo.modules.av.presenter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.base.Base;
import cn.galvivo.modules.av.media.GiftDownloader;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgAnimPresenter extends Base {
    private RelativeLayout container;
    private LinearLayout bgLayout;
    private ImageView frameView;
    private ImageView iconView;
    private TextView textView;
    /**
     * Messages waiting to play, in arrival order. playNext removes the head before checking it, so
     * a message that cannot be played is dropped.
     */
    private Queue<PendingMsg> queue = new LinkedList<>();
    private boolean playing;

    /**
     * path names the gift folder passed to GiftDownloader.getGiftDirectory. bgUrl, when it has
     * text, is loaded as the banner background.
     */
    public static class PendingMsg {
        public SystemMsgBean msg;
        public String path;
        public String bgUrl;
    }

    public MsgAnimPresenter(RelativeLayout container, LinearLayout bgLayout,
                            ImageView frameView, ImageView iconView, TextView textView) {
        this.container = container;
        this.bgLayout = bgLayout;
        this.frameView = frameView;
        this.iconView = iconView;
        this.textView = textView;
    }

    public void enqueue(PendingMsg msg) {
        queue.offer(msg);
        if (!playing) {
            playNext();
        }
    }

    /**
     * Drops waiting messages but does not stop an animation already running.
     */
    public void clear() {
        if (queue != null) queue.clear();
    }

    private void playNext() {
        PendingMsg msg = queue.poll();
        // A message with no path, no directory or no config file is dropped and the next one is
        // not started. The rest of the queue waits until a later enqueue call finds playing false.
        if (msg == null || !EmptyCheckUtil.hasText(msg.path)) return;
        String msgPath = GiftDownloader.getGiftDirectory(msg.path);
        File dir = new File(msgPath);
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // The first file whose path contains config.json, ignoring case, is used. The search
            // stops there even if its content turns out empty.
            if (file.getPath().toLowerCase().contains("config.json")) {
                String configContent = readText(file);
                if (EmptyCheckUtil.hasText(configContent)) {
                    showMessage(msg.msg, msg.bgUrl);
                    playFrames(configContent, msgPath);
                }
                break;
            }
        }
    }

    private void showMessage(SystemMsgBean msg, String bgUrl) {
        SpannableStringBuilder contentSpans = new SpannableStringBuilder();
        for (int i = 0; i < msg.list.size(); i++) {
            SystemMsgBean.SystemMsgItem itemMsg = msg.list.get(i);
            SpannableString span = null;
            // Blank text items are skipped so they add no empty span.
            if (EmptyCheckUtil.isBlankText(itemMsg.content) && "text".equals(itemMsg.kind)) {
                continue;
            }
            if ("text".equals(itemMsg.kind)) {
                span = new SpannableString(itemMsg.content);
                // color must be a string Color.parseColor accepts, such as "#RRGGBB", or it throws
                // IllegalArgumentException.
                span.setSpan(new ForegroundColorSpan(Color.parseColor(itemMsg.color)), 0, itemMsg.content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if ("img".equals(itemMsg.kind)) {
                String imgUrl = itemMsg.img_url;
                // Image items add nothing to the text; each one is loaded into the single
                // iconView.
                ImageLoader.loadImageDirect(iconView.getContext(), imgUrl, 0, iconView);
            } else {
                continue;
            }
            if (span != null)
                contentSpans.append(span);
        }

        if (EmptyCheckUtil.hasText(bgUrl)) {
            // The cast requires iconView to sit in an Activity context. Glide is not started for
            // an Activity that is destroyed or finishing.
            Activity activity = (Activity) iconView.getContext();
            if (!activity.isDestroyed() && !activity.isFinishing())
                com.bumptech.glide.Glide.with(iconView.getContext())
                        .load(bgUrl)
                        .asBitmap()
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
                                if (bgLayout != null) bgLayout.setBackground(new BitmapDrawable(bitmap));
                            }
                        });
        }

        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(contentSpans);
    }

    private String readText(File file) {
        StringBuilder result = new StringBuilder();
        try {
            // Lines are joined without separators, which still leaves the JSON text parseable. An
            // IOException yields null, which playNext treats like empty content.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String s = null;
            while ((s = br.readLine()) != null) {
                result.append(s);
            }
            return result.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void playFrames(String config, String msgPath) {
        Double duration = 0.0;
        int count = 0;
        String prefix = "";
        if (config != null) {
            try {
                JSONObject jsonObject = new JSONObject(config);
                // duration is taken as seconds, since it is multiplied by 1000 to give the
                // animator's milliseconds.
                duration = jsonObject.optDouble("duration");
                count = jsonObject.optInt("count");
                prefix = jsonObject.optString("prefix");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // When duration or count is zero or the prefix is blank, no animator starts. The text
        // views are filled, but the container is not made visible and playing stays false.
        if (duration == 0 || count == 0 || EmptyCheckUtil.isBlankText(prefix)) return;

        // Integer milliseconds per frame: duration 1.5 and count 40 give 1500 / 40 = 37.
        final int frameInterval = (int) (duration * 1000) / count;
        final String dirPath = msgPath;
        final String framePrefix = prefix;
        final int frameCount = count;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, (int) (duration * 1000));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private int lastFrame = -1;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // With 37 ms frames, value 500 maps to frame 13, and the final value 1500 maps to
                // frame 40, which is clamped to the last file at index 39. Only a frame number
                // above the last one shown loads a file. Repeated updates within one frame do
                // nothing, and frames passed over between two updates are never shown.
                int currentFrame = value / frameInterval;
                if (currentFrame > lastFrame) {
                    lastFrame = currentFrame;
                    int frameIndex = lastFrame < frameCount ? lastFrame : frameCount - 1;
                    // msgPath is joined directly, so the gift directory string must end with a
                    // separator. For example, prefix gift and index 7 give the directory followed
                    // by gift_00007.png.
                    String path = dirPath + framePrefix + "_" + frameFileName(frameIndex);
                    frameView.setImageDrawable(BitmapDrawable.createFromPath(path));
                }
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // playing is set only once the animator reports its start, which is what enqueue
                // checks.
                playing = true;
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                    frameView.setImageDrawable(null);
                    bgLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                playing = false;
                if (container != null) {
                    container.setVisibility(View.GONE);
                    frameView.setImageDrawable(null);
                    bgLayout.setVisibility(View.GONE);
                    // Starting the next message from the end callback is what drains the queue. It
                    // is skipped when container is null.
                    playNext();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                playing = false;
                if (container != null) {
                    container.setVisibility(View.GONE);
                    bgLayout.setVisibility(View.GONE);
                    frameView.setImageDrawable(null);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // The duration equals the value range, so one animated unit is one millisecond.
        valueAnimator.setDuration((int) (duration * 1000));
        valueAnimator.start();
    }

    // Frame files are named with a zero-padded index, e.g. 00012.png
    private String frameFileName(int frameIndex) {
        // Indices 0 to 9999 are padded to five digits: 7 gives 00007.png, 123 gives 00123.png and
        // 1234 gives 01234.png. A negative index returns null, which playFrames never passes
        // because lastFrame starts at 0.
        if (frameIndex < 10000 && frameIndex >= 1000) {
            return "0" + frameIndex + ".png";
        } else if (frameIndex >= 100) {
            return "00" + frameIndex + ".png";
        } else if (frameIndex >= 10) {
            return "000" + frameIndex + ".png";
        } else if (frameIndex >= 0) {
            return "0000" + frameIndex + ".png";
        }
        return null;
    }
}
