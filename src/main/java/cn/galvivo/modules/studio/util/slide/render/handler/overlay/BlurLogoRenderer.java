/*
 * Draws an ending frame. The given frame bitmap is blurred in place and drawn darkened by a factor
 * falling from startAlpha to endAlpha over frameCount frames, then a logo fades in over the first
 * half of those frames. The RenderScript context, paints, logo bitmap and logo matrix are made on
 * first use and kept, so logo placement follows the first canvas drawn.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;

public class BlurLogoRenderer {

    int frameCount = 15;
    float fadeRatio = 0.1f;
    float blurStrength = 10;
    float startAlpha = 1f;
    float endAlpha = 0.7f;

    RenderScript renderScript;

    Paint blurPaint;
    Bitmap logoBitmap;
    Paint logoPaint;
    Matrix logoMatrix;

    float logoBaseScale = 1.0f;
    /**
     * Measured against a 720 reference: the logo is 417/720 of canvas width, its left edge at
     * (720-417)/2/720 ≈ 0.21 and its top at (720-144)/2/720 = 0.4.
     */
    float logoScale = logoBaseScale * 417 / 720;
    float logoOffsetX = (1 * (720 - 417 * logoBaseScale) / 2) / 720;
    float logoOffsetY = (1 * (720 - 144 * logoBaseScale) / 2) / 720;



    public void drawFadeFrame(Canvas canvas, int frameIndex, Bitmap bitmap) {
        // Linear from 1 at frame 0 to 0.7 at frame frameCount.
        float alpha = (startAlpha) + (endAlpha - startAlpha) * frameIndex / frameCount;

        if (renderScript == null) {
            renderScript = RenderScript.create(MyApplication.getContext());
        }

        // The blurred result is copied back, so the caller's bitmap pixels change. The radius is
        // fixed at 3.
        Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        script.setRadius(3.0f);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
        script.destroy();
        input.destroy();
        output.destroy();

        if (blurPaint == null) {
            blurPaint = new Paint();
            blurPaint.setAntiAlias(true);
        }

        int a = (int) (alpha * 255.0f);
        // Using the same byte in R, G and B multiplies each channel by a/255 and keeps alpha; 0.7
        // gives a = 178, colour 0xFFB2B2B2.
        int color = 0xFF000000 | a | a << 8 | a << 16;
        LightingColorFilter filter = new LightingColorFilter(color, 0);
        blurPaint.setColorFilter(filter);

        canvas.drawBitmap(bitmap, 0, 0, blurPaint);

        if(logoBitmap == null) {
            logoBitmap = BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.colorv_logo_video_center);
        }

        if(logoMatrix == null) {
            logoMatrix = new Matrix();
            float scaler = logoScale * canvas.getWidth() / logoBitmap.getWidth();
            logoMatrix.postScale(scaler, scaler);
            // Both offsets are multiplied by canvas width, including the vertical one.
            logoMatrix.postTranslate(logoOffsetX * canvas.getWidth(), logoOffsetY * canvas.getWidth());
        }


        if(logoPaint == null) {
            logoPaint = new Paint();
            logoPaint.setAntiAlias(true);
        }

        // Integer division happens first: 15 gives 7, so the logo is opaque from frame 7.
        float halfFrameCount = frameCount / 2;
        float alphaRate = (frameIndex * 1.0f / halfFrameCount);
        alphaRate = alphaRate > 1.0f ? 1.0f : alphaRate;
        logoPaint.setAlpha((int)(alphaRate * 255));

        canvas.drawBitmap(logoBitmap, logoMatrix, logoPaint);
    }


    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }


}
