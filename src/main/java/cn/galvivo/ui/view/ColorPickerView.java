/*
 * Horizontal colour strip that reports the colour under the finger while it drags. onDraw paints a
 * left-to-right gradient through seven colours. Touch handling tracks whether the press began
 * inside the view, and each move that stays inside maps x to a colour by interpolating between
 * neighbouring stops.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 颜色选择器
 */
public class ColorPickerView extends View {
    private Paint paint;
    /**
     * Seven stops treated as evenly spaced by colorAt, which matches the gradient built with null
     * positions; the first and last are equal.
     */
    private int[] colors;
    private Shader gradient;
    /**
     * Refreshed from the canvas on every draw; colorAt and isInside read them, so before the first
     * draw both are 0.
     */
    private int width, height;
    private boolean pressed;
    private OnColorChangedListener listener;

    public void setListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public ColorPickerView(Context context) {
        super(context);
        initColors();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    private void initColors(){
        colors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
                0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        width = canvas.getWidth();
        height = canvas.getHeight();

        // Built once from the first drawn size, horizontal from the left to the right edge, and
        // reused afterwards.
        if(gradient == null){
            gradient = new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.MIRROR);
        }

        paint.setShader(gradient);

        canvas.drawRect(0, 0, width, height, paint);
        super.onDraw(canvas);
    }

    /**
     * Always consumes the event. Colours are reported only on moves, so a tap without movement
     * reports nothing, and a press that starts outside never reports.
     */
    public boolean onTouchEvent(MotionEvent event){
        float x = event.getX();
        float y = event.getY();
        boolean inside = isInside(x, y);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = inside;
                break;
            case MotionEvent.ACTION_MOVE:
                if(pressed && inside && listener != null){
                    listener.onColorChanged(colorAt(colors, x));
                }
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                break;
        }
        return true;
    }

    /**
     * 按x比例，找出对应的颜色
     */
    private int colorAt(int[] colors, float x) {

        // Only x is used. E.g. width 600, x 150: ratio 0.25, v 1.5, index 1, f 0.5, the midpoint of
        // colors[1] and colors[2].
        float ratio = x / width;

        // Outside the 0..1 range the end stops are returned.
        if (ratio < 0) return colors[0];

        if (ratio > 1) return colors[colors.length - 1];

        float v = ratio * (colors.length - 1);
        int index = (int) v;
        float f = v - index;

        if (index < 0) index = 0;

        int lowerBound = colors.length - 2;

        // Keeps index + 1 inside the array.
        if (index >= lowerBound)
            index = lowerBound;

        int fromColor = colors[index];
        int toColor = colors[index + 1];

        // Each channel, alpha included, is interpolated separately.
        return Color.argb(
                interpolate(Color.alpha(fromColor), Color.alpha(toColor), f),
                interpolate(Color.red(fromColor), Color.red(toColor), f),
                interpolate(Color.green(fromColor), Color.green(toColor), f),
                interpolate(Color.blue(fromColor), Color.blue(toColor), f)
        );
    }

    /**
     * 从from到to之间，根据ratio，求得当前层次，类似120~180的ratio=0.5得150.
     */
    private int interpolate(int from, int to, float ratio) {
        // Rounds to the nearest step, e.g. from 255 to 0 with ratio 0.5 gives 255 + round(-127.5)
        // = 255 - 127 = 128.
        return from + Math.round(ratio * (to - from));
    }

    /**
     * xy是否在当前区间之内
     *
     * @param x 横坐标
     * @param y 纵坐标
     */
    private boolean isInside(float x, float y) {
        // The edges count as inside: x from 0 to width and y from 0 to height, both inclusive.
        return !(x < 0 || x > width) && !(y < 0 || y > height);
    }

    public interface OnColorChangedListener{
        void onColorChanged(int color);
    }
}
