/*
 * Tag-only event with no payload beyond what EventBusMessage holds.
 */
package cn.galvivo.bean.eventbus;

public class BindWeiXinSuccessEvent extends EventBusMessage {
    public BindWeiXinSuccessEvent(String tag) {
        super(tag);
    }
}
