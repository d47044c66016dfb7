/*
 * BaseResponse subclass typed on itself that adds one info string.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseResponse;

public class MusicUpdateInfo extends BaseResponse<MusicUpdateInfo> {

    public String info;
}
