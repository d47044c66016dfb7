/*
 * Reads images and videos from the MediaStore external content tables, drops small media and paths
 * containing /cn.galvivo/, and merges the results with files listed by LocalMediaScanner. Merging
 * goes through a LinkedHashSet, so duplicates, as judged by the info classes' equals and hashCode,
 * keep their first position. MediaStore rows come first, newest-modified first, followed by
 * scanner results. groupImagesByBucket builds on getAllImages, and two lookups return the details
 * of one video by its exact path.
 */
package cn.galvivo.util.helper;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.galvivo.bean.LocalImageInfo;
import cn.galvivo.bean.LocalVideoInfo;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 本地媒体数据查询
 */
public class MediaQuery {


    /**
     * 按照照片相册分类
     */
    public static Map<String, ArrayList<String>> groupImagesByBucket(Context context) {
        // Images with a null or empty bucket are left out. The map is a HashMap, so bucket order
        // is unspecified, while paths inside a bucket keep the getAllImages order.
        ArrayList<LocalImageInfo> images = MediaQuery.getAllImages(context);
        Map<String, ArrayList<String>> bucketToImages = new HashMap<String, ArrayList<String>>();
        for (LocalImageInfo info : images) {
            String key = info.getBucket();
            if (TextUtils.isEmpty(key))
                continue;
            ArrayList<String> paths = null;
            if (bucketToImages.containsKey(key)) {
                paths = bucketToImages.get(key);
            }
            if (paths == null) {
                paths = new ArrayList<String>();
                bucketToImages.put(key, paths);
            }
            paths.add(info.getPath());
        }

        return bucketToImages;
    }

    /**
     * 获得所有本地图片，去重，过滤掉特殊的类型
     */
    public static ArrayList<LocalImageInfo> getAllImages(Context context) {
        ArrayList<LocalImageInfo> images = new ArrayList<LocalImageInfo>();
        // Only MediaStore rows pass the size and path filter; LocalMediaScanner results are added
        // as returned. Adding MediaStore first means its entry is kept when both sources report an
        // equal image.
        Set<LocalImageInfo> set = new LinkedHashSet<>();
        ArrayList<LocalImageInfo> mediaStoreImages = getLocalImages(context);
        ArrayList<LocalImageInfo> scannedImages = LocalMediaScanner.listImages();

        set.addAll(mediaStoreImages);
        set.addAll(scannedImages);

        images.addAll(set);
        return images;
    }

    /**
     * 获得所有本地视频，去重，过滤掉特殊的类型
     */
    public static ArrayList<LocalVideoInfo> getAllVideos(Context context) {
        ArrayList<LocalVideoInfo> videos = new ArrayList<LocalVideoInfo>();
        // The three sources are merged in this order, and a later duplicate is discarded. Camera
        // listings cannot replace a MediaStore entry, and the full scan cannot replace either.
        Set<LocalVideoInfo> set = new LinkedHashSet<>();

        ArrayList<LocalVideoInfo> mediaStoreVideos = getLocalVideos(context);
        ArrayList<LocalVideoInfo> cameraVideos = LocalMediaScanner.listCameraVideos();
        ArrayList<LocalVideoInfo> scannedVideos = LocalMediaScanner.listAllVideos();

        set.addAll(mediaStoreVideos);
        set.addAll(cameraVideos);
        set.addAll(scannedVideos);

        videos.addAll(set);
        return videos;
    }

    /**
     * Returns images with the newest modification first. A null cursor yields an empty list.
     */
    public static ArrayList<LocalImageInfo> getLocalImages(Context context) {
        ArrayList<LocalImageInfo> images = new ArrayList<LocalImageInfo>();
        String[] projection = {
                MediaStore.Images.Media._ID, // 0
                MediaStore.Images.Media.DATA, //  1
                MediaStore.Images.Media.DISPLAY_NAME, // 2
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, // 3
                MediaStore.Images.Media.DATE_MODIFIED, // 4
                MediaStore.Images.Media.WIDTH, // 5
                MediaStore.Images.Media.HEIGHT, // 6
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // _ID and DISPLAY_NAME use getColumnIndexOrThrow; the other columns use
                    // getColumnIndex, which returns -1 for a missing column.
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String display_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                    String folder = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    // The filter below drops rows with no path, files under a "/cn.galvivo/"
                    // directory, and images where both sides are under 200 px. A 150x800 image is
                    // kept. A row whose width and height read as 0 is dropped.
                    int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                    // 过滤分辨率太小的图片
                    if (TextUtils.isEmpty(data) || data.contains("/cn.galvivo/") || (width < 200 && height < 200))
                        continue;

                    LocalImageInfo info = new LocalImageInfo();
                    info.setId(id);
                    info.setPath(data);
                    info.setName(display_name);
                    info.setBucket(folder);
                    Date createTime = new Date();
                    // DATE_MODIFIED is in seconds, so it is multiplied by 1000 for Date:
                    // 1,500,000,000 becomes 1,500,000,000,000 ms. The modification time is stored
                    // as the create time.
                    createTime.setTime(date * 1000);
                    info.setCreateTime(createTime);

                    images.add(info);
                }
            }
            cursor.close();
        }
        return images;
    }

    /**
     * Follows the same steps as getLocalImages for videos, adding the duration.
     */
    public static ArrayList<LocalVideoInfo> getLocalVideos(Context context) {
        ArrayList<LocalVideoInfo> videos = new ArrayList<LocalVideoInfo>();
        String[] projection = {
                MediaStore.Video.Media._ID, // 0
                MediaStore.Video.Media.DATA, // 1
                MediaStore.Video.Media.DISPLAY_NAME, // 2
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, // 3
                MediaStore.Video.Media.DURATION, // 4
                MediaStore.Video.Media.DATE_MODIFIED, // 5
                MediaStore.Video.Media.WIDTH, // 6
                MediaStore.Video.Media.HEIGHT, // 7
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    String display_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                    String folder = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    int duration_int = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    // DURATION is in milliseconds, so 12,345 becomes 12.345 seconds.
                    float duration = 1.0f * duration_int / 1000;
                    long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                    int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                    int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
                    // 过滤分辨率太小的视频
                    if (TextUtils.isEmpty(data) || data.contains("/cn.galvivo/") || (width > 0 && height > 0 && (width < 200 && height < 200))) {
                        continue;
                    }

                    LocalVideoInfo info = new LocalVideoInfo();
                    info.setId(id);
                    info.setPath(data);
                    info.setDuration(duration);
                    info.setName(display_name);
                    info.setBucket(folder);
                    Date createTime = new Date();
                    createTime.setTime(date * 1000);
                    info.setCreateTime(createTime);

                    videos.add(info);
                }
            }
            cursor.close();
        }
        return videos;
    }

    /**
     * 通过具体视频路径读取相关信息
     */
    public static LocalVideoInfo getVideoInfo(Context context,String videoPath) {
        // Returns null when the cursor is null or no row has exactly this DATA path. With several
        // matches, the most recently modified row is used.
        LocalVideoInfo info = null;
        String[] projection = {
                MediaStore.Video.Media.DATA, // 0
                MediaStore.Video.Media._ID, // 1
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, // 2
                MediaStore.Video.Media.DURATION, // 3
                MediaStore.Video.Media.DISPLAY_NAME, // 4
        };

        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Video.Media.DATA+"=?", new String[]{videoPath}, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String display_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                int duration_int = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                float duration = 1.0f * duration_int / 1000;

                // The path comes from the argument, not the row. Bucket and create time are left
                // unset, and no size or path filter applies.
                info = new LocalVideoInfo();
                info.setId(id);
                info.setPath(videoPath);
                info.setDuration(duration);
                info.setName(display_name);
            }
            cursor.close();
        }

        return info;
    }

    /**
     * 根据视频路径 得到 MediaInfo 对象
     */
    public static MediaInfo getMediaInfo(Context context, String videoPath) {
        // Runs the same query with the same null cases as getVideoInfo, but fills MediaInfo's
        // public fields instead of calling setters.
        MediaInfo info = null;
        String[] projection = {
                MediaStore.Video.Media.DATA, // 0
                MediaStore.Video.Media._ID, // 1
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, // 2
                MediaStore.Video.Media.DURATION, // 3
                MediaStore.Video.Media.DISPLAY_NAME, // 4
        };

        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Video.Media.DATA+"=?", new String[]{videoPath}, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String display_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                int duration_int = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                float duration = 1.0f * duration_int / 1000;

                info = new MediaInfo();
                info.id = id;
                info.videoPath = videoPath;
                info.duration = duration;
                info.name = display_name;
            }
            cursor.close();
        }

        return info;
    }
}
