/*
 * Holds two float display settings. parse reads both from JSON, while setDefaultValue sets the
 * threshold to 0.5 and the report interval to 60; each call overwrites both fields.
 */
package cn.galvivo.bean;

import cn.galvivo.ormlite.JsonFieldUtils;

import org.json.JSONObject;

public class SettingTencentDm {

    public float display_threshold;// 展示的阈值
    public float display_report_interval;// 重复上报的时间间隔

    public void parse(JSONObject json) {
        display_threshold = JsonFieldUtils.getFloat(json, "display_threshold");
        display_report_interval = JsonFieldUtils.getFloat(json, "display_report_interval");
    }

    public void setDefaultValue(){
        display_report_interval = 60;
        display_threshold = 0.5f;
    }
}
