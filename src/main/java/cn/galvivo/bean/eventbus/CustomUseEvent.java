package cn.galvivo.bean.eventbus;

public class CustomUseEvent extends EventBusMessage {

    public CustomUseEvent(String msg) {
        super(msg);
    }
}
