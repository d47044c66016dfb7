package cn.galvivo.bean.eventbus;

public class LikeEvent extends EventBusMessage {

    public LikeEvent(String msg) {
        super(msg);
    }
}
