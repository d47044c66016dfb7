package cn.galvivo.bean.eventbus;

public class VideoSendGiftEvent extends EventBusMessage {

    public VideoSendGiftEvent(String msg) {
        super(msg);
    }
}
