package cn.galvivo.bean.eventbus;

public class LoginSuccessNextAction extends EventBusMessage {

    public LoginSuccessNextAction(String msg) {
        super(msg);
    }
}
