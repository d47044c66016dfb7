package cn.galvivo.bean.eventbus;

public class MaterialFavEvent extends EventBusMessage {

    public MaterialFavEvent(String msg) {
        super(msg);
    }
}
