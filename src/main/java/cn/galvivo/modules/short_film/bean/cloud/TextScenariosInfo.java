/*
 * Text module in a film's scenario list. It carries a transition, a config reference and TextInfo,
 * and its constructor sets the inherited type to "text".
 */
package cn.galvivo.modules.short_film.bean.cloud;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TextInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TransitionInfo;

/**
 * 文本模块
 */

public class TextScenariosInfo extends ScenariosInfo implements BaseBean {
    public TransitionInfo transition;
    public ConfInfo conf;
    public TextInfo data;
    public TextScenariosInfo() {
        type = "text";
    }
}
