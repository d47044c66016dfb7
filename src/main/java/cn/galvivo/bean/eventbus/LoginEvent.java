/*
 * Event that carries nothing but the tag passed to EventBusMessage.
 */
package cn.galvivo.bean.eventbus;

public class LoginEvent extends EventBusMessage {
    public LoginEvent(String tag) {
        super(tag);
    }
}
