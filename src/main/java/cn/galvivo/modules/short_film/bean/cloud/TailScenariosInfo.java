/*
 * Closing module in a film's scenario list, holding a config reference and TailInfo credits.
 * Unlike the other modules, it declares no transition. Its constructor sets type to "tail".
 */
package cn.galvivo.modules.short_film.bean.cloud;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.ConfInfo;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.TailInfo;

/**
 * 结尾模块
 */

public class TailScenariosInfo extends ScenariosInfo implements BaseBean {
    public ConfInfo conf;
    public TailInfo data;
    public TailScenariosInfo() {
        type = "tail";
    }
}
