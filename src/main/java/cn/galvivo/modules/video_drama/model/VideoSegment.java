/*
 * One clip: file path and name, millisecond range, speed, and timeline start and duration.
 */
package cn.galvivo.modules.video_drama.model;

/**
 * 视频片段
 */
public class VideoSegment {
    public long startMillis;
    public long endMillis;
    public String path;
    public String name;
    public float speed;
    /*视频在时间轴上的起始时间*/
    public float startTime;
    /*视频素材时长*/
    public float duration;
}
