/*
 * Shows queued nicknames one at a time in a single TextView, each with a short bounce animation,
 * and hides the view after each one. enqueue adds a name and calls showNext when nothing is on
 * screen. The animator's end callback calls showNext again, so the queue drains as a chain, and
 * the animating flag keeps it to one name at a time. pause and resume freeze the chain and the
 * current animator, and clear empties the queue before it cancels.
 */
package cn.galvivo.modules.av.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.base.Base;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.LinkedList;
import java.util.Queue;

public class LinkMicQueuePresenter extends Base {

    /**
     * Names waiting to be shown, taken in arrival order by showNext.
     */
    private Queue<String> pendingNames = new LinkedList<>();
    private ObjectAnimator animator;
    /**
     * Set from the moment a name starts showing until its animation ends or is cancelled, so a
     * second name cannot start on top of it.
     */
    private boolean animating;
    private boolean paused;
    private TextView textView;


    public LinkMicQueuePresenter(TextView textView) {
        this.textView = textView;
    }

    public boolean enqueue(String nickName) {
        boolean ret = pendingNames.offer(nickName);
        if (!animating) {
            showNext();
        }
        return ret;
    }

    public void showNext() {
        // While paused, names added by enqueue stay in the queue until resume calls back in here.
        if (animating || paused) {
            return;
        }
        String nickName = pendingNames.poll();
        // A null or textless entry ends the chain with animating false, and the next enqueue or
        // resume polls the name after it.
        if (EmptyCheckUtil.hasText(nickName)) {
            animating = true;
            textView.setVisibility(View.VISIBLE);
            textView.setText(nickName + "申请上麦");

            animator = ObjectAnimator.ofFloat(textView, "translationY", 0, -15);
            animator.setDuration(800);
            // Seven repeats in reverse mode give eight passes of 800 ms, 6.4 s in all: the text
            // rises 15 px and drops back four times and ends at rest.
            animator.setRepeatCount(7);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    textView.setVisibility(View.GONE);
                    animating = false;
                    showNext();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    textView.setVisibility(View.GONE);
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            animating = false;
        }
    }

    /**
     * While paused (the keyboard is up) the name being shown is hidden and held, and new names
     * only queue.
     */
    public void pause() {
        paused = true;
        if (animator != null && animator.isRunning()) {
            animator.pause();
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the held name again from where it stopped, or the next queued name.
     */
    public void resume() {
        paused = false;
        if (animator != null && animator.isPaused()) {
            textView.setVisibility(View.VISIBLE);
            animator.resume();
        } else {
            showNext();
        }
    }

    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public void clear() {
        // The queue is emptied first, so if the cancel also fires the end callback, showNext finds
        // nothing left to show.
        pendingNames.clear();
        cancelAnimation();
    }
}
