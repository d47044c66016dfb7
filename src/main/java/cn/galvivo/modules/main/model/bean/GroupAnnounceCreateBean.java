package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * Holds a new group announcement's title, description and image list.
 */
public class GroupAnnounceCreateBean implements BaseBean{

    public String title;//	公告标题
    public String desc;//String	公告描述
    public List<String> images; //Array	图片列表
}
