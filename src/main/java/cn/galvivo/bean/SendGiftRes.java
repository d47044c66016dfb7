/*
 * Carries the result of sending a gift in public fields. parse fills only diamond_count, gift_id,
 * the two free counts and ts, leaving the wealth, heat, rank and error_msg fields at their
 * defaults.
 */
package cn.galvivo.bean;

import cn.galvivo.ormlite.JsonFieldUtils;

import org.json.JSONObject;

public class SendGiftRes {

    public String diamond_count;//个人余钻石数

    public String wealth_level_icon;//用户的财富等级
    public float wealth_progress;//下一等级 进度
    public String wealth_upgrade_text;//下一等级 文案

    public String total_free_count;// 可免费赠送数
    public String available_free_count;

    public String heat_level;
    public int heat;
    public int hour_rank;
    public String error_msg;

    public String gift_id;
    public long ts;

    public void parse(JSONObject json) {
        diamond_count = JsonFieldUtils.getString(json, "diamond_count");

        gift_id = JsonFieldUtils.getString(json, "gift_id");

        total_free_count = JsonFieldUtils.getString(json, "total_free_count");
        available_free_count = JsonFieldUtils.getString(json, "available_free_count");
        // ts is the only field read as a number; the counts stay strings as JsonFieldUtils returns
        // them.
        ts = JsonFieldUtils.getLong(json, "ts");
    }
}
