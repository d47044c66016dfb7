/*
 * Extends EventBusMessage with one ScenariosJSONBean, which callers set after construction because
 * the constructor accepts only the message text.
 */
package cn.galvivo.modules.short_film.event;

import cn.galvivo.bean.eventbus.EventBusMessage;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;

/**
 * @desc 弹幕编辑事件
 */

public class BilibulletEditEvent extends EventBusMessage {

    public ScenariosJSONBean getScenariosJSONBean() {
        return scenariosJSONBean;
    }

    public void setScenariosJSONBean(ScenariosJSONBean scenariosJSONBean) {
        this.scenariosJSONBean = scenariosJSONBean;
    }

    public ScenariosJSONBean scenariosJSONBean;

    /**
     * Both getMsg and setMsg only delegate to the base class, so message handling is the same as
     * in EventBusMessage.
     */
    @Override
    public String getMsg() {
        return super.getMsg();
    }

    @Override
    public void setMsg(String msg) {
        super.setMsg(msg);
    }

    public BilibulletEditEvent(String msg) {
        super(msg);
    }
}
