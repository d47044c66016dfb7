/*
 * Single shared enum instance holding the state of one video in progress, read and written
 * directly through public fields.
 */
package cn.galvivo.modules.video_drama.model;

import java.util.List;

public enum  DramaVideoData {

    /**
     * INSTANCE is the only value, so every reader shares these fields.
     */
    INSTANCE;

    /**
     * 音频轨路径
     */
    public String absMusicPath;
    public String absLrcPath;

    /**
     *  音频的总时长
     */
    public float musicDuration;
    /**
     * 歌词信息列表
     */
    public List<LrcLine> lrcInfoList;

    /**
     * 视频片段列表
     */
    public List<VideoSegment> videoSegmentList;

    public String absEffectPath;

    /**
     * 最终生成的video 的 绝对路径
     */
    public String targetVideoPath;

    /**
     * 视频名称
     */
    public String videoName;
    /**
     * 视频logo地址
     */
    public String videoLogoPath;


    /**
     * 视频的总时长
     */
    public float videoDuration;


    /**
     * 视频的 关键字
     */
   public  String keyWords;


}
