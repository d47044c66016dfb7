/*
 * Event with three public id lists that the constructor leaves null; senders must assign them
 * directly.
 */
package cn.galvivo.bean.eventbus;

import java.util.List;

public class SelectGroupOrUserPostEvent extends EventBusMessage {

    public List<String> groupIds;
    public List<String> userIds;
    public List<String> postIds;



    public SelectGroupOrUserPostEvent(String tag) {
        super(tag);
    }

}
