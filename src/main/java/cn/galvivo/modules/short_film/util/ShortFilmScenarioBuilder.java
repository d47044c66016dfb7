/*
 * Turns an ordered list of picked media into scene beans for a short film. buildScenarios walks
 * the list once and buffers consecutive photos. The buffer becomes one photo scene when a video or
 * the end of the list is reached, and each video becomes its own scene. Every scene gets json_conf
 * from ShortFilmJsonCache and a template from ShortFilmTemplateManager, with transitions left
 * null. Photo building also fills in missing temporary copies and etags on the MediaInfo objects
 * themselves, so the caller's list is changed.
 */
package cn.galvivo.modules.short_film.util;

import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.short_film.activity.PhotoSelectorActivity;
import cn.galvivo.modules.short_film.bean.PhotoJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;
import cn.galvivo.modules.short_film.manager.ShortFilmJsonCache;
import cn.galvivo.modules.short_film.manager.ShortFilmTemplateManager;
import cn.galvivo.ui.activity.hanlder.SlidePhotoHandler;

import com.galmelix.zhang.gles20.utils.CollectionUtil;
import com.galmelix.zhang.gles20.utils.Md5Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 微视频场景构建工具类
 * <p>
 * 负责将媒体文件列表转换为微视频的场景JSON数据结构，
 * 包括照片场景和视频场景的组装逻辑。
 */
public class ShortFilmScenarioBuilder {

    /**
     * 根据已选中的图片/视频信息列表，动态构建场景列表
     *
     * @param mediaInfoList 选中的媒体文件列表
     * @return 场景JSON列表
     */
    public static List<ScenariosJSONBean> buildScenarios(List<MediaInfo> mediaInfoList) {
        // Null or empty input returns null rather than an empty list.
        if (!CollectionUtil.isNotEmpty(mediaInfoList)) {
            return null;
        }

        List<ScenariosJSONBean> scenarios = new ArrayList<>();

        // 暂存的连续照片，遇到视频或到达末尾时合成一个照片场景
        List<MediaInfo> tempPhotoList = new ArrayList<>();

        for (int i = 0; i < mediaInfoList.size(); i++) {
            MediaInfo mediaInfo = mediaInfoList.get(i);

            // Only the type type_video counts as video, and any other type, including null, is
            // handled as a photo.
            if ("type_video".equals(mediaInfo.type)) {
                // 遇到视频时，先将已暂存的照片添加到场景列表
                if (CollectionUtil.isNotEmpty(tempPhotoList)) {
                    scenarios.add(buildPhotoScenario(tempPhotoList));
                    tempPhotoList.clear();
                }
                // 将视频添加到场景列表
                scenarios.add(buildVideoScenario(mediaInfo));
            } else {
                // For example, photo, photo, video, photo gives a two-photo scene, a video scene,
                // then a one-photo scene. When the list ends on a video, the buffer was already
                // flushed before it, so no photos are left behind.
                if (i == mediaInfoList.size() - 1) {
                    // 最后一个元素，连同暂存的照片生成照片场景
                    tempPhotoList.add(mediaInfo);
                    scenarios.add(buildPhotoScenario(tempPhotoList));
                    tempPhotoList.clear();
                } else {
                    // 先将照片添加到暂存列表
                    tempPhotoList.add(mediaInfo);
                }
            }
        }

        return scenarios;
    }

    /**
     * 构建照片场景
     *
     * @param photoList 照片列表
     * @return 照片场景
     */
    private static ScenariosJSONBean buildPhotoScenario(List<MediaInfo> photoList) {
        ScenariosJSONBean scenarioJson = new ScenariosJSONBean();
        scenarioJson.type = "photo";

        ShortFilmJsonCache cache = ShortFilmJsonCache.getInstance();
        // The photo config path is made absolute before lookup. Drafts later drop json_conf when
        // saved but keep templateConf.
        scenarioJson.json_conf = cache.getJsonValue(
                DraftPathUtil.toAbsolutePath(cache.getPathByType("photo")));
        scenarioJson.templateConf = ShortFilmTemplateManager.create().getPhotoConf();
        scenarioJson.json_transition = null;
        scenarioJson.templateTransition = null;

        PhotoJSONBean photoData = new PhotoJSONBean();
        photoData.background_video = null;
        photoData.text = new PhotoJSONBean.Text();
        photoData.filter = "";
        photoData.photos = new ArrayList<>();

        // Holds the last photo's temporary path, which becomes the scene's vista_path.
        String lastImageTempPath = "";
        for (int i = 0; i < photoList.size(); i++) {
            MediaInfo mediaInfo = photoList.get(i);

            // 没有临时图片时，按最小边960复制一份图片并计算etag
            if (CollectionUtil.isEmpty(mediaInfo.imageTempPath)) {
                mediaInfo.imageTempPath = SlidePhotoHandler.copyPhotoByMinSize(mediaInfo.imagePath, 960);
                mediaInfo.imageTempEtag = Md5Util.getFileMd5(mediaInfo.imageTempPath);
            }
            // A temporary copy that arrived without an etag gets one here, while new copies from
            // the branch above already have one.
            if (CollectionUtil.isEmpty(mediaInfo.imageTempEtag)) {
                mediaInfo.imageTempEtag = Md5Util.getFileMd5(mediaInfo.imageTempPath);
            }

            PhotoJSONBean.Photo photo = new PhotoJSONBean.Photo(
                    mediaInfo.imageTempPath,
                    mediaInfo.picRotateDegree,
                    mediaInfo.imageTempEtag
            );
            // rect and originPath are set after construction because the constructor takes only
            // path, rotation and etag.
            photo.rect = mediaInfo.imageRect;
            photo.originPath = mediaInfo.imagePath;
            lastImageTempPath = mediaInfo.imageTempPath;
            photoData.photos.add(photo);
        }
        scenarioJson.data = photoData;
        scenarioJson.vista_path = lastImageTempPath;
        return scenarioJson;
    }

    /**
     * 构建视频场景
     *
     * @param mediaInfo 视频信息
     * @return 视频场景
     */
    private static ScenariosJSONBean buildVideoScenario(MediaInfo mediaInfo) {
        ScenariosJSONBean scenarioJson = new ScenariosJSONBean();
        scenarioJson.type = "video";

        ShortFilmJsonCache cache = ShortFilmJsonCache.getInstance();
        scenarioJson.json_conf = cache.getJsonValue(
                DraftPathUtil.toAbsolutePath(cache.getPathByType("video")));
        scenarioJson.templateConf = ShortFilmTemplateManager.create().getNormalConf();
        scenarioJson.json_transition = null;
        scenarioJson.templateTransition = null;
        // A video scene's cover is the clip's temporary image, whereas a photo scene uses its last
        // photo.
        scenarioJson.vista_path = mediaInfo.imageTempPath;

        // Clip end minus start is cast to int, and formatDuration reads the result as seconds.
        // Start 2 and end 14 give 12, shown as 00:12.
        int duration = (int) (mediaInfo.videoClipEnd - mediaInfo.videoClipStart);
        scenarioJson.duration = TimeFormatter.formatDuration(duration);

        // 构建视频节点数据
        scenarioJson.data = buildVideoBean(mediaInfo);
        return scenarioJson;
    }

    /**
     * 构建视频JSON数据
     *
     * @param mediaInfo 媒体信息
     * @return 视频JSON Bean
     */
    private static VideoJSONBean buildVideoBean(MediaInfo mediaInfo) {
        VideoJSONBean videoData = new VideoJSONBean();
        videoData.rect = PhotoSelectorActivity.buildCropRect(mediaInfo);
        videoData.start = mediaInfo.videoClipStart;
        videoData.end = mediaInfo.videoClipEnd;
        videoData.path = mediaInfo.videoPath;
        videoData.rotate = mediaInfo.viewRotateDegree;
        videoData.volume = 1f; // 默认音量
        videoData.etag = "";
        videoData.filter = "";
        // Uses the whole file and its full duration, not the clipped range.
        videoData.bit_rate = calcBitRate(mediaInfo);
        videoData.videoWidth = mediaInfo.width;
        videoData.videoHeight = mediaInfo.height;
        videoData.text = new VideoJSONBean.Text();
        videoData.md5 = mediaInfo.md5;
        return videoData;
    }

    /**
     * 计算视频码率：文件大小换算为bit后除以时长
     *
     * @param mediaInfo 媒体信息
     * @return 码率
     */
    private static int calcBitRate(MediaInfo mediaInfo) {
        // Size is multiplied by 8 and divided by duration, so size 1000 and duration 4 give 2000.
        // A zero duration makes the double infinite, and the int cast turns that into
        // Integer.MAX_VALUE.
        double duration = mediaInfo.duration;
        return (int) (FileSizeUtil.getFileSize(mediaInfo.videoPath, 1) * 8.0 / duration);
    }
}
