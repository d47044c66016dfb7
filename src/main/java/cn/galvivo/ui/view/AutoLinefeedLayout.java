/*
 * Flow layout that places visible children from left to right and wraps to a new row when the
 * remaining width runs out. onMeasure measures every child and, when the height is not exact, sets
 * it from the row walk in measureWrappedHeight. onLayout repeats the same row walk to position the
 * children. Gaps default to 10dp horizontally and 12dp vertically and can be set in dp.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.galvivo.util.AppUtil;

/**
 * 可以自动换行的布局(类似flowlayout)
 */
public class AutoLinefeedLayout extends ViewGroup {

    private int horizontalSpace;//item水平间距
    private int verticalSpace;//item垂直间距

    public AutoLinefeedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        horizontalSpace = AppUtil.dp2px(10);
        verticalSpace = AppUtil.dp2px(12);
    }

    public AutoLinefeedLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLinefeedLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        // Row width after padding; usedWidth counts down from it as children are placed.
        int actWidth = this.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int usedWidth = actWidth;
        int top = getPaddingTop();
        int left = getPaddingLeft();
        int lineMaxHight = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // GONE children take no space and add no gap.
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }
            int cWidth = child.getMeasuredWidth();
            int cHeight = child.getMeasuredHeight();
            // Wraps when the child plus its trailing gap does not fit. E.g. width 300, gap 10: two
            // 120-wide children leave 300-130-130=40, so a third needs 130 > 40 and moves down by
            // the row's tallest height plus verticalSpace.
            if (usedWidth < cWidth + horizontalSpace) {
                top = top + lineMaxHight + verticalSpace;
                left = getPaddingLeft();
                usedWidth = actWidth;
                lineMaxHight = 0;
            }
            layoutChild(child, left, top, cWidth, cHeight);
            left = left + cWidth + horizontalSpace;
            usedWidth = usedWidth - cWidth - horizontalSpace;
            lineMaxHight = Math.max(lineMaxHight, cHeight);
        }
    }

    /**
     * 设置item水平间距（dp）
     */
    public void setWidthspace(int horizontalSpace) {
        // Takes dp and stores pixels; nothing here requests a layout, so the new gap applies on
        // the next layout pass.
        this.horizontalSpace = AppUtil.dp2px(horizontalSpace);
    }

    /**
     * 设置item垂直间距（dp）
     */
    public void setHeightspace(int verticalSpace) {
        this.verticalSpace = AppUtil.dp2px(verticalSpace);
    }

    private void layoutChild(View child, int l, int t, int cWidth, int cHeight) {
        child.layout(l, t, l + cWidth, t + cHeight);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int childCount = this.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View child = this.getChildAt(i);
            this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

        // AT_MOST and UNSPECIFIED both get an exact height from the row walk, even if it is larger
        // than the AT_MOST limit; an EXACTLY height is kept.
        switch (heightSpecMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        measureWrappedHeight(MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.EXACTLY));
                break;
            default:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private int measureWrappedHeight(int parentWidth) {
        int index = 0;
        // horizontalSpace is subtracted up front and the wrap test is usedWidth < cWidth, which is
        // equivalent to layoutChildren's usedWidth < cWidth + horizontalSpace, so both walks break
        // rows at the same children.
        int usedWidth = parentWidth - getPaddingLeft() - getPaddingRight() - horizontalSpace;
        int height = getPaddingTop() + getPaddingBottom();
        int lineMaxHeight = 0;
        while (index < getChildCount()) {
            View child = getChildAt(index);
            if (child == null || child.getVisibility() == GONE) {
                index++;
                continue;
            }
            int cWidth = child.getMeasuredWidth();
            int cHeight = child.getMeasuredHeight();
            if (usedWidth < cWidth) {
                height += lineMaxHeight + verticalSpace;
                usedWidth = parentWidth - getPaddingLeft() - getPaddingRight() - horizontalSpace;

                lineMaxHeight = 0;
            }

            usedWidth -= cWidth + horizontalSpace;
            lineMaxHeight = Math.max(cHeight, lineMaxHeight);
            index++;
        }
        // Adds the last row's height; with no visible children the result is just the top and
        // bottom padding.
        height += lineMaxHeight;
        return height;
    }

}
