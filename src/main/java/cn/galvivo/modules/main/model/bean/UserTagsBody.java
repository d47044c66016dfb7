package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * The tags a user can pick from; select marks the ones picked on screen.
 */
public class UserTagsBody implements BaseBean {
    public List<Tag> tags;

    public static class Tag implements BaseBean {
        public String id;
        public String name;
        public boolean select;
    }
}
