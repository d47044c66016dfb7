/*
 * Spawns floating heart images inside a relative layout. addHeart creates a HeartView from a named
 * drawable or from the next of six default hearts in rotation. It then builds a new
 * FloatingAnimator from the styled attributes and the current origin (initX, initY, offsetX) and
 * hands it the view and this layout. initX falls back to the horizontal centre in onMeasure when
 * it is 0. clearAnimation stops every child's animation and removes all children.
 */
package cn.galvivo.modules.av.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.av.media.FloatingAnimator;
import cn.galvivo.modules.av.media.HeartAnimator;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

public class HeartLayout extends RelativeLayout {

    private HeartAnimator heartAnimator;
    private int initX;
    private int initY;
    private int heartWidth;
    private int size;
    /**
     * Kept from the constructor so each addHeart can read the HeartLayout styleable again.
     */
    private AttributeSet attrs = null;
    private int defStyleAttr = 0;
    private int offsetX;
    private int drawableIndex;

    private static int[] heartDrawables = new int[]{
            R.drawable.heart1, R.drawable.heart2, R.drawable.heart3, R.drawable.heart4, R.drawable.heart5, R.drawable.heart6
    };

    public HeartLayout(Context context) {
        super(context);
        init(context);
    }

    public HeartLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attrs = attrs;
        init(context);
    }

    public HeartLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.attrs = attrs;
        this.defStyleAttr = defStyleAttr;
        init(context);
    }

    private void init(Context context) {
        // Heart width and size both default to 35 dp, and offsetX starts at the heart width.
        heartWidth = size = AppUtil.dp2px(35); // 默认值
        offsetX = heartWidth; // 设置一个非法数值
    }

    public void setInitX(int initX) {
        this.initX = initX;
    }

    public void setInitY(int initY) {
        this.initY = initY;
    }

    private void initAnimator(AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.HeartLayout,
                defStyleAttr, 0);

        // 方便心在原点处飘动的参数
        if (offsetX <= initX && offsetX >= 0) {
            // offsetX steps 10 toward zero each heart and then swings across it. With initX 100 it
            // goes 35, 25, 15, 5, -5, 5, -5; a value outside plus or minus initX resets to initX.
            offsetX -= 10;
        } else if (offsetX >= -initX && offsetX <= 0) {
            offsetX += 10;
        } else {
            offsetX = initX;
        }

        // A new animator for every heart picks up the current initX, initY and offsetX.
        heartAnimator = new FloatingAnimator(
                HeartAnimator.HeartConfig.fromTypedArray(typedArray, initX, initY, offsetX, heartWidth, size));

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // A zero initX counts as unset; for example, width 300 and heartWidth 70 give 150 - 35 =
        // 115.
        if (initX == 0) {
            initX = width / 2 - heartWidth / 2;
        }
    }

    @Override
    public void clearAnimation() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).clearAnimation();
        }
        // Children are removed only after each one's animation has been cleared.
        this.removeAllViews();
    }

    public void addHeart(String drawableResId) {
        HeartView view = new HeartView(getContext());

        // 有资源名时按名称取图，否则轮流使用默认的心形图
        if (EmptyCheckUtil.hasText(drawableResId)) {
            // getIdentifier returns 0 when package cn.galvivo has no drawable by that name.
            int resId = MyApplication.getContext().getResources().getIdentifier(drawableResId, "drawable", "cn.galvivo");
            view.setDrawable(resId);
        } else {
            view.setDrawable(heartDrawables[drawableIndex]);

            // Wraps after the sixth default, so unnamed hearts cycle heart1 to heart6.
            drawableIndex++;
            drawableIndex %= heartDrawables.length;
        }

        initAnimator(attrs, defStyleAttr);
        heartAnimator.animate(view, this);
    }
}
