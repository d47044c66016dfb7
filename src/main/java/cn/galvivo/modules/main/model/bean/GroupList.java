package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * A page of a user's groups; when it is empty, recommend holds groups to suggest instead.
 */
public class GroupList implements BaseBean {
    public List<Group> group;
    public List<Group> recommend;
}
