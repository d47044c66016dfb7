/*
 * Manages slides marked as deleted: videos and albums held in two DAOs. loadDeletedSlides returns
 * the marked slides deleted within the last week and purges older marked records from the
 * database. deleteSlides removes chosen marked slides for good, both the mp4 file and the record,
 * and reports progress through the callback.
 */
package cn.galvivo.ui.presenter;

import android.content.Context;

import cn.galvivo.base.Base;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.dao.AlbumDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Album;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SlideDeleter extends Base {

    private Context context;
    private DeleteProgressCallback callback;

    public SlideDeleter(Context context, DeleteProgressCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public List<Slide> loadDeletedSlides() {
        List<Slide> all = new ArrayList<Slide>();
        List<Slide> result = new ArrayList<Slide>();
        List<Video> videos;
        List<Album> albums;

        // Videos come before albums, so the returned list keeps that order.
        videos = VideoDao.getInstance().findAll();
        albums = AlbumDao.getInstance().findAll();
        all.addAll(videos);
        all.addAll(albums);

        for (Slide slide : all) {
            // Seven days is 604800000 ms. A slide marked 8 days ago is deleted from its DAO and
            // left out of the result; one marked 2 days ago is returned.
            if (slide.getDeleteFlag()) {
                // Slides deleted more than a week ago are removed for good
                if (System.currentTimeMillis() - slide.getDeleteAt().getTime() > 7 * 24 * 60 * 60 * 1000l) {
                    if (slide instanceof Video) {
                        VideoDao.getInstance().delete((Video)slide);
                    } else if (slide instanceof Album) {
                        AlbumDao.getInstance().delete((Album) slide);
                    }
                } else {
                    result.add(slide);
                }
            }
        }

        return result;
    }

    public void deleteSlides(List<Slide> slides) {
        if (EmptyCheckUtil.hasCollectionItems(slides)) {
            int i = 0;
            // Slides without the delete flag are passed over but still trigger a progress report.
            for (Slide s : slides) {
                if (s instanceof Video) {
                    if (s.getDeleteFlag()) {
                        deleteFile(s.getMp4Path());
                        VideoDao.getInstance().delete((Video)s);
                        i ++;
                    }
                } else if (s instanceof Album) {
                    if (s.getDeleteFlag()) {
                        deleteFile(s.getMp4Path());
                        AlbumDao.getInstance().delete((Album)s);
                        i ++;
                    }
                }
                // Called once per slide with the count removed so far. Example: flags true, false,
                // true report 1, 1, 2.
                if (null != callback) {
                    callback.onProgress(i);
                }
            }

        } else {
            // A null or empty list only shows a toast; the callback is not called.
            ToastUtil.showToast(context, "请选择要删除的作品");
        }
    }

    public void deleteFile(String mp4Path) {
        // mp4Path is appended to AppConfig.rootDir as it stands; a missing file is skipped.
        File file = new File(AppConfig.rootDir + mp4Path);
        if (file.exists()) {
            file.delete();
        }
    }

    public static interface DeleteProgressCallback {
        public void onProgress(int current);
    }

}
