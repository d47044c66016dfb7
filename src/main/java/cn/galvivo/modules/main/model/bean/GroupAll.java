package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * Wraps a list of Group entries delivered together.
 */
public class GroupAll implements BaseBean {
    
    public List<Group> groups;
}
