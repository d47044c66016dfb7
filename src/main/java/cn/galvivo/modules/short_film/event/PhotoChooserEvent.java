/*
 * Carries a list of MediaInfo items alongside the message; the public list starts null and must be
 * filled by whoever builds the event.
 */
package cn.galvivo.modules.short_film.event;

import cn.galvivo.bean.eventbus.EventBusMessage;
import cn.galvivo.modules.album_new.model.bean.MediaInfo;

import java.util.List;

/**
 * @desc 选择照片的Event事件
 */

public class PhotoChooserEvent extends EventBusMessage {

    public List<MediaInfo> list;

    /**
     * These overrides only delegate to the base class.
     */
    @Override
    public String getMsg() {
        return super.getMsg();
    }

    @Override
    public void setMsg(String msg) {
        super.setMsg(msg);
    }

    public PhotoChooserEvent(String msg) {
        super(msg);
    }
}
