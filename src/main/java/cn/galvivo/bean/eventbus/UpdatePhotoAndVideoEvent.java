/*
 * Event carrying edits to a photo or video: time range, delete flag, rotation, photo crop bounds
 * and matrix, and video crop settings. All fields are public, and the constructor sets only the
 * tag.
 */
package cn.galvivo.bean.eventbus;

import cn.galvivo.util.SerObjects;

public class UpdatePhotoAndVideoEvent extends EventBusMessage {

    public String type;
    public float startTime;
    public float endTime;
    public boolean isDelete;

    // 旋转
    public  int rotateDegree;

    // 照片剪裁
    public String imageCropPath;
    public int picLeft;
    public int picTop;
    public int picRight;
    public int picBottom;
    public int picRotateCount;
    public SerObjects.SerMatrix cropImageMatrix;

    // 视频
    public float videoDuration;
    public int videoDegree;             // 视频旋转角度
    public boolean videoCrop;
    public String cropVideoThumb;
    /**
     * Defaults to -1 rather than 0, which marks it as not set, distinct from a real top of 0.
     */
    public int videoTop = -1;
    public UpdatePhotoAndVideoEvent(String tag) {
        super(tag);
    }
}
