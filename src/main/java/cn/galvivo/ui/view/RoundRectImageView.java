/*
 * Draws an ImageView's content clipped to a circle, a uniformly rounded rectangle or a rectangle
 * with per-corner radii, with an optional solid background and border. The two- and three-argument
 * constructors read these settings once from XML attributes. onDraw paints the background and
 * image into an offscreen layer, erases everything outside the chosen shape with a masking layer,
 * then strokes the border on top. Shape objects are cached across draws; onSizeChanged and
 * setStrokeWidth drop them.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.util.PaintUtils;

public class RoundRectImageView extends ImageView {
	private Context context;
	private Paint dstOutPaint;
	private Paint clearPaint;
	/**
	 * Shape precedence in onDraw is circle, then cornerRadius, then cornerRadii; only the first
	 * that applies is drawn.
	 */
	private boolean circle = false;
	protected int cornerRadius = 0;
	private int topLeftRadius = 0;
	private int topRightRadius = 0;
	private int bottomLeftRadius = 0;
	private int bottomRightRadius = 0;
	private Path clipPath;
	/**
	 * Eight values, an x and y radius per corner in the order top-left, top-right, bottom-right,
	 * bottom-left, as Path.addRoundRect takes them; stays null unless some corner radius is
	 * positive.
	 */
	private float[] cornerRadii;
	protected float borderWidth = 0;
	protected int strokeColor = Color.WHITE;
	private Paint strokePaint;
	/**
	 * Zero means no background fill, so a fully transparent color from XML also turns it off.
	 */
	private int backgroundColor = 0;
	private RectF bounds;
	private Paint backgroundPaint;
	private RectF strokeBounds;
	private Path strokePath;
	
	/**
	 * Reads no attributes, so this view draws a plain image with no shape, background or border.
	 */
	public RoundRectImageView(Context context) {
		super(context);
		this.context = context;
	}

	public RoundRectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setCustomAttributes(attrs);
	}

	public RoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setCustomAttributes(attrs);
	}
	
	private void setCustomAttributes( AttributeSet attrs )
	{
		TypedArray typeArray = context.obtainStyledAttributes( attrs, R.styleable.RoundRectImageView );
		
		cornerRadius = typeArray.getDimensionPixelSize(R.styleable.RoundRectImageView_corner_radius,0);
		circle = typeArray.getBoolean(R.styleable.RoundRectImageView_circle, false);
		topLeftRadius = typeArray.getDimensionPixelSize(R.styleable.RoundRectImageView_top_left_corner_radius, 0);
		topRightRadius = typeArray.getDimensionPixelSize(R.styleable.RoundRectImageView_top_right_corner_radius, 0);
		bottomLeftRadius = typeArray.getDimensionPixelSize(R.styleable.RoundRectImageView_bottom_left_corner_radius, 0);
		bottomRightRadius = typeArray.getDimensionPixelSize(R.styleable.RoundRectImageView_bottom_right_corner_radius, 0);
		if (topLeftRadius > 0 || topRightRadius > 0 || bottomLeftRadius > 0 || bottomRightRadius > 0) {
			cornerRadii = new float[] { topLeftRadius, topLeftRadius, topRightRadius,
				topRightRadius, bottomRightRadius, bottomRightRadius,
				bottomLeftRadius, bottomLeftRadius };
		}
		backgroundColor = typeArray.getColor(R.styleable.RoundRectImageView_background_color, 0);
		// Read as whole pixels but kept as a float, so half-widths can inset the border.
		borderWidth = typeArray.getDimensionPixelSize(R.styleable.RoundRectImageView_border_width, 0);
		// Falls back to the app's separator color resource, replacing the field's white default.
		strokeColor = typeArray.getColor(R.styleable.RoundRectImageView_border_color, getResources().getColor(R.color.v4_sep_border));
		typeArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(PaintUtils.DRAW_FILTER);
		// The offscreen layer keeps the later erase steps to this view's own pixels rather than
		// whatever the parent drew beneath.
		int save = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null,	Canvas.ALL_SAVE_FLAG);

		if (backgroundColor != 0) {
			// The paint is built once, so backgroundColor must be final by the first draw.
			if (backgroundPaint == null) {
				backgroundPaint = new Paint();
				backgroundPaint.setColor(backgroundColor);
			}
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
		}
		
		super.onDraw(canvas);

		if (circle || cornerRadius > 0 || cornerRadii != null) {
			// 这里是抠图
			if (dstOutPaint == null) {
				dstOutPaint = new Paint();
				dstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			}
			// This layer is composited back through DST_OUT: where it stays opaque it removes the
			// image below, and where it is transparent the image is kept.
			int count = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), dstOutPaint,	Canvas.ALL_SAVE_FLAG);
			// Starts fully opaque, so by default everything would be erased.
			canvas.drawColor(Color.BLACK);

			if (clearPaint == null) {
				clearPaint = new Paint();
				clearPaint.setColor(Color.TRANSPARENT);
				// CLEAR punches the shape out of the black, marking the region to keep.
				clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
			if (circle) {
				// Integer halves: a 101x80 view gives radius 40; with a border the kept circle
				// shrinks by borderWidth and the later stroke covers that ring.
				float radius = Math.min(canvas.getWidth() / 2, canvas.getHeight() / 2);
				if (borderWidth > 0) {
					canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius - borderWidth, clearPaint);
				} else {
					canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, clearPaint);
				}
			} else if (cornerRadius > 0) {
				// Clamped to half the shorter side and written back, so 50 on a 100x60 view
				// becomes 30 for all later draws.
				cornerRadius = Math.min(Math.min(canvas.getWidth() / 2, canvas.getHeight() / 2), cornerRadius);
				if (bounds == null) {
					bounds = new RectF(0, 0, canvas.getWidth(),	canvas.getHeight());
				}
				canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, clearPaint);
			} else if (cornerRadii != null) {
				if (clipPath == null) {
					clipPath = new Path();
					clipPath.addRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), cornerRadii, Path.Direction.CCW);
					clipPath.close();
				}
				canvas.drawPath(clipPath, clearPaint);
			}
			// Restoring applies the DST_OUT composite, leaving only the shape.
			canvas.restoreToCount(count);
		}
		canvas.restoreToCount(save);

		// Drawn after both layers are restored, so the mask never cuts the border.
		if (borderWidth > 0) {
			if (strokePaint == null) {
				strokePaint = new Paint();
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setAntiAlias(true);
			}
			strokePaint.setStrokeWidth(borderWidth);
			strokePaint.setColor(strokeColor);
			if (circle)	{
				// A stroke is centered on its path: radius 40 and width 4 give a circle at 38
				// covering 36 to 40, the ring left outside the kept circle.
				float radius = Math.min(canvas.getWidth() / 2, canvas.getHeight() / 2) - borderWidth / 2;
				canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, strokePaint);
			} else if (cornerRadius > 0) {
				cornerRadius = Math.min(Math.min(canvas.getWidth() / 2, canvas.getHeight() / 2), cornerRadius);
				if (strokeBounds == null) {
					// Inset by half the stroke width on each side so the whole stroke stays inside
					// the canvas.
					strokeBounds = new RectF(borderWidth / 2, borderWidth / 2, canvas.getWidth() - borderWidth / 2, canvas.getHeight() - borderWidth / 2);
				}
				canvas.drawRoundRect(strokeBounds, cornerRadius, cornerRadius, strokePaint);
			} else if (cornerRadii != null) {
				if (strokePath == null) {
					strokePath = new Path();
					strokePath.addRoundRect(new RectF(borderWidth / 2, borderWidth / 2, canvas.getWidth() - borderWidth / 2, canvas.getHeight() - borderWidth / 2), cornerRadii, Path.Direction.CCW);
					strokePath.close();
				}
				canvas.drawPath(strokePath, strokePaint);
			} else {
				if (bounds == null) {
					bounds = new RectF(borderWidth / 2, borderWidth / 2,
							canvas.getWidth() - borderWidth / 2, canvas.getHeight() - borderWidth / 2);
				}
				canvas.drawRect(bounds,strokePaint);
			}
		}
	}
	
    public void setStrokeColor( int c )
    {
    	// onDraw copies the color into the paint every time, so no cached geometry needs clearing.
    	strokeColor = c;
    	postInvalidate();
    }
    
    public void setStrokeWidth(int w )
    {
    	borderWidth = w;
    	// Cached border shapes are inset by half the old width, so they are rebuilt at the next
    	// draw.
    	strokeBounds = null;
    	strokePath = null;
    	bounds = null;
    	postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every cached rectangle and path was sized from the old canvas.
        bounds = null;
        strokeBounds = null;
        clipPath = null;
        strokePath = null;
    }
}
