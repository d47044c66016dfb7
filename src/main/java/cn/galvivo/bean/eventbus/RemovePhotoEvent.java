package cn.galvivo.bean.eventbus;

public class RemovePhotoEvent extends EventBusMessage {

    public RemovePhotoEvent(String msg) {
        super(msg);
    }
}
