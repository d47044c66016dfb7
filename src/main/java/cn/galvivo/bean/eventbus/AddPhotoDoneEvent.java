package cn.galvivo.bean.eventbus;

public class AddPhotoDoneEvent extends EventBusMessage {

    public AddPhotoDoneEvent(String msg) {
        super(msg);
    }
}
