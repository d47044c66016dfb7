package cn.galvivo.modules.short_film.event;

import cn.galvivo.bean.eventbus.EventBusMessage;
import cn.galvivo.modules.short_film.bean.VideoJSONBean;

/**
 * @desc 视频片段裁剪完成的事件: 裁剪区域, 起止时间(秒), 旋转(90度的倍数)
 */
public class VideoUpdateEvent extends EventBusMessage {

    private VideoJSONBean.Rect rect;
    private float startTime;
    private float endTime;
    private int rotateDegree;

    public VideoUpdateEvent(String msg) {
        super(msg);
    }

    public VideoJSONBean.Rect getRect() {
        return rect;
    }

    public void setRect(VideoJSONBean.Rect rect) {
        this.rect = rect;
    }

    public float getStartTime() {
        return startTime;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }

    public int getRotateDegree() {
        return rotateDegree;
    }

    public void setRotateDegree(int rotateDegree) {
        this.rotateDegree = rotateDegree;
    }
}
