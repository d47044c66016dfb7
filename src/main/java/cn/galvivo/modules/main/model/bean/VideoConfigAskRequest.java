/*
 * Request body describing the device: OS release, manufacturer and model are read from
 * android.os.Build when the object is created, plus an hd value.
 */
package cn.galvivo.modules.main.model.bean;

import android.os.Build;

import cn.galvivo.bean.BaseBean;

public class VideoConfigAskRequest implements BaseBean {
    public String os = "android" + Build.VERSION.RELEASE;
    public String name = Build.MANUFACTURER;
    public String device_type = Build.MODEL;
    public int hd;
}
