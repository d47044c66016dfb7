package cn.galvivo.bean.eventbus;

public class PostDeleteEvent extends EventBusMessage {

    public PostDeleteEvent(String msg) {
        super(msg);
    }
}
