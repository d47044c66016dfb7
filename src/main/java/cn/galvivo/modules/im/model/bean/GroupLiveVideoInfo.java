/*
 * Group live-video info: room id, live status, share and logo links, plus a phone-binding
 * requirement and error text.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * 群视频信息数据
 */

public class GroupLiveVideoInfo implements BaseBean {
    public String share_url;
    public int room_id;
    public int living;
    public String logo_url;
    public boolean need_bind_phone;
    public String error_msg;
}
