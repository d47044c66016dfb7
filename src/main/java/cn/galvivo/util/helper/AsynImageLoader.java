package cn.galvivo.util.helper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.util.ImageUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shows local photos in lists: decoded at the requested size off the main thread, kept in a
 * memory cache that a screen creates while it is open and clears when it closes.
 */
public enum AsynImageLoader {
    INS;

    private static final int CACHE_BYTES = 8 * 1024 * 1024;

    private final Handler main = new Handler(Looper.getMainLooper());
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    private LruCache<String, Bitmap> memCache;

    public synchronized void createMemCache() {
        if (memCache == null) {
            memCache = new LruCache<String, Bitmap>(CACHE_BYTES) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }
    }

    /**
     * Drops the cache and the decodes not yet started.
     */
    public synchronized void clearAndCancelMemCache() {
        if (memCache != null) {
            memCache.evictAll();
            memCache = null;
        }
        executor.shutdownNow();
        executor = Executors.newFixedThreadPool(2);
    }

    public void displayImage(final String path, final ImageView imageView, final int width, final int height) {
        if (path == null || imageView == null) return;
        final String key = path + "_" + width + "_" + height;
        imageView.setTag(R.id.tag_imageloader_img_path, key);
        Bitmap cached = get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ImageUtil.INS.decodeFile(path, width, height);
                if (bitmap == null) return;
                put(key, bitmap);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(imageView.getTag(R.id.tag_imageloader_img_path))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private synchronized Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    private synchronized Bitmap get(String key) {
        return memCache == null ? null : memCache.get(key);
    }

    private synchronized void put(String key, Bitmap bitmap) {
        if (memCache != null) memCache.put(key, bitmap);
    }
}
