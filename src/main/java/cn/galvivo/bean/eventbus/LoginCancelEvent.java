/*
 * Tag-only event with no fields of its own beyond EventBusMessage.
 */
package cn.galvivo.bean.eventbus;

public class LoginCancelEvent extends EventBusMessage {

    public LoginCancelEvent(String tag) {
        super(tag);
    }
}
