/*
 * A floating banner that shows a rich message with a level icon, then sends the user to a live
 * room or a route when tapped. bind stores the message, loads icons and background, and builds the
 * text from the message's text and image items. It sizes the text view and the whole window to the
 * measured text. slideIn, which needs bind to have run, moves the slide icon across the window
 * once over floatMsg.time seconds. onClick uses the stored message, with the same host and chat
 * checks used elsewhere.
 */
package cn.galvivo.modules.av.ui.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.av.model.bean.CurLiveInfo;
import cn.galvivo.modules.av.model.bean.IMFloatMsg;
import cn.galvivo.modules.av.model.bean.SystemMsgBean;
import cn.galvivo.modules.av.presenter.LiveOptionHandler;
import cn.galvivo.modules.qiniu.livertc.model.room.LiveRoomState;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.json.JSONException;
import org.json.JSONObject;

public class WealthLevelFlyWindow extends LinearLayout implements View.OnClickListener {

    private Context context;
    private IMFloatMsg floatMsg;
    private TextView contentView;
    private ImageView slideIcon;
    private ImageView levelIcon;
    /**
     * Makes slideIn run once per instance; it is never reset.
     */
    private boolean slideStarted;
    /**
     * Width set by bind; 0 until bind sizes the window.
     */
    private int windowWidth;
    private boolean qnLive;

    public void setQNLive(boolean qnLive) {
        this.qnLive = qnLive;
    }

    public WealthLevelFlyWindow(Context context) {
        this(context, null);
    }

    public WealthLevelFlyWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public WealthLevelFlyWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With clipping off, the slide icon can still be drawn when its translation takes it past
        // the parent's bounds.
        this.setClipChildren(false);
        init(context);

    }

    private void init(Context context) {

        this.context = context;
        final View view = LayoutInflater.from(context).inflate(R.layout.view_wealth_level, this, true);
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipChildren(false);
        }
        // The banner, text, level icon and slide icon all route taps to this onClick.
        this.setOnClickListener(this);
        contentView = (TextView)this.findViewById(R.id.tv_content);
        contentView.setOnClickListener(this);
        levelIcon = (ImageView)this.findViewById(R.id.iv_wealth_level);
        levelIcon.setOnClickListener(this);
        slideIcon = (ImageView)this.findViewById(R.id.iv_slide_icon);
        slideIcon.setOnClickListener(this);
        // Hidden until the slide animation starts; INVISIBLE keeps its layout space.
        slideIcon.setVisibility(View.INVISIBLE);
    }

    public void slideIn() {
        if (slideStarted) {
            return;
        }

        slideStarted = true;
        // Slide distance is the current width minus 60dp. Example: width 600 px with 60dp = 180 px
        // gives 0 → 420 px.
        final ValueAnimator translationAnim = ValueAnimator.ofInt(0, this.getWidth() - AppUtil.dp2px(60f));
        translationAnim.setInterpolator(new LinearInterpolator());
        translationAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int translationX = (Integer) animation.getAnimatedValue();
                slideIcon.setTranslationX(translationX);
            }
        });
        translationAnim.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (slideIcon != null) {
                    slideIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (slideIcon != null) {
                    // Hidden again when the slide ends, so it does not stay parked at the far
                    // edge.
                    slideIcon.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // time is in seconds, converted to ms, e.g. 5 gives 5000; floatMsg must already be set by
        // bind.
        translationAnim.setDuration(floatMsg.time * 1000);
        translationAnim.start();
    }

    public void bind(final IMFloatMsg data) {
        if (data == null) {
            return;
        }

        floatMsg = data;
        ImageLoader.loadImageDirect(context, data.iconUrl, 0, levelIcon);
        ImageLoader.loadImageDirect(context, data.slideIconUrl, 0, slideIcon);
        // The background loads asynchronously as a bitmap and is applied to the text view when
        // Glide delivers it.
        if (EmptyCheckUtil.hasText(data.bgUrl)) {
            Glide.with(context).load(data.bgUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                            contentView.setBackground(new BitmapDrawable(bitmap));
                        }
                    });
        }

        if (data.systemMsgBean != null) {

            SpannableStringBuilder totalString = new SpannableStringBuilder();
            for (int index = 0; index < data.systemMsgBean.list.size(); index++) {
                final SystemMsgBean.SystemMsgItem msgItem = data.systemMsgBean.list.get(index);
                // Only blank text items are skipped; image items do not need content.
                if (EmptyCheckUtil.isBlankText(msgItem.content) && "text".equals(msgItem.kind)) {
                    continue;
                }

                SpannableString out = null;
                if ("text".equals(msgItem.kind)) {
                    out = new SpannableString(msgItem.content);
                    // Each text item is coloured over its full length with its own color string.
                    out.setSpan(new ForegroundColorSpan(Color.parseColor(msgItem.color)),
                            0, msgItem.content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if ("img".equals(msgItem.kind)) {
                    // An image item becomes a single-space placeholder that an image span later
                    // covers.
                    out = new SpannableString(" ");
                    final SpannableString finalSpan = out;
                    final String url = msgItem.img_url;
                    final int imgWidth = msgItem.img_w;
                    final int imgHeight = msgItem.img_h;
                    // The cache file name is the MD5 of the image URL, so each URL maps to one
                    // PNG.
                    final String cachePath = AppConfig.rootDir + "live/tag/" + Md5Util.md5(url) + ".png";

                    // A cached file is used immediately; otherwise the image is downloaded, saved
                    // to that path, then attached.
                    Bitmap bitmap = ImageUtil.INS.decodeFile(cachePath, 0, 0);
                    if (bitmap != null) {
                        addBitmapSpan(finalSpan, AppUtil.dp2px(imgWidth), AppUtil.dp2px(imgHeight), bitmap);
                    } else {
                        Glide.with(context).load(url)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                                        // Saved as PNG at quality 100 so later binds find it on
                                        // disk.
                                        ImageUtil.INS.saveBitmapToFile(resource, cachePath, 100, Bitmap.CompressFormat.PNG);
                                        addBitmapSpan(finalSpan, AppUtil.dp2px(imgWidth), AppUtil.dp2px(imgHeight), resource);
                                    }
                                });
                    }
                }

                if (out != null) {
                    totalString.append(out);
                }
            }
            // Falls back to data.text when the items produced no visible text.
            if (!EmptyCheckUtil.hasText(totalString.toString()) && EmptyCheckUtil.hasText(data.text)) {
                totalString.append(new SpannableString(data.text));
            }

            Paint mPaint = contentView.getPaint();
            // Width = 60dp + measured string width; each image placeholder is measured as one
            // space.
            int width = AppUtil.dp2px(60f) + (int) mPaint.measureText(totalString.toString());
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            layoutParams.width = width;
            contentView.setLayoutParams(layoutParams);

            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setText(totalString);

            LayoutParams params = (LayoutParams) getLayoutParams();
            // Window = text width + 120dp. Example: 300 px of text with 60dp = 180 px: text view
            // 480 px, window 480 + 360 = 840 px.
            params.width = width + AppUtil.dp2px(60f + 60f);
            // Kept for getViewWigth, which callers can read before layout assigns a real width.
            windowWidth = params.width;
            setLayoutParams(params);
        } else if (EmptyCheckUtil.hasText(data.text)){

            // Plain-text path: sized and set the same way, without spans.
            Paint mPaint = contentView.getPaint();
            int width = AppUtil.dp2px(60f) + (int) mPaint.measureText(data.text);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            layoutParams.width = width;
            contentView.setLayoutParams(layoutParams);

            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setText(data.text);

            LayoutParams params = (LayoutParams) getLayoutParams();
            params.width = width + AppUtil.dp2px(60f + 60f);
            windowWidth = params.width;
            setLayoutParams(params);
        }
    }

    public int getViewWigth(){
        // Falls back to the laid-out width when bind did not size the window.
        return windowWidth == 0 ? this.getWidth() : windowWidth;
    }

    private void addBitmapSpan(SpannableString finalSpan, int width, int height, Bitmap bitmap) {

        // Zero image sizes default to 30dp × 30dp.
        if (width == 0) {
            width = AppUtil.dp2px(30f);
        }
        if (height == 0) {
            height = AppUtil.dp2px(30f);
        }
        final CenteredImageSpan span = new CenteredImageSpan(MyApplication.getContext(), bitmap);
        span.getDrawable().setBounds(0, 0, width, height);

        // Covers the placeholder's only character, so the image replaces the space.
        finalSpan.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onClick(View v) {

        // A room id takes priority over a route; with neither, tapping does nothing.
        if (EmptyCheckUtil.hasText(floatMsg.roomId)) {
            if (qnLive) {
                if (LiveRoomState.isHost || LiveRoomState.isPublishing) {
                    return;
                }
                if (!floatMsg.roomId.equals(String.valueOf(LiveRoomState.roomId))) {
                    new LiveOptionHandler(context).startLive(Integer.valueOf(Integer.parseInt(floatMsg.roomId)), true);
                }
            } else {
                if (CurLiveInfo.is_host || CurLiveInfo.onAudioChat || CurLiveInfo.onVideoChat) {
                    return;
                }

                // Starts the room only if it differs from the one already open.
                if (!floatMsg.roomId.equals(String.valueOf(CurLiveInfo.room_id))) {
                    new LiveOptionHandler(context).startLive(Integer.valueOf(Integer.parseInt(floatMsg.roomId)), true);
                }
            }
        } else if (EmptyCheckUtil.hasText(floatMsg.route)){
            try {
                // The route is a JSON string; parse failures are printed and otherwise ignored.
                UnifyJumpHandler.INS.jump(context, new JSONObject(floatMsg.route), false);
             } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
