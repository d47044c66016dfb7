package cn.galvivo.bean.eventbus;

public class EditUserInfoEvent extends EventBusMessage {

    public EditUserInfoEvent(String msg) {
        super(msg);
    }
}
