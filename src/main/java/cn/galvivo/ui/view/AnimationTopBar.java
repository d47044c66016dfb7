/*
 * Title bar with a title and left and right buttons, inflated from a layout and configured from
 * TopBar XML attributes. The attribute constructor applies the title, background and content
 * colours, grey semi-transparent icons, button visibility and a bottom split line. It then makes
 * the left button finish the hosting Activity. Setters let code change the title, the button texts
 * and the right icon later.
 */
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
    /**
     * Alpha given to each icon built by createTintedIcon, 0.6 of full opacity.
     */
    private float iconAlpha = 0.6f;
    private ImageView animationIcon;


    public AnimationTopBar(Context context) {
        super(context);
    }

    public AnimationTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor only the empty RelativeLayout is shown; inflation and attribute
        // reading are skipped.
        if (isInEditMode()) {
            return;
        }

        // Attaches animation_top_bar to this view, so the findViewById calls below search its
        // children.
        LayoutInflater.from(context).inflate(R.layout.animation_top_bar, this, true);

        titleView = (TextView) findViewById(R.id.tv_title);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        animationIcon = (ImageView) findViewById(R.id.iv_animation);
        // The array is recycled at the end and must not be read after that.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TopBar);

        if (ta.hasValue(R.styleable.TopBar_titleText)) {
            titleView.setText(ta.getText(R.styleable.TopBar_titleText));
        }

        // The background changes only when the attribute is set; otherwise the inflated layout's
        // background is kept.
        if (ta.hasValue(R.styleable.TopBar_topBarBgColor)) {
            int color = ta.getColor(R.styleable.TopBar_topBarBgColor, getResources().getColor(R.color.v4_outstanding));
            findViewById(R.id.top_bar_root_view).setBackgroundColor(color);
        }

        if (ta.hasValue(R.styleable.TopBar_leftIcon)) {
            // The left icon goes before the left button's text; the right icon further down goes
            // after the right button's text.
            leftButton.setCompoundDrawables(createTintedIcon(ta.getDrawable(R.styleable.TopBar_leftIcon)), null, null, null);
        }

        if (ta.hasValue(R.styleable.TopBar_leftBtnHintText)) {
            leftButton.setText(ta.getText(R.styleable.TopBar_leftBtnHintText));
        }

        // leftInvisible true hides the left button but keeps its space (INVISIBLE). rightInvisible
        // does the same for the right button.
        leftButton.setVisibility(ta.getBoolean(R.styleable.TopBar_leftInvisible, false) ? View.INVISIBLE : View.VISIBLE);

        if (ta.hasValue(R.styleable.TopBar_rightIcon)) {
            rightButton.setCompoundDrawables(null, null, createTintedIcon(ta.getDrawable(R.styleable.TopBar_rightIcon)), null);
        }

        if (ta.hasValue(R.styleable.TopBar_rightBtnHintText)) {
            rightButton.setText(ta.getText(R.styleable.TopBar_rightBtnHintText));
        }

        rightButton.setVisibility(ta.getBoolean(R.styleable.TopBar_rightInvisible, false) ? View.INVISIBLE : View.VISIBLE);

        // One contentColor applies to the title and to both button texts.
        if (ta.hasValue(R.styleable.TopBar_contentColor)) {
            int color = ta.getColor(R.styleable.TopBar_contentColor, getResources().getColor(R.color.white));
            titleView.setTextColor(color);
            rightButton.setTextColor(color);
            leftButton.setTextColor(color);
        }

        boolean lineGone = ta.getBoolean(R.styleable.TopBar_splitLineGone, false);
        View line = findViewById(R.id.line);

        line.setVisibility(lineGone ? View.GONE : View.VISIBLE);
        // Minimum height comes from splitLineHeight, default 1 px, and is applied only while the
        // line is shown.
        if (line.getVisibility() == View.VISIBLE) {
            line.setMinimumHeight((int) ta.getDimension(R.styleable.TopBar_splitLineHeight, 1));
        }

        ta.recycle();
        // Only the left button gets a click listener here; the right button gets none in this
        // class.
        leftButton.setOnClickListener(this);
    }

    /**
     * Wraps the drawable in an AlphaDrawable at iconAlpha with a grey SRC_IN filter, which paints
     * the icon's visible pixels grey while keeping its shape.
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

    /**
     * setCompoundDrawables uses the bounds as given, so the icon is sized to its minimum width and
     * height first; a null icon clears the right slot.
     */
    public void setRightIcon(Drawable icon, String rightText) {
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
        // Casts the context to Activity, so the bar must be created with an Activity context for
        // the left button to close the screen.
        if (v == leftButton) {
            ((Activity) getContext()).finish();
        }
    }
}
