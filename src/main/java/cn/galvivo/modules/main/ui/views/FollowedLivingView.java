/*
 * Fetches a user's followed live streams and shows them as a compact strip: a count of followed
 * anchors, a pair of avatars that slide horizontally to cycle through the list, and an optional
 * news row that slides away after a delay taken from the data. loadData requests the data; on
 * success it stores the result in livings, calls refresh and passes q_text to the TextCallback.
 * refresh decides visibility and either starts the showPair / switchRunnable loop (more than one
 * anchor) or shows a single fixed avatar, then schedules hideRunnable when show_live_dynamic is
 * set. All timers go through one handler, and running gates the avatar loop.
 */
package cn.galvivo.modules.main.ui.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.BaseResponse;
import cn.galvivo.modules.av.ui.activity.LiveDynamicListActivity;
import cn.galvivo.net.retrofit.RetrofitManager;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.animation.AnimatorEndListener;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 关注的直播
 */
public class FollowedLivingView extends LinearLayout implements View.OnClickListener {

    private Context context;
    private FollowLivings livings;
    private Handler handler = new Handler();
    private ImageView headView1, headView2;
    private TextView infoView;
    private View dynamicView;
    private View livingView;
    private boolean running;
    /**
     * room_id of the anchor whose avatar is current; it is updated on each showPair and in the
     * single-anchor case of refresh.
     */
    private int roomId;

    /**
     * Index of the current anchor; the modulo in switchRunnable keeps it in [0, count).
     */
    private int itemIndex;
    /**
     * 0 means headView1 shows the current avatar and 1 means headView2 does; the other view holds
     * the next one.
     */
    private int headSide;
    private View livingHeadBox;
    private TextCallback callBack;
    private RelativeLayout newsLayout;

    public FollowedLivingView(Context context) {
        super(context);
        init(context);
    }

    public FollowedLivingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FollowedLivingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The callback is read only when a response arrives, so it must be set before loadData
     * completes for it to receive q_text.
     */
    public void setCallBack(TextCallback callBack) {
        this.callBack = callBack;
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_followed_living, this, true);
        livingHeadBox = findViewById(R.id.living_head_box);
        headView1 = findViewById(R.id.living_head_1);
        headView2 = findViewById(R.id.living_head_2);
        infoView = findViewById(R.id.living_info);
        dynamicView = findViewById(R.id.live_dynamic_view);
        livingView = findViewById(R.id.living_view);
        newsLayout = findViewById(R.id.rl_live_news);
        setOnClickListener(this);
    }

    /**
     * 展示关注直播的内容
     */
    public void loadData(String userId) {
        RetrofitManager.getInstance().getApi().getFollowedLivings(userId).enqueue(new Callback<BaseResponse<FollowLivings>>() {
            @Override
            public void onResponse(Call<BaseResponse<FollowLivings>> call, Response<BaseResponse<FollowLivings>> response) {
                // Only a response with a non-null body and data updates the view. Otherwise, and
                // on failure, the view keeps its previous state and the callback is not called.
                if (response != null && response.body() != null && response.body().data != null) {
                    livings = response.body().data;
                    refresh();
                    if (callBack != null) {
                        callBack.onTextReady(livings.q_text);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<FollowLivings>> call, Throwable t) {

            }
        });
    }

    /**
     * Rebuilds the display from livings, which must already be non-null.
     */
    private void refresh() {
        boolean checked = EmptyCheckUtil.hasCollectionItems(livings.followed_livings);
        if (checked) {
            setVisibility(VISIBLE);
            newsLayout.setVisibility(GONE);
            livingView.setVisibility(VISIBLE);
            setAlpha(1f);
            livingView.setTranslationY(0f);
            int count = livings.followed_livings.size();
            // Shows the count; for example, 3 anchors gives "3位关注主播".
            infoView.setText(count + "位关注主播");
            // Restarts the cycle at the first anchor, with headView1 in place and headView2 parked
            // one slideDistance to the right.
            itemIndex = 0;
            headSide = 0;
            headView1.setTranslationX(0f);
            headView2.setTranslationX(slideDistance);
            // Starts the loop only if it is not already running, so a second refresh doesn't post
            // a second switchRunnable; a running loop simply continues from the reset index.
            if (count > 1) {
                if (!running) {
                    running = true;
                    showPair();
                }
            } else {
                // Single anchor: its avatar is shown in headView1 and any slide is stopped. get(0)
                // is valid because the list has items on this branch.
                FollowLivingBean bean = livings.followed_livings.get(0);
                roomId = bean.room_id;
                // 只有一个头像
                String icon = bean.icon;
                ImageLoader.loadImageAuto(context, icon, R.mipmap.mine_unlogin, headView1);
                stopSlide();
            }
        } else {
            // With no anchors the loop stops and the view hides, although the news block below can
            // make it visible again.
            stopSlide();
            setVisibility(View.GONE);
        }
        // News row: it shows even when there are no anchors, and livingView is pushed 50dp down.
        // hideRunnable is removed before being posted again after dynamic_time ms, so repeated
        // refreshes leave only one pending hide.
        if (livings.show_live_dynamic) {
            setVisibility(VISIBLE);
            setAlpha(1f);
            livingView.setVisibility(VISIBLE);
            newsLayout.setVisibility(VISIBLE);
            newsLayout.setTranslationY(0f);
            livingView.setTranslationY(AppUtil.dp2px(50));
            newsLayout.clearAnimation();
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, livings.dynamic_time);
        } else {
            newsLayout.setVisibility(GONE);
        }
    }

    /**
     * Horizontal slide distance (45dp in pixels); refresh also uses it as the starting offset of
     * the parked avatar.
     */
    private int slideDistance = AppUtil.dp2px(45);

    /**
     * Loads the current avatar and preloads the next, wrapping to index 0 after the last, and
     * records the current room_id. It then posts switchRunnable, whose end listener calls this
     * method again.
     */
    private void showPair() {
        if (!running) {
            return;
        }
        FollowLivingBean curBean = livings.followed_livings.get(itemIndex);
        roomId = curBean.room_id;

        String imagePath = curBean.icon;
        ImageView curImage = headSide == 0 ? headView1 : headView2;
        ImageLoader.loadImageAuto(context, imagePath, R.mipmap.mine_unlogin, curImage);

        int nextIndex = (itemIndex + 1) % livings.followed_livings.size();
        FollowLivingBean nextBean = livings.followed_livings.get(nextIndex);
        String nextPath = nextBean.icon;
        ImageView nextImage = headSide == 0 ? headView2 : headView1;
        ImageLoader.loadImageAuto(context, nextPath, R.mipmap.mine_unlogin, nextImage);

        handler.postDelayed(switchRunnable, 3 * 1000);
    }

    private Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            // One horizontal switch over 300 ms: the current avatar moves from 0 to -slideDistance
            // while the next moves from slideDistance to 0. For example, at 20dp the current
            // avatar sits at -20dp and the next at 25dp.
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, slideDistance);
            valueAnimator.setDuration(300);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    ImageView active = headSide == 0 ? headView1 : headView2;
                    active.setTranslationX(-value);
                    ImageView next = headSide == 0 ? headView2 : headView1;
                    next.setTranslationX(slideDistance - value);
                }
            });
            valueAnimator.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Snaps both avatars to their end positions, leaving the old one parked at
                    // slideDistance to slide in next time.
                    ImageView active = headSide == 0 ? headView1 : headView2;
                    active.setTranslationX(slideDistance);
                    ImageView next = headSide == 0 ? headView2 : headView1;
                    next.setTranslationX(0);
                    // Advances the index and flips the side. With 2 anchors, itemIndex 1 and
                    // headSide 0, the next state is itemIndex 0 and headSide 1. The count > 0
                    // check avoids a modulo by zero.
                    int count = livings.followed_livings.size();
                    if (count > 0 && running) {
                        itemIndex++;
                        headSide++;
                        itemIndex = itemIndex % count;
                        headSide = headSide % 2;
                        showPair();
                    }
                }
            });

            valueAnimator.start();


        }
    };

    /**
     * With anchors, the news row slides up by 45dp over 1 s while livingView rises from 45dp to 0,
     * so the anchor strip takes the news row's place. For example, at translationY -20dp the news
     * row sits at -20dp and livingView at 25dp.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            int margin = AppUtil.dp2px(45);
            if (EmptyCheckUtil.hasCollectionItems(livings.followed_livings)) {
                final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, -margin);
                valueAnimator.setDuration(1000);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float translationY = (float) animation.getAnimatedValue();
                        newsLayout.setTranslationY(translationY);
                        livingView.setTranslationY(margin + translationY);
                    }
                });
                valueAnimator.start();
            } else {
                // Without anchors, the whole view fades out over 1 s and is set GONE when alpha
                // reaches exactly 0 on the final frame.
                final ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0f);
                valueAnimator.setDuration(1000);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        setAlpha(value);
                        if (value == 0) {
                            setVisibility(GONE);
                        }
                    }
                });
                valueAnimator.start();
            }
        }
    };

    /**
     * Removes a pending switchRunnable. A switch animation already playing still finishes, but its
     * end listener sees running as false and does not continue.
     */
    private void stopSlide() {
        running = false;
        if (handler != null) {
            handler.removeCallbacks(switchRunnable);
        }
    }

    @Override
    public void onClick(View v) {
        LiveDynamicListActivity.launch(context, false);
    }

    /**
     * Receives q_text from loadData after a successful response.
     */
    public interface TextCallback {
        void onTextReady(String text);
    }

    /**
     * Response payload. dynamic_time is used as a delay in milliseconds before hideRunnable, and
     * show_live_dynamic turns the news row on.
     */
    public class FollowLivings implements BaseBean {
        boolean show_live_dynamic;
        long dynamic_time;
        List<FollowLivingBean> followed_livings;
        String q_text;
    }

    public class FollowLivingBean implements BaseBean {
        public int id;
        public String name;
        public int room_id;
        public String vip;
        public String icon;
    }

}
