/*
 * Event with a share channel string and an onPauseCount counter. The tag-only constructor leaves
 * them at null and 0.
 */
package cn.galvivo.bean.eventbus;

public class ShareEvent extends EventBusMessage {
    public int onPauseCount;
    public String channel;

    public ShareEvent(String tag) {
        super(tag);
    }
    public ShareEvent(String tag, int onPauseCount, String channel) {
        super(tag);
        this.onPauseCount = onPauseCount;
        this.channel = channel;
    }
}
