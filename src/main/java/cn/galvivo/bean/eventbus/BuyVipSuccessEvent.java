package cn.galvivo.bean.eventbus;

public class BuyVipSuccessEvent extends EventBusMessage {

    public BuyVipSuccessEvent(String msg) {
        super(msg);
    }
}
