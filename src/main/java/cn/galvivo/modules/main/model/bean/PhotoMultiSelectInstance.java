/*
 * Enum singleton holding the photo picker's shared cache: all photos by date and by bucket, plus
 * the current selection as a list and a map.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.modules.album_new.model.bean.MediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum PhotoMultiSelectInstance {
    INSTANCE;

    //所有照片list
    public List<MediaInfo> allPhotoListByDateDesc;
    //所有照片map
    public Map<String,List<MediaInfo>> allPhotoByBucket;
    //选中的照片list
    public List<MediaInfo> selectMediaList;
    //选中的照片map
    public Map<String,List<MediaInfo>> selectedMediaMap;

    /**
     * Gives the selection fresh empty collections but sets both all-photo caches to null, so
     * readers must reload them.
     */
    public void clearCache() {
        selectMediaList = new ArrayList<>();

        selectedMediaMap = new HashMap<>();

        allPhotoListByDateDesc = null;

        allPhotoByBucket = null;
    }
}
