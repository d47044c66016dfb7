package cn.galvivo.bean.eventbus;

public class DiamondExchangeEvent extends EventBusMessage {

    public DiamondExchangeEvent(String msg) {
        super(msg);
    }
}
