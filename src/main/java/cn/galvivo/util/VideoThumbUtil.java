/*
 * Classifies paths by file extension and produces cached first-frame thumbnails, with duration and
 * size, for local videos. Each thumbnail is a JPEG named by the MD5 of the video path, stored
 * beside a serialized info object. loadThumbnail uses one cache directory, while ensureThumbnail,
 * fillMediaInfo and fillMediaInfoWithThumb share a second. Each loader tries the cache first, then
 * a MediaStore lookup by id, then decoding with VideoReader; a missing file triggers a media scan
 * instead. All file and decode work runs synchronously on the calling thread.
 */
package cn.galvivo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.LocalVideoInfo;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.renderer.VideoReader;
import cn.galvivo.util.helper.MediaQuery;

import java.io.File;
import java.util.Locale;

public class VideoThumbUtil {
    /**
     * Extensions are stored without the dot and compared after lower-casing.
     */
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp"};
    private static final String[] VIDEO_EXTENSIONS = {"3gp", "mp4","m4v", "mts"};
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "aac"};
    private static final String VIDEO_THUMB_DIR = AppConfig.rootDir + "cache/video_thumbs/";
    private static final String VIDEO_THUMB_DIR2 = AppConfig.rootDir + "cache/video_thumbs2/";

    public static boolean isImageFile(String path) {
        if (path == null)
            return false;
        // Takes the text after the last dot; e.g. "a/b.MP4" gives "mp4". A path with no dot makes
        // lastIndexOf return -1, so the whole path is compared.
        String filename = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase(Locale.CHINA);
        for (String ext : IMAGE_EXTENSIONS) {
            if (ext.equals(filename)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVideoFile(String path) {
        if (path == null)
            return false;
        String filename = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase(Locale.CHINA);
        for (String ext : VIDEO_EXTENSIONS) {
            if (ext.equals(filename)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAudioFile(String path) {
        if (path == null)
            return false;
        String filename = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase(Locale.CHINA);
        for (String ext : AUDIO_EXTENSIONS) {
            if (ext.equals(filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加载视频第一帧图片
     * <p/>
     * 缩略图和视频信息会缓存在文件里, 已缓存时直接从文件加载
     */
    public static Bitmap loadThumbnail(LocalVideoInfo info) {
        // 路径不正确, 顺便去媒体扫描
        if (!new File(info.getPath()).exists()) {
            // A missing file resets the duration to 0 and asks the media scanner to refresh its
            // record for the path; no thumbnail is returned.
            info.setDuration(0);
            AppUtil.requestMediaScan(MyApplication.getContext(), info.getPath());
            return null;
        }

        // The cache key is the MD5 of the full path, so the same file under another path gets a
        // separate entry. The JPEG and the .ser info file share that name.
        String uuid = Md5Util.md5(info.getPath());
        String thumbPath = VIDEO_THUMB_DIR + uuid + ".jpg";
        String serPath = VIDEO_THUMB_DIR + uuid + ".ser";

        //1. 如果已保存图片和信息, 则加载信息
        if (new File(thumbPath).exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(thumbPath);
            // Saved info is read only when the caller has no duration, and it is copied only when
            // it holds a positive one.
            if (info.getDuration() <= 0) {
                Object saved = ObjectFileUtil.loadObject(serPath);
                if (saved instanceof LocalVideoInfo) {
                    LocalVideoInfo savedInfo = (LocalVideoInfo) saved;
                    if (savedInfo.getDuration() > 0)
                        info.setDuration(savedInfo.getDuration());
                }
            }

            // If the cached JPEG fails to decode, the code falls through and rebuilds the
            // thumbnail.
            if (bmp != null)
                return bmp;
        }

        Context context = MyApplication.getContext();
        String path = info.getPath();

        //2. 先尝试从MediaStore中找信息, id一般为-1时, 默认即尝试查询信息
        if (info.getId() == -1) {
            LocalVideoInfo videoInfo = MediaQuery.getVideoInfo(context, path);
            if (videoInfo != null) {
                info.setId(videoInfo.getId());
                info.setDuration(videoInfo.getDuration());
            } else {
                AppUtil.requestMediaScan(context, path);
            }
        }
        Bitmap bitmap = null;
        //3. 找到媒体id, 尝试从MediaStore获取视频帧作为缩略图
        //4. Android自带, 可直接调用
        if (info.getId() != -1) {
            try {
                // MINI_KIND asks MediaStore for its small thumbnail. Any exception leaves bitmap
                // null, which leads to the VideoReader fallback.
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                        context.getContentResolver(),
                        info.getId(),
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null);
            } catch (Exception e) {
            }
        }

        if (bitmap != null) {
            // Takes the larger of the two ratios so that, applied to both sides, the shorter side
            // reaches 120. E.g. 640x360 gives max(0.1875, 0.333) = 0.333, about 213x120.
            float scale = Math.max(120f / bitmap.getWidth(), 120f / bitmap.getHeight());
            Bitmap result = ImageUtil.INS.reSizeBitmap(bitmap, scale);
            ImageUtil.INS.saveBitmapToFile(result, thumbPath, 80);
            // The info is saved next to the thumbnail, so a later call can restore the duration
            // from the cache without a query.
            ObjectFileUtil.saveObject(info, serPath);
            return result;
        } else { //5. MediaStore获取失败, 用VideoReader获取
            // Fallback path: decode the first frame directly. The reader's duration fills the
            // info, and the info is saved, only when no duration was known.
            VideoReader reader = new VideoReader(info.getPath());
            bitmap = reader.nextFrame();
            if (bitmap != null) {
                float scale = Math.max(120f / bitmap.getWidth(), 120f / bitmap.getHeight());
                bitmap = ImageUtil.INS.reSizeBitmap(bitmap, scale);
                ImageUtil.INS.saveBitmapToFile(bitmap, thumbPath, 80);
            }
            if (info.getDuration() <= 0)
            {
                info.setDuration((float) reader.getDuration());
                ObjectFileUtil.saveObject(info, serPath);
            }
            reader.close();
            // Returns null when no frame decodes. No JPEG is written then, so the next call tries
            // again.
            return bitmap;
        }
    }

    /**
     * Returns the cached thumbnail path for a media path, decoding and saving the first frame only
     * when no file is there yet. Returns null if the file still does not exist afterwards, e.g.
     * when no frame decodes.
     */
    public static String ensureThumbnail(String mediaPath) {
        String fileId = Md5Util.md5(mediaPath);
        // Uses the same directory and MD5 naming as fillMediaInfo, so a full-size frame saved
        // there is returned here unchanged.
        String thumbPath = VIDEO_THUMB_DIR2 + fileId + ".jpg";

        if (!new File(thumbPath).exists()) {
            VideoReader reader = new VideoReader(mediaPath);
            Bitmap bitmap = reader.nextFrame();
            if (bitmap != null) {
                float scale = Math.max(120f / bitmap.getWidth(), 120f / bitmap.getHeight());
                bitmap = ImageUtil.INS.reSizeBitmap(bitmap, scale);
                ImageUtil.INS.saveBitmapToFile(bitmap, thumbPath, 80);
            }
            reader.close();
        }
        return new File(thumbPath).exists() ? thumbPath : null;
    }

    /**
     * Fills id, duration, width, height and imagePath of a MediaInfo through the second cache
     * directory. On a cache miss it always ends with a VideoReader decode.
     */
    public static void fillMediaInfo(MediaInfo mediaInfo) {
        if (!new File(mediaInfo.videoPath).exists()) {
            mediaInfo.duration = 0;
            AppUtil.requestMediaScan(MyApplication.getContext(), mediaInfo.videoPath);
            return;
        }
        String fileId = Md5Util.md5(mediaInfo.videoPath);
        String thumbPath = VIDEO_THUMB_DIR2 + fileId + ".jpg";
        String serPath = VIDEO_THUMB_DIR2 + fileId + ".ser";

        // imagePath is set before any file is written, so it names the cache location even when no
        // frame can be saved.
        mediaInfo.imagePath = thumbPath;
        //1. 如果已保存图片和信息, 则加载信息
        if (new File(thumbPath).exists()) {
            // Returns early only when duration, width and height are all positive, either already
            // on the object or restored from the .ser file; any other case rebuilds.
            if (mediaInfo.duration <= 0 || mediaInfo.width <= 0 || mediaInfo.height <= 0) {
                Object saved = ObjectFileUtil.loadObject(serPath);
                if (saved instanceof MediaInfo) {
                    MediaInfo savedInfo = (MediaInfo) saved;
                    if (savedInfo.duration > 0 && savedInfo.width > 0 && savedInfo.height > 0) {
                        mediaInfo.duration = savedInfo.duration;
                        mediaInfo.width = savedInfo.width;
                        mediaInfo.height = savedInfo.height;
                        return;
                    }
                }
            } else {
                return;
            }
        }

        Context context = MyApplication.getContext();
        String path = mediaInfo.videoPath;
        //2. 先尝试从MediaStore中找信息, id一般为-1时, 默认即尝试查询信息
        if (mediaInfo.id == -1) {
            MediaInfo info = MediaQuery.getMediaInfo(context, path);
            if (info != null) {
                mediaInfo.id = info.id;
                mediaInfo.duration = info.duration;
                mediaInfo.width = info.width;
                mediaInfo.height = info.height;
            } else {
                AppUtil.requestMediaScan(context, path);
            }
        }
        Bitmap bitmap = null;
        //3. 找到媒体id, 尝试从MediaStore获取视频帧作为缩略图
        //4. Android自带, 可直接调用
        if (mediaInfo.id != -1) {
            try {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                        context.getContentResolver(),
                        mediaInfo.id,
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null);
            } catch (Exception e) {
            }
            if (bitmap != null) {
                // A scale of 1 keeps MediaStore's thumbnail at its own size before it is saved
                // along with the info.
                float scale = 1f;
                Bitmap result = ImageUtil.INS.reSizeBitmap(bitmap, scale);
                ImageUtil.INS.saveBitmapToFile(result, thumbPath, 80);
                ObjectFileUtil.saveObject(mediaInfo, serPath);
            }
        }

        //5. 用VideoReader获取首帧和时长
        VideoReader reader = new VideoReader(mediaInfo.videoPath);
        // VideoReader runs even after a MediaStore thumbnail was saved, and a decoded frame then
        // overwrites that JPEG.
        bitmap = reader.nextFrame();

        // getDegree counts quarter turns, so it is multiplied by 90; e.g. 1 gives a 90-degree
        // rotation.
        int degree = reader.getDegree() * 90;
        if (bitmap != null) {
            float scale = 1f;
            bitmap = ImageUtil.INS.reSizeBitmap(bitmap, scale);
            if (degree != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                // For 90 or 270 degrees the rotated frame has its width and height swapped, and
                // those swapped values become the stored size when none was known.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            ImageUtil.INS.saveBitmapToFile(bitmap, thumbPath, 80);
            if (mediaInfo.width <= 0 || mediaInfo.height <= 0) {
                mediaInfo.width = bitmap.getWidth();
                mediaInfo.height = bitmap.getHeight();
            }
        }
        if (mediaInfo.duration <= 0) {
            mediaInfo.duration = (float) reader.getDuration();
        }
        // The .ser file is written on every path that reaches VideoReader, whether or not a frame
        // was decoded.
        ObjectFileUtil.saveObject(mediaInfo, serPath);
        reader.close();
    }

    /**
     * Variant of fillMediaInfo that sets imagePath only when a thumbnail exists or is written. It
     * skips MediaStore thumbnails and checks whether the reader prepared and produced a frame.
     */
    public static void fillMediaInfoWithThumb(MediaInfo mediaInfo, boolean hasThumb) {
        if (!new File(mediaInfo.videoPath).exists()) {
            mediaInfo.duration = 0;
            AppUtil.requestMediaScan(MyApplication.getContext(), mediaInfo.videoPath);
            return;
        }
        String fileId = Md5Util.md5(mediaInfo.videoPath);
        String thumbPath = VIDEO_THUMB_DIR2 + fileId + ".jpg";
        String serPath = VIDEO_THUMB_DIR2 + fileId + ".ser";

        //1. 如果已保存图片和信息, 则加载信息
        if (new File(thumbPath).exists()) {
            mediaInfo.imagePath = thumbPath;
            if (mediaInfo.duration <= 0 || mediaInfo.width <= 0 || mediaInfo.height <= 0) {
                Object saved = ObjectFileUtil.loadObject(serPath);
                if (saved instanceof MediaInfo) {
                    MediaInfo savedInfo = (MediaInfo) saved;
                    if (savedInfo.duration > 0 && savedInfo.width > 0 && savedInfo.height > 0) {
                        mediaInfo.duration = savedInfo.duration;
                        mediaInfo.width = savedInfo.width;
                        mediaInfo.height = savedInfo.height;
                        return;
                    }
                }
            } else {
                return;
            }
        }

        Context context = MyApplication.getContext();
        String path = mediaInfo.videoPath;
        //2. 先尝试从MediaStore中找信息, id一般为-1时, 默认即尝试查询信息
        if (mediaInfo.id == -1) {
            MediaInfo info = MediaQuery.getMediaInfo(context, path);
            if (info != null) {
                mediaInfo.id = info.id;
                mediaInfo.duration = info.duration;
                mediaInfo.width = info.width;
                mediaInfo.height = info.height;
            } else {
                AppUtil.requestMediaScan(context, path);
            }
        }

        // With hasThumb false, the MediaStore data stays on the object, but no thumbnail or .ser
        // file is written.
        if (!hasThumb) return;

        //3. 用VideoReader获取首帧和时长
        VideoReader reader = new VideoReader(mediaInfo.videoPath);
        // A reader that fails to prepare, or gives no first frame, marks the video unavailable and
        // returns without writing any cache files.
        if (!reader.prepareSuccess) {
            mediaInfo.videoAvaiable = false;
            reader.close();
            return;
        }

        Bitmap bitmap = reader.nextFrame();
        if (bitmap == null) {
            mediaInfo.videoAvaiable = false;
            reader.close();
            return;
        }
        // 对缩略图进行缩放
        int degree = reader.getDegree() * 90;
        // Fits the frame width to a third of the screen width, with integer division before the
        // float cast. E.g. a 1080-pixel screen and a 1920-wide frame give 360 / 1920 = 0.1875.
        float scale = (((float) (com.blankj.utilcode.util.ScreenUtils.getScreenWidth() / 3)) * 1.0f) / bitmap.getWidth();
        Matrix matrix = new Matrix();
        // The scale is applied before the rotation in the same matrix, so the width target refers
        // to the unrotated frame.
        matrix.postScale(scale, scale);

        if (degree != 0) {
            matrix.postRotate(degree);
        }

        Bitmap thumb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ImageUtil.INS.saveBitmapToFile(thumb, thumbPath, 80);
        mediaInfo.imagePath = thumbPath;

        // Width and height come from the unrotated decoded frame, unlike fillMediaInfo, which
        // stores the rotated size.
        if (mediaInfo.width <= 0 || mediaInfo.height <= 0) {
            mediaInfo.width = bitmap.getWidth();
            mediaInfo.height = bitmap.getHeight();
        }
        if (mediaInfo.duration <= 0) {
            mediaInfo.duration = (float) reader.getDuration();
        }
        ObjectFileUtil.saveObject(mediaInfo, serPath);
        // The full-size frame is recycled once the thumbnail and sizes have been taken from it.
        bitmap.recycle();
        reader.close();
    }
}
