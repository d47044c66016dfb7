/*
 * Plays a queue of floating banners across a live room one at a time. enqueue adds music,
 * live-notify, super-gift and float messages to flyQueue and starts playback if nothing is
 * running; super gifts are placed ahead of the other kinds. playNext takes the head item, builds
 * the matching view into the shared container and moves its translationX linearly from the right
 * screen edge to past the left side. Each animation's end callback empties the container, clears
 * currentFly and calls playNext again, so the chain runs until the queue is empty and sets playing
 * back to false. Taps on karaoke and notify banners come back through the two callback interfaces
 * and go to the FlyQueueListener, and release stops the chain by nulling context.
 */
package cn.galvivo.modules.av.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.base.Base;
import cn.galvivo.modules.av.model.bean.FlyBean;
import cn.galvivo.modules.av.model.bean.IMFloatMsg;
import cn.galvivo.modules.av.model.bean.IMMusicMsg;
import cn.galvivo.modules.av.model.bean.IMSuperGiftMsg;
import cn.galvivo.modules.av.model.bean.LiveNotify;
import cn.galvivo.modules.av.ui.views.GiftCruiseView;
import cn.galvivo.modules.av.ui.views.KaraokeFlyWindow;
import cn.galvivo.modules.av.ui.views.LiveNotifyView;
import cn.galvivo.modules.av.ui.views.RedBagFlyView;
import cn.galvivo.modules.av.ui.views.WealthLevelFlyWindow;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.animation.AnimatorEndListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FlyWindowManager extends Base implements KaraokeFlyWindow.MusicSelectListener, LiveNotifyView.LiveNotifyCallBack {

    /**
     * Pending banners in play order, always consumed from the front by playNext; every super gift
     * sits before every other kind because non-gift items are appended and gifts are inserted at
     * the first non-gift position.
     */
    private LinkedList<FlyBean> flyQueue = new LinkedList<>();
    private LinearLayout container;
    private Context context;
    private FlyQueueListener listener;
    /**
     * Read once at construction; every banner starts its slide at this translationX, and the music
     * banner also ends at its negative.
     */
    private int screenWidth;

    /**
     * True from the moment playNext starts a banner until it finds the queue empty; enqueue only
     * calls playNext while this is false, otherwise the running animation's end callback picks up
     * new items.
     */
    private boolean playing;
    /**
     * Item whose banner is on screen; insertSuperGift reads it to filter repeats, and the end
     * callbacks reset it to null before moving on.
     */
    private FlyBean currentFly;

    /**
     * Passed unchanged to the cruise, red-bag and wealth-level views through setQNLive.
     */
    private boolean qnLive;


    public FlyWindowManager(LinearLayout container, Context context, FlyQueueListener listener, boolean qnLive) {
        this.container = container;
        this.context = context;
        this.qnLive = qnLive;
        this.listener = listener;

        screenWidth = MyApplication.getScreenRect().width();
    }

    /**
     * Routes by runtime type: music, notify and float messages go to the tail, super gifts go
     * through insertSuperGift, and any other FlyBean, including null, is dropped without notice.
     * Playback is started only when no banner is running.
     */
    public void enqueue(FlyBean flyBean) {
        if (flyBean instanceof IMMusicMsg) {
            flyQueue.add(flyBean);
        } else if (flyBean instanceof LiveNotify) {
            flyQueue.add(flyBean);
        } else if (flyBean instanceof IMSuperGiftMsg) {
            insertSuperGift((IMSuperGiftMsg) flyBean);
        } else if (flyBean instanceof IMFloatMsg) {
            flyQueue.add(flyBean);
        }

        if (!playing) {
            playNext();
        }
    }

    /**
     * Places a super gift ahead of all non-gift items so it plays before them, unless it repeats
     * the gift now on screen. It does not start playback itself, so callers that use it directly
     * instead of enqueue must call playNext themselves.
     */
    public void insertSuperGift(IMSuperGiftMsg superGift) {

        //加一个逻辑判断，如果现在正播放的超级礼物和新来的超级礼物，id相同，时间不是更晚，则直接过滤
        if (currentFly != null && currentFly instanceof IMSuperGiftMsg) {
            IMSuperGiftMsg preGiftMsg = (IMSuperGiftMsg) currentFly;
            // All four ids must be non-null for a match, so a gift lacking box_id or userInfo.id
            // on either side is never dropped here; only the gift on screen is compared, not the
            // ones still waiting in the queue.
            if (preGiftMsg.box_id != null && superGift.box_id != null &&
                    preGiftMsg.userInfo != null && superGift.userInfo != null &&
                    preGiftMsg.userInfo.id != null && superGift.userInfo.id != null &&
                    preGiftMsg.box_id.equals(superGift.box_id) && preGiftMsg.userInfo.id.equals(superGift.userInfo.id)) {

                if (preGiftMsg.time >= superGift.time) {//过滤
                    return;
                }
            }
        }

        // insertIndex becomes the position of the first item that is not a super gift: with queue
        // [S1, S2, M1] it is 2 and the new gift lands between S2 and M1.
        int insertIndex = 0;
        for (int i = 0; i < flyQueue.size(); i++) {//插到所有大礼物后面
            if (!(flyQueue.get(i) instanceof IMSuperGiftMsg)) {
                insertIndex = i;
                break;
            }
        }

        flyQueue.add(insertIndex, superGift);
        if (insertIndex > 0) {//队列前面有大礼物，送礼的人需要重新按顺序放
            List<IMSuperGiftMsg> superGiftList = new ArrayList<>();
            for (int i = 0; i < insertIndex; i++) {//前面的所有大礼物都抽出来，排序后再放进去
                // The cast holds because the scan above stopped at the first non-gift item, so the
                // first insertIndex entries are all super gifts.
                IMSuperGiftMsg giftMsg = (IMSuperGiftMsg) flyQueue.remove();
                superGiftList.add(giftMsg);
            }
            // Only the insertIndex gifts that were waiting before the new one are reordered, by
            // IMSuperGiftMsg's own compareTo; the new gift stays right after them. Example: [S2,
            // S1, S, M1] becomes [S1, S2, S, M1] if S1 sorts before S2.
            Collections.sort(superGiftList);
            flyQueue.addAll(0, superGiftList);

        }

    }

    /**
     * Pops the head of the queue and shows it. It is re-entered from each animation's end
     * callback, so one call drives the whole queue. Once release has nulled context, it returns at
     * once and leaves playing as it was.
     */
    public void playNext() {
        if(context == null){
            return;
        }
        // An empty queue is the only place playing is cleared, which lets the next enqueue restart
        // the chain.
        if (EmptyCheckUtil.isEmptyCollection(flyQueue)) {
            playing = false;
            return;
        }

        currentFly = flyQueue.get(0);
        if (currentFly == null) {
            playNext();
            return;
        }

        flyQueue.removeFirst();

        playing = true;
        if (currentFly instanceof IMMusicMsg) {
            final IMMusicMsg musicMsg = (IMMusicMsg) currentFly;
            // The karaoke window reports a chosen song to onMusicSelected because this manager
            // registers itself as its callback.
            final KaraokeFlyWindow karaokeWindow  = new KaraokeFlyWindow(context);
            karaokeWindow.bindMusicMsg(musicMsg);
            karaokeWindow.setKarokFlyWindowCallBack(this);
            container.addView( karaokeWindow );

            // Slides from +screenWidth to -screenWidth, twice the screen width in all: on a 1080
            // px screen that is 2160 px over the 7000 ms set below, about 309 px per second.
            ValueAnimator anim = ValueAnimator.ofInt(screenWidth, -screenWidth);//往左平移，超出不可见
            anim.setInterpolator(new LinearInterpolator());//匀速
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int curValue = (Integer)animator.getAnimatedValue();

                    // After release has nulled context, later frames leave the view where it is.
                    if( context != null)
                        karaokeWindow.setTranslationX( curValue );
                }
            });
            anim.addListener( new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                // Removes every child of the container, not just this window, so the container
                // should hold nothing but the current banner; the next item is then started from
                // inside this callback.
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (container != null) {
                        container.removeAllViews();
                    }
                    currentFly = null;
                    playNext();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    currentFly = null;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            anim.setDuration(7000);
            anim.start();
        } else if (currentFly instanceof LiveNotify) {
            final LiveNotify notify = (LiveNotify) currentFly;
            final LiveNotifyView notifyView = new LiveNotifyView(context);
            notifyView.setLiveNotifyCallBack(this);
            container.addView(notifyView);
            notifyView.bindNotify(notify);
            // This branch animates the translationX property by name through ObjectAnimator and
            // ends at minus the view's width field; AnimatorEndListener lets it handle only the
            // end event.
            ObjectAnimator anim = ObjectAnimator.ofFloat(notifyView, "translationX", screenWidth, -notifyView.width);
            anim.setInterpolator(new LinearInterpolator());
            anim.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (container != null) {
                        container.removeAllViews();
                    }
                    currentFly = null;
                    playNext();
                }
            });
            // notify.duration is in seconds and may be fractional: 2.5 gives 2500 ms, and any
            // fraction of a millisecond is cut off by the long cast.
            anim.setDuration((long) (notify.duration * 1000.0F));
            anim.start();
        } else if (currentFly instanceof IMSuperGiftMsg) {
            final IMSuperGiftMsg superGiftMsg = (IMSuperGiftMsg) currentFly;
            // Only a kind of exactly "redpack" gets the red-bag view and background; any other
            // kind, including null, gets the cruise view, and putting the literal first keeps a
            // null kind from throwing.
            if (!"redpack".equals(superGiftMsg.kind)) {

                final GiftCruiseView flyView = new GiftCruiseView(context);
                flyView.setQNLive(this.qnLive);
                flyView.setBackgroundResource(R.drawable.cruise);
                flyView.setInfo(superGiftMsg);
                container.addView(flyView);

                // Travel ends at minus getViewWidth(), so the distance is screenWidth plus the
                // banner width while durationTime, in seconds, fixes the time: a wider banner
                // moves faster.
                ValueAnimator anim = ValueAnimator.ofInt(screenWidth, -flyView.getViewWidth());//往左平移，超出不可见
                anim.setInterpolator(new LinearInterpolator());//匀速
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int curValue = (Integer)animator.getAnimatedValue();

                        if( context != null)
                            flyView.setTranslationX( curValue );
                    }
                });
                anim.addListener( new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (container != null) {
                            container.removeAllViews();
                        }
                        currentFly = null;
                        playNext();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        currentFly = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                anim.setDuration(superGiftMsg.durationTime * 1000);
                anim.start();
            } else {

                // Same slide as the cruise branch, but with RedBagFlyView and the red envelope
                // background.
                final RedBagFlyView flyView = new RedBagFlyView(context);
                flyView.setQNLive(this.qnLive);
                flyView.setBackgroundResource(R.drawable.red_envelopes_window);
                flyView.setInfo(superGiftMsg);
                container.addView(flyView);

                ValueAnimator anim = ValueAnimator.ofInt(screenWidth, -flyView.getViewWidth());//往左平移，超出不可见
                anim.setInterpolator(new LinearInterpolator());//匀速
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int curValue = (Integer)animator.getAnimatedValue();

                        if( context != null)
                            flyView.setTranslationX( curValue );
                    }
                });
                anim.addListener( new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (container != null) {
                            container.removeAllViews();
                        }
                        currentFly = null;
                        playNext();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        currentFly = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                anim.setDuration(superGiftMsg.durationTime * 1000);
                anim.start();
            }
        } else if (currentFly instanceof IMFloatMsg) {
            // Float messages use WealthLevelFlyWindow. It is added to the container before bind,
            // and its getViewWigth() value sets how far past the left edge it travels.
            final WealthLevelFlyWindow flyWindow = new WealthLevelFlyWindow(context);
            container.addView(flyWindow);
            flyWindow.bind((IMFloatMsg) currentFly);
            flyWindow.setQNLive(this.qnLive);

            ValueAnimator anim = ValueAnimator.ofInt(screenWidth, -flyWindow.getViewWigth());

            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    int curValue = (Integer)animator.getAnimatedValue();

                    if( context != null) {
                        flyWindow.setTranslationX( curValue );
                        // Every frame whose value is below one sixth of the screen width calls
                        // slideIn, so it is called again on each remaining frame, not once: on a
                        // 1080 px screen that starts when the value drops under 180.
                        if( curValue < screenWidth/6 ) {
                            flyWindow.slideIn();
                        }
                    }
                }
            });
            anim.addListener( new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (container != null) {
                        container.removeAllViews();
                    }
                    currentFly = null;
                    playNext();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    currentFly = null;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            // The message's time field is taken as seconds here: 6 gives 6000 ms.
            anim.setDuration(((IMFloatMsg)currentFly).time * 1000);
            anim.start();
        }
    }


    /**
     * Nulling context makes playNext return at the next animation end and stops the ValueAnimator
     * update listeners from moving views; nulling listener ends click forwarding. The queue and
     * any running animator are left untouched.
     */
    public void release() {
        context = null;
        listener = null;
    }

    /**
     * Drops only the waiting items. The banner on screen finishes, and its end callback then finds
     * the queue empty and clears playing.
     */
    public void clearQueue() {
        if (flyQueue != null) {
            flyQueue.clear();
        }
    }


    /**
     * Forwarded only while release has not nulled the listener.
     */
    @Override
    public void onMusicSelected(IMMusicMsg msg) {
        if (listener != null) {
            listener.onFlyItemClicked(msg);
        }
    }

    /**
     * Notify-banner taps take the same path to onFlyItemClicked.
     */
    @Override
    public void onNotifyClick(LiveNotify notify) {
        if (listener != null) {
            listener.onFlyItemClicked(notify);
        }
    }


    /**
     * Only the music and notify views are wired to report taps in this class; gift and float
     * banners never reach this callback.
     */
    public interface FlyQueueListener {
        void onFlyItemClicked(FlyBean flyBean);

    }


}
