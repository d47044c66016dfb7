package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * A page of groups matching the user's interests.
 */
public class InterestGroup implements BaseBean {
    public List<Group> groups;
}
