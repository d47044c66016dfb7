/*
 * Shows images in ImageViews from files under two root directories, and fetches files that are
 * missing or fail the md5 check through DownloadManager2. Each view holds its requested path in
 * the R.id.tag_imageloader_img_path tag, and every asynchronous result is applied only if that tag
 * still matches, so a view reused for another path ignores stale results. Decoded bitmaps are
 * cached in a byte-bounded LruCache and an ImageDiskCache under the key path_width_height. Views
 * waiting for a download sit in pendingViews, keyed by root path. LoadMonitor polls pendingTasks
 * every 100 ms and hands finished or failed downloads to deliverBitmap, which applies them on the
 * main thread.
 */
package cn.galvivo.util.helper;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.download.DownloadManager2;
import cn.galvivo.net.download.DownloadTask;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;
import cn.galvivo.util.ViewTintUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    /**
     * Default memory budget in megabytes. getMemoryCache always sizes a new cache from it, so 5
     * gives 5 * 1,048,576 = 5,242,880 bytes.
     */
    private static int cacheSizeMb = 5;
    /**
     * Created lazily by getDiskCache on the first cache access.
     */
    private static ImageDiskCache diskCache;
    /**
     * Runs the download-submission step of loadImageInternal, up to five at once.
     */
    private static ExecutorService loadExecutor = Executors.newFixedThreadPool(5);
    /**
     * A single thread, so all off-main-thread decodes from loadImageAsync and loadImageInternal
     * run one after another, in the order they were submitted.
     */
    private static ExecutorService decodeExecutor = Executors.newFixedThreadPool(1);
    private static LoadMonitor monitor = new LoadMonitor();

    static {
        // The monitor starts when the class is first initialized and loops with no exit.
        monitor.start();
    }

    /**
     * Created lazily by getMemoryCache. clearMemoryCache and setMemoryCacheSize replace it.
     */
    private static LruCache<String, Bitmap> memoryCache;

    /**
     * Maps a root file path to the views waiting for it. Weak references let a discarded view be
     * collected while it waits. The map and its lists are changed only inside synchronized
     * (pendingViews).
     */
    private static Map<String, List<WeakReference<ImageView>>> pendingViews = new ConcurrentHashMap<>();
    /**
     * Download tasks the monitor still watches. It is a plain HashSet, so both places that touch
     * it lock on it.
     */
    private static Set<DownloadTask> pendingTasks = new HashSet<>();

    /**
     * Non-animated form. When the root file is present and valid, it is decoded on the calling
     * thread and set at once, with no fade or tint.
     */
    public static void loadImage(ImageView iv, String relateFilePath, String md5, Integer defaultImg) {
        String userFilePath = AppConfig.getUserRootDir() + relateFilePath;
        String rootFilePath = AppConfig.rootDir + relateFilePath;
        loadImageInternal(iv, defaultImg, userFilePath, rootFilePath, md5, false, false, 0f, false);
    }

    /**
     * Animated form. Even a valid local file is decoded on the decode thread and fades in. With
     * reload true, a path that is already tagged is applied again.
     */
    public static void loadImage(ImageView iv, String relateFilePath, String md5, Integer defaultImg, boolean reload) {
        String userFilePath = AppConfig.getUserRootDir() + relateFilePath;
        String rootFilePath = AppConfig.rootDir + relateFilePath;
        loadImageInternal(iv, defaultImg, userFilePath, rootFilePath, md5, reload, true, 0f, false);
    }

    /**
     * Same as above, plus a uniform tint after a successful local decode when tintAlpha is above
     * 0. Results delivered after a download get no tint.
     */
    public static void loadImage(ImageView iv, String relateFilePath, String md5, Integer defaultImg, boolean reload, float tintAlpha) {
        String userFilePath = AppConfig.getUserRootDir() + relateFilePath;
        String rootFilePath = AppConfig.rootDir + relateFilePath;
        loadImageInternal(iv, defaultImg, userFilePath, rootFilePath, md5, reload, true, tintAlpha, false);
    }

    /**
     * Decodes on the calling thread at the view's current size and leaves the path tag unchanged.
     * A pending loadImageAsync for the same view can therefore still overwrite this result.
     */
    public static void loadLocalImage(ImageView iv, String localFilePath, Integer defaultImg) {
        if (iv == null) {
            return;
        }

        Bitmap bitmap = loadBitmap(localFilePath, iv.getWidth(), iv.getHeight());
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        } else if (defaultImg != null) {
            iv.setImageResource(defaultImg);
        }
    }


    public static void loadImageAsync(ImageView iv, String path, Integer defaultImg) {
        if (iv == null || path == null) {
            return;
        }
        if (defaultImg != null) {
            iv.setImageResource(defaultImg);
        }

        // Tagging before queueing means a later call with another path on the same view makes this
        // result fail the tag check and be dropped.
        iv.setTag(R.id.tag_imageloader_img_path, path);
        final ImageView view = iv;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Width and height are read on the background thread when the task runs. A view
                // not yet laid out reports 0, which gives keys such as path_0_0.
                final Bitmap bitmap = loadBitmap(path, view.getWidth(), view.getHeight());
                MyApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(view.getTag(R.id.tag_imageloader_img_path))) {
                            if (bitmap != null) {
                                view.setImageBitmap(bitmap);
                            } else if (defaultImg != null) {
                                view.setImageResource(defaultImg);
                            }
                        }
                    }
                });
            }
        };
        decodeExecutor.execute(runnable);
    }

    public static void showResource(ImageView iv, Integer resourceId) {
        if (iv == null || resourceId == null) {
            return;
        }

        // Tagging with the resource id as text makes any in-flight file result fail its tag check,
        // so this resource stays shown.
        iv.setTag(R.id.tag_imageloader_img_path, "" + resourceId);
        iv.setImageResource(resourceId);
    }

    public static void setImageTag(ImageView iv, String path) {
        if (iv == null) {
            return;
        }

        // Replaces the path tag directly. Setting null, for example, makes the next loadImage for
        // the old path load again instead of returning early.
        iv.setTag(R.id.tag_imageloader_img_path, path);
    }

    /**
     * Handles one request. It decides whether the root file can be used, then either decodes it
     * (on the calling thread or on decodeExecutor) or shows the default and queues a download that
     * LoadMonitor completes.
     */
    private static void loadImageInternal(final ImageView iv, final Integer defaultImg, final String userFilePath,
                                          final String rootFilePath, final String md5, boolean reload, boolean animated, final float tintAlpha, boolean forceLoad) {
        if (iv == null) {
            return;
        }
        // A blank relative path leaves the full path equal to a root directory. In that case the
        // tag is cleared and only the default image is shown.
        if (rootFilePath == null || userFilePath == null || rootFilePath.equals(AppConfig.rootDir)
                || userFilePath.equals(AppConfig.getUserRootDir())) {
            iv.setTag(R.id.tag_imageloader_img_path, null);
            if (defaultImg != null) {
                iv.setImageResource(defaultImg);
            }
            return;
        }

        // A repeat call for the path already tagged returns here unless reload or forceLoad is set.
        // This holds even if the synchronous decode below produced no bitmap.
        if (reload || forceLoad || !rootFilePath.equals(iv.getTag(R.id.tag_imageloader_img_path))) {
            iv.setTag(R.id.tag_imageloader_img_path, rootFilePath);
        } else { //如果上次刷新的是同一个，并且不是被清理了内存的情况
            return;
        }

        final ImageView view = iv;

        // The root file counts as usable when it exists with nonzero length and, if an md5 is
        // given, Md5Util.fileMd5 of the file equals it. The hash runs on the calling thread.
        boolean fixMd5 = false;
        File rootFile = new File(rootFilePath);
        if (rootFile.exists() && rootFile.length() > 0) {
            fixMd5 = true;
            if (md5 != null) {
                String rootMd5 = Md5Util.fileMd5(rootFilePath);
                fixMd5 = md5.equals(rootMd5);
            }
        }
        if (fixMd5) {
            // Only the non-animated overload takes this shortcut, and it never registers the view
            // in pendingViews.
            if (!animated) {
                Bitmap bitmap = loadBitmap(rootFilePath, iv.getWidth(), iv.getHeight());
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                }
                return;
            }
        }


        // The view is registered before any background work is queued, so deliverBitmap or the
        // monitor can find it. Calls for the same path share one list.
        synchronized (pendingViews) {
            List<WeakReference<ImageView>> list = pendingViews.get(rootFilePath);
            if (list == null) {
                list = new ArrayList<WeakReference<ImageView>>();
                pendingViews.put(rootFilePath, list);
            }
            list.add(new WeakReference<ImageView>(iv));
        }

        if (fixMd5) {
            // The Thread object is used only as a Runnable: the pool thread calls its run(), and
            // no new thread is started.
            Thread lt = new Thread() {
                public void run() {
                    Bitmap bitmap = loadBitmap(rootFilePath, iv.getWidth(), iv.getHeight());
                    deliverBitmap(rootFilePath, bitmap, animated, tintAlpha);
                }
            };
            decodeExecutor.execute(lt);
        } else {
            Thread lt = new Thread() {
                public void run() {
                    if (defaultImg != null) {
                        // The default image is decoded on the main thread and cached under the
                        // resource id as text plus the view size. It is applied only if the tag
                        // still holds this path.
                        MyApplication.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap = null;
                                bitmap = getCachedBitmap(String.valueOf(defaultImg), view.getWidth(), view.getHeight());
                                if (bitmap == null) {
                                    bitmap = ImageUtil.INS.decodeResource(MyApplication.getContext(),
                                        defaultImg, view.getWidth(), view.getHeight());
                                    if (bitmap != null) {
                                        putCachedBitmap(bitmap, String.valueOf(defaultImg), view.getWidth(), view.getHeight());
                                    }
                                }
                                if (rootFilePath.equals(view.getTag(R.id.tag_imageloader_img_path))) {
                                    view.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }

                    // Submission runs on a loadExecutor thread. The task returned by
                    // DownloadManager2, not the one built here, goes into pendingTasks for the
                    // monitor to poll.
                    DownloadTask task = new DownloadTask(userFilePath, rootFilePath);
                    DownloadTask httpTask = DownloadManager2.getInstance().submitTask(task, true);
                    synchronized (pendingTasks) {
                        pendingTasks.add(httpTask);
                    }
                }
            };
            loadExecutor.execute(lt);
        }

    }

    /**
     * An empty path posts nothing. Otherwise, on the main thread, the bitmap is applied to every
     * live view whose tag still matches; a null bitmap clears their tag instead, so the next load
     * of the path tries again. Then the whole list for the path is dropped, including views whose
     * tag has moved on.
     */
    private static void deliverBitmap(final String imgPath, final Bitmap bitmap, final boolean anim, final float tintAlpha) {
        if (TextUtils.isEmpty(imgPath)) {
            return;
        }
        MyApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingViews) {
                    List<WeakReference<ImageView>> list = pendingViews.get(imgPath);
                    if (list != null) {
                        for (WeakReference<ImageView> wv : list) {
                            ImageView v = wv == null ? null : wv.get();
                            if (v != null && imgPath.equals(v.getTag(R.id.tag_imageloader_img_path))) {
                                if (bitmap == null) {
                                    v.setTag(R.id.tag_imageloader_img_path, null);
                                    continue;
                                }
                                v.setImageBitmap(bitmap);

                                if (tintAlpha > 0) {
                                    ViewTintUtil.applyUniformTint(v, tintAlpha);
                                }

                                if (anim) {
                                    AlphaAnimation anim = new AlphaAnimation(0, 1);
                                    anim.setDuration(500);
                                    anim.setInterpolator(new DecelerateInterpolator());
                                    v.startAnimation(anim);
                                }
                            }
                        }
                        pendingViews.remove(imgPath);
                    }
                }
            }
        });
    }

    /**
     * Checks memory, then disk, under one key, and decodes with ImageUtil only on a miss. A
     * successful decode is written to both caches; a failed one to neither.
     */
    private static Bitmap loadBitmap(String path, int width, int height) {
        Bitmap bitmap = getCachedBitmap(path, width, height);
        if (bitmap == null) {
            bitmap = ImageUtil.INS.decodeFile(path, width, height);
            if (bitmap != null) {
                putCachedBitmap(bitmap, path, width, height);
            }
        }
        return bitmap;
    }

    private static Bitmap getCachedBitmap(String path, int width, int height) {
        // The key combines path and view size, so one file shown at 100x100 and at 200x200 is
        // cached twice, as /a.png_100_100 and /a.png_200_200.
        String key = path + "_" + width + "_" + height;
        Bitmap bitmap = getMemoryCache().get(key);
        if (bitmap == null) {
            bitmap = getDiskCache().get(key);
        }

        return bitmap;
    }

    private static void putCachedBitmap(Bitmap bitmap, String path, int width, int height) {
        String key = path + "_" + width + "_" + height;
        getMemoryCache().put(key, bitmap);

        getDiskCache().put(key, bitmap);
    }

    private static ImageDiskCache getDiskCache() {
        if (diskCache == null) {
            diskCache = new ImageDiskCache();
        }

        return diskCache;
    }

    /**
     * sizeOf returns getByteCount, so the limit counts bitmap bytes, not entries. A bitmap of
     * 4,000,000 bytes takes most of the 5,242,880-byte default.
     */
    private static LruCache<String, Bitmap> getMemoryCache() {
        if (memoryCache == null) {
            memoryCache = new LruCache<String, Bitmap>(1024 * 1024 * cacheSizeMb) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return byteSize(key, value);
                }

                protected int byteSize(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }
        return memoryCache;
    }

    /**
     * Evicts and drops the cache. The next access builds a new one from cacheSizeMb, not from any
     * size passed to setMemoryCacheSize.
     */
    public static void clearMemoryCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
        memoryCache = null;
    }

    /**
     * size is in megabytes; zero or negative falls back to 5. The byte limit is computed as an
     * int, so it holds only for sizes below 2048. Existing entries are evicted rather than carried
     * over.
     */
    public static void setMemoryCacheSize(int size) {
        if (size <= 0) {
            size = cacheSizeMb;
        }

        if (memoryCache != null) {
            memoryCache.evictAll();
            memoryCache = null;
        }
        memoryCache = new LruCache<String, Bitmap>(1024 * 1024 * size) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return byteSize(key, value);
            }

            protected int byteSize(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }


    /**
     * Polls every 100 ms. Any state other than 3, -1 or -2 leaves the task queued for the next
     * pass.
     */
    private static class LoadMonitor extends Thread {

        public void run() {
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Holds pendingTasks for the whole pass and takes pendingViews inside it.
                // loadImageInternal takes the two locks separately, never one inside the other.
                synchronized (pendingTasks) {
                    List<DownloadTask> completeList = new ArrayList<DownloadTask>();
                    Iterator<DownloadTask> iter = pendingTasks.iterator();
                    while (iter.hasNext()) {
                        DownloadTask t = iter.next();
                        int status = t.getState();
                        // 3: download finished; -1 / -2: download failed
                        if (status == 3) {
                            synchronized (pendingViews) {
                                List<WeakReference<ImageView>> list = pendingViews.get(t.getPath());
                                if (list != null) {
                                    for (WeakReference<ImageView> wv : list) {
                                        ImageView v = wv == null ? null : wv.get();
                                        if (v != null) {
                                            // Decodes once for each live waiting view, at that
                                            // view's size, on this monitor thread while both locks
                                            // are held. The first delivery to run applies its
                                            // bitmap to every matching view and removes the list,
                                            // so later deliveries find no list.
                                            Bitmap bitmap = loadBitmap(t.getPath(), v.getWidth(), v.getHeight());
                                            deliverBitmap(t.getPath(), bitmap, false, 0f);
                                        }
                                    }
                                }
                            }
                            completeList.add(t);
                        } else if (status == -1
                                || status == -2) {
                            // deliverBitmap clears the waiting views' tag and drops them, so the
                            // next load of the path downloads again.
                            deliverBitmap(t.getPath(), null, false, 0f);
                            completeList.add(t);
                        }
                    }
                    // Finished tasks are removed after the loop rather than through the iterator.
                    pendingTasks.removeAll(completeList);
                }
            }
        }
    }


}
