/*
 * Plain data bean with no behavior: a success flag and error message, passport text and status,
 * the user's display data such as logo, pendant, name color, tags and wealth level, room links,
 * room id, and the nested QNLiveParam streaming settings.
 */
package cn.galvivo.modules.qiniu.livertc.model.net;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ormlite.model.Live;

import java.util.List;

public class QNBaseLiveInfoResponse implements BaseBean {
    public boolean success;
    public String error_msg;
    public String passport_text;
    public int passport_status;
    public List<Live.LivePublishTag> live_activities;
    public boolean wx_quan_share;
    public boolean need_bind_phone;
    public String logo_path;
    public String pendant_path;
    public String user_name_color;
    public List<String> user_tags;
    public int wealth_level;
    public boolean living;
    public boolean record;
    public String manager_url;
    public String cm_url;
    public String share_url;
    public int room_id;
    public String logo_etag;
    public QNLiveParam live_param;
}
