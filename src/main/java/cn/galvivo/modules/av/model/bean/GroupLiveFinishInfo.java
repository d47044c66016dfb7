/*
 * Summary holder for a finished group live: the host icon and name, the room_cm value, the watch
 * count and the logo.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class GroupLiveFinishInfo implements BaseBean {
    public String icon_url;
    public String name;
    public String room_cm;
    public String watched_count;
    public String logo_url;
}
