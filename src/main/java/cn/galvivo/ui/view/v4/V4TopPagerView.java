/*
 * A vertical LinearLayout that holds a MagicIndicator tab strip driven by a CommonNavigator. The
 * navigator's adapter reads this view's color, size and provider fields each time a title or
 * indicator is built. The style setters only store values. The new values show once setObjectList,
 * setListAndColors or reloadNavigator make the navigator rebuild. setViewPager forwards page
 * events to the strip, and title taps move the pager. Move and release touches go to an optional
 * TouchListener before normal dispatch.
 */
package cn.galvivo.ui.view.v4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.galvivo.application.MyApplication;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import com.bumptech.glide.Glide;

import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class V4TopPagerView<T> extends LinearLayout {

  /**
   * roundRadius is passed to the line indicator; a padding of 0 keeps the title view's own
   * horizontal padding.
   */
  public int roundRadius = 0;
  public int padding = 0;

  private int normalColor = Color.parseColor("#585b63");
  private int selectColor = Color.parseColor("#f55a45");
  private int indicatorColor = Color.parseColor("#f55a45");
  /**
   * textSize is applied in dip units, not sp.
   */
  private int textSize = 16;
  private int lineHeight = AppUtil.dp2px(2);
  private int lineWidth = AppUtil.dp2px(32);
  /**
   * lineMode is handed to LinePagerIndicator.setMode as it is.
   */
  private int lineMode = 2;
  /**
   * iconPadding is the gap between a loaded title icon and its text.
   */
  private int iconPadding = AppUtil.dp2px(10);


  /**
   * The adapter indexes into this list by tab position, so it must not shrink between a notify and
   * the title builds that follow.
   */
  private List<T> objectList;


  private MagicIndicator indicator;
  private net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator navigator;
  private TitleProvider<T> titleProvider;
  private IconProvider<T> iconProvider;
  private ViewPager viewPager;
  private TouchListener touchListener;

  public void setNormalColor(int normalColor) {
    this.normalColor = normalColor;
  }

  public V4TopPagerView(Context context) {
    super(context);
    initView(context);
  }

  public V4TopPagerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public V4TopPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  private void initView(final Context context) {
    setOrientation(VERTICAL);
    indicator = new MagicIndicator(context);
    LayoutParams layoutParams = new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    indicator.setLayoutParams(layoutParams);
    addView(indicator);

    navigator = new net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator(context);
    navigator.setAdapter(new net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter() {
      @Override
      public int getCount() {
        // A null or empty list gives zero tabs.
        return EmptyCheckUtil.hasCollectionItems(objectList) ? objectList.size() : 0;
      }

      @Override
      public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView getTitleView(Context context, final int index) {
        final net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView titleView =
            new net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView(context);
        if (padding != 0) {
          titleView.setPadding(padding, 0, padding, 0);
        }
        titleView.setNormalColor(normalColor);
        titleView.setSelectedColor(selectColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        titleView.setTypeface(MyApplication.typeface);
        // Without a title provider, the tabs get no text.
        if (titleProvider != null) {
          titleView.setText(titleProvider.getTitle(objectList.get(index)));
        }
        if (iconProvider != null) {
          String logoUrl = iconProvider.getIconUrl(objectList.get(index));
          if (EmptyCheckUtil.hasText(logoUrl)) {
            // The icon arrives asynchronously and is attached to the title once Glide delivers the
            // bitmap; a blank URL leaves the title without an icon.
            Glide.with(context)
              .load(logoUrl)
              .asBitmap()
              .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

                @Override
                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                  BitmapDrawable drawable = new BitmapDrawable(bitmap);
                  // setCompoundDrawables draws nothing without bounds, so the bitmap's own size is
                  // set first.
                  drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                  titleView.setCompoundDrawables(drawable, null, null, null);
                  titleView.setCompoundDrawablePadding(iconPadding);
                }

              });
          }
        }
        // Each title captures its own final index, which becomes the target page.
        titleView.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            // Before setViewPager is called, title taps do nothing.
            if (viewPager != null) {
              viewPager.setCurrentItem(index);
            }
          }

        });

        return titleView;
      }

      @Override
      public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator getIndicator(Context context) {
        net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator indicator =
            new net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator(context);
        // The local variable named indicator hides the field, so the outer fields are reached
        // through V4TopPagerView.this.
        indicator.setLineHeight(V4TopPagerView.this.lineHeight);
        indicator.setLineWidth(V4TopPagerView.this.lineWidth);
        indicator.setMode(V4TopPagerView.this.lineMode);
        indicator.setColors(indicatorColor);
        indicator.setRoundRadius(roundRadius);
        return indicator;
      }
    });
    indicator.setNavigator(navigator);
  }

  /**
   * Turns on adjust mode, then calls onAttachToMagicIndicator again so the navigator rebuilds its
   * layout with the new mode.
   */
  public void adjustNavigator() {
    navigator.setAdjustMode(true);
    navigator.onAttachToMagicIndicator();
  }

  public void setObjectList(List<T> objectList) {
    this.objectList = objectList;
    navigator.notifyDataSetChanged();

    // A null or empty list and a one-item list both hide the strip; two or more items show it.
    if (!EmptyCheckUtil.isEmptyCollection(objectList) && objectList.size() != 1) {
      setVisibility(VISIBLE);
    } else {
      setVisibility(GONE);
    }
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

  public void setTextSize(int textSize) {
    this.textSize = textSize;
  }

  public void reloadNavigator() {
    navigator.notifyDataSetChanged();
  }

  /**
   * Unlike the single setters, this stores the list and all three colors and then rebuilds
   * immediately.
   */
  public void setListAndColors(List<T> objectList, int normalColor, int selectColor, int indicatorColor) {
    this.objectList = objectList;
    this.normalColor = normalColor;
    this.selectColor = selectColor;
    this.indicatorColor = indicatorColor;
    reloadNavigator();
  }

  public void setViewPager(ViewPager viewPager) {
    this.viewPager = viewPager;
    // Each call adds another listener, so calling this twice forwards every page event twice.
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }

      public void onPageSelected(int position) {
        indicator.onPageSelected(position);
      }

      public void onPageScrollStateChanged(int state) {
        indicator.onPageScrollStateChanged(state);
      }
    });
  }

  public void setTopPagerListener(TitleProvider<T> listener) {
    this.titleProvider = listener;
  }

  public void setTopPagerListenerIcon(IconProvider<T> listener) {
    this.iconProvider = listener;
  }


  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (touchListener != null) {
      // Only move and up events are reported; down and cancel pass through unreported.
      if (ev.getAction() == MotionEvent.ACTION_MOVE) {
        touchListener.onTouchMove();
      } else if (ev.getAction() == MotionEvent.ACTION_UP) {
        touchListener.onTouchRelease();
      }
    }
    // The event always continues to the normal dispatch, so the listener cannot consume it.
    return super.dispatchTouchEvent(ev);
  }

  public void setTopPagerListenerTouch(TouchListener listener) {
    this.touchListener = listener;
  }

  public interface TitleProvider<T> {
    String getTitle(T object);
  }

  public interface IconProvider<T> {
    String getIconUrl(T object);
  }

  public interface TouchListener {
    void onTouchMove();

    void onTouchRelease();
  }

}
