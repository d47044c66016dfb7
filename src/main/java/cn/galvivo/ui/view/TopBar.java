/*
 * Top bar with a title, left and right buttons and a divider line, inflated from a layout and
 * configured from XML attributes in the constructor, then adjustable through setters. Icons given
 * as attributes are wrapped to draw dimmed and tinted gray. A click on the left button finishes
 * the hosting activity.
 */
package cn.galvivo.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;

/**
 * 带返回按钮、标题、右按钮的顶部栏
 */
public class TopBar extends RelativeLayout implements View.OnClickListener {
    private TextView titleView;
    public Button leftButton;
    public Button rightButton;
    private View rootView;
    private View splitLine;
    /**
     * Applied by wrapIcon to attribute icons only, not to icons passed to the setters.
     */
    float iconAlpha = 0.6f;
    /**
     * Read as a 4x5 ColorMatrix, it keeps each channel and subtracts 50 from red, green and blue,
     * leaving alpha as is; a red of 200 becomes 150.
     */
    public final float[] colorMatrix = new float[] {
            1, 0, 0, 0, -50,
            0, 1, 0, 0, -50,
            0, 0, 1, 0, -50,
            0, 0, 0, 1, 0
    };

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated and all view fields stay null.
        if (isInEditMode()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.top_bar, this, true);

        titleView = (TextView) findViewById(R.id.topBarTitleTv);
        leftButton = (Button) findViewById(R.id.topBarLeftBtn);
        rightButton = (Button) findViewById(com.moxin.caipai.R.id.topBarRightBtn);
        rootView = findViewById(R.id.top_bar_root_view);
        splitLine = findViewById(R.id.line);

        // Every attribute is read from this TypedArray before it is recycled below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TopBar);

        if (a.hasValue(R.styleable.TopBar_titleText)) {
            CharSequence text = a.getText(R.styleable.TopBar_titleText);
            titleView.setText(text);
        }

        if (a.hasValue(R.styleable.TopBar_topBarBgColor)) {
            int color = a.getColor(R.styleable.TopBar_topBarBgColor,
                    getResources().getColor(R.color.v4_outstanding));
            rootView.setBackgroundColor(color);
        }

        if (a.hasValue(R.styleable.TopBar_leftIcon)) {
            Drawable icon = a.getDrawable(R.styleable.TopBar_leftIcon);
            leftButton.setCompoundDrawables(wrapIcon(icon), null, null, null);
        }

        if (a.hasValue(R.styleable.TopBar_leftBtnHintText)) {
            CharSequence text = a.getText(R.styleable.TopBar_leftBtnHintText);
            leftButton.setText(text);
        }
        // INVISIBLE rather than GONE keeps the button's space, so the rest of the bar does not
        // shift.
        boolean leftButtonInvisible = a.getBoolean(R.styleable.TopBar_leftInvisible, false);
        leftButton.setVisibility(leftButtonInvisible ? View.INVISIBLE : View.VISIBLE);

        if (a.hasValue(R.styleable.TopBar_rightIcon)) {
            Drawable icon = a.getDrawable(R.styleable.TopBar_rightIcon);
            rightButton.setCompoundDrawables(null, null, wrapIcon(icon), null);
        }

        if (a.hasValue(R.styleable.TopBar_rightBtnHintText)) {
            CharSequence text = a.getText(R.styleable.TopBar_rightBtnHintText);
            rightButton.setText(text);
        }
        boolean rightButtonInvisible = a.getBoolean(R.styleable.TopBar_rightInvisible, false);
        rightButton.setVisibility(rightButtonInvisible ? View.INVISIBLE : View.VISIBLE);

        if (a.hasValue(R.styleable.TopBar_contentColor)) {
            int color = a.getColor(R.styleable.TopBar_contentColor,
                    getResources().getColor(R.color.white));
            titleView.setTextColor(color);
            rightButton.setTextColor(color);
            leftButton.setTextColor(color);
        }

        boolean splitLineGone = a.getBoolean(R.styleable.TopBar_splitLineGone, false);
        splitLine = findViewById(R.id.line);
        splitLine.setVisibility(splitLineGone ? View.GONE : View.VISIBLE);
        // The height defaults to 1 px, is truncated to whole pixels, and is applied as a minimum
        // height only when the line is shown.
        if (splitLine.getVisibility() == View.VISIBLE) {
        	splitLine.setMinimumHeight((int) a.getDimension(R.styleable.TopBar_splitLineHeight, 1.0f));
        }
        a.recycle();

        // Only the left button gets this class as its click listener.
        leftButton.setOnClickListener(this);

    }

    public Button getLeftBtn() {
        return leftButton;
    }
    public Button getRightBtn() {
        return rightButton;
    }

    /**
     * Wraps the icon with alpha iconAlpha and a SRC_IN filter of opaque gray.
     */
    private AlphaDrawable wrapIcon(Drawable icon) {
        AlphaDrawable drawable = new AlphaDrawable(icon);
        drawable.setAlpha(iconAlpha);
        drawable.setIconColorFilter(new PorterDuffColorFilter(0xFF888888, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    public TopBar(Context context) {
        this(context, null);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * setCompoundDrawables does not size drawables, so bounds are set to the icon's minimum size
     * first. A null icon keeps the current left drawable, while setRightButton with null removes
     * the right one.
     */
    public void setLeftButton(Drawable leftIcon, String text){
        if(leftIcon!=null){
            leftIcon.setBounds(0, 0, leftIcon.getMinimumWidth(), leftIcon.getMinimumHeight());
            leftButton.setCompoundDrawables(leftIcon, null, null, null);
        }
        leftButton.setText(text);
    }
    public void setRightButton(Drawable rightIcon, String text){
        if(rightIcon!=null){
            rightIcon.setBounds(0, 0, rightIcon.getMinimumWidth(), rightIcon.getMinimumHeight());
        }
        rightButton.setCompoundDrawables(null, null, rightIcon, null);
        rightButton.setText(text);
    }
    public void setLeftBtnText(String text){
        leftButton.setText(text);
    }
    public void setRightBtnText(String text){
        rightButton.setText(text);
    }
    public void setTitleTextColor(int color){
        titleView.setTextColor(color);
    }
    public void setLeftBtnTextColor(int color){
        leftButton.setTextColor(color);
    }
    public void setRightBtnTextColor(int color){
        rightButton.setTextColor(color);
    }
    public void setBackgroudColor(int color){
        rootView.setBackgroundColor(color);
    }
    public void setSplitLineColor(int color){
        splitLine.setBackgroundColor(color);
    }
    @Override
    public void onClick(View v) {
        // The cast requires the context to be an Activity; any other context type throws
        // ClassCastException here.
        if (v == leftButton) {
            ((Activity) getContext()).finish();
        }
    }
}
