package cn.galvivo.bean;

import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.ormlite.model.Video;

/**
 * What a video screen remembers while another screen it opened is in front: the video to make a
 * copy of and the work whose settings are open.
 */
public class VideoSession {
    public Video makeVideo;
    public Slide settingVideo;
}
