/*
 * Shows a push banner inside a supplied root view, fills it from a JSON payload, and reports how
 * the user dismissed it. show() binds the views, plays the enter animation and arms a timeout on a
 * Handler. The banner then ends in one of three ways: a tap sends "yes" and jumps using via_data,
 * while an upward swipe or the timeout sends "ignore". Each ending sends a click_dialog request
 * carrying dialog_id to SocketService, reports to Analytics and plays the close animation, whose
 * end notifies the DismissListener. Tap and swipe clear the shared Handler first, so the pending
 * timeout cannot send a second "ignore".
 */
package cn.galvivo.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.event.Analytics;
import cn.galvivo.util.service.socket.MessagePacket;
import cn.galvivo.util.service.socket.SocketService;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDialog implements View.OnClickListener {
    private Context context;
    private View dialogBox;
    private ImageView icon;
    private TextView titleView;
    private TextView timeView;
    private TextView contentView;
    private Handler handler;
    /**
     * Original payload, kept so reportAction can attach it and so jumpToViaData can read via_data
     * from it.
     */
    private JSONObject data;
    /**
     * Passed unchanged to UnifyJumpHandler when the banner is tapped.
     */
    private boolean closeOnJump;
    private String dialogId;
    /**
     * May stay null; it is only called when a close animation ends.
     */
    private DismissListener dismissListener;

    public PushDialog(Context context) {
        this.context = context;
    }

    /**
     * data must be non-null and rootView must contain the banner ids. The Handler is created here
     * on the calling thread's Looper, so the timeout runs on that thread and onClick relies on
     * show() having run first.
     */
    public void show(View rootView, JSONObject data, boolean closeOnJump) {
        this.data = data;
        this.closeOnJump = closeOnJump;
        dialogId = data.optString("dialog_id");
        handler = new Handler();
        dialogBox = rootView.findViewById(R.id.dialog_box);
        icon = (ImageView) rootView.findViewById(R.id.iv_push_icon);
        titleView = (TextView) rootView.findViewById(R.id.tv_push_title);
        timeView = (TextView) rootView.findViewById(R.id.tv_push_time);
        contentView = (TextView) rootView.findViewById(R.id.tv_push_content);
        dialogBox.setOnClickListener(this);
        // Returning false lets the view's own touch handling continue, so a plain tap still
        // reaches onClick.
        dialogBox.setOnTouchListener(new View.OnTouchListener() {
            public float downX, moveX;
            public float downY, moveY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // swiping up far enough dismisses the dialog as ignored
                        if (moveY - downY < 0 && Math.abs(moveY - downY) > AppUtil.dp2px(15.0f)) {
                            // moveY is the y of the last ACTION_MOVE, not of the up event. For
                            // example, down at y=120 and last move at y=60 gives -60; on a
                            // density-2 screen dp2px(15) is 30 px, so the banner is dismissed.
                            // Clearing the Handler stops the timeout from also firing.
                            handler.removeCallbacksAndMessages(null);
                            Intent intent = new Intent(context, SocketService.class);
                            JSONObject data = new JSONObject();
                            try {
                                data.put("dialog_id", dialogId);
                                data.put("action", "ignore");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            intent.putExtra("msg", MessagePacket.buildRequest("click_dialog", data));
                            context.startService(intent);
                            playCloseAnimation();
                            reportAction("ignore");
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveX = event.getX();
                        moveY = event.getY();
                        break;
                }
                return false;
            }
        });
        // Loads the avatar as a circle through the application context, with mine_unlogin as the
        // placeholder.
        ImageLoader.loadImageCircle(MyApplication.getContext(), data.optString("img_url"), R.mipmap.mine_unlogin, icon);
        titleView.setText(data.optString("user_name"));
        timeView.setText(data.optString("time_text"));
        // The content is rendered as HTML and falls back to empty text when the key is absent.
        contentView.setText(Html.fromHtml(data.optString("content", "")));
        playEnterAnimation();
        // dismiss as ignored once the timeout (in seconds) runs out
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay is in milliseconds. With no timeout key it is 10 * 1000 = 10000 ms,
                // and a payload timeout of 3 gives 3000 ms.
                Intent intent = new Intent(context, SocketService.class);
                JSONObject data = new JSONObject();
                try {
                    data.put("dialog_id", dialogId);
                    data.put("action", "ignore");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("msg", MessagePacket.buildRequest("click_dialog", data));
                context.startService(intent);
                playCloseAnimation();
                reportAction("ignore");
            }
        }, data.optInt("timeout", 10) * 1000);
    }

    private void playEnterAnimation() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.notify_start);
        dialogBox.startAnimation(animation);
    }

    /**
     * The box is hidden before the animation starts. Android still draws a view while it carries
     * an animation, so the exit plays and the box stays hidden afterwards.
     */
    private void playCloseAnimation() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.notify_colse);
        dialogBox.setVisibility(View.INVISIBLE);
        dialogBox.startAnimation(animation);
        // The listener is attached right after the animation starts. It still gets the end event,
        // which arrives on a later frame.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Wraps the action together with the whole original payload and sends it to Analytics with the
     * fixed code 180. A JSON failure is only logged.
     */
    private void reportAction(String action) {
        JSONObject data = new JSONObject();
        try {
            data.put("action", action);
            data.put("data", this.data);
            Analytics.reportStatus(180, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onClick(View v) {
        // Only the banner box is handled. The timeout is cancelled first so it cannot also report
        // "ignore".
        if (v == dialogBox) {
            handler.removeCallbacksAndMessages(null);
            Intent intent = new Intent(context, SocketService.class);
            JSONObject data = new JSONObject();
            try {
                data.put("dialog_id", dialogId);
                data.put("action", "yes");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Unlike the ignore paths, the analytics report here is made before the request is
            // sent to the service.
            reportAction("yes");
            intent.putExtra("msg", MessagePacket.buildRequest("click_dialog", data));
            context.startService(intent);
            jumpToViaData();
        }
    }

    private void jumpToViaData() {
        // optJSONObject gives null when via_data is missing or is not an object; jumpTo then
        // substitutes an empty object.
        JSONObject out = data.optJSONObject("via_data");
        jumpTo(context, out);
    }

    private void jumpTo(Context context, JSONObject out) {
        if (out == null) {
            out = new JSONObject();
        }
        // The jump is issued before the close animation, so the dismiss callback comes after
        // navigation has started.
        UnifyJumpHandler.INS.jump(context, out, closeOnJump);
        playCloseAnimation();
    }

    public interface DismissListener {
        void onDismiss();
    }
}
