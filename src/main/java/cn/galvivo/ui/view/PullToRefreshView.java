/*
 * Pull-to-refresh container that keeps an inflated header hidden above its content with a negative
 * top margin, adds a footer after the XML children, and moves that one margin to reveal either.
 * onInterceptTouchEvent takes a drag only when it is not a short tap, its direction is enabled,
 * and canPull finds the scrollable child at its top or bottom, which also sets pullDirection.
 * onTouchEvent then feeds each move to updateHeader or updateFooter, which shift the margin via
 * moveHeader and switch arrow and label between PULL and RELEASE. On release the margin snaps back
 * or a refresh starts and its listener runs; the state stays REFRESHING, blocking all pulls, until
 * headerRefreshComplete or footerRefreshComplete is called.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.galvivo.R;

import java.text.DateFormat;
import java.util.Date;

public class PullToRefreshView extends LinearLayout {

    /**
     * 触发新增数据的时长或者滑动时长
     */
    public static long tapTimeout = 500;
    /**
     * 触发新增数据的长度或滑动长度
     */
    public static int maxRefreshes = 8;
    /**
     * Values for headerState and footerState; both fields start at 0, which matches none of them,
     * until the first pull.
     */
    private static final int PULL = 2;
    private static final int RELEASE = 3;
    private static final int REFRESHING = 4;

    /**
     * The header is child 0 and the footer the last child; only the header's topMargin is changed
     * in this class, so it alone positions header, content and footer.
     */
    private View headerView;
    private View footerView;
    private AdapterView<?> adapterView;
    private ScrollView scrollView;

    private HeaderRefreshListener headerListener;
    private FooterRefreshListener footerListener;

    // 刷新头属性
    private int headerHeight;
    /**
     * Natural heights measured at inflation; their sum is the margin magnitude at which the footer
     * is fully shown.
     */
    private int footerHeight;

    private ImageView headerArrow;
    private ImageView footerArrow;

    private TextView headerText;
    private TextView footerText;

    private TextView headerUpdatedText;

    private View headerProgress;
    private View footerProgress;

    private int headerState;
    private int footerState;

    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;

    private LayoutInflater inflater;
    private String lastUpdateTime;

    private int lastY;//上一个事件点的Y坐标

    /**
     * 1是下拉刷新头部，0是上拉加载底部
     */
    private int pullDirection;
    private boolean headerEnabled = true;//是否向下刷新
    private boolean footerEnabled = false;//是否向上刷新

    private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL,
            DateFormat.MEDIUM);


    private boolean touchLocked;//锁住当前点击事件

    public PullToRefreshView(Context context) {
        super(context);
        initView();
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Runs from both constructors, so the header is added as child 0 before any XML children; the
     * two arrow animations are 250 ms linear half turns that stay at their end angle.
     */
    protected void initView() {

        if (getBackground() == null) {
            setBackgroundColor(Color.parseColor("#f1f1f1"));
        }

        flipUpAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);

        flipDownAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(250);
        flipDownAnimation.setFillAfter(true);

        inflater = LayoutInflater.from(getContext());

        initHeader();
    }

    private void initHeader() {

        headerView = inflater.inflate(R.layout.refresh_header2, this, false);
        headerArrow = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
        headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
        headerUpdatedText = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
        headerProgress = headerView.findViewById(R.id.pull_to_refresh_progress);

        measureChild(headerView);

        headerHeight = headerView.getMeasuredHeight();

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        // A top margin of minus its height puts the header just above the visible top; a 100 px
        // header gets -100.
        layoutParams.topMargin = -headerHeight;
        addView(headerView, layoutParams);

    }

    /**
     * Called from onFinishInflate, after the XML children exist, so the footer is always last; it
     * becomes visible only when the header margin pulls everything up.
     */
    private void initFooter() {

        footerView = inflater.inflate(R.layout.refresh_footer, this, false);
        footerArrow = (ImageView) footerView.findViewById(R.id.pull_to_load_image);
        footerText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
        footerProgress = footerView.findViewById(R.id.pull_to_load_progress);

        measureChild(footerView);

        footerHeight = footerView.getMeasuredHeight();

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight);

        addView(footerView, layoutParams);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Adding the footer before the scan means the count includes header and footer, so
        // requiring three children demands at least one XML child, and the loop's count - 1 bound
        // skips the footer.
        initFooter();
        findScrollableChild();
    }

    /**
     * If several children match, the last AdapterView or ScrollView found wins; header, ListView,
     * footer gives count 3 and sets adapterView from index 1.
     */
    private void findScrollableChild() {
        int count = getChildCount();
        if (count < 3) {
            throw new IllegalArgumentException(
                    "this layout must contain 3 child views,and AdapterView or ScrollView must in the second position!");
        }

        for (int i = 0; i < count - 1; i++) {
            View view = getChildAt(i);
            if (view instanceof AdapterView<?>) {
                adapterView = (AdapterView<?>) view;
            }
            if (view instanceof ScrollView) {
                scrollView = (ScrollView) view;
            }
        }

    }

    /**
     * Measures a child before layout: a positive layout height is used exactly, match or wrap is
     * measured with no height limit, so headerHeight is the layout's natural height.
     */
    private void measureChild(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int y = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downTime = System.currentTimeMillis();
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // lastY changes here only on ACTION_DOWN, so dy is the total travel since the
                // finger went down.
                int dy = y - lastY;
                if (System.currentTimeMillis() - downTime <= tapTimeout && Math.abs(dy) <= maxRefreshes) {//时间短且移动距离小，视为点击，不拦截
                    return false;
                }

                if (!headerEnabled && dy > 0)
                    return false;
                if (!footerEnabled && dy < 0)
                    return false;

                // canPull also sets pullDirection, which onTouchEvent relies on.
                if (canPull(dy))
                    return true;
                break;
        }

        return false;
    }

    private long downTime;//手指按下的时间

    /**
     * After interception the first move still measures from the ACTION_DOWN position, because only
     * this method advances lastY per move.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (touchLocked)
            return true;
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int dy = y - lastY;
                if (pullDirection == 1) {
                    updateHeader(dy);
                } else if (pullDirection == 0) {
                    updateFooter(dy);
                }
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A header pull refreshes once the margin reaches 0, a footer pull once it reaches
                // -(headerHeight + footerHeight); anything short snaps back to -headerHeight. With
                // a 100 px header and 60 px footer, a footer pull ending at -150 snaps back, at
                // -160 it loads.
                int topMargin = getHeaderTopMargin();
                if (pullDirection == 1) {
                    if (topMargin >= 0) {
                        triggerHeaderRefresh();
                    } else {
                        setHeaderTopMargin(-headerHeight);
                    }
                } else if (pullDirection == 0) {
                    if (Math.abs(topMargin) >= headerHeight + footerHeight) {
                        triggerFooterRefresh();
                    } else {
                        setHeaderTopMargin(-headerHeight);
                    }
                }

                break;
        }

        return super.onTouchEvent(event);
    }


    /**
     * 判断子View是否已滚动到顶部或底部，并记录拉动方向
     */
    private boolean canPull(int dy) {
        // While either side is refreshing no pull starts in any direction, so a missing complete
        // call blocks both.
        if (headerState == REFRESHING || footerState == REFRESHING) {
            return false;
        }
        if (adapterView != null) {
            if (dy > 0) {
                View child = adapterView.getChildAt(0);
                if (child == null) {
                    pullDirection = 1;
                    return true;
                }
                if (adapterView.getFirstVisiblePosition() == 0 && child.getTop() == 0) {
                    pullDirection = 1;
                    return true;
                }

                // Allows the first child to sit up to 20 px from the list's top padding and still
                // count as at the top.
                int top = child.getTop();
                int padding = adapterView.getPaddingTop();
                if (adapterView.getFirstVisiblePosition() == 0 && Math.abs(top - padding) <= 20) {
                    pullDirection = 1;
                    return true;
                }
            } else if (dy < 0) {
                // At the bottom only when the last item is visible and ends within this view's
                // height; an empty list never starts a footer pull.
                View lastChild = adapterView.getChildAt(adapterView.getChildCount() - 1);
                if (lastChild == null) {
                    return false;
                }
                if (lastChild.getBottom() <= getHeight() && adapterView.getLastVisiblePosition() == adapterView.getCount() - 1) {
                    pullDirection = 0;
                    return true;
                }
            }
        }
        if (scrollView != null) {
            //检查子View
            View child = scrollView.getChildAt(0);
            // A ScrollView is at its top when unscrolled, and at its bottom once its content
            // height fits within this view's height plus the scroll offset.
            if (dy > 0 && scrollView.getScrollY() == 0) {
                pullDirection = 1;
                return true;
            } else if (dy < 0 && child.getMeasuredHeight() <= getHeight() + scrollView.getScrollY()) {
                pullDirection = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * UI changes only on a state change: reaching margin 0 flips the arrow up once and sets
     * RELEASE; dropping back inside the header height flips it down only if it was RELEASE. At
     * -headerHeight or below nothing changes.
     */
    private void updateHeader(int dy) {
        int topMargin = moveHeader(dy);
        if (topMargin >= 0 && headerState != RELEASE) {
            headerText.setText(R.string.pull_to_refresh_release_label);
            headerUpdatedText.setVisibility(View.VISIBLE);
            headerArrow.clearAnimation();
            headerArrow.startAnimation(flipUpAnimation);
            headerState = RELEASE;
        } else if (topMargin < 0 && topMargin > -headerHeight) {
            if (headerState == RELEASE) {
                headerArrow.clearAnimation();
                headerArrow.startAnimation(flipDownAnimation);
            }
            headerText.setText(R.string.pull_to_refresh_pull_label);
            headerState = PULL;
        }
    }

    /**
     * RELEASE once the margin magnitude reaches headerHeight + footerHeight, PULL below it,
     * flipping the arrow down only when leaving RELEASE.
     */
    private void updateFooter(int dy) {// 这是从bottom方向拉出来
        int topMargin = moveHeader(dy);
        if (Math.abs(topMargin) >= headerHeight + footerHeight && footerState != RELEASE) {
            footerText.setText(R.string.pull_to_refresh_footer_release_label);
            footerArrow.clearAnimation();
            footerArrow.startAnimation(flipUpAnimation);
            footerState = RELEASE;
        } else if (Math.abs(topMargin) < headerHeight + footerHeight) {
            if (footerState == RELEASE) {
                footerArrow.clearAnimation();
                footerArrow.startAnimation(flipDownAnimation);
            }
            footerText.setText(R.string.pull_to_refresh_footer_pull_label);
            footerState = PULL;
        }
    }

    /**
     * Applies 80% of the finger move, clamped from 20 px past a fully shown header to 20 px past a
     * fully shown footer. With header 100, footer 60: margin -100 plus dy 50 gives -60; dy -200
     * gives -260, clamped to -180.
     */
    private int moveHeader(int dy) {
        LayoutParams layoutParams = (LayoutParams) headerView.getLayoutParams();

        float topMargin = (layoutParams.topMargin + dy * 0.8f);
        if (topMargin > 20)
            topMargin = 20;
        if (topMargin < (headerHeight + footerHeight + 20) * -1)
            topMargin = (headerHeight + footerHeight + 20) * -1;
        // These guards ignore a footer pull moving down once the margin is within the header's
        // resting range, and a header pull moving up once the margin is at or below -headerHeight,
        // returning the margin unchanged.
        if (dy > 0 && pullDirection == 0 && Math.abs(layoutParams.topMargin) <= headerHeight)
            return layoutParams.topMargin;
        if (dy < 0 && pullDirection == 1 && Math.abs(layoutParams.topMargin) >= headerHeight)
            return layoutParams.topMargin;

        // Truncation goes toward zero: -100 + 0.8 becomes -99 while -100 - 0.8 stays -100.
        layoutParams.topMargin = (int) topMargin;
        headerView.setLayoutParams(layoutParams);
        invalidate();
        return layoutParams.topMargin;
    }

    /**
     * Pins the header fully open, swaps arrow for progress and hides the labels with INVISIBLE so
     * the header keeps its height. The cleared arrow drawable is why headerRefreshComplete sets
     * the image again; the listener runs last, after the UI shows refreshing.
     */
    private void triggerHeaderRefresh() {
        headerState = REFRESHING;
        setHeaderTopMargin(0);
        headerArrow.setVisibility(View.GONE);
        headerArrow.clearAnimation();
        headerArrow.setImageDrawable(null);
        headerProgress.setVisibility(View.VISIBLE);
        headerText.setText(R.string.pull_to_refresh_refreshing_label);

        lastUpdateTime = dateFormat.format(new Date());
        headerUpdatedText.setText(lastUpdateTime);

        headerText.setVisibility(View.INVISIBLE);
        headerUpdatedText.setVisibility(View.INVISIBLE);

        if (headerListener != null) {
            headerListener.onHeaderRefresh(this);
        }

    }

    /**
     * Holds the margin at -(headerHeight + footerHeight) so the footer stays fully shown while
     * loading.
     */
    private void triggerFooterRefresh() {
        footerState = REFRESHING;
        setHeaderTopMargin(-(headerHeight + footerHeight));
        footerArrow.setVisibility(View.GONE);
        footerArrow.clearAnimation();
        footerArrow.setImageDrawable(null);
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText(R.string.pull_to_refresh_footer_refreshing_label);

        footerText.setVisibility(View.INVISIBLE);

        if (footerListener != null) {
            footerListener.onFooterRefresh(this);
        }

    }

    private void setHeaderTopMargin(int topMargin) {

        LayoutParams layoutParams = (LayoutParams) headerView.getLayoutParams();
        layoutParams.topMargin = topMargin;

        headerView.setLayoutParams(layoutParams);
        invalidate();
    }

    /**
     * Resets the list to a normal state after a refresh.
     *
     */
    public void headerRefreshComplete() {
        // Returns the margin to -headerHeight, restores the arrow image cleared when refreshing
        // began, and sets PULL so canPull allows pulls again.
        setHeaderTopMargin(-headerHeight);
        headerArrow.setVisibility(View.VISIBLE);
        headerArrow.setImageResource(R.drawable.ic_pulltorefresh_arrow);
        headerText.setText(R.string.pull_to_refresh_pull_label);

        headerText.setVisibility(View.VISIBLE);
        headerUpdatedText.setVisibility(View.VISIBLE);
        headerProgress.setVisibility(View.GONE);
        headerState = PULL;
    }

    /**
     * Resets the footer to a normal state after a refresh.
     *
     */
    public void footerRefreshComplete() {
        // Resets the header margin, since the footer is revealed only through it, and clears
        // REFRESHING for the footer.
        setHeaderTopMargin(-headerHeight);
        footerArrow.setVisibility(View.VISIBLE);
        footerArrow.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
        footerText.setText(R.string.pull_to_refresh_footer_pull_label);


        footerText.setVisibility(View.VISIBLE);

        footerProgress.setVisibility(View.GONE);
        footerState = PULL;
    }

    /**
     * Set a text to represent when the header was last updated.
     */
    public void setLastUpdated(CharSequence lastUpdated) {
        // Null hides the line with GONE, removing its space, unlike the INVISIBLE used while
        // refreshing.
        if (lastUpdated != null) {
            headerUpdatedText.setVisibility(View.VISIBLE);
            headerUpdatedText.setText(lastUpdated);
        } else {
            headerUpdatedText.setVisibility(View.GONE);
        }
    }

    public interface HeaderRefreshListener {
        public void onHeaderRefresh(PullToRefreshView view);
    }

    public interface FooterRefreshListener {
        public void onFooterRefresh(PullToRefreshView view);
    }

    private int getHeaderTopMargin() {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        return params.topMargin;
    }

    public void setOnHeaderRefreshListener(HeaderRefreshListener headerListener) {
        this.headerListener = headerListener;
    }

    public void setOnFooterRefreshListener(FooterRefreshListener footerListener) {
        this.footerListener = footerListener;
    }

    /**
     * 设置可以向下刷新
     *
     * @param enabled
     */
    public void setHeaderRefreshEnabled(boolean enabled) {
        headerEnabled = enabled;
    }

    /**
     * 设置可以向上刷新
     *
     * @param enabled
     */
    public void setFooterRefreshEnabled(boolean enabled) {
        footerEnabled = enabled;
    }

}
