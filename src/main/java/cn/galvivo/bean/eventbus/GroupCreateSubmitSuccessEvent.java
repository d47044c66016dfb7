package cn.galvivo.bean.eventbus;

public class GroupCreateSubmitSuccessEvent extends EventBusMessage {

    public GroupCreateSubmitSuccessEvent(String msg) {
        super(msg);
    }
}
