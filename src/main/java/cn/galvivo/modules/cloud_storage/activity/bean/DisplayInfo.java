/*
 * Carries one public display flag and has no logic.
 */
package cn.galvivo.modules.cloud_storage.activity.bean;

import cn.galvivo.bean.BaseBean;

public class DisplayInfo implements BaseBean {
    public boolean display;
}
