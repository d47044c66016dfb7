package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * Body of a user tags edit: the ids of the tags the user keeps.
 */
public class EditTagBody implements BaseBean {
    public List<String> tag_ids;
}
