package cn.galvivo.bean.eventbus;

public class JoinPostEvent extends EventBusMessage {

    public JoinPostEvent(String msg) {
        super(msg);
    }
}
