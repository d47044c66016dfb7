package cn.galvivo.bean.eventbus;

public class WithDrawSuccessEvent extends EventBusMessage {

    public WithDrawSuccessEvent(String msg) {
        super(msg);
    }
}
