/*
 * On creation, starts a background thread that syncs the server's ad video list into the local
 * database and then fetches the logo and MP4 for every stored record not yet marked downloaded. A
 * server record whose id already exists updates the local row in place, and its downloaded flag is
 * cleared only when the logo or MP4 path changed. A new id is inserted with the flag cleared. A
 * record is marked downloaded only after both of its files either match their etag by MD5 or
 * download successfully. Binding is not supported, so onBind returns null.
 */
package cn.galvivo.util.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.net.CloudAdapter;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.AdvertisementVideoDao;
import cn.galvivo.ormlite.model.AdvertisementVideo;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.Md5Util;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The network, database and file work runs on a plain thread because onCreate runs on the
        // main thread. The thread is not kept anywhere, so each onCreate starts its own
        // independent sync.
        new Thread() {
            @Override
            public void run() {
                final List<AdvertisementVideo> advertisementVideoList = ServerApi.getAdvertisements();//获取广告视频的请求
                if (EmptyCheckUtil.hasCollectionItems(advertisementVideoList)) {//请求不为空
                    for (final AdvertisementVideo ad : advertisementVideoList) {//依次插入，更新数据
                        // Rows are matched by id. Etags, logo size, title, tel and url are always
                        // copied over, but only a change of logo or MP4 path resets the downloaded
                        // flag. An etag change on an unchanged path leaves the flag as it was.
                        final AdvertisementVideo localAd = AdvertisementVideoDao.getInstance().queryForId(ad.getId());
                        if (localAd != null) {
                            if (!localAd.getLogoPath().equals(ad.getLogoPath()) || !localAd.getMp4Path().equals(ad.getMp4Path())) {//服务器广告视频有变化 设置标志位
                                localAd.setDownloaded(false);
                            }
                            localAd.setLogoPath(ad.getLogoPath());
                            localAd.setLogoEtag(ad.getLogoEtag());
                            localAd.setLogoWidth(ad.getLogoWidth());
                            localAd.setLogoHeight(ad.getLogoHeight());
                            localAd.setTel(ad.getTel());
                            localAd.setUrl(ad.getUrl());
                            localAd.setTitle(ad.getTitle());
                            localAd.setMp4Path(ad.getMp4Path());
                            localAd.setMp4Etag(ad.getMp4Etag());
                            AdvertisementVideoDao.getInstance().update(localAd);//保存数据
                        } else {
                            ad.setDownloaded(false);//设置下载标志位
                            AdvertisementVideoDao.getInstance().create(ad);//插入新数据
                        }
                    }
                }
                //查询广告视频数据库是否下载完成，并下载
                List<AdvertisementVideo> videoList = AdvertisementVideoDao.getInstance().findAll();
                // This pass reads the whole table rather than only the rows touched above, so a
                // record whose download failed on an earlier run is retried here.
                if (EmptyCheckUtil.hasCollectionItems(videoList)) {
                    for (final AdvertisementVideo video : videoList) {
                        if (!video.getDownloaded()) {
                            boolean isDownloadSuccess = false;
                            AdvertisementVideo localAdVideo = video;
                            // The && short-circuits: if the logo cannot be made available, the MP4
                            // is not attempted and the record stays undownloaded until a later
                            // run.
                            if (ensureDownloaded(localAdVideo.getLogoPath(), localAdVideo.getLogoEtag())//Logo下载
                                    && ensureDownloaded(localAdVideo.getMp4Path(), localAdVideo.getMp4Etag())) {//Mp4下载
                                isDownloadSuccess = true;
                            }

                            if (isDownloadSuccess) {
                                video.setDownloaded(true);//设置下载完成标志位
                                AdvertisementVideoDao.getInstance().update(video);//更新下载完成的数据
                            }
                        }
                    }
                }
            }

            /**
             * 文件已存在且校验一致则直接返回，否则下载
             * @param localPath 资源路径
             * @param etag  下载资源的标识
             * @return 资源是否可用
             */
            private boolean ensureDownloaded(String localPath, String etag) {
                // A file is accepted without downloading when it exists under rootDir and its MD5
                // equals the etag. Otherwise it is downloaded, but only if the path resolves
                // inside rootDir and downloadObject returns 1. For example, "ads/a.mp4" resolves
                // under rootDir and may be fetched, while "../x" resolves outside it and yields
                // false without any request.
                return (new File(AppConfig.rootDir + localPath).exists()
                        && Md5Util.fileMd5(AppConfig.rootDir + localPath).equals(etag)) ||
                        (isWithinRootDir(localPath)
                                && CloudAdapter.INSTANCE.downloadObject(localPath, AppConfig.rootDir + localPath) == 1);
            }

            // Canonical paths resolve ".." and symlinks before the comparison. The loop climbs the
            // target's parents looking for the canonical root, so a path that resolves to the root
            // itself returns false. An IOException during resolution also returns false.
            private boolean isWithinRootDir(String relativePath) {
                try {
                    File base = new File(AppConfig.rootDir).getCanonicalFile();
                    File target = new File(AppConfig.rootDir + relativePath).getCanonicalFile();
                    for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
                        if (parent.equals(base)) {
                            return true;
                        }
                    }
                    return false;
                } catch (IOException e) {
                    return false;
                }
            }

        }.start();
    }
}
