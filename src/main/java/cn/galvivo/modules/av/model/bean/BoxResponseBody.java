/*
 * Response holder with an error message and a list of gift box items.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class BoxResponseBody implements BaseBean {
    public String error_msg;
    public List<GiftInfos.BoxItem> box_list;
}
