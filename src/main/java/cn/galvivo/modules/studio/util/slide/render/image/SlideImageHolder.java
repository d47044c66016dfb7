/*
 * Holds a slide image's path and source plus two Snapshot records. snapshot holds the path, bitmap
 * and index that getBitmap reads, and applying a source clears it. renderLock is used as a monitor
 * and cleared inside checkSource.
 */
package cn.galvivo.modules.studio.util.slide.render.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.galvivo.consts.AppConfig;

import java.io.File;

public class SlideImageHolder {
    public static class Snapshot {
        public String path;
        public Bitmap bitmap;
        public int index;

        public void clear() {
            path = null;
            bitmap = null;
            index = 0;
        }
    }

    private String path;
    private boolean active = false;

    private Snapshot snapshot = new Snapshot();
    private Snapshot renderLock = new Snapshot();

    public String getPath() {
        // A null path is replaced by an empty string and stored, so callers never receive null.
        if (path == null) {
            path = "";
        }
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    // current source
    private String sourcePath;

    public void setSource(String source) {
        applySource(source, 0.0f);
    }

    /**
     * Runs checkSource and then applySource, and swallows any exception either one throws.
     */
    public void setSourceQuietly(String source) {
        try {
            checkSource(source, 0.0f);
            applySource(source, 0.0f);
        } catch (Exception e) {
            // ignore
        }
    }

    public void applySource(String source, float authScale) {
        sourcePath = source;
        snapshot.clear();
    }

    public void checkSource(String source, float authScale) {
        synchronized (renderLock) {
            renderLock.clear();
        }
        // AppConfig.rootDir + null produces rootDir followed by the text "null", which is what
        // concatenating a null relative path yields. Such a source is treated like an empty one.
        if (TextUtils.isEmpty(source) || source.equals(AppConfig.rootDir + null)) {
            return;
        }
        if(source.equals(this.snapshot.path)) {
            return;
        }

        File file = new File(source);
        if (file.exists() && !file.isDirectory()) {
            return;
        }
    }

    /**
     * Returns the snapshot's bitmap, which is null after setSource or applySource clears the
     * snapshot.
     */
    public Bitmap getBitmap(int index) {
        return snapshot.bitmap;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void reset() {

    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
