/*
 * Wraps a MagicIndicator, driven by a CommonNavigator, to show a ViewPager's page titles with a
 * line indicator and a badge on each title. The navigator's adapter reads badgeItems and the
 * color, size, line and padding fields each time it builds title and indicator views. Setters
 * therefore take effect only on the next rebuild, which setObjectList or refresh triggers. Title
 * taps move the ViewPager, and setViewPager forwards the pager's scroll, selection and state
 * events to the indicator. A TouchListener can observe move and up touches passing through this
 * view without consuming them.
 */
package cn.galvivo.ui.view.v4;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgeAnchor;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgeRule;

public class V4TopPagerBadgeView extends LinearLayout {
    private MagicIndicator indicator;
    private CommonNavigator navigator;
    private ViewPager viewPager;
    private TopPagerListener topPagerListener;

    private int normalColor     = Color.parseColor("#585b63");
    private int selectColor     = Color.parseColor("#f55a45");
    private int indicatorColor  = Color.parseColor("#f55a45"); //指示线颜色
    /**
     * Measured in dip, because titles apply it with COMPLEX_UNIT_DIP.
     */
    private int textSize        = 16;
    private int lineHeight      = AppUtil.dp2px(2);
    private int lineWidth       = AppUtil.dp2px(32);
    private int lineMode        = 2;

    private List<BadgeItem> badgeItems;
    private int defaultSpacing = AppUtil.dp2px(10);
    //指示线圆角
    public int roundRadius = 0;
    //标题横向内边距
    public int horizontalPadding =0;

    public V4TopPagerBadgeView(Context context) {
        super(context);
        initView(context);
    }

    public V4TopPagerBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public V4TopPagerBadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);

        indicator = new MagicIndicator(context);
        // The indicator fills this view, so this view's size sets the size of the strip.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        indicator.setLayoutParams(params);
        addView(indicator);

        navigator = new CommonNavigator(context);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // Null or empty badgeItems produce zero titles.
                return EmptyCheckUtil.hasCollectionItems(badgeItems) ? badgeItems.size() : 0;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int position) {
                // Each title is a color-transition text view wrapped in a badge container that
                // positions the badge.
                BadgePagerTitleView badgeTitle = new BadgePagerTitleView(context);
                ColorTransitionPagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                // Zero keeps the title view's own padding. Any other value replaces the left and
                // right padding and sets top and bottom to zero.
                if(horizontalPadding!=0){
                    colorTransitionPagerTitleView.setPadding(horizontalPadding,0,horizontalPadding,0);
                }
                colorTransitionPagerTitleView.setNormalColor(normalColor);
                colorTransitionPagerTitleView.setSelectedColor(selectColor);
                colorTransitionPagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                colorTransitionPagerTitleView.setTypeface(MyApplication.sDefaultTypeface);

                BadgeItem item = badgeItems.get(position);
                colorTransitionPagerTitleView.setText(item.text);
                // position is final, so each listener jumps to its own page. Without a ViewPager
                // the tap is ignored.
                colorTransitionPagerTitleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewPager != null) {
                            viewPager.setCurrentItem(position);
                        }
                    }
                });

                badgeTitle.setInnerPagerTitleView(colorTransitionPagerTitleView);
                // showText selects a numeric badge; otherwise a plain red dot is used.
                if(item.showText) {
                    TextView badgeView = (TextView) LayoutInflater.from(context).inflate(R.layout.view_badge_text, null);
                    // Counts are capped for display: 150 shows 99+, 7 shows 7, and 0 hides the
                    // badge. A negative count falls to the last branch and is shown as is.
                    if(item.badgeCount>99){
                        badgeView.setText("99+");
                        badgeView.setVisibility(VISIBLE);
                    } else if(item.badgeCount==0){
                        badgeView.setVisibility(GONE);
                    } else {
                        badgeView.setText(""+item.badgeCount);
                        badgeView.setVisibility(VISIBLE);
                    }
                    badgeTitle.setBadgeView(badgeView);
                } else {
                    FrameLayout badgeView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_small_red_dot, null);
                    // The dot shows only presence: zero hides it and any other count shows it.
                    if(item.badgeCount==0){
                        badgeView.setVisibility(GONE);
                    } else {
                        badgeView.setVisibility(VISIBLE);
                    }
                    badgeTitle.setBadgeView(badgeView);
                }

                // The badge sits 14dp to the left of the title's right edge and 3dp below its top
                // edge.
                badgeTitle.setXBadgeRule(new BadgeRule(BadgeAnchor.RIGHT_EDGE_CENTER_X, -UIUtil.dip2px(context, 14)));
                badgeTitle.setYBadgeRule(new BadgeRule(BadgeAnchor.TOP_EDGE_CENTER_Y, UIUtil.dip2px(context, 3)));
                // Keeps the badge visible when its title becomes selected.
                badgeTitle.setAutoCancelBadge(false);
                return badgeTitle;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator lineIndicator = new LinePagerIndicator(context);
                // These values are read at build time, so later changes need a rebuild to appear.
                lineIndicator.setMode(lineMode);
                lineIndicator.setLineWidth(lineWidth);
                lineIndicator.setLineHeight(lineHeight);
                lineIndicator.setColors(indicatorColor);
                lineIndicator.setRoundRadius(roundRadius);
                return lineIndicator;
            }
        });
        indicator.setNavigator(navigator);
    }

    public CommonNavigator getNavigator() {
        return navigator;
    }

    /**
     * Turns on adjust mode and re-attaches the navigator, which rebuilds the titles and the
     * indicator from the current field values.
     */
    public void refresh(){
        navigator.setAdjustMode(true);
        navigator.onAttachToMagicIndicator();
    }

    public void setObjectList(List<BadgeItem> list) {
        this.badgeItems = list;
        // Rebuilds the titles from the new list using the current style fields.
        navigator.notifyDataSetChanged();
        // Null, empty or single-item lists hide the whole strip; two or more items show it.
        if(EmptyCheckUtil.isEmptyCollection(list) || list.size()==1){
            this.setVisibility(GONE);
        } else {
            this.setVisibility(VISIBLE);
        }
    }

    public interface TopPagerListener {
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    public void setSelectColor(int selectColor) {
        this.selectColor = selectColor;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setLineMode(int lineMode) {
        this.lineMode = lineMode;
    }

    public void setTextSize(int size) {
        this.textSize = size;
    }

    public void setViewPager(ViewPager viewpager) {
        this.viewPager = viewpager;
        // This forwarding is what makes the line follow swipes. Title taps drive the pager in the
        // other direction.
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                indicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                indicator.onPageScrollStateChanged(state);
            }
        });
    }

    public void setTopPagerListener(TopPagerListener listener) {
        this.topPagerListener = listener;
    }

    private TouchListener touchListener;

    public void setTopPagerListenerTouch(TouchListener listener) {
        this.touchListener = listener;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Move and up actions are reported before normal dispatch, and the return value is super's
        // result. The listener only observes touches and does not change how they are handled.
        if(touchListener!= null) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                touchListener.onTouchMove();
            }else if (ev.getAction() == MotionEvent.ACTION_UP) {
                touchListener.onTouchUp();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface TouchListener {
        void onTouchMove();
        void onTouchUp();

    }
    /**
     * A badgeCount of 0 hides the badge in both styles.
     */
    public static class BadgeItem {
        public String text;
        public int badgeCount;
        public boolean showText;
        public BadgeItem(String text, int badgeCount, boolean showText) {
            super();
            this.text = text;
            this.badgeCount = badgeCount;
            this.showText = showText;
        }
    }
}
