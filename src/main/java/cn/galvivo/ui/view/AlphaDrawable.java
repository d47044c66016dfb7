package cn.galvivo.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a wrapped icon at a fraction of its opacity, optionally through a colour filter. Size and
 * bounds are the icon's.
 */
public class AlphaDrawable extends Drawable {
    private final Drawable icon;
    private float alphaRatio = 1f;

    public AlphaDrawable(Drawable icon) {
        this.icon = icon.mutate();
        setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
    }

    /**
     * Opacity from 0 (clear) to 1 (as the icon is).
     */
    public void setAlpha(float alphaRatio) {
        this.alphaRatio = Math.max(0f, Math.min(1f, alphaRatio));
        icon.setAlpha(Math.round(255 * this.alphaRatio));
        invalidateSelf();
    }

    public void setIconColorFilter(ColorFilter colorFilter) {
        icon.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        icon.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        icon.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        setAlpha(alpha / 255f);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        setIconColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }
}
