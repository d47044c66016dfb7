/*
 * Draws a horizontal progress bar whose filled width scales the current value against a maximum,
 * with thin divider marks at recorded split values. It can also highlight the newest section for
 * deletion. Callers push values through setProgress, which can also record a divider at the
 * current value, and every setter posts a redraw. removeLastDivider pops the newest divider,
 * clears the delete highlight and returns the divider left at the end, or 0. Colours start from
 * resources and can be replaced through setColors.
 */
package cn.galvivo.modules.shoot.ui.viewes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.DebugLog;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

public class ProgressViewByDivider extends View {

    /**
     * Progress value that maps to the full view width; the default is 100.
     */
    private int maxValue = 100;
    /**
     * Cached from the canvas in onDraw, so progressToX returns 0 for every value until the first
     * draw.
     */
    private int viewWidth;
    private float progress;
    /**
     * Progress values at which split marks are drawn, in insertion order; the last entry ends the
     * newest section.
     */
    private List<Float> dividers;


    private Paint progressPaint;// 进度画笔
    private Paint deletePaint;// 删除的画笔
    private Paint dividerPaint;

    private RectF progressRect;
    private RectF dividerRect;
    private RectF deleteRect;

    private boolean deleteFlag;


    public ProgressViewByDivider(Context context) {
        this(context, null);
    }

    public ProgressViewByDivider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressViewByDivider(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        progressRect = new RectF();
        dividerRect = new RectF();
        deleteRect = new RectF();
        progressPaint = new Paint();
        progressPaint.setColor(getResources().getColor(R.color.v4_outstanding));
        deletePaint = new Paint();
        deletePaint.setColor(getResources().getColor(R.color.shoot_delete_progress));
        dividerPaint = new Paint();
        dividerPaint.setColor(getResources().getColor(R.color.white));
        dividers = new ArrayList<>();
    }

    /**
     * 设置颜色
     */
    public void setColors(String progressColor,String deleteColor,String dividerColor){
        progressPaint.setColor(Color.parseColor(progressColor));
        deletePaint.setColor(Color.parseColor(deleteColor));
        dividerPaint.setColor(Color.parseColor(dividerColor));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        viewWidth = canvas.getWidth();
        int viewHeight = canvas.getHeight();

        DebugLog.debug("progress : " + progress);
        float rightProgress = progressToX(progress);

        DebugLog.debug("rightProgress : " + rightProgress);

        progressRect.set(0, 0, rightProgress, viewHeight);

        canvas.drawRect(progressRect, progressPaint);

        // The delete highlight runs from the second-to-last divider to the current progress, or
        // from 0 when fewer than two dividers exist. Example: dividers [30, 60] and progress 60
        // highlight the 30..60 span.
        if (deleteFlag) {
            float start = 0;
            if(EmptyCheckUtil.hasCollectionItems(dividers)){
                int index = dividers.size() - 2;
                if(index >= 0){
                    start = progressToX(dividers.get(index));
                }
            }
            deleteRect.set(start, 0, rightProgress, viewHeight);
            canvas.drawRect(deleteRect, deletePaint);
        }

        if (EmptyCheckUtil.hasCollectionItems(dividers)) {
            for (int i = 0; i < dividers.size(); i++) {
                float pos = dividers.get(i);
                float rightDivider = progressToX(pos);

                DebugLog.debug("divider pos : " + pos);
                DebugLog.debug("rightDivider : " + rightDivider);

                // Each divider is a 1dp strip ending at its x position, so a divider at the
                // maximum stays inside the right edge.
                dividerRect.set(rightDivider - AppUtil.dp2px(1.0F), 0, rightDivider, viewHeight);
                canvas.drawRect(dividerRect, dividerPaint);
            }
        }

    }

    public float progressToX(float progress) {
        // Linear mapping: with max 100 and a width of 500px, progress 40 gives x = 200. The
        // division is float because progress is float, so an integer max does not truncate.
        return progress / (maxValue) * viewWidth;
    }

    public void setProgress(float progress, boolean divider) {
        this.progress = progress;
        // Passing divider=true records the current value as a section boundary; duplicate values
        // are not filtered.
        if (divider)
            dividers.add(progress);

        postInvalidate();
    }

    public void setMax(int max) {
        this.maxValue = max;
        postInvalidate();
    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
        postInvalidate();
    }

    public float removeLastDivider() {
        // The highlight is cleared even when there is no divider to remove.
        deleteFlag = false;
        if (EmptyCheckUtil.hasCollectionItems(dividers)) {
            dividers.remove(dividers.size() - 1);
            // Returns the divider now at the end, or 0 when none remain: [30, 60] removes 60 and
            // returns 30. The progress itself is not changed here.
            int divider = dividers.size() - 1;
            if(divider >= 0)
                return dividers.get(divider);
        }
        return 0;
    }

    public boolean isDeleteFlag(){
        return deleteFlag;
    }

}
