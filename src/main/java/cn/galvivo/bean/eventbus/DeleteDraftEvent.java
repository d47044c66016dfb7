package cn.galvivo.bean.eventbus;

public class DeleteDraftEvent extends EventBusMessage {

    public DeleteDraftEvent(String msg) {
        super(msg);
    }
}
