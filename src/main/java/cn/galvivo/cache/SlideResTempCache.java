/*
 * Single-instance holder for temporary slideshow resources: the last music search text, results
 * and total, plus maps and a thread pool for new-photo work. The photo maps and executor are
 * created lazily on first access, and clearAllCache resets the search state and drops the runnable
 * map and executor so the next access rebuilds them.
 */
package cn.galvivo.cache;

import cn.galvivo.bean.Photo;
import cn.galvivo.bean.config.MusicConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum SlideResTempCache {

    INS;

    private List<MusicConfig> musicQueryList;
    private int musicQueryTotal;
    private String musicQueryTxt;
    private Map<String, Runnable> newPhotoRunnables;
    private ExecutorService newPhotoExecutor;
    private Map<String, Photo> newPhotos;

    /**
     * newPhotos is not cleared here, so photos collected earlier survive a clear.
     */
    public void clearAllCache() {
        musicQueryList = null;
        musicQueryTotal = 0;
        musicQueryTxt = null;
        newPhotoRunnables = null;
        newPhotoExecutor = null;
    }

    public Map<String, Photo> getNewPhotos() {
        if (newPhotos == null) {
            newPhotos = new HashMap<>();
        }
        return newPhotos;
    }

    public String getMusicQueryTxt() {
        return musicQueryTxt;
    }

    public void setMusicQueryTxt(String musicQueryTxt) {
        this.musicQueryTxt = musicQueryTxt;
    }

    public List<MusicConfig> getMusicQueryList() {
        return musicQueryList;
    }

    public void setMusicQueryList(List<MusicConfig> musicQueryList) {
        this.musicQueryList = musicQueryList;
    }

    public int getMusicQueryTotal() {
        return musicQueryTotal;
    }

    public void setMusicQueryTotal(int musicQueryTotal) {
        this.musicQueryTotal = musicQueryTotal;
    }

    public Map<String, Runnable> getNewPhotoRunnables() {
        if (newPhotoRunnables == null) {
            newPhotoRunnables = new HashMap<>();
        }
        return newPhotoRunnables;
    }

    /**
     * Lazily builds a fixed pool of three threads; after clearAllCache a new pool is built on the
     * next call.
     */
    public ExecutorService getNewPhotoExecutor() {
        if (newPhotoExecutor == null) {
            newPhotoExecutor = Executors.newFixedThreadPool(3);
        }
        return newPhotoExecutor;
    }

}
