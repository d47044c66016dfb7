/*
 * Plain data holder for a list of push settings, each with a key, a title and a push string.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class PushList implements BaseBean {
    public List<PushItem> message;

    public static class PushItem implements BaseBean {
        public String key;
        public String title;
        public String push;
    }
}
