package cn.galvivo.bean.eventbus;

/**
 * Base of the events posted on EventBus: a message (tag) that subscribers tell events apart by.
 */
public class EventBusMessage {
    private String msg;

    public EventBusMessage(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
