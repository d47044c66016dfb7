/*
 * Gives a view a state-dependent look by deriving disabled, pressed, selected and default variants
 * from its current colors and drawables. applyTint dispatches on view type and recurses into
 * ViewGroup children; each per-state Object argument is read by resolveTintColor for colors or
 * resolveBitmapDrawable for bitmaps, where a Float below 1 scales alpha, any other Number
 * subtracts from each RGB channel, and a color string or replacement bitmap is used directly.
 * Results go into a ColorStateList or StateListDrawable whose state order decides which variant
 * wins.
 */
package cn.galvivo.util;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.application.MyApplication;

public class ViewTintUtil {

    /**
     * Empty state set, used to read the color a list shows when no state is active.
     */
    private static final int[] emptyStateSet = new int[0];

    /**
     * On an opaque base, disabled and selected get alpha 153 and pressed gets 76, from
     * (int)(fraction * 255).
     */
    public static void applyDefaultTint(View view) {
        applyTint3(view, 0.6f, 0.3f, 0.6f);
    }

    public static void applyUniformTint(View view, float fraction) {
        applyTint3(view, fraction, fraction, fraction);
    }

    /**
     * The default state gets Float 1f, which is not below 1, so it takes the Number branch and
     * subtracts 1 from each RGB channel of the default color or bitmap.
     */
    public static void applyTint3(View view, Object disabled, Object pressed, Object selected) {
        applyTint(view, disabled, pressed, selected, Float.valueOf(1f));
    }

    public static void applyTint(View view, Object disabled, Object pressed, Object selected, Object normal) {
        if (view instanceof TextView) {
            tintTextView((TextView) view, disabled, pressed, selected, normal);
        } else if (view instanceof ImageView) {
            tintImageView((ImageView) view, disabled, pressed, selected, normal);
        } else if (view instanceof ViewGroup) {
            // Children go through applyTint3, so they receive 1f for the default state whatever
            // normal was passed here, and nested groups recurse to any depth.
            tintChildren((ViewGroup) view, disabled, pressed, selected);
        }
    }

    private static void tintChildren(ViewGroup parent, Object disabled, Object pressed, Object selected) {
        if (parent == null || parent.getChildCount() == 0) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            applyTint3(child, disabled, pressed, selected);
        }
    }

    private static void tintTextView(TextView textView, Object disabled, Object pressed, Object selected, Object normal) {
        if (textView == null) {
            return;
        }
        ColorStateList textColor = textView.getTextColors();
        // Only a single-color list is replaced, so existing state colors survive and a second call
        // leaves the text color alone; black is the fallback if the list has no default entry.
        if (textColor != null && !textColor.isStateful()) {
            int base = textColor.getColorForState(emptyStateSet, Color.BLACK);
            ColorStateList newTextColor = buildStateColorList(base, disabled, pressed, selected, normal);
            textView.setTextColor(newTextColor);
        }
        Drawable[] drawables = textView.getCompoundDrawables();
        if (drawables != null) {
            for (int i = 0; i < drawables.length; i++) {
                Drawable drawable = drawables[i];
                // Only bitmap and color drawables are rebuilt; others, including a
                // StateListDrawable from an earlier call, stay as they are, and null slots stay
                // null.
                if (drawable instanceof BitmapDrawable || drawable instanceof ColorDrawable) {
                    drawables[i] = buildStateDrawable(drawable, disabled, pressed, selected, normal);
                }
            }
            // setCompoundDrawables uses each drawable's own bounds, which buildStateDrawable
            // copies from the original, so icon sizes are kept.
            textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
        Drawable bg = textView.getBackground();
        if (bg != null) {
            // Any background is wrapped, but one that is neither bitmap nor color ends up as the
            // same drawable in all four states, and each further call wraps it again.
            bg = buildStateDrawable(textView.getBackground(), disabled, pressed, selected, normal);
            textView.setBackground(bg);
        }
    }

    private static void tintImageView(ImageView imageView, Object disabled, Object pressed, Object selected, Object normal) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        // Other drawable types, and null, leave the image untouched.
        if (drawable instanceof BitmapDrawable || drawable instanceof ColorDrawable) {
            Drawable newdrawable = buildStateDrawable(drawable, disabled, pressed, selected, normal);
            imageView.setImageDrawable(newdrawable);
        }
    }

    private static ColorStateList buildStateColorList(int color, Object disabled, Object pressed, Object selected, Object normal) {
        // ColorStateList picks the first spec that matches, so the empty spec must come last as
        // the default, and a view both disabled and pressed shows the disabled color.
        int[][] states = new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed},
                {android.R.attr.state_selected}, new int[]{}};
        int[] colors = new int[]{resolveTintColor(color, disabled), resolveTintColor(color, pressed),
                resolveTintColor(color, selected), resolveTintColor(color, normal)};
        return new ColorStateList(states, colors);
    }

    private static int resolveTintColor(int color, Object overlay) {
        // Float is tested before Number so fractions below 1 scale alpha, e.g. 0.3 on alpha 255
        // gives 76; Float 1.5 or Integer 40 darken by the truncated int, and an unparseable string
        // keeps the base color.
        if (overlay instanceof Float && (Float) overlay < 1f) {
            return scaleColorAlpha(color, (Float) overlay);
        }
        if (overlay instanceof Number) {
            return darkenColor(color, ((Number) overlay).intValue());
        }
        if (overlay instanceof String) {
            try {
                return Color.parseColor((String) overlay);
            } catch (Exception e) {
                return color;
            }
        }
        return color;
    }

    private static int scaleColorAlpha(int color, float ratio) {
        int alpha = (int) (ratio * Color.alpha(color));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int darkenColor(int color, int value) {
        // Each RGB channel stops at 0, e.g. red 20 darkened by 40 becomes 0; alpha passes through.
        return Color.argb(Math.max(0, Color.alpha(color)), Math.max(0, Color.red(color) - value),
                Math.max(0, Color.green(color) - value), Math.max(0, Color.blue(color) - value));
    }

    private static StateListDrawable buildStateDrawable(Drawable drawable, Object disabled, Object pressed, Object selected, Object normal) {
        StateListDrawable sd = new StateListDrawable();
        sd.setBounds(drawable.getBounds());
        Drawable disabled1, pressed1, selected1, normal1;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable sBitmapDrawable = (BitmapDrawable) drawable;
            pressed1 = resolveBitmapDrawable(sBitmapDrawable, pressed);
            disabled1 = resolveBitmapDrawable(sBitmapDrawable, disabled);
            selected1 = resolveBitmapDrawable(sBitmapDrawable, selected);
            normal1 = resolveBitmapDrawable(sBitmapDrawable, normal);
        } else if (drawable instanceof ColorDrawable) {
            ColorDrawable sColorDrawable = (ColorDrawable) drawable;
            pressed1 = new ColorDrawable(resolveTintColor(sColorDrawable.getColor(), pressed));
            disabled1 = new ColorDrawable(resolveTintColor(sColorDrawable.getColor(), disabled));
            selected1 = new ColorDrawable(resolveTintColor(sColorDrawable.getColor(), selected));
            normal1 = (new ColorDrawable(resolveTintColor(sColorDrawable.getColor(), normal)));
        } else {
            pressed1 = drawable;
            disabled1 = drawable;
            selected1 = drawable;
            normal1 = drawable;
        }
        // Same priority order as buildStateColorList, with the empty set last as the fallback.
        sd.addState(new int[]{-android.R.attr.state_enabled}, disabled1);
        sd.addState(new int[]{android.R.attr.state_pressed}, pressed1);
        sd.addState(new int[]{android.R.attr.state_selected}, selected1);
        sd.addState(new int[]{}, normal1);
        return sd;
    }

    /**
     * Unlike resolveTintColor, a String overlay is not handled and returns base; a Bitmap is
     * wrapped and given base's bounds.
     */
    private static BitmapDrawable resolveBitmapDrawable(BitmapDrawable base, Object overlay) {
        if (overlay instanceof Float && (Float) overlay < 1f) {
            return alphaBitmapDrawable(base, (Float) overlay);
        }
        if (overlay instanceof Number) {
            return darkenBitmapDrawable(base, ((Number) overlay).intValue());
        }
        if (overlay instanceof BitmapDrawable) {
            return (BitmapDrawable) overlay;
        }
        if (overlay instanceof Bitmap) {
            BitmapDrawable drawable = new BitmapDrawable(MyApplication.getContext().getResources(), (Bitmap) overlay);
            drawable.setBounds(base.getBounds());
            return drawable;
        }
        return base;
    }

    private static BitmapDrawable alphaBitmapDrawable(BitmapDrawable base, float ratio) {
        if (base == null || base.getBitmap() == null) {
            return null;
        }
        Bitmap bitmap = base.getBitmap();
        Bitmap alphaBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(alphaBitmap);
        // The draw filter turns on anti-aliasing and bitmap filtering for every draw on this
        // canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();
        // Paint alpha 255 * ratio fades the whole copy on top of the source's own per-pixel alpha,
        // e.g. 0.6 gives 153.
        paint.setAlpha((int) (255 * ratio));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        BitmapDrawable drawable = new BitmapDrawable(MyApplication.getContext().getResources(), alphaBitmap);
        drawable.setBounds(base.getBounds());
        return drawable;
    }

    private static BitmapDrawable darkenBitmapDrawable(BitmapDrawable base, int value) {
        if (base == null || base.getBitmap() == null) {
            return null;
        }
        Bitmap bitmap = base.getBitmap();
        Bitmap darkBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(darkBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint();
        // A 4x5 color matrix that keeps each channel and adds -value to red, green and blue while
        // leaving alpha; results clamp to 0..255, so value 30 turns red 20 into 0.
        float[] matrix = new float[] { 1, 0, 0, 0, -value, 0, 1, 0, 0,-value, 0, 0, 1, 0, -value, 0, 0, 0, 1, 0 };
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        BitmapDrawable drawable = new BitmapDrawable(MyApplication.getContext().getResources(), darkBitmap);
        drawable.setBounds(base.getBounds());
        return drawable;
    }
}
