/*
 * Request body listing the integer user ids to kick from a group.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class KickGroupBody implements BaseBean{
    public List<Integer> user_ids;
}
