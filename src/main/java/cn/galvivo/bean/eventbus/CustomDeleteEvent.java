package cn.galvivo.bean.eventbus;

/**
 * A custom template was deleted; msg names it, position is its place in the list.
 */
public class CustomDeleteEvent extends EventBusMessage {
    public int position;

    public CustomDeleteEvent(String msg, int position) {
        super(msg);
        this.position = position;
    }
}
