/*
 * Event carrying a cropped image path, which is null until the sender sets it.
 */
package cn.galvivo.bean.eventbus;

public class SelectPhotoEvent extends EventBusMessage{
    public String imageCropPath;

    public SelectPhotoEvent(String tag) {
        super(tag);
    }
}
