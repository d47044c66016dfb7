/*
 * Pairs the message with a public BgVideo field that stays null until a caller assigns it.
 */
package cn.galvivo.modules.short_film.event;

import cn.galvivo.bean.eventbus.EventBusMessage;
import cn.galvivo.modules.short_film.bean.cloud.BaseBean.BgVideo;

/**
 * @desc 裁剪片头事件
 */

public class HeaderCropEvent extends EventBusMessage{

    public BgVideo bgVideo;

    public HeaderCropEvent(String msg) {
        super(msg);
    }
}
