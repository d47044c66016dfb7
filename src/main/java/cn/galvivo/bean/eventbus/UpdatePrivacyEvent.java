package cn.galvivo.bean.eventbus;

public class UpdatePrivacyEvent extends EventBusMessage {

    public UpdatePrivacyEvent(String msg) {
        super(msg);
    }
}
