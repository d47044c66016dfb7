package cn.galvivo.bean.eventbus;

import cn.galvivo.modules.main.ui.dialog.VideoSendGiftDialog;

/**
 * Gifts were sent to a work: which gift, how many, and the item of the work they went to.
 */
public class VideoSendGiftEvent extends EventBusMessage {
    public VideoSendGiftDialog.VideoGiftItem videoGiftItem;
    public int num;
    public int itemId;

    public VideoSendGiftEvent(String msg) {
        super(msg);
    }
}
