/*
 * Event carrying a category id string; it is null when the event is built with only a tag.
 */
package cn.galvivo.bean.eventbus;

public class SelectDigestCatEvent extends EventBusMessage{
    public String catId;

    public SelectDigestCatEvent(String tag) {
        super(tag);
    }

    public SelectDigestCatEvent(String tag, String catId) {
        super(tag);
        this.catId = catId;
    }
}
