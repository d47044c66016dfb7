/*
 * A spinner without a logo: an image turns forever about its centre, and a 0–100 number is shown
 * once progress is set. The animation starts when the view is built.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;

/**
 * 进度视图，显示旋转菊花及进度
 */
public class ProgressView2 extends LinearLayout {
    private View textBox;
    private TextView progressText;
    private ImageView progressBar;

    public ProgressView2(Context context) {
        super(context);
        initView(context);
    }

    public ProgressView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ProgressView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.progress_view2, this, true);
        textBox = findViewById(R.id.text_box);
        progressText = (TextView) findViewById(R.id.progress_text);
        progressBar = (ImageView) findViewById(R.id.progress_bar);

        // A full turn every 800 ms with no end and at a constant speed, started at construction.
        RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(800);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        progressBar.startAnimation(anim);
    }

    /**
     * Clamped to 0–100, e.g. 120 shows "100" and -1 shows "0".
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }

        // The text box is only made visible from here, so the number appears once the first
        // progress value is set.
        textBox.setVisibility(View.VISIBLE);
        progressText.setText(String.valueOf(progress));
    }
}
