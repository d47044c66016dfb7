/*
 * TextureView that listens to its own surface texture and keeps an AndroidGLDrawable bound to it.
 * The drawable is created when the texture becomes available, resized with it and destroyed with
 * it. getDrawable returns null before the first texture and after destruction, so callers must
 * wait until the texture is available.
 */
package cn.galvivo.renderer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import cn.galvivo.renderer.android.AndroidGLDrawable;

public class GLView extends TextureView implements TextureView.SurfaceTextureListener {

    private AndroidGLDrawable mDrawable;

    public GLView(Context context) {
        this(context, null);
    }

    public GLView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GLView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Registers itself so the drawable follows the texture's lifecycle.
        super.setSurfaceTextureListener(this);
    }

    public AndroidGLDrawable getDrawable() {
        return mDrawable;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mDrawable = new AndroidGLDrawable().init(new Surface(surfaceTexture), width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mDrawable != null) {
            mDrawable.updateSize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mDrawable != null) {
            mDrawable.__destroy__();
            mDrawable = null;
        }

        // Returning true lets the TextureView release the SurfaceTexture; the drawable has already
        // been destroyed above.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

}
