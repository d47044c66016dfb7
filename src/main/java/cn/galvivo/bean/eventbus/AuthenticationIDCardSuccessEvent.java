package cn.galvivo.bean.eventbus;

public class AuthenticationIDCardSuccessEvent extends EventBusMessage {

    public AuthenticationIDCardSuccessEvent(String msg) {
        super(msg);
    }
}
