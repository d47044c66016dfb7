/*
 * Draws a logo near the bottom-right of the canvas, sized and placed by fractions of canvas width;
 * the bitmap and matrix are built on the first draw and reused.
 */
package cn.galvivo.modules.studio.util.slide.render.handler.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;

public class LogoWatermark {

    private Bitmap logoBitmap;
    private Matrix logoMatrix;

    /**
     * The logo is 82/360 of canvas width. Both offsets use width, so on a 720 square the logo
     * starts at (540, 642).
     */
    float logoScale = 82/360f;
    float logoOffsetX = 270/360f;
    float logoOffsetY = 321/360f;

    private Paint paint;

    public LogoWatermark() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }


    public void drawLogo(Canvas canvas) {
        if(logoBitmap == null) {
            logoBitmap = BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.colorv_logo_video);
        }

        if(logoMatrix == null) {
            logoMatrix = new Matrix();
            float scaler = logoScale * canvas.getWidth() / logoBitmap.getWidth();
            logoMatrix.postScale(scaler, scaler);
            logoMatrix.postTranslate(logoOffsetX * canvas.getWidth(), logoOffsetY * canvas.getWidth());
        }

        canvas.drawBitmap(logoBitmap, logoMatrix, paint);
    }

}
