/*
 * Keeps the current image and one preloaded next image, so that switching to the preloaded path
 * reuses its decoded bitmap instead of decoding the file again.
 */
package cn.galvivo.modules.studio.util.slide.render.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.galvivo.util.ImageUtil;

public class BitmapCache {
    private String currentPath;     // 当前缓存的图片的路径
    private String pendingPath;     // 新的等待加载的图片的路径

    private Bitmap pendingBitmap;   // 下一张图片的句柄
    private Bitmap currentBitmap;   // 当前图片的句柄

    public BitmapCache() {
    }

    public Bitmap loadBitmap(String path) {
        if(TextUtils.isEmpty(path)) {
            return null;
        }

        Bitmap bitmap;
        // The lookup checks the current bitmap, then the pending one, then decodes from disk.
        // Whatever is returned, including null from a failed decode, becomes the current bitmap.
        if(ImageUtil.isBitmapValid(currentBitmap) && path.equals(currentPath)) {
            // 当前缓存的
            bitmap = currentBitmap;
        } else if(ImageUtil.isBitmapValid(pendingBitmap) && path.equals(pendingPath)) {
            // 等待切换的
            bitmap = pendingBitmap;
        } else {
            // 缓存还未加载
            bitmap = ImageUtil.INS.decodeFileAndRotate(path, -1, -1);
        }
        currentBitmap = bitmap;
        currentPath = path;

        return bitmap;
    }

    public void preloadBitmap(String path) {
        if(TextUtils.isEmpty(path)) {
            return;
        }

        // Preloading the same path twice only decodes once while the bitmap is still valid.
        if(path.equals(pendingPath) && ImageUtil.isBitmapValid(pendingBitmap)) {
            return;
        }

        // After preload("b") followed by loadBitmap("b"), the pending and current bitmaps are the
        // same object, so this check keeps the bitmap now on screen from being recycled.
        if(pendingBitmap != null && pendingBitmap != currentBitmap && !pendingBitmap.isRecycled()) {
            pendingBitmap.recycle();
            pendingBitmap = null;
        }

        // This decodes with BitmapFactory, unlike the ImageUtil decode used in loadBitmap.
        pendingBitmap = BitmapFactory.decodeFile(path);
        pendingPath = path;
    }
}
