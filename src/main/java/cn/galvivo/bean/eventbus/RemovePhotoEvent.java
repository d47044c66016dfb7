package cn.galvivo.bean.eventbus;

/**
 * A photo was taken out of a selection; pos is where it was.
 */
public class RemovePhotoEvent extends EventBusMessage {
    public int pos;

    public RemovePhotoEvent(String msg) {
        super(msg);
    }
}
