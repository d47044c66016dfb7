/*
 * Wraps tag labels into rows: this vertical LinearLayout holds horizontal rows, and a new row
 * starts when the next tag's estimated width would pass maxRowWidth. maxRowWidth comes from
 * onMeasure once the view has been measured. Before that, it is the screen width minus
 * totalMargin, so setTotalMargin must be called before the first setTagList.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.model.bean.UserInfo;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.List;

public class UserTagsView extends LinearLayout {
  private Context context;
  private LinearLayout currentRow;
  private int currentRowWidth = 0;
  private LinearLayout.LayoutParams rowParams;
  private LinearLayout.LayoutParams tagParams;
  /**
   * Horizontal space outside this view, subtracted from the screen width only while maxRowWidth is
   * not yet known.
   */
  private int totalMargin;
  private int maxRowWidth;

  private int textColor = Color.parseColor("#717171");
  private int tagBackgroundColor = Color.parseColor("#f0f0f0");

  public UserTagsView(Context context) {
    super(context);
    init(context);
  }

  public UserTagsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public UserTagsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    this.context = context;

    rowParams = new LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT);
    tagParams = new LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    // The 10dp right margin separates tags in a row, and 5dp above and below separates rows.
    tagParams.setMargins(0, AppUtil.dp2px(5), AppUtil.dp2px(10), AppUtil.dp2px(5));
  }

  public void setTotalMargin(int margin) {
    this.totalMargin  = margin;
  }


  public void setTagList(List<UserInfo.UserTag> tags) {
    if (maxRowWidth <= 0) {
      // Fallback width for calls made before the view is measured.
      maxRowWidth = MyApplication.getScreenRect().width() - totalMargin;
    }
    removeAllViews();
    if (EmptyCheckUtil.hasCollectionItems(tags)) {
      for (int i = 0; i < tags.size(); i++) {
        UserInfo.UserTag tag = tags.get(i);
        TextView tagtv = new TypefaceTextView(context);
        tagtv.setTextSize(14);
        tagtv.setBackgroundResource(R.drawable.user_tag_shape);

        tagtv.setText(tag.name);
        tagtv.setSingleLine();
        tagtv.setTextColor(textColor);
        // Assumes user_tag_shape loads as a GradientDrawable; setColor replaces its fill with
        // tagBackgroundColor.
        GradientDrawable drawable = (GradientDrawable) tagtv.getBackground();
        drawable.setColor(tagBackgroundColor);

        // An UNSPECIFIED measure gives the text's natural single-line width.
        tagtv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Each tag counts as its measured width plus 14dp.
        int width = tagtv.getMeasuredWidth() + AppUtil.dp2px(14);

        // 当前行放不下时换行
        if (i == 0 || currentRowWidth + width > maxRowWidth) {
          currentRowWidth = 0;
          currentRow = new LinearLayout(context);
          currentRow.setOrientation(HORIZONTAL);
          addView(currentRow, rowParams);
        }
        currentRow.addView(tagtv, tagParams);
        currentRowWidth += width;
      }
    }
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The measured width replaces the screen-based estimate and applies from the next setTagList.
    this.maxRowWidth = getMeasuredWidth();
  }
}
