/*
 * Holds cloud-storage figures as public fields (total and used as strings, used_percent as a
 * float, plus vip and count integers) and has no logic.
 */
package cn.galvivo.modules.cloud_storage.activity.bean;

import cn.galvivo.bean.BaseBean;

public class CloudInfo implements BaseBean{
        public String total;
        public String used;
        public float used_percent;
        public int vip;

        public int vip_used;
        public int draft_count;
        public int work_count;
        public int status;
}
