package cn.galvivo.bean.eventbus;

public class DeleteVideoEvent extends EventBusMessage {

    public DeleteVideoEvent(String msg) {
        super(msg);
    }
}
