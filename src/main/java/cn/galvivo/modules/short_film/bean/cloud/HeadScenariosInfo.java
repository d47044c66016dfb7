/*
 * Opening module in a film's scenario list. It carries a transition, a config reference and
 * HeadDataInfo, and its constructor sets the inherited type to "header".
 */
package cn.galvivo.modules.short_film.bean.cloud;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.HeadDataInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TransitionInfo;

/**
 * 开头模块
 */

public class HeadScenariosInfo extends ScenariosInfo implements BaseBean {
    public TransitionInfo transition;
    public ConfInfo conf;
    public HeadDataInfo data;
    public HeadScenariosInfo() {
        type = "header";
    }
}
