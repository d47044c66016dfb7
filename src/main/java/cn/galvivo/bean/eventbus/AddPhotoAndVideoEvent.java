package cn.galvivo.bean.eventbus;

public class AddPhotoAndVideoEvent extends EventBusMessage {

    public AddPhotoAndVideoEvent(String msg) {
        super(msg);
    }
}
