package cn.galvivo.bean.eventbus;

public class EditQuickAnswerEvent extends EventBusMessage {

    public EditQuickAnswerEvent(String msg) {
        super(msg);
    }
}
