package cn.galvivo.bean.eventbus;

public class RechargeSuccessEvent extends EventBusMessage {

    public RechargeSuccessEvent(String msg) {
        super(msg);
    }
}
