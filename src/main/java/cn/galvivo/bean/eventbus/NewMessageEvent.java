package cn.galvivo.bean.eventbus;

public class NewMessageEvent extends EventBusMessage {

    public NewMessageEvent(String msg) {
        super(msg);
    }
}
