package cn.galvivo.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;

public class AnimationTopBar extends RelativeLayout implements View.OnClickListener {

    private TextView titleView;
    private Button leftButton, rightButton;
    private float iconAlpha = 0.6f;
    private ImageView animationIcon;


    public AnimationTopBar(Context context) {
        super(context);
    }

    public AnimationTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout preview stops here, before inflation, so the fields stay null.
        if (isInEditMode()) {
            return;
        }

        // Attached to this view, so the findViewById calls below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.animation_top_bar, this, true);

        titleView = (TextView) findViewById(R.id.tv_title);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        animationIcon = (ImageView) findViewById(R.id.iv_animation);
        // The indices below are positions in R.styleable.TopBar. The array is recycled at the end
        // and must not be read after that.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TopBar);

        if (ta.hasValue(10)) {
            titleView.setText(ta.getText(10));
        }

        if (ta.hasValue(0)) {
            int color = ta.getColor(0, getResources().getColor(R.color.v4_outstanding));
            findViewById(R.id.top_bar_root_view).setBackgroundColor(color);
        }

        if (ta.hasValue(2)) {
            leftButton.setCompoundDrawables(createTintedIcon(ta.getDrawable(2)), null, null, null);
        }

        if (ta.hasValue(3)) {
            leftButton.setText(ta.getText(3));
        }

        // Index 1 true hides the left button but keeps its space (INVISIBLE). Index 6 does the
        // same for the right button.
        leftButton.setVisibility(ta.getBoolean(1, false) ? View.INVISIBLE : View.VISIBLE);

        if (ta.hasValue(7)) {
            rightButton.setCompoundDrawables(null, null, createTintedIcon(ta.getDrawable(7)), null);
        }

        if (ta.hasValue(8)) {
            rightButton.setText(ta.getText(8));
        }

        rightButton.setVisibility(ta.getBoolean(6, false) ? View.INVISIBLE : View.VISIBLE);

        // One colour is used for the title and both button texts.
        if (ta.hasValue(9)) {
            int color = ta.getColor(9, getResources().getColor(R.color.white));
            titleView.setTextColor(color);
            rightButton.setTextColor(color);
            leftButton.setTextColor(color);
        }

        boolean lineVisible = ta.getBoolean(5, false);
        View line = findViewById(R.id.line);

        line.setVisibility(lineVisible ? View.GONE : View.VISIBLE);
        // Minimum height comes from index 4, default 1 px, and is applied only while the line is
        // shown.
        if (line.getVisibility() == View.VISIBLE) {
            line.setMinimumHeight((int) ta.getDimension(4, 1));
        }

        ta.recycle();
        // Only the left button gets a click listener.
        leftButton.setOnClickListener(this);
    }

    /**
     * Wraps the drawable with alpha iconAlpha (0.6) and a gray SRC_IN filter, so the icon is drawn
     * gray.
     */
    private AlphaDrawable createTintedIcon(Drawable drawable) {
        AlphaDrawable topDraw = new AlphaDrawable(drawable);
        topDraw.setAlpha(iconAlpha);
        topDraw.setIconColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));

        return topDraw;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setRightIcon(Drawable icon, String rightText) {
        // setCompoundDrawables draws with the drawable's own bounds, so they are first set to its
        // minimum size. A null icon clears the right drawable.
        if(icon != null)
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        rightButton.setCompoundDrawables(null, null, icon, null);
        rightButton.setText(rightText);
    }

    public void setLeftBtnText(String leftBtnText) {
        leftButton.setText(leftBtnText);
    }

    public void setRightBtnText(String rightBtnText) {
        rightButton.setText(rightBtnText);
    }

    @Override
    public void onClick(View v) {
        // Finishes the host; getContext() must be an Activity for this cast.
        if (v == leftButton) {
            ((Activity) getContext()).finish();
        }
    }
}
