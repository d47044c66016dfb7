/*
 * Builds an Android ColorMatrixColorFilter from three float settings by chaining a contrast
 * matrix, a brightness matrix and a saturation matrix onto one ColorMatrix. createColorFilter
 * scales each setting into the range its helper expects. Each helper clamps its input, returns
 * without change at zero, and otherwise postConcats its own 5x4 matrix. As a result, when the
 * filter runs, contrast applies first, then brightness, then saturation. Positive contrast
 * strength is looked up in the shared 101-entry curveTable.
 */
package cn.galvivo.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilterHelper {
    /**
     * Indexed by the clamped contrast 0..100; index 50 holds 1.0, which applyContrast turns into a
     * multiplier of 254/127 = 2.
     */
    private static double[] curveTable = new double[]{0.0D, 0.01D, 0.02D, 0.04D, 0.05D, 0.06D, 0.07D, 0.08D, 0.1D, 0.11D, 0.12D, 0.14D, 0.15D, 0.16D, 0.17D, 0.18D, 0.2D, 0.21D, 0.22D, 0.24D, 0.25D, 0.27D, 0.28D, 0.3D, 0.32D, 0.34D, 0.36D, 0.38D, 0.4D, 0.42D, 0.44D, 0.46D, 0.48D, 0.5D, 0.53D, 0.56D, 0.59D, 0.62D, 0.65D, 0.68D, 0.71D, 0.74D, 0.77D, 0.8D, 0.83D, 0.86D, 0.89D, 0.92D, 0.95D, 0.98D, 1.0D, 1.06D, 1.12D, 1.18D, 1.24D, 1.3D, 1.36D, 1.42D, 1.48D, 1.54D, 1.6D, 1.66D, 1.72D, 1.78D, 1.84D, 1.9D, 1.96D, 2.0D, 2.12D, 2.25D, 2.37D, 2.5D, 2.62D, 2.75D, 2.87D, 3.0D, 3.2D, 3.4D, 3.6D, 3.8D, 4.0D, 4.3D, 4.7D, 4.9D, 5.0D, 5.5D, 6.0D, 6.5D, 6.8D, 7.0D, 7.3D, 7.5D, 7.8D, 8.0D, 8.4D, 8.7D, 9.0D, 9.4D, 9.6D, 9.8D, 10.0D};

    public ColorFilterHelper() {
    }

    /**
     * Inputs are fractions of full strength; e.g. (0.1, 0.5, -1) gives brightness offset 20,
     * contrast index 50 and saturation -100, which is fully gray.
     */
    public static ColorFilter createColorFilter(float brightness, float contrast, float saturation) {
        ColorMatrix colorMatrix = new ColorMatrix();
        // Adding 0.5 and casting to int truncates toward zero, so -0.5 becomes (int)-49.5 = -49,
        // not -50.
        applyContrast(colorMatrix, (int)(contrast * 100.0F + 0.5F));
        applyBrightness(colorMatrix, brightness * 200.0F);
        applySaturation(colorMatrix, saturation * 100.0F);
        return new ColorMatrixColorFilter(colorMatrix);
    }

    private static void applyBrightness(ColorMatrix colorMatrix, float brightness) {
        // The offset is added to R, G and B on the 0..255 scale, so ±200 nearly whitens or
        // blackens the image; alpha is untouched.
        brightness = clamp(brightness, 200.0F);
        if (brightness != 0.0F) {
            ColorMatrix newColorMatrix = new ColorMatrix(new float[]{1.0F, 0.0F, 0.0F, 0.0F, brightness, 0.0F, 1.0F, 0.0F, 0.0F, brightness, 0.0F, 0.0F, 1.0F, 0.0F, brightness, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F});
            colorMatrix.postConcat(newColorMatrix);
        }

    }

    private static void applyContrast(ColorMatrix colorMatrix, int contrast) {
        contrast = (int)clamp((float)contrast, 100.0F);
        if (contrast != 0) {
            float mult;
            // Negative contrast scales linearly: -50 gives mult 63.5, a channel scale of 0.5, and
            // -100 gives mult 0, a flat output of 63.5 on every channel.
            if (contrast < 0) {
                mult = 127 + contrast / 100.0F * 127;
            } else {
                float x = (float)((double)contrast % 1.0D);
                if (x == 0.0F) {
                    mult = (float)curveTable[contrast];
                } else {
                    mult = (float)curveTable[contrast << 0] * (1.0F - x) + (float)curveTable[(contrast << 0) + 1] * x;
                }

                // A table value v becomes mult = 127(v + 1), so small indices give a scale close
                // to 1 and index 100 (v = 10) gives a scale of 11.
                mult *= 127.0F;
                mult += 127.0F;
            }

            // Each channel maps to c*mult/127 + (127 - mult)/2; with mult 254 that is 2c - 63.5,
            // and for any mult the unchanged value is c = 63.5.
            ColorMatrix newColorMatrix = new ColorMatrix(new float[]{mult / 127.0F, 0.0F, 0.0F, 0.0F, (127.0F - mult) * 0.5F, 0.0F, mult / 127.0F, 0.0F, 0.0F, (127.0F - mult) * 0.5F, 0.0F, 0.0F, mult / 127.0F, 0.0F, (127.0F - mult) * 0.5F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F});
            colorMatrix.postConcat(newColorMatrix);
        }

    }

    private static void applySaturation(ColorMatrix colorMatrix, float saturation) {
        saturation = clamp(saturation, 100.0F);
        if (saturation != 0.0F) {
            float x;
            // Positive saturation moves x from 1 up to 4 (100 gives 4); negative saturation moves
            // it from 1 down to 0 (-100 gives 0).
            if (saturation > 0.0F) {
                x = 1.0F + saturation * 3.0F / 100.0F;
            } else {
                x = 1.0F + saturation / 100.0F;
            }

            float lenR = 0.3086F;
            float lenG = 0.6094F;
            float lenB = 0.082F;
            // Each output channel is x times its own input plus (1 - x) times the weighted
            // luminance 0.3086R + 0.6094G + 0.082B. With x = 0 all three rows are equal, giving
            // gray; with x > 1, channels are pushed away from that gray.
            float a = (1.0F - x) * lenR + x;
            float b = (1.0F - x) * lenR;
            float c = (1.0F - x) * lenR;
            float d = (1.0F - x) * lenG;
            float e = (1.0F - x) * lenG + x;
            float f = (1.0F - x) * lenG;
            float g = (1.0F - x) * lenB;
            float h = (1.0F - x) * lenB;
            float i = (1.0F - x) * lenB + x;
            ColorMatrix newColorMatrix = new ColorMatrix(new float[]{a, d, g, 0.0F, 0.0F, b, e, h, 0.0F, 0.0F, c, f, i, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F});
            colorMatrix.postConcat(newColorMatrix);
        }

    }

    /**
     * Symmetric clamp to the range [-max, max].
     */
    private static float clamp(float c, float max) {
        return Math.min(max, Math.max(-max, c));
    }
}
