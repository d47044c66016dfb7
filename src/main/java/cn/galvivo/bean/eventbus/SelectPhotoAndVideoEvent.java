/*
 * Event describing a chosen photo or video: a type string, a start/end range, rotation angles,
 * size, duration, crop data and the MediaInfo. The constructors set only the tag, type, range and
 * videoRotateDegree. Every other field is public and stays at its default (0 or null) until the
 * sender assigns it.
 */
package cn.galvivo.bean.eventbus;

import cn.galvivo.modules.album_new.model.bean.MediaInfo;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;

public class SelectPhotoAndVideoEvent extends EventBusMessage {
    public String type;
    public float start;
    public float end;
    public String md5;
    public int videoRotateDegree;       //选择的视频旋转角度
    public MediaInfo mediaInfo;
    public SelectPhotoAndVideoEvent(String tag) {
        super(tag);
    }
    public SelectPhotoAndVideoEvent(String tag, String type) {
        super(tag);
        this.type = type;
    }
    /**
     * The rotation argument goes to videoRotateDegree, not to videoDegree or picDegree.
     */
    public SelectPhotoAndVideoEvent(String tag, String type, float start, float end, int rotation) {
        super(tag);
        this.type = type;
        this.start = start;
        this.end = end;
        this.videoRotateDegree = rotation;
    }

    public int videoWidth;                 //视频宽高
    public int videoHeight;
    public float videoDuration;
    public int videoDegree;
    public int videoCropMode;    // 裁剪模式
    public int picDegree ;               // 照片旋转角度


    public int videoTop;
    public String videoThumbPath;
    public VideoJSONBean.Rect rect;
}
