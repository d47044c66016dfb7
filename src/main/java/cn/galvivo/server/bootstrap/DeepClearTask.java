/*
 * Frees storage as an AsyncTask. On the UI thread it shows a progress dialog. In the background it
 * deletes draft files and stale database rows, then builds the set of still-referenced paths
 * relative to rootDir. That set comes from video, album and draft rows and from their serialized
 * .ser caches, read through collectFilmPaths and collectPhotoPaths. deleteUnreferenced then
 * removes every file in the listed rootDir subfolders that is neither in that set nor an entry of
 * the bundled asset zips. The bytes freed build up in deletedBytes on the worker thread, and
 * showResult turns them into a size toast on the UI thread.
 */
package cn.galvivo.server.bootstrap;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.Photo;
import cn.galvivo.bean.config.TemplateBase;
import cn.galvivo.cache.SlideAlbumCache;
import cn.galvivo.cache.SlideFilmCache;
import cn.galvivo.cache.ThemesCache;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.download.DownloadManager2;
import cn.galvivo.ormlite.dao.AlbumDao;
import cn.galvivo.ormlite.dao.DraftDao;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.film.Normal;
import cn.galvivo.server.bean.film.Scenario;
import cn.galvivo.server.bean.film.SelfBackground;
import cn.galvivo.ui.handler.DraftHandler;
import cn.galvivo.ui.handler.ErrorLogger;
import cn.galvivo.ui.handler.FilmCacheHelper;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.FileUtil;
import cn.galvivo.util.TextFormatUtil;
import cn.galvivo.util.ToastUtil;
import cn.galvivo.util.Callbacks.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Raw AsyncTask: doInBackground returns an Integer that onPostExecute casts back for showResult.
 */
public class DeepClearTask extends AsyncTask{
    private Activity activity;
    private Dialog progressDialog;
    /**
     * Added to by deleteUnreferenced and deleteRecursively and read by showResult. It is never
     * reset, so it is meaningful only for one run of the instance.
     */
    private long deletedBytes = 0;
    private ResultCallback resultCallback;

    public DeepClearTask(Activity activity, ResultCallback resultCallback) {
        this.activity = activity;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onPreExecute() {
        // The dialog is dismissed in showResult.
        progressDialog =
                AppUtil.showProgressDialog(activity, MyApplication.getResString(R.string.clean_up));
    }

    @Override
    protected Integer doInBackground(Object[] param) {
        return runClean(param);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Integer) result);
    }

    /**
     * Returns 1 when the clean finishes and -1 when a NullPointerException is caught; other
     * exceptions are not caught here.
     */
    protected Integer runClean(Object... param) {
        // The four draft files are deleted every time, whatever the parameters.
        new File(DraftHandler.albumDraftPath).delete();
        new File(DraftHandler.filmDraftPath).delete();
        new File(DraftHandler.shootDraftPath).delete();
        new File(DraftHandler.newalbumDraftPath).delete();

        // If given, param[0] must be an ArrayList. Its Video, Album and Draft items are deleted
        // from their tables, and items of any other type are ignored.
        if (EmptyCheckUtil.hasArrayItems(param)) {
            ArrayList draftList = (ArrayList) param[0];
            for(Object draft: draftList){
                if (draft instanceof Video) {
                    VideoDao.getInstance().delete((Video)draft);
                } else if (draft instanceof Album) {
                    AlbumDao.getInstance().delete((Album)draft);
                } else if (draft instanceof Draft) {
                    DraftDao.getInstance().delete((Draft)draft);
                }
            }
        }

        try {
            Set<String> reservePaths = new HashSet<>();

            // A video row with a blank mp4 path or a delete flag is removed from the database.
            // Every other row reserves its logo, config, mp4, .ser and photo-zip paths. For
            // example, mp4 path video/a.mp4 also reserves video/a.ser.
            List<Video> videoList = VideoDao.getInstance().findByTypeAndWhoId(5, null);
            List<Video> hasDeleted = new ArrayList<Video>();
            for(Video video : videoList) {
                if (EmptyCheckUtil.isBlankText(video.getMp4Path())) {
                    hasDeleted.add(video);
                    continue;
                }
                if (video.getDeleteFlag()) {
                    hasDeleted.add(video);
                    continue;
                }
                reservePaths.add(video.getLogoPath());
                reservePaths.add(video.getConfigPath());
                reservePaths.add(video.getMp4Path());
                reservePaths.add(video.getMp4Path().replace(".mp4", ".ser"));
                reservePaths.add(video.getPhotoZip());
            }
            VideoDao.getInstance().delete(hasDeleted);
            // Pruned so the .ser scan further down reads only kept videos.
            videoList.removeAll(hasDeleted);

            // Rows deleted in the first pass are gone from the table by now. The remaining videos
            // follow the same rule but reserve only logo and mp4.
            List<Video> allVideoList = VideoDao.getInstance().findAll();
            hasDeleted = new ArrayList<Video>();
            for(Video video : allVideoList) {
                if (EmptyCheckUtil.isBlankText(video.getMp4Path())) {
                    hasDeleted.add(video);
                    continue;
                }
                if (video.getDeleteFlag()) {
                    hasDeleted.add(video);
                    continue;
                }
                reservePaths.add(video.getLogoPath());
                reservePaths.add(video.getMp4Path());
            }
            VideoDao.getInstance().delete(hasDeleted);
            allVideoList.removeAll(hasDeleted);


            // Albums follow the same deletion rule as videos and reserve logo, mp4, .ser and photo
            // zip.
            List<Album> albumList = AlbumDao.getInstance().findAll();
            List<Album> deletedAlbums = new ArrayList<Album>();
            for(Album album : albumList) {
                if (EmptyCheckUtil.isBlankText(album.getMp4Path())) {
                    deletedAlbums.add(album);
                    continue;
                }
                if (album.getDeleteFlag()) {
                    deletedAlbums.add(album);
                    continue;
                }
                reservePaths.add(album.getLogoPath());
                reservePaths.add(album.getMp4Path());
                reservePaths.add(album.getMp4Path().replace(".mp4", ".ser"));
                reservePaths.add(album.getPhotoZip());
            }
            AlbumDao.getInstance().delete(deletedAlbums);
            albumList.removeAll(deletedAlbums);


            // Drafts are never deleted here; each one reserves its logo and .ser path.
            List<Draft> draftList = DraftDao.getInstance().findAll();
            for (Draft draft: draftList) {
                reservePaths.add(draft.getLogoPath());
                reservePaths.add(draft.getSerPath());
            }

            // goodId collects the ids of film scenario configs still in use. Type-7 material rows
            // whose code is not in it are deleted below.
            Set<String> goodId = new HashSet<>();
            Set<String> goodTemplate = new HashSet<>();
            for (Video video : videoList) {
                if (EmptyCheckUtil.isBlankText(video.getMp4Path())) {
                    continue;
                }
                // Stored mp4 paths are relative, so rootDir is prefixed to open the .ser file.
                String serPath = AppConfig.rootDir + video.getMp4Path().replace(".mp4", ".ser");
                collectFilmPaths(serPath, reservePaths, goodId);
            }
            for (Album album : albumList) {
                if (EmptyCheckUtil.isBlankText(album.getMp4Path())) {
                    continue;
                }
                String serPath = AppConfig.rootDir + album.getMp4Path().replace(".mp4", ".ser");
                collectPhotoPaths(serPath, reservePaths);
            }
            for (Draft draft : draftList) {
                reservePaths.add(draft.getLogoPath());
                reservePaths.add(draft.getSerPath());
                // Slide type 5 is read as a film cache and 7 as a photo cache; other drafts
                // reserve only their logo and .ser.
                if (draft.getSlideType() == 5) {
                    String serPath = AppConfig.rootDir + draft.getSerPath();
                    collectFilmPaths(serPath, reservePaths, goodId);
                } else if (draft.getSlideType() == 7) {
                    String serPath = AppConfig.rootDir + draft.getSerPath();
                    collectPhotoPaths(serPath, reservePaths);
                }
            }
            List<Material> dbMaterialList = MaterialDao.getInstance().find(7);
            for (Material m : dbMaterialList) {
                if (!goodId.contains(m.getMaterialCode())) {
                    MaterialDao.getInstance().delete(m);
                }
            }
            if (EmptyCheckUtil.hasCollectionItems(ThemesCache.INS.getTemplateList())) {
                for (TemplateBase t : ThemesCache.INS.getTemplateList()){
                    if (!goodTemplate.contains(t.getId())) {
                        t.setValid(false);
                        t.setAnyed(false);
                        t.setValidated(false);
                    }
                }
            }
            // Material rows of types 1, 3, 4, 5, 6 and 21 stay in the table with downloaded set to
            // false. Rows of types 111 to 115 are deleted outright.
            DownloadManager2.getInstance().clearTasks();
            List<Material> deleteMaterialList = new ArrayList<>();
            deleteMaterialList.addAll(MaterialDao.getInstance().find(1));
            deleteMaterialList.addAll(MaterialDao.getInstance().find(3));
            deleteMaterialList.addAll(MaterialDao.getInstance().find(4));
            deleteMaterialList.addAll(MaterialDao.getInstance().find(5));
            deleteMaterialList.addAll(MaterialDao.getInstance().find(6));
            deleteMaterialList.addAll(MaterialDao.getInstance().find(21));
            for (Material m : deleteMaterialList) {
                m.setDownloaded(false);
                MaterialDao.getInstance().update(m);
            }
            deleteMaterialList = new ArrayList<>();
            deleteMaterialList.addAll(MaterialDao.getInstance().find(111));
            deleteMaterialList.addAll(MaterialDao.getInstance().find(112));
            deleteMaterialList.addAll(MaterialDao.getInstance().find(113));
            deleteMaterialList.addAll(MaterialDao.getInstance().find(114));
            deleteMaterialList.addAll(MaterialDao.getInstance().find(115));
            MaterialDao.getInstance().delete(deleteMaterialList);

            // Each call scans one subfolder of rootDir. The fresh empty set means no folder is
            // skipped by name.
            deleteUnreferenced("album", reservePaths, new HashSet<String>());
            deleteUnreferenced("video", reservePaths, new HashSet<String>());
            deleteUnreferenced("video2", reservePaths, new HashSet<String>());
            deleteUnreferenced("shoot", reservePaths, new HashSet<String>());
            deleteUnreferenced("draft", reservePaths, new HashSet<String>());
            deleteUnreferenced("scenes", reservePaths, new HashSet<String>());
            deleteUnreferenced("photos", reservePaths, new HashSet<String>());
            deleteUnreferenced("events", reservePaths, new HashSet<String>());
            deleteUnreferenced("cache", reservePaths, new HashSet<String>());
            deleteUnreferenced("tmp", reservePaths, new HashSet<String>());
            deleteUnreferenced("self", reservePaths, new HashSet<String>());
            deleteUnreferenced("user", reservePaths, new HashSet<String>());
            deleteUnreferenced("users", reservePaths, new HashSet<String>());
            // Passed an empty reserve set, so in the sibling gles folder every file is deleted
            // except asset-zip entries.
            deleteUnreferenced("../gles", new HashSet<String>(), new HashSet<String>());
            // These three folders are removed whole, including the folder itself.
            deleteRecursively(AppConfig.apkDir);
            deleteRecursively(AppConfig.barrageDir);
            deleteRecursively(AppConfig.lyricDir);

        } catch (NullPointerException e) {
            // Logged under "deep_clear_exception"; showResult then shows the failure toast.
            ErrorLogger.logError("deep_clear_exception", e);
            e.printStackTrace();
            return -1;
        }
        return 1;
    }

    /**
     * Loads the album cache from the .ser file and returns quietly if loading gives null or it has
     * no photos. Each photo reserves its original and square-cropped paths with the rootDir prefix
     * removed, so rootDir + photos/1.jpg becomes photos/1.jpg.
     */
    private void collectPhotoPaths(String serPath, Set<String> reservePaths) {
        SlideAlbumCache slideAlbumCache = (SlideAlbumCache)FilmCacheHelper.loadObject(serPath);
        if (null == slideAlbumCache ||
                !EmptyCheckUtil.hasCollectionItems(slideAlbumCache.getPhotos())) {
            return;
        }
        for (Photo p : slideAlbumCache.getPhotos()) {
            reservePaths.add(p.getOrigPath().replace(AppConfig.rootDir, ""));
            reservePaths.add(p.getCropedSquarePath().replace(AppConfig.rootDir, ""));
        }
    }

    /**
     * Type-3 scenarios reserve their user photos. Types 5 and 7 reserve the config's path, logo
     * and background video path, and add its id to goodId. Every scenario also reserves its own
     * background path when one is set. getDrama is not null-checked, so a NullPointerException
     * there ends runClean with -1.
     */
    private void collectFilmPaths(String serPath, Set<String> reservePaths, Set<String> goodId) {
        SlideFilmCache slideFilmCache = (SlideFilmCache)FilmCacheHelper.loadObject(serPath);
        if (null == slideFilmCache ||
                !EmptyCheckUtil.hasCollectionItems(slideFilmCache.getDrama().getScenarios())) {
            return;
        }
        for (Scenario s : slideFilmCache.getDrama().getScenarios()) {
            if (s.getType() == 3) {
                if (EmptyCheckUtil.hasCollectionItems(s.getUserInput().getPhotos())) {
                    for (Photo p : s.getUserInput().getPhotos()) {
                        reservePaths.add(p.getOrigPath().replace(AppConfig.rootDir, ""));
                        reservePaths.add(p.getCropedSquarePath().replace(AppConfig.rootDir, ""));
                    }
                }
            } else if (s.getType() == 5 || s.getType() == 7) {
                // The cast relies on type 5 and 7 scenarios carrying a Normal config.
                Normal n = (Normal) s.getConf();
                reservePaths.add(n.getPath());
                reservePaths.add(n.getLogoPath());
                reservePaths.add(n.getBack().getVideo().getPath());
                goodId.add(n.getId());
            }
            SelfBackground sb = s.getUserInput().getSelfBackground();
            if (null != sb) {
                reservePaths.add(sb.getPath());
            }
        }
    }

    /**
     * Built lazily and kept for the task's lifetime, so the asset zips are read only once across
     * all deleteUnreferenced calls.
     */
    private List<String> zipPaths;
    private List<String> getAssetZipPaths() {
        // If both zips list no entries, the list stays empty and is rebuilt on the next call.
        if (EmptyCheckUtil.isEmptyCollection(zipPaths)) {
            zipPaths = new ArrayList<String>();
            FileUtil.copyAssetsToSdcard(MyApplication.getContext(), "colorv.zip",
                    AppConfig.rootDir + "colorv.zip");
            zipPaths.addAll(FileUtil.INS.getZipFilePath(AppConfig.rootDir + "colorv.zip"));
            // The copied zip is only needed for its entry list and is deleted right after.
            new File(AppConfig.rootDir + "colorv.zip").delete();

            FileUtil.copyAssetsToSdcard(MyApplication.getContext(), "inner.zip",
                    AppConfig.rootDir + "inner.zip");
            zipPaths.addAll(FileUtil.INS.getZipFilePath(AppConfig.rootDir + "inner.zip"));
            new File(AppConfig.rootDir + "inner.zip").delete();
        }
        return zipPaths;
    }

    /**
     * Entries starting with "/" are replaced by the same path without it, so /video/a.mp4 becomes
     * video/a.mp4 and matches relativePath. This changes the caller's set, so later calls see it
     * normalized. Then every file or empty folder under the subfolder that is neither reserved nor
     * an asset-zip entry is deleted.
     */
    private void deleteUnreferenced(String intranetPath, Set<String> reservePaths, Set<String> goodId) {
        Set<String> absolutePath = new HashSet<String>();
        for (String s : reservePaths) {
            if (s != null && s.startsWith("/")) {
                absolutePath.add(s);
            }
        }
        if (EmptyCheckUtil.hasCollectionItems(absolutePath)) {
            reservePaths.removeAll(absolutePath);
            for (String e : absolutePath) {
                reservePaths.add(e.substring(1));
            }
        }
        File dir = new File(AppConfig.rootDir + intranetPath);
        if (dir.exists()) {
            for (final File file : collectFiles(dir, goodId)) {
                // rootDir is joined straight to names elsewhere, so it ends with a separator.
                // Removing it turns rootDir + video/a.mp4 into video/a.mp4.
                String relativePath = file.getPath().replace(AppConfig.rootDir, "");
                if (!reservePaths.contains(relativePath) && !getAssetZipPaths().contains(relativePath)) {
                    // The length is counted before delete, whether or not the delete succeeds.
                    deletedBytes += file.length();
                    file.delete();
                }
            }
        }
    }

    /**
     * When listFiles gives null, the path is a plain file or missing. It is then counted and
     * deleted as a single file, and a missing path adds 0. Otherwise it recurses into subfolders,
     * deletes files and finally the folder itself.
     */
    private void deleteRecursively(String path){
        File file = new File(path);
        File[] files = file.listFiles();
        if(files == null) {
            deletedBytes += file.length();
            file.delete();
            return;
        }

        try {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteRecursively(path + File.separator + files[i].getName());
                } else {
                    deletedBytes += files[i].length();
                    files[i].delete();
                }
            }
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The size thresholds are strict. For example, 1,572,864 bytes is over 1,048,576, so it
     * becomes 1.5 formatted with an M suffix, while exactly 1024 shows as 1024B. The callback runs
     * only on success; -1 shows the failure toast, and any other value shows nothing.
     */
    protected void showResult(Integer result) {
        AppUtil.safeDismiss(progressDialog);
        if (result == 1) {
            String sizeText = "";
            if (deletedBytes > 1073741824L) {
                double gSize = deletedBytes / 1024.0 / 1024.0 / 1024.0;
                sizeText = TextFormatUtil.formatDecimal(gSize) + "G";
            } else if (deletedBytes > 1048576L) {
                double mSize = deletedBytes / 1024.0 / 1024.0;
                sizeText = TextFormatUtil.formatDecimal(mSize) + "M";
            } else if (deletedBytes > 1024L) {
                double kSize = deletedBytes / 1024.0;
                sizeText = TextFormatUtil.formatDecimal(kSize) + "K";
            }  else {
                sizeText = deletedBytes + "B";
            }
            ToastUtil.showToast(activity,
                    MyApplication.getResString(R.string.clean) + sizeText + MyApplication.getResString(R.string.space));
            if (null != resultCallback) {
                resultCallback.onResult();
            }
        } else if (result == -1) {
            ToastUtil.showToast(activity, MyApplication.getResString(R.string.clean_fail));
        }
    }

    /**
     * Returns the plain files and empty folders under the given file, skipping any folder whose
     * name is in goodId. A missing root gives an empty list.
     */
    public static List<File> collectFiles(File file, Set<String> goodId) {
        List<File> result = new ArrayList<>();
        collectFiles(file, result, goodId);
        return result;
    }

    private static void collectFiles(File file, List<File> result, Set<String> goodId) {
        if (file == null || !file.exists())
            return;
        if (file.isDirectory()) {
            if (goodId.contains(file.getName())) {
                return;
            }
            // Empty folders are returned as items, so deleteUnreferenced can remove them like
            // files.
            if (EmptyCheckUtil.isEmptyArray(file.listFiles())) {
                result.add(file);
            } else {
                for (File child : file.listFiles()) {
                    collectFiles(child, result, goodId);
                }
            }
        } else {
            result.add(file);
        }
    }
}
