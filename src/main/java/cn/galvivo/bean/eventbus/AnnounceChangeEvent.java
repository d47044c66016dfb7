package cn.galvivo.bean.eventbus;

public class AnnounceChangeEvent extends EventBusMessage {

    public AnnounceChangeEvent(String msg) {
        super(msg);
    }
}
