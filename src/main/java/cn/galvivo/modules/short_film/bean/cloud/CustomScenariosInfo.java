/*
 * Custom module in a film's scenario list. It carries a transition, a config reference and
 * CustomDataInfo. Its constructor sets the inherited type to "ae", which lets code walking the
 * list tell it apart from the other module kinds.
 */
package cn.galvivo.modules.short_film.bean.cloud;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.CustomDataInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TransitionInfo;

/**
 * 自定义模板信息 custom 转化成 AE
 */
public class CustomScenariosInfo extends ScenariosInfo implements BaseBean {
    public TransitionInfo transition;
    public ConfInfo conf;
    public CustomDataInfo data;
    /**
     * Every instance made with this constructor starts with type "ae".
     */
    public CustomScenariosInfo() {
        type = "ae";
    }
}
