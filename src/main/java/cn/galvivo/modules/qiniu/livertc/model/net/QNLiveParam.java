/*
 * Pairs fixed stream presets with per-session streaming settings. The constants give frame sizes
 * and rates for the host stream, linked users and a merged small view, with a default of 15 fps.
 * The instance fields carry the values a response supplies as live_param, including the publish
 * URL, room token and a hardware codec flag.
 */
package cn.galvivo.modules.qiniu.livertc.model.net;

import cn.galvivo.bean.BaseBean;

/**
 * 七牛的直播参数设置类
 */
public class QNLiveParam implements BaseBean {

    public static final int MERGE_VIDEO_WIDTH = 120;
    public static final int MERGE_VIDEO_HEIGHT = 160;

    public static final int DEFAULTFPS = 15;
    public static final int HOST_VIDEO_WIDTH = 368;
    public static final int HOST_VIDEO_HEIGHT = 640;
    public static final int HOST_VIDEO_BITRATE = 420000;
    public static final int HOST_AUDIO_BITRATE = 40000;

    public static final int LINK_VIDEO_WIDTH = 240;
    public static final int LINK_VIDEO_HEIGHT = 320;
    public static final int LINK_VIDEO_BITRATE = 220000;
    public static final int LINK_AUDIO_BITRATE = 40000;

    public int videoWidth;
    public int videoHeight;
    public int videoBitRate;
    public int minBitRate;
    public int maxBitRate;
    public int audioBitRate;

    public int linkVideoWidth;
    public int linkVideoHeight;
    public int linkVideoBitrate;
    public int linkAudioBitrate;
    public int fps;
    public String livePublishUrl;
    public String roomToken;
    public boolean HWCodecEnable;

}
