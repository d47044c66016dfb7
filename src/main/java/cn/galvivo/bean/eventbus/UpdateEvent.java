package cn.galvivo.bean.eventbus;

public class UpdateEvent extends EventBusMessage {

    public UpdateEvent(String msg) {
        super(msg);
    }
}
