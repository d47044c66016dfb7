/*
 * Request body naming one work by id and kind for a group upload.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * 上传优秀会作品的请求body
 */

public class BodyUpGroupWork implements BaseBean {
    public String work_id;       //作品id
    public String work_kind;     //作品类型
}
