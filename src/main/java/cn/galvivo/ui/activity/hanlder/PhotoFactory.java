/*
 * Turns a local image into a Photo record, reusing an already uploaded photo when the image's MD5
 * matches an Upload whose files still exist. Otherwise the image is decoded and rotated, a display
 * copy and a thumbnail are saved as JPEGs under rootDir, and the MD5 of each saved file is stored
 * as its etag.
 */
package cn.galvivo.ui.activity.hanlder;

import android.graphics.Bitmap;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.dao.UploadDao;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.ormlite.model.Upload;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.ImageUtil;
import cn.galvivo.util.Md5Util;

import java.io.File;

public class PhotoFactory {

    /**
     * Target length for the shorter side of the stored photo. LOGO_SIZE is the same for the
     * thumbnail.
     */
    public static int MAX_IMAGE_SIZE = 960;
    public static int LOGO_SIZE = 120;

    /**
     * 将本地图片转换为照片对象，若上传过，返回已经上传过的照片
     * 
     * @param origPath 原图路径
     * @return 照片对象
     */
    public static Photo getOrCreatePhoto(String origPath) {
        Photo photo = findUploadedPhoto(origPath);
        if (photo == null) {
            photo = createPhoto(origPath);
        }
        return photo;
    }

    /**
     * Returns null if the image cannot be decoded or either JPEG cannot be written. In that case
     * no etags are set.
     */
    public static Photo createPhoto(String origPath) {
        String origEtag = Md5Util.fileMd5(origPath);
        Photo photo = PhotoConverter.newPhoto(AppUtil.getUUID());
        photo.setOrigEtag(origEtag);

        Bitmap origBit = ImageUtil.INS.decodeFileAndRotate(origPath, -1, -1);
        if (origBit == null)
            return null;// 图片解码失败

        // 压缩原图尺寸
        Bitmap tarBit = null;
        float scale;
        // Scales by the shorter side. For example, a 3000x2000 image gets 960/2000 = 0.48, which
        // gives 1440x960. An 800x600 image gets 1.6 and is kept at full size, because images are
        // never enlarged.
        if (origBit.getWidth() >= origBit.getHeight()) {
            scale = MAX_IMAGE_SIZE * 1.0f / origBit.getHeight();
        } else {
            scale = MAX_IMAGE_SIZE * 1.0f / origBit.getWidth();
        }
        if (scale < 1.0f) {
            tarBit = ImageUtil.INS.reSizeBitmap(origBit, scale);
        } else {
            tarBit = origBit;
        }

        String targetFilePath = AppConfig.rootDir + photo.getPhotoPath();
        boolean photoFlag = ImageUtil.INS.saveBitmapToFile(tarBit, targetFilePath, 90,
                Bitmap.CompressFormat.JPEG);
        if (!photoFlag)
            return null;// 不能存储JPG

        // 压缩缩略图的尺寸
        Bitmap logoBit = null;
        float logoScale;
        // The thumbnail is scaled from the original with the same rule, but toward 120 px and
        // saved at quality 80 instead of 90.
        if (origBit.getWidth() >= origBit.getHeight()) {
            logoScale = LOGO_SIZE * 1.0f / origBit.getHeight();
        } else {
            logoScale = LOGO_SIZE * 1.0f / origBit.getWidth();
        }
        if (logoScale < 1.0f) {
            logoBit = ImageUtil.INS.reSizeBitmap(origBit, logoScale);
        } else {
            logoBit = origBit;
        }
        String targetLogoPath = AppConfig.rootDir + photo.getLogoPath();
        boolean saved = ImageUtil.INS.saveBitmapToFile(logoBit, targetLogoPath, 80,
                Bitmap.CompressFormat.JPEG);
        if (!saved)
            return null;// 不能存储JPG

        // The etags come from the saved JPEG files, not from the bitmaps, so they match what the
        // downloader later checks with MD5.
        String photoEtag = Md5Util.fileMd5(AppConfig.rootDir + photo.getPhotoPath());
        String logoEtag = Md5Util.fileMd5(AppConfig.rootDir + photo.getLogoPath());
        photo.setPhotoEtag(photoEtag);
        photo.setLogoEtag(logoEtag);
        return photo;
    }

    /**
     * The lookup key is the MD5 of the original file. An upload whose photo or thumbnail file is
     * gone counts as not found, so the caller builds a new photo instead.
     */
    public static Photo findUploadedPhoto(String photoPath) {
        String origEtag = Md5Util.fileMd5(photoPath);
        Upload upload = UploadDao.getInstance().findByMd5(origEtag);
        if (upload != null) {
            Photo photo = upload.getPhoto();
            if (photo != null) {
                String photoFilePath = AppConfig.rootDir + photo.getPhotoPath();
                String logoFilePath = AppConfig.rootDir + photo.getLogoPath();
                if (!new File(photoFilePath).exists() || !new File(logoFilePath).exists()) {
                    return null;
                }
                // Clearing the id means the returned photo no longer carries the stored record's
                // key.
                photo.setId(null);
                photo.setOrigEtag(origEtag);
            }
            return photo;
        }
        return null;
    }
}
