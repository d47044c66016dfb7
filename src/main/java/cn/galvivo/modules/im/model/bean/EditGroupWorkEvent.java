package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.eventbus.EventBusMessage;

/**
 * Posted after a group work was edited (topped, removed ...), so the lists of group works reload.
 */
public class EditGroupWorkEvent extends EventBusMessage {

    public EditGroupWorkEvent(String msg) {
        super(msg);
    }
}
