/*
 * Switch-style toggle whose block slides along a track by changing the block's left margin. While
 * a finger moves on the box the block follows it; on release the selected state flips, the block
 * snaps to the matching end and the listener is told. The selected state is the checked value and
 * is copied onto the background view. onMeasure and updateLayout place the block from that state
 * whenever no drag is in progress.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.galvivo.R;

public class CheckBoxView extends RelativeLayout implements View.OnTouchListener{

    public CheckBoxView(Context context) {
        super(context);
        initView(context);
    }

    public CheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CheckBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    private RelativeLayout boxLayout;

    private View backgroundView, blockView;

    /**
     * Used to clamp offsets; the far end of the track is at trackWidth - blockWidth.
     */
    private int trackWidth, blockWidth;

    private OnCheckedChangeListener checkedChangeListener;

    private void initView(Context context) {
        View checkButton = inflate(context , R.layout.view_check_box, this);
        boxLayout = (RelativeLayout) checkButton.findViewById(R.id.box);
        boxLayout.setOnTouchListener(this);
        this.blockView = checkButton.findViewById(R.id.block);
        backgroundView = checkButton.findViewById(R.id.background);
    }

    /**
     * Set during a drag so that onMeasure, which runs again after each margin change requests a
     * layout, does not snap the block back.
     */
    private boolean touching = false;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // Keeps scrolling parents from taking the gesture while the block is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                trackWidth = boxLayout.getWidth();
                blockWidth = blockView.getWidth();
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                event.getX();
                // Release always toggles, wherever the block was dragged. E.g. unchecked with
                // track 100 and block 40, the block snaps to offset 60.
                boolean oldValue = isSelected();
                setBlockOffset(isSelected()? 0 : trackWidth - blockWidth);
                // The listener is called only when setChecked reports an actual change.
                if (setChecked(!oldValue) && checkedChangeListener != null){
                    checkedChangeListener.onCheckedChanged(this, !oldValue);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Centres the block under the finger, clamped to 0..trackWidth - blockWidth.
                float rightMargin = event.getX() - blockWidth / 2;
                if (rightMargin < 0){
                    rightMargin = 0;
                }
                setBlockOffset(rightMargin > trackWidth - blockWidth ? trackWidth - blockWidth : rightMargin);
                break;
        }
        return true;
    }

    private void setBlockOffset(float offset){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blockView.getLayoutParams();
        params.setMargins((int) offset, 0, 0, 0);
        blockView.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Outside a drag, each measure pass places the block from the selected state.
        if (!touching){
            trackWidth = boxLayout.getMeasuredWidth();
            blockWidth = blockView.getMeasuredHeight();
            setBlockOffset(isSelected() ? trackWidth - blockWidth : 0);
        }

    }

    public void updateLayout(){
        trackWidth = boxLayout.getMeasuredWidth();
        blockWidth = blockView.getMeasuredHeight();
        setBlockOffset(isSelected() ? trackWidth - blockWidth : 0);
    }

    /**
     * Takes a Boolean, so a null argument fails when it is unboxed for the comparison.
     */
    public boolean setChecked(Boolean checked) {
        boolean ret = isSelected() != checked;
        this.setSelected(checked);
        backgroundView.setSelected(checked);
        return ret;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    /**
     * Re-applies the current state, which copies it onto the background view without changing the
     * value.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setChecked(isSelected());
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckBoxView checkButton, boolean checked);
    }
}
