/*
 * Draws its image as a circle by turning every image set through setImageBitmap, setImageDrawable,
 * setImageResource or setImageURI into a Bitmap and building a clamped BitmapShader and Paint from
 * it. onDraw replaces ImageView's normal drawing: it scales the shader to the view's smaller side
 * and fills a centred circle with it. Nothing is drawn while there is no bitmap or shader.
 */
package cn.galvivo.modules.im.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片
 */
public class CircleImageView extends ImageView {

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private Paint paint;
    private BitmapShader shader;
    private Bitmap bitmap;

    @Override
    protected void onDraw(Canvas canvas) {
        // 没有内容则不绘制
        if(bitmap == null || shader == null) {
            return;
        }
        // 有内容但是大小不对则返回
        if(bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
            return;
        }
        // The shader matrix is recomputed on every draw, so size changes are picked up without a
        // separate hook.
        updateShaderMatrix();
        paint.setShader(shader);
        // The circle's radius is half the smaller side. A 100x80 view gets a circle centred at
        // (50, 40) with radius 40.
        canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, Math.min(getWidth() / 2.0f, getHeight() / 2.0f), paint);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShader();
    }

    /**
     * The shader and paint are built together, so a non-null shader also means the paint exists
     * when onDraw uses it.
     */
    private void initShader() {
        if(bitmap == null) {
            return;
        }
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        initShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = drawableToBitmap(drawable);
        initShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // getDrawable() returns what super just loaded from resId, and that drawable is converted.
        bitmap = drawableToBitmap(getDrawable());
        initShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        Drawable drawable = null;
        if(uri != null) {
            drawable = getDrawable();
        }
        bitmap = drawable == null ? null : drawableToBitmap(drawable);
        initShader();
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if(drawable == null) {
            return null;
        }
        if(drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        try {
            Bitmap bitmap;
            if(drawable instanceof ColorDrawable){
                // A ColorDrawable has no intrinsic size, so a 2x2 bitmap is filled with its
                // colour, and the shader's clamping stretches that colour.
                bitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
            } else {
                // Non-positive intrinsic sizes make createBitmap throw. The catch then returns
                // null, so no circle is drawn.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void updateShaderMatrix() {
        if(bitmap == null) {
            return;
        }
        int size = Math.min(getWidth(), getHeight());
        if(size == 0) {
            return;
        }
        if(size != bitmap.getWidth() || size != bitmap.getHeight()) {
            Matrix matrix = new Matrix();
            // The scale is derived from the bitmap width. A 50px-wide bitmap in a view whose
            // smaller side is 100 gets scale 2 on both axes.
            float scale = size / (float) bitmap.getWidth();
            matrix.setScale(scale, scale);
            shader.setLocalMatrix(matrix);
        }
    }
}
