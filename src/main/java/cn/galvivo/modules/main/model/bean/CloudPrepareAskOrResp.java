/*
 * Carries a list of cloud file descriptors together with a work id and a position string.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class CloudPrepareAskOrResp implements BaseBean {

    public List<FileCloudBean> file_list;
    public String work_id;
    public String position;

}
