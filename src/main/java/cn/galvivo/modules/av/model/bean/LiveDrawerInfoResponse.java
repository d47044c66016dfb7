/*
 * Drawer contents for a live room: a list of activities, each with an id, a logo and a route map,
 * plus one host task showing its status, progress and expiry.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;
import java.util.Map;

public class LiveDrawerInfoResponse implements BaseBean {

    public List<LiveActivityInfo> activities;
    public HostTask host_task;

    public static class LiveActivityInfo implements BaseBean {

        public String activity_id;
        public String logo_url;
        /**
         * The map has unchecked types, so readers must cast the route entries.
         */
        public Map<?,?> route;
    }

    public static class HostTask implements BaseBean {

        public int status;
        public String icon;
        public String title_text;
        /**
         * Progress is kept twice: as a float here, and as the current and total strings below.
         */
        public float percent;
        public String current;
        public String total;
        /**
         * Kept as a long; its unit is not fixed by this class.
         */
        public long expire;
    }

}
