/*
 * A grid that draws divider lines over its cells after the children are drawn, plus an optional
 * thicker box in another colour around one selected cell. Each visible child gets a bottom and a
 * right line. Only the first row adds a top line and only the first column a left line, so shared
 * edges are not drawn twice. Lines are set in by half the stroke width so they stay inside each
 * cell. One Paint is reused, switching colour and width for the selection box.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.galvivo.util.AppUtil;

/**
 * 支持横竖分割线 勾选框
 */
public class DividerGridView extends MyGridView {



	private Paint paint;
	private int normalColor = Color.parseColor("#281F38");
	private int strokeWidth = AppUtil.dp2px(1);
	/**
	 * The stroke is centred on its line, so setting it in by half keeps it inside the cell; a 3 px
	 * stroke gives round(1.5) = 2.
	 */
	private int halfStrokeWidth = Math.round(strokeWidth*0.5f);
	/*--------------*/
	private int selectPosition = -1;
	private int selectColor = Color.parseColor("#f55a45");
	private int selectStrokeWidth = AppUtil.dp2px(1.5f);
	private int halfSelectStrokeWidth = Math.round(selectStrokeWidth*0.5f);
	private boolean hasSelection;
	/**
	 * Kept here because the row and column tests in dispatchDraw need it; it is updated only
	 * through setNumColumns.
	 */
	private int numColumns;

	public DividerGridView(Context context) {
		super(context);
		initPaint();
	}

	public DividerGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public DividerGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	private void initPaint() {
		paint = new Paint();
		paint.setColor(normalColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);
	}

	public void setNormalColor(int color) {
		this.normalColor = color;
		paint.setColor(color);
	}

	/**
	 * Read only when the selection box is drawn; the normal colour, by contrast, is applied to the
	 * paint at once.
	 */
	public void setSelectColor(int color) {
		this.selectColor = color;
	}

	public void setStrokeWidth(int strokeWidth){
		this.strokeWidth = strokeWidth;
		halfStrokeWidth = Math.round(strokeWidth*0.5f);
		paint.setStrokeWidth(strokeWidth);
	}


	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		this.numColumns = numColumns;
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so the lines land on top of them.
		super.dispatchDraw(canvas);

		View firstChild = getChildAt(0);
		if(firstChild != null) {
			for (int i = 0; i < getChildCount(); i++) {
				View view = getChildAt(i);
				// Vertical lines use these inset x values, and horizontal lines use the inset y
				// values but span the cell's full width.
				int left = view.getLeft()+ halfStrokeWidth;
				int right = view.getRight()-halfStrokeWidth;
				int top = view.getTop()+halfStrokeWidth;
				int bottom = view.getBottom()-halfStrokeWidth;

				canvas.drawLine(view.getLeft(), bottom,
						view.getRight(), bottom, paint);
				// Child indexes count from the first visible item; with 3 columns, children 0 to 2
				// get a top line.
				if (i <= (numColumns - 1)) { // 添加顶部
					canvas.drawLine(view.getLeft(), top,
							view.getRight(), top, paint); // 上
				}
				// With 3 columns, children 0, 3 and 6 get a left line.
				if (i % numColumns == 0) { // 添加左线
					canvas.drawLine(left, view.getTop(), left,
							view.getBottom(), paint); // 左
				}
				canvas.drawLine(right, view.getTop(), right,
							view.getBottom(), paint); // 右
			}
		}

		// The selected index is a child index, so it refers to the visible children, not to
		// adapter positions.
		if(hasSelection && selectPosition>-1 && selectPosition < getChildCount()){
			paint.setColor(selectColor);
			paint.setStrokeWidth(selectStrokeWidth);

			// The box is set in by half the selection stroke, so the thicker lines also stay
			// inside the cell.
			View view = getChildAt(selectPosition);
			int left = view.getLeft() +halfSelectStrokeWidth;
			int right = view.getRight() -halfSelectStrokeWidth;
			int top = view.getTop()+halfSelectStrokeWidth;
			int bottom = view.getBottom()-halfSelectStrokeWidth;

			canvas.drawLine(left , top,
					right, top, paint);//上
			canvas.drawLine(left , bottom,
					right, bottom, paint);//下
			canvas.drawLine(left, view.getTop(),left, view.getBottom(), paint);//左
			canvas.drawLine(right , view.getTop(),right, view.getBottom(), paint);//右
			paint.setColor(normalColor);
		}
	}

	/**
	 * The new selection is shown on the next draw after the layout pass this asks for.
	 */
	public void setSelectPosition(int selectPosition,boolean hasSelection){
		this.selectPosition = selectPosition;
		this.hasSelection = hasSelection;
		requestLayout();
	}

}
