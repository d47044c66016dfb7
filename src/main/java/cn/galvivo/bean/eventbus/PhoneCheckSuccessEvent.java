package cn.galvivo.bean.eventbus;

public class PhoneCheckSuccessEvent extends EventBusMessage {

    public PhoneCheckSuccessEvent(String msg) {
        super(msg);
    }
}
