/*
 * Describes a cloud video: its quality flag, MP4 duration and name, the app, device, OS and
 * renderer versions behind it, and the user's scenario data.
 */
package cn.galvivo.modules.short_film.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.UserScenariosInfo;

public class CloudVideoInfo implements BaseBean {

    public int hd;
    public int mp4_duration;
    public String name;

    public String app_version;
    public String device_type;
    public String os;
    public String render_version;

    // 用户信息
    public UserScenariosInfo user_data;
}
