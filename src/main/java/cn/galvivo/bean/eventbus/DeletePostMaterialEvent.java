package cn.galvivo.bean.eventbus;

public class DeletePostMaterialEvent extends EventBusMessage {

    public DeletePostMaterialEvent(String msg) {
        super(msg);
    }
}
