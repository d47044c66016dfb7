package cn.galvivo.bean.eventbus;

public class BindPhoneSuccessEvent extends EventBusMessage {

    public BindPhoneSuccessEvent(String msg) {
        super(msg);
    }
}
