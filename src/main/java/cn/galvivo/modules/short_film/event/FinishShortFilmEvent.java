package cn.galvivo.modules.short_film.event;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * @desc 短片制作结束(发布或放弃)的事件, 编辑主界面收到后删除草稿并关闭
 */
public class FinishShortFilmEvent extends EventBusMessage {

    public FinishShortFilmEvent(String msg) {
        super(msg);
    }
}
