/*
 * Shows a compact tip for followed live streams that expands or collapses through timed width,
 * fade and visibility animations, and opens the live dynamic list when tapped. setExpanded drives
 * the layout: it resets the children's visibility, then starts several ValueAnimators whose
 * staggered start delays resize rootView and fade playView, dynamicView and tipLayout in or out. A
 * second loop cycles two avatar ImageViews vertically through the followed list: showItem posts
 * switchRunnable, and each switch's end listener calls showItem again. This loop alternates
 * headSide between 0 and 1 and advances itemIndex modulo the list size, and it shares handler,
 * running and livings.
 */
package cn.galvivo.modules.main.ui.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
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
import cn.galvivo.modules.av.ui.activity.LiveDynamicListActivity;
import cn.galvivo.ui.view.FollowLivePlayView;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.animation.AnimatorEndListener;

import com.airbnb.lottie.LottieAnimationView;

/**
 * 关注的直播展示
 */
public class FollowedLiveTipView extends RelativeLayout implements View.OnClickListener {

    /**
     * Child views looked up from view_follow_live_tip in init; every later method uses them
     * directly.
     */
    private RelativeLayout rootView;
    private RelativeLayout container;
    private FollowLivePlayView playView;
    private RelativeLayout headBox;
    private ImageView headView1;
    private ImageView headView2;
    private TextView nameView;
    private ImageView dynamicView;
    private LinearLayout tipLayout;
    private TextView countView;
    private LottieAnimationView liveAnimView;

    private Context context;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that built the
     * view, and switchRunnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * Data read by showItem and switchRunnable. It must be non-null, with a non-empty
     * followed_livings list, before either of them runs.
     */
    private FollowedLivingView.FollowLivings livings;
    /**
     * Vertical distance in pixels (34dp) that an avatar travels during one switch.
     */
    private int slideDistance = AppUtil.dp2px(34);
    /**
     * Index into followed_livings of the avatar currently shown; the modulo in switchRunnable
     * keeps it in [0, count).
     */
    private int itemIndex;
    /**
     * Selects which ImageView holds the current avatar: 0 means headView1 and 1 means headView2;
     * the other one holds the next avatar.
     */
    private int headSide;
    /**
     * Gates the avatar loop. showItem and the end of each switch both check it, so clearing it
     * stops the cycle once the current animation ends.
     */
    private boolean running;
    private boolean animating;
    private FollowedLivingView.TextCallback callBack;

    public FollowedLiveTipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowedLiveTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates the layout into this view and resolves the children before anything else, because
     * setExpanded at the end uses them.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_follow_live_tip, this, true);
        rootView = findViewById(R.id.root_view);
        container = findViewById(R.id.rl_container);
        playView = findViewById(R.id.flpv_view);
        headBox = findViewById(R.id.rl_head_box);
        headView1 = findViewById(R.id.iv_head_1);
        headView2 = findViewById(R.id.iv_head_2);
        dynamicView = findViewById(R.id.iv_dymic);
        tipLayout = findViewById(R.id.ll_tip);
        nameView = findViewById(R.id.tv_name);
        countView = findViewById(R.id.tv_count);
        liveAnimView = findViewById(R.id.live_anim);
        setOnClickListener(this);
        // Hidden here, but setExpanded(true) below makes the view VISIBLE again at once and plays
        // the expand sequence, since displayState still starts as STATE_IDLE.
        setVisibility(GONE);
        setExpanded(true);
    }

    public void setCallBack(FollowedLivingView.TextCallback callBack) {
        this.callBack = callBack;
    }

    /**
     * One avatar switch over 300 ms: the current avatar slides up from 0 to -slideDistance while
     * the next one rises from slideDistance to 0. For example, at a value of 17dp both are
     * halfway, the current avatar at -17dp and the next at 17dp.
     */
    private Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, slideDistance);
            valueAnimator.setDuration(300);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    ImageView active = headSide == 0 ? headView1 : headView2;
                    active.setTranslationY(-value);
                    ImageView next = headSide == 0 ? headView2 : headView1;
                    next.setTranslationY(slideDistance - value);
                }
            });
            valueAnimator.addListener(new AnimatorEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Snaps both avatars to their end positions. The old one is parked below at
                    // slideDistance, ready to rise in on the following switch.
                    ImageView active = headSide == 0 ? headView1 : headView2;
                    active.setTranslationY(slideDistance);
                    ImageView next = headSide == 0 ? headView2 : headView1;
                    next.setTranslationY(0);
                    // Moves to the next item and flips headSide. With 3 items, itemIndex 2 and
                    // headSide 1, the next state is itemIndex 0 and headSide 0. The count > 0
                    // check keeps the modulo from dividing by zero.
                    int count = livings.followed_livings.size();
                    if (count > 0 && running) {
                        itemIndex++;
                        headSide++;
                        itemIndex = itemIndex % count;
                        headSide = headSide % 2;
                        showItem();
                    }
                }
            });
            valueAnimator.start();
        }
    };

    /**
     * 显示关注信息并滑动
     */
    private void showItem() {
        // Returning here ends the loop, because nothing is scheduled again.
        if (!running) {
            return;
        }
        // Loads the current avatar into the ImageView chosen by headSide and shows its name;
        // itemIndex must be a valid index.
        FollowedLivingView.FollowLivingBean curBean = livings.followed_livings.get(itemIndex);
        String imagePath = curBean.icon;
        ImageView curImage = headSide == 0 ? headView1 : headView2;
        ImageLoader.loadImageAuto(context, imagePath, R.mipmap.mine_unlogin, curImage);
        nameView.setText(curBean.name);

        // Preloads the next avatar into the other ImageView, wrapping to index 0 after the last
        // item. With a single item, the current and next avatars are the same entry.
        int nextIndex = (itemIndex + 1) % livings.followed_livings.size();
        FollowedLivingView.FollowLivingBean nextBean = livings.followed_livings.get(nextIndex);
        String nextPath = nextBean.icon;
        ImageView nextImage = headSide == 0 ? headView2 : headView1;
        ImageLoader.loadImageAuto(context, nextPath, R.mipmap.mine_unlogin, nextImage);

        // After 3 s, switchRunnable animates the swap and its end listener calls showItem again,
        // which closes the loop.
        handler.postDelayed(switchRunnable, 3000);
    }

    /**
     * Display states. displayState only holds STATE_IDLE before the first setExpanded call, so
     * that first call goes ahead with either argument.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_EXPANDED = 1;
    private final int STATE_COLLAPSED = 2;

    private int displayState = STATE_IDLE;

    /**
     * 展开或收缩展示
     * 会做一系列的动画和view显示隐藏切换
     * @param expanded 是否展开
     */
    public void setExpanded(final boolean expanded) {

        // A call that asks for the state already held returns without animating; only a change of
        // state restarts the sequence.
        if (expanded) {
            if (displayState == STATE_EXPANDED) {
                return;
            }
            displayState = STATE_EXPANDED;
        } else {
            if (displayState == STATE_COLLAPSED) {
                return;
            }
            displayState = STATE_COLLAPSED;
        }
        // Resets to a common baseline before each run: this view visible, playView hidden but
        // still taking its space, full alpha restored, and the other children gone.
        animating = true;
        setVisibility(VISIBLE);
        playView.setVisibility(INVISIBLE);
        playView.setAlpha(1f);
        dynamicView.setAlpha(1f);

        headBox.setVisibility(GONE);
        dynamicView.setVisibility(GONE);
        tipLayout.setVisibility(GONE);
        liveAnimView.setVisibility(GONE);
        // Width keyframes in dp. Expanding runs 0 → 50 → 46, overshooting slightly before
        // settling. Collapsing passes 46 → 46 → 46, and the update listener only resizes when
        // expanding, so on collapse rootView's width changes only through wrapAnim.
        int start = 0, end = 0;
        if (!expanded) {
            headBox.setVisibility(VISIBLE);
            start = 46;
            end = 46;
        } else {
            start = 0;
            end = 50;
        }
        ValueAnimator widthAnim = ValueAnimator.ofInt(start, end, 46);
        widthAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (expanded) {
                    int width = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                    layoutParams.width = AppUtil.dp2px(width);
                    rootView.setLayoutParams(layoutParams);
                }
            }
        });
        widthAnim.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the 300 ms width pass ends, expanding reveals playView and plays it, while
                // collapsing shows the avatar box.
                if (expanded) {
                    if (playView != null) {
                        playView.setVisibility(VISIBLE);
                        playView.playAnimation();
                    }
                } else {
                    headBox.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        widthAnim.setDuration(300);
        widthAnim.start();


        // In both directions rootView then widens from 46dp to 130dp over 200 ms, starting at 600
        // ms, after the width pass has ended.
        ValueAnimator wrapAnim = ValueAnimator.ofInt(46, 130);
        wrapAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int width = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                layoutParams.width = AppUtil.dp2px(width);
                rootView.setLayoutParams(layoutParams);
            }
        });
        wrapAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Pins the final 130dp, so the end width does not depend on the last update frame.
                ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                layoutParams.width = AppUtil.dp2px(130);
                rootView.setLayoutParams(layoutParams);
                if (expanded) {
                    dynamicView.setVisibility(VISIBLE);
                } else {
                    dynamicView.setVisibility(GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        wrapAnim.setDuration(200);
        wrapAnim.setStartDelay(600);
        wrapAnim.start();

        // Expanding: dynamicView fades from 0 to 1 over 200 ms starting at 750 ms, overlapping the
        // end of wrapAnim (600–800 ms), which makes it visible.
        if (expanded) {
            ValueAnimator animatorAlpha = ValueAnimator.ofFloat(0f, 1f);
            animatorAlpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    dynamicView.setAlpha(alpha);
                }
            });
            animatorAlpha.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    dynamicView.setAlpha(1f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    animating = false;
                }
            });
            animatorAlpha.setDuration(200);
            animatorAlpha.setStartDelay(750);
            animatorAlpha.start();
        } else {
            // Collapsing: playView fades from 1 to 0 over 200 ms starting at 1000 ms, after the
            // width changes have finished.
            ValueAnimator animatorAlpha = ValueAnimator.ofFloat(1f, 0f);
            animatorAlpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    if (expanded) {
                        dynamicView.setAlpha(alpha);
                    }
                    playView.setAlpha(alpha);
                }
            });
            animatorAlpha.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (expanded) {
                        dynamicView.setAlpha(0f);
                    }
                    playView.setAlpha(0f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorAlpha.setDuration(200);
            animatorAlpha.setStartDelay(1000);
            animatorAlpha.start();
            // At 1100 ms the tip fades in over 300 ms. The collapse sequence as a whole runs from
            // 0 to 1400 ms.
            ValueAnimator headAnim = ValueAnimator.ofFloat(0f, 1f);
            headAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    tipLayout.setAlpha(alpha);
                }
            });
            headAnim.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Shows the avatar box and tip layout at alpha 0 when the delayed start is
                    // reached, so they don't appear at full opacity before the first frame.
                    headBox.setVisibility(VISIBLE);
                    tipLayout.setVisibility(VISIBLE);
                    tipLayout.setAlpha(0f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    tipLayout.setAlpha(1f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            headAnim.setDuration(300);
            headAnim.setStartDelay(1100);
            headAnim.start();
        }

    }

    /**
     * Any tap anywhere on this view opens the live dynamic list, passing false.
     */
    @Override
    public void onClick(View v) {
        LiveDynamicListActivity.launch(context, false);
    }

}
