/*
 * Video module in a film's scenario list. It carries a transition, a config reference and
 * VideoInfo, and its constructor sets the inherited type to "video".
 */
package cn.galvivo.modules.short_film.bean.cloud;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TransitionInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.VideoInfo;

/**
 * 视频模块
 */

public class VideoScenariosInfo extends ScenariosInfo implements BaseBean {
    public TransitionInfo transition;
    public ConfInfo conf;
    public VideoInfo data;
    public VideoScenariosInfo() {
        type = "video";
    }
}
