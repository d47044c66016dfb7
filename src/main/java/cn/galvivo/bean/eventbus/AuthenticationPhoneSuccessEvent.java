package cn.galvivo.bean.eventbus;

public class AuthenticationPhoneSuccessEvent extends EventBusMessage {

    public AuthenticationPhoneSuccessEvent(String msg) {
        super(msg);
    }
}
