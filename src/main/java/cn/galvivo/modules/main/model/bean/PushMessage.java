package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * The user's push settings: the groups, and each message kind with its group and switch (push 1 on).
 */
public class PushMessage implements BaseBean {
    public List<GroupItem> group;
    public List<MessageItem> message;

    public static class GroupItem implements BaseBean {
        public String key;
        public String title;
    }

    public static class MessageItem implements BaseBean {
        public String key;
        public String title;
        /** Key of the group this kind is listed under. */
        public String group;
        public int push;
    }
}
