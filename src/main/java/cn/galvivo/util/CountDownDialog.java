/*
 * Shows a confirmation dialog whose action button stays inactive for a fixed countdown. Callers
 * set title, content, finish text, seconds and listener before the dialog is first shown. This
 * order matters because onCreate copies title and content into the views and starts a
 * CountDownTimer that reads seconds and finishText. Until the timer's onFinish sets finished,
 * every click is ignored. After that, the time view runs the listener and dismisses, and the
 * background only dismisses.
 */
package cn.galvivo.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.galvivo.R;

public class CountDownDialog extends Dialog implements View.OnClickListener {
    private String finishText;
    private int seconds;
    private String title;
    private String content;
    private DelayClickListener listener;
    private TextView titleView;
    private TextView contentView;
    private View backgroundView;
    private View dialogView;
    private TextView timeView;
    /**
     * Set only by onFinish; gates all click handling.
     */
    private boolean finished;

    public CountDownDialog(Context context,int themeResID) {
        super(context,themeResID);
        initWindow(context);
    }

    private void initWindow(Context context) {
        // FEATURE_NO_TITLE has to be requested before setContentView in
        // onCreate, otherwise the window rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Views are looked up after setContentView, and the countdown starts here, so it begins the
     * first time the dialog is shown.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.custom_delay_dialog);
        this.backgroundView = this.findViewById(R.id.background);
        this.backgroundView.setOnClickListener(this);
        this.dialogView = this.findViewById(R.id.dialog);
        this.dialogView.setOnClickListener(this);
        this.titleView = (TextView) this.findViewById(R.id.title);
        this.titleView.setText(this.title);
        this.contentView = (TextView) this.findViewById(R.id.content);
        this.contentView.setText(this.content);
        this.timeView = (TextView) this.findViewById(R.id.time);
        this.timeView.setOnClickListener(this);
        this.startCountdown();
        this.getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    private void startCountdown() {
        // A 100 ms tick keeps the shown seconds responsive; each tick shows whole seconds left
        // plus one, e.g. 2500 ms left shows (3s) and 900 ms left shows (1s).
        CountDownTimer timer = new CountDownTimer(this.seconds * 1000, 100L) {
            public void onTick(long millisUntilFinished) {
                CountDownDialog.this.timeView.setText(CountDownDialog.this.finishText + " (" + (millisUntilFinished / 1000L + 1L) + "s)");
            }

            public void onFinish() {
                // The background swap marks the button as active now that clicks are accepted.
                CountDownDialog.this.timeView.setBackgroundResource(R.drawable.scrners_bg3);
                CountDownDialog.this.timeView.setText(CountDownDialog.this.finishText);
                CountDownDialog.this.finished = true;
            }
        };
        timer.start();
    }

    public void onClick(View v) {
        if (this.finished) {
            if (v == this.timeView) {
                // listener is called without a null check, so setListener must be called before
                // the countdown ends and the button is tapped.
                this.listener.onClick();
                this.dismiss();
            } else if (v == this.backgroundView) {
                this.dismiss();
            } else if (v == this.dialogView) {
                // clicks on the dialog body are consumed so they do not dismiss it
                ;
            }

        }
    }

    public void setListener(DelayClickListener listener) {
        this.listener = listener;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setContentText(String content) {
        this.content = content;
    }

    public void setFinishText(String text) {
        this.finishText = text;
    }

    /**
     * Read only when onCreate starts the timer, so later changes do not affect a dialog already
     * shown.
     */
    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public static interface DelayClickListener {
        void onClick();
    }
}
