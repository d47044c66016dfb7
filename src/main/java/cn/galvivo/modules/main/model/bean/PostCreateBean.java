package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * Body of a new help post: title, text, the uploaded image paths and whether it is anonymous.
 */
public class PostCreateBean implements BaseBean {
    public String title;
    public String desc;
    public List<String> images;
    public boolean anonymous;
}
