/*
 * Caches bitmaps by key in an in-memory LRU cache, with a PNG file under ICON_PATH as a backing
 * copy. Lookups check memory and otherwise decode the key's file from disk without putting the
 * result back into memory. Adding writes to both memory and disk; removal clears memory only, so
 * the files remain.
 */
package cn.galvivo.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import cn.galvivo.consts.AppConfig;

public enum LruCacheUtil {
    INSTANCE;
    
    private long maxMemoery = Runtime.getRuntime().maxMemory();
    /**
     * The budget is one tenth of the maximum heap, in bytes, matching the byte count returned by
     * sizeOf.
     */
    private int cacheSize = (int) (maxMemoery / 10);
    private LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(cacheSize) {

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return sizeOfBitmap(key, value);
        }

        protected int sizeOfBitmap(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static final String ICON_PATH = AppConfig.liveGiftDir + "icon/";

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        // The check also decodes the file if it exists on disk, so a key with an existing file is
        // neither cached again nor rewritten.
        if (getBitmapFromMemCache(key) == null) {
            lruCache.put(key, bitmap);
            ImageUtil.INS.saveBitmapToFile(bitmap, ICON_PATH + key, 100, Bitmap.CompressFormat.PNG);
        }

    }

    public Bitmap getBitmapFromMemCache(String key) {
        // A size of 0 on both axes decodes the file at source size, apart from the decoder's
        // pixel-count minimum sample size.
        return lruCache.get(key) != null ? lruCache.get(key) : ImageUtil.INS.decodeFile(ICON_PATH + key, 0, 0);
    }

    public void removeBitmapFromMemCache(String key) {
        lruCache.remove(key);
    }

    public void removeAllBitmapFromMemCache() {
        // Trimming to size 0 evicts every entry from memory; the PNG files are left on disk.
        lruCache.trimToSize(0);
    }

}
