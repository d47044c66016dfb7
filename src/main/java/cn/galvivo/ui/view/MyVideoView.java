/*
 * Sizes itself only from the parent's specs through getDefaultSize with a zero minimum. EXACTLY
 * and AT_MOST give the offered size, and UNSPECIFIED gives zero.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 忽略视频原始尺寸，按父布局给定的尺寸测量
 */
public class MyVideoView extends VideoView {
  public MyVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
            getDefaultSize(0, heightMeasureSpec));
  }
}
