/*
 * Builds new Photo records with their standard file paths, and maps a Photo to the StudioPhoto
 * form.
 */
package cn.galvivo.ui.activity.hanlder;

import cn.galvivo.consts.AppConfig;
import cn.galvivo.ormlite.model.Photo;
import cn.galvivo.server.bean.film.StudioPhoto;
import cn.galvivo.util.DateUtils;

import java.util.Date;

public class PhotoConverter {

    public static Photo newPhoto(String code) {
        Photo photo = new Photo();
        photo.setCode(code);
        // The paths are relative to rootDir. For code "x", the photo is
        // photos/<userImageDir>/x.jpg and its logo is x_1.jpg in the same folder.
        photo.setPhotoPath("photos/" + AppConfig.userImageDir + "/" + code + ".jpg");
        photo.setLogoPath("photos/" + AppConfig.userImageDir + "/" + code + "_1.jpg");
        photo.setCreatedAt(new Date());
        return photo;
    }

    public static StudioPhoto toStudioPhoto(Photo photo) {
        // A null photo maps to null, and a missing creation date is replaced by the current time.
        if (photo == null) {
            return null;
        }
        StudioPhoto studioPhoto = new StudioPhoto();
        studioPhoto.setCode(photo.getCode());
        studioPhoto.setCreateTime(DateUtils.formatDateTime(photo.getCreatedAt() != null ? photo
                .getCreatedAt() : new Date()));
        studioPhoto.setEtag(photo.getPhotoEtag());
        studioPhoto.setPath(photo.getPhotoPath());
        studioPhoto.setLogoEtag(photo.getLogoEtag());
        studioPhoto.setLogoPath(photo.getLogoPath());
        return studioPhoto;
    }
}
