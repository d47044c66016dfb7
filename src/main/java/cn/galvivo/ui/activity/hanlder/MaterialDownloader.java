/*
 * Downloads the resources a material needs on a fixed thread pool, and caches the configuration
 * built from it. download() marks the material as in flight in progressMap and refuses duplicates.
 * A worker then builds a Conf through SlideConfFactory and checks it again and again: missing
 * files are fetched in a DownloadManager2 batch, polled until done, and the check is run again.
 * Progress, success and failure reach the single listener on the worker thread. Success also saves
 * the material and puts the Conf into an LRU cache keyed by code and type, which loadConf reads
 * and fills as well.
 */
package cn.galvivo.ui.activity.hanlder;

import android.util.LruCache;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.server.bean.film.Pfconf;
import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.server.handler.film.DownloadManager2;
import cn.galvivo.server.handler.film.ResourceCheckResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MaterialDownloader {
    public interface DownloadListener2 {
        void onProgress(Material material, int progress);
        void onConfReady(Material material, Conf conf);
        void onError(Material material, String msg);
    }

    private ExecutorService executor;
    private DownloadListener2 listener;
    /**
     * A key here means a task for that material is in flight; the value is the last percentage
     * sent to the listener, which getProgress returns.
     */
    private Map<Material, Integer> progressMap;
    private Map<Material, Boolean> resultMap;

    /**
     * Smoothed progress per material code, shared by all workers, hence the concurrent map.
     */
    private final Map<String, Float> fadeProgress = new ConcurrentHashMap<String, Float>();
    private LruCache<String, Conf> confCache;
    /**
     * Capacity used when initCache gets a size of zero or less; it counts sizeOf weights, so 100
     * holds ten Pfconf entries or a hundred other confs.
     */
    private int maxCacheSize = 100;
    
    public MaterialDownloader() {
        this(3);
    }
    
    public MaterialDownloader(int maxConcurrent) {
        // A concurrency of zero or less falls back to three threads.
        maxConcurrent = maxConcurrent <= 0 ? 3 : maxConcurrent;
        executor = Executors.newFixedThreadPool(maxConcurrent);
        progressMap = new ConcurrentHashMap<Material, Integer>();
        resultMap = new ConcurrentHashMap<Material, Boolean>();
    }

    public void download(final Material material) {
        // A second call for a material whose task is still in flight returns false here, so
        // nothing is queued twice.
        boolean beginResult = beginTask(material);
        if (beginResult) {
            //start download task
            if (executor.isShutdown()) {
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    doDownload(material);
                }
            });
        }
    }

    public boolean isDownloading(Material material) {
        return progressMap.containsKey(material);
    }

    public int getProgress(Material material) {
        Integer progress = progressMap.get(material);
        return progress == null ? 0 : progress;
    }

    /**
     * shutdownNow interrupts running workers; waitForResource treats the interrupt as a failure,
     * so each of those materials gets onError. The pool cannot be restarted, so later download
     * calls queue nothing.
     */
    public void cancelAll() {
        executor.shutdownNow();
        progressMap.clear();
    }

    private boolean beginTask(Material material) {
        // Seeds progress at 0 so isDownloading turns true before the worker starts.
        if (!progressMap.containsKey(material)) {
            progressMap.put(material, 0);
            return true;
        }
        return false;
    }

    private boolean endTask(Material material) {
        progressMap.remove(material);
        return true;
    }

    /**
     * The runnable discards this return value; the outcome reaches callers only through the
     * listener callbacks.
     */
    private boolean doDownload(Material material) {
        boolean result = false;
        Conf conf = SlideConfFactory.toConf(material);
        if (processConf(conf, material)) {
            return true;
        }
        return result;
    }

    /**
     * Codes 3 and 4 download the files the check lists, wait for them, then run the check again on
     * the same conf, recursing until code 1, code -1 or a failed wait. For example, code 3, then
     * the batch finishes, then the rerun gives 1, and onDownloadSuccess fires. Any other code
     * returns false without a callback.
     */
    private boolean processConf(Conf conf, Material material) {
        //根据conf解析资源
        ResourceCheckResult checkResult = new ResourceCheckResult();
        SlideConfFactory.applyConfHandler(conf, checkResult);
        if (checkResult.getCode() == -1) {
            onDownloadFail(material, MyApplication.getResString(R.string.download_result_fail));
            return false;
        } else if (checkResult.getCode() == 3) {
            String taskId = DownloadManager2.getInstance().startBatch(checkResult.getFiles());
            boolean check = waitForResource(material, taskId);
            if (check) {
                return processConf(conf, material);
            } else {
                onDownloadFail(material, MyApplication.getResString(R.string.download_result_failing_conf));
                return false;
            }
        } else if (checkResult.getCode() == 4) {
            String taskId = DownloadManager2.getInstance().startBatch(checkResult.getFiles());
            boolean check = waitForResource(material, taskId);
            if (check) {
                return processConf(conf, material);
            } else {
                onDownloadFail(material, MyApplication.getResString(R.string.download_result_fail_res));
                return false;
            }
        } else if (checkResult.getCode() == 1) {
            onDownloadSuccess(material, conf);
            return true;
        }
        return false;
    }

    private Map<String, Float> getFadeProgressMap() {
        return fadeProgress;
    }

    //伪渐进
    private int fadeProgress(String fileKey, int progress) {
        if (!getFadeProgressMap().containsKey(fileKey)) {
            getFadeProgressMap().put(fileKey, 0f);
        }
        float fadeProgress = getFadeProgressMap().get(fileKey);
        fadeProgress += 0.5f;

        if (fadeProgress > progress + 10) {
            fadeProgress = progress + 10;
        }
        if (fadeProgress > 100f) {
            fadeProgress = 100f;
        }

        System.out.println("----------------------------progress:"+progress+",fadeProgress:"+fadeProgress);
        if (progress < fadeProgress) {
            progress = (int) fadeProgress;
            getFadeProgressMap().put(fileKey, fadeProgress);
        }
        return progress;
    }
    
    /**
     * Polls every 100 ms. Failure is checked before completion, and a null progress is also
     * treated as failure. An interrupt ends polling and is reported as failure.
     */
    private boolean waitForResource(Material material, String key) {
        while (true) {
            if (DownloadManager2.getInstance().isFailed(key)) {
                return false;
            }
            if (DownloadManager2.getInstance().isAllFinished(key)) {
                return true;
            }
            Double progress = DownloadManager2.getInstance().getProgress(key);
            if (progress == null) {
                return false;
            }
            // The batch progress is scaled by 100 and truncated, so 0.375 becomes 37.
            int p = (int) (progress * 100);
            // Fade state is keyed by material code, so materials sharing a code share one smoothed
            // value.
            notifyProgress(material, fadeProgress(material.getMaterialCode(), p));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private void notifyProgress(Material material, int progress) {
        // Called on the worker thread, so the listener's onProgress runs off the main thread.
        progressMap.put(material, progress);
        if (listener != null) {
            listener.onProgress(material, progress);
        }
    }

    private void onDownloadSuccess(Material material, Conf conf) {
        // The in-flight mark is removed first, so isDownloading is already false when onConfReady
        // runs.
        endTask(material);
        saveAsType7(material);
        resultMap.put(material, true);
        if (conf != null) {
            if (confCache == null) {
                ensureCache();
            }
            // Built after saveAsType7 has restored the original type, so code "m1" with type 5
            // gives the key "m1_5", the same key loadConf looks up.
            String key = material.getMaterialCode() + "_" + material.getMaterialType();
            confCache.put(key, conf);
        }
        if (listener != null) {
            listener.onConfReady(material, conf);
        }
    }

    private void onDownloadFail(Material material, String msg) {
        endTask(material);
        resultMap.put(material, false);
        if (listener != null) {
            listener.onError(material, msg);
        }
    }

    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    /**
     * Every material is marked downloaded. Only types 5 and 7 are also written with type 7 and a
     * cleared id; afterwards both fields are restored, so the caller's object keeps its original
     * id and type.
     */
    private boolean saveAsType7(Material material) {
        if (material == null) {
            return false;
        }

        markDownloaded(material, true);

        int type = -1;
        Integer originType = material.getMaterialType();
        Integer originId = material.getId();
        if (originType != null && (originType == 5 || originType == 7)) {
            type = 7;
        }
        if (type < 0) {
            return false;
        }

        material.setMaterialType(type);
        material.setId(null);
        boolean result = MaterialDao.getInstance().createOrUpdate(material);
        material.setId(originId);
        material.setMaterialType(originType);
        return result;
    }

    private void markDownloaded(Material material, boolean downloaded) {
        if (material == null) {
            return;
        }
        material.setDownloaded(true);
        MaterialDao.getInstance().update(material);
    }
    
    public void ensureCache() {
        initCache(-1);
    }
    
    /**
     * Any existing cache is emptied and dropped first, so all cached confs are lost on a resize.
     */
    public void initCache(int size) {
        releaseCache();
        size = size <= 0 ? maxCacheSize : size;
        this.confCache = new LruCache<String, Conf>(size) {
            @Override
            protected int sizeOf(String key, Conf value) {
                // Pfconf entries weigh 10 and all others 1 toward the capacity.
                return weightOf(key, value);
            }

            protected int weightOf(String key, Conf value) {
                if (value instanceof Pfconf) {
                    return 10;
                }
                return 1;
            }
        };
    }
    
    public void releaseCache() {
        if (confCache != null) {
            confCache.evictAll();
        }
        confCache = null;
    }
    
    public Conf getConf(Material material){
        return loadConf(material, null);
    }
    
    /**
     * A cache hit returns at once without touching resultMap. A miss fetches on the caller's
     * thread; any exception yields null, the outcome is recorded and only a non-null conf is
     * cached. A supplied checkResult receives the check's details.
     */
    public Conf loadConf(Material material, ResourceCheckResult checkResult) {
        if (material == null) {
            return null;
        }
        if (confCache == null) {
            ensureCache();
        }
        String key = material.getMaterialCode() + "_" + material.getMaterialType();
        Conf conf = confCache.get(key);
        if (conf != null) {
            return conf;
        }
        
        try {
            conf = fetchConf(material, checkResult);
        } catch (Exception e) {
        }
        boolean result = conf != null;

        resultMap.put(material, result);
        if (result) {
            confCache.put(key, conf);
        }
        return conf;
    }
    
    /**
     * Unlike processConf, nothing is downloaded: the conf is returned only if the check already
     * reports code 1.
     */
    private Conf fetchConf(Material material, ResourceCheckResult checkResult){
        if (material == null) {
            return null;
        }
        Conf conf = SlideConfFactory.toConf(material);
        if (checkResult == null) {
            checkResult = new ResourceCheckResult();
        }
        SlideConfFactory.applyConfHandler(conf, checkResult);
        if (checkResult.getCode() == 1){
            return conf;
        }
        return null;
    }
}
