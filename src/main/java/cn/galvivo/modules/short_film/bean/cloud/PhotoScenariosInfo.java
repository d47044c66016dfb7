/*
 * Photo-album module in a film's scenario list. It carries a transition, a config reference and
 * PhotoDataInfo, and its constructor sets the inherited type to "photo".
 */
package cn.galvivo.modules.short_film.bean.cloud;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.PhotoDataInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TransitionInfo;

/**
 * 相册模块
 */

public class PhotoScenariosInfo extends ScenariosInfo implements BaseBean {
    public TransitionInfo transition;
    public ConfInfo conf;
    public PhotoDataInfo data;
    public PhotoScenariosInfo() {
        type = "photo";
    }
}
