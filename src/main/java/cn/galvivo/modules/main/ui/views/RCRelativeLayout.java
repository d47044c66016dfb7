/*
 * Clips a RelativeLayout's children to a rounded rectangle or a centred circle inside the padding,
 * and optionally strokes a border along that shape. onSizeChanged rebuilds the clip path, the
 * border path and the touch region from the current size and padding. dispatchDraw draws the
 * children into an offscreen layer, adds the border, and masks the layer with the clip path.
 * dispatchTouchEvent passes on only the touches that land inside the shape.
 */
package cn.galvivo.modules.main.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import cn.galvivo.R;

public class RCRelativeLayout extends RelativeLayout {

    /**
     * Uses the Path.addRoundRect layout of x/y radius pairs for top-left, top-right, bottom-right
     * and bottom-left. Each corner gets equal x and y radii.
     */
    private float cornerRadii[] = new float[8];
    private boolean circle = false;
    private Path borderPath;
    private Region hitRegion;
    // 边框颜色
    private int borderColor;
    // 边框宽度
    private int borderWidth;
    // 裁减路径
    private Path clipPath;
    private Paint paint;

    public RCRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RCRelativeLayout);

        circle = typedArray.getBoolean(R.styleable.RCRelativeLayout_circle, false);

        borderColor = typedArray.getColor(R.styleable.RCRelativeLayout_rcBorderColor, Color.WHITE);
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.RCRelativeLayout_rcBorderWidth, 0);

        // Each corner falls back to radius, which itself defaults to 0, so with no attributes the
        // corners are square.
        int defaultRadius = typedArray.getDimensionPixelSize(R.styleable.RCRelativeLayout_radius, 0);
        int topLeftRadius = typedArray.getDimensionPixelSize(R.styleable.RCRelativeLayout_topLeftRadius, defaultRadius);
        int topRightRadius = typedArray.getDimensionPixelSize(R.styleable.RCRelativeLayout_topRightRadius, defaultRadius);
        int bottomLeftRadius = typedArray.getDimensionPixelSize(R.styleable.RCRelativeLayout_bottomLeftRadius, defaultRadius);
        int bottomRightRadius = typedArray.getDimensionPixelSize(R.styleable.RCRelativeLayout_bottomRightRadius, defaultRadius);

        typedArray.recycle();

        this.cornerRadii[0] = this.cornerRadii[1] = topLeftRadius;
        this.cornerRadii[2] = this.cornerRadii[3] = topRightRadius;
        this.cornerRadii[4] = this.cornerRadii[5] = bottomRightRadius;
        this.cornerRadii[6] = this.cornerRadii[7] = bottomLeftRadius;

        clipPath = new Path();
        borderPath = new Path();
        hitRegion = new Region();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    public RCRelativeLayout(Context context) {
        this(context, null);
    }

    public RCRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        RectF rectF = new RectF();
        rectF.left = getPaddingLeft();
        rectF.top = getPaddingTop();
        rectF.right = w - getPaddingRight();
        rectF.bottom = h - getPaddingBottom();

        clipPath.reset();
        borderPath.reset();
        if (circle) {
            // The radius is half the shorter padded side, so a 200×120 content area gives 60. The
            // centre comes from the full width and height, so it matches the padded rect only when
            // the padding is symmetric.
            float radius = rectF.width() >= rectF.height() ? rectF.height()/2 : rectF.width()/2;
            PointF center = new PointF(w/2, h/2);
            // Under inverse even-odd, the rect plus the circle fill the inside of the circle and
            // everything outside the padded rect. The masking therefore keeps the circle and the
            // padding area, and clears only the corners between them.
            clipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            clipPath.addRect(rectF, Path.Direction.CW);
            clipPath.addCircle(center.x, center.y, radius, Path.Direction.CW);

            borderPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
        }
        else {
            // Here the filled area is just the rounded rect, so anything drawn in the padding is
            // cleared by the mask.
            clipPath.setFillType(Path.FillType.EVEN_ODD);
            clipPath.addRoundRect(rectF, cornerRadii, Path.Direction.CW);

            borderPath.addRoundRect(rectF, cornerRadii, Path.Direction.CW);
        }

        // The touch region is the border shape clipped to the padded bounds, and it is rebuilt on
        // every size change.
        Region clipRegion = new Region((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
        hitRegion.setPath(borderPath, clipRegion);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The offscreen layer limits the DST_IN pass to this view's own pixels. Without it the
        // mask would also erase whatever was drawn behind the view.
        canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);

        if (borderWidth > 0) {
            paint.setXfermode(null);
            // The stroke is centred on the path, and its outer half is removed by the mask, so
            // doubling the width leaves exactly borderWidth visible inside the shape.
            paint.setStrokeWidth(borderWidth * 2);
            paint.setColor(borderColor);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawPath(borderPath, paint);
        }

        // DST_IN keeps layer pixels only where the opaque fill covers them. The xfermode, stroke
        // width and style are reset here because the border pass changed them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(clipPath, paint);

        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the shape reaches no child and is reported as unhandled.
        if (hitRegion.contains((int)ev.getX(), (int)ev.getY())) {
            return super.dispatchTouchEvent(ev);
        }
        return false;
    }
}
