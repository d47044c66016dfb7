package cn.galvivo.bean.eventbus;

public class PostCreateDoneEvent extends EventBusMessage {

    public PostCreateDoneEvent(String msg) {
        super(msg);
    }
}
