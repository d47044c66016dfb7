package cn.galvivo.bean;

import org.json.JSONObject;

/**
 * The server's answer to a completed order: the buyer's VIP level and, for diamonds, how many were
 * bought and how many the user has now.
 */
public class CreateOrderResponse implements BaseBean {
    public String vip;
    public int buy_diamond_count;
    public int total_diamond_count;

    public void parse(JSONObject json) {
        vip = json.optString("vip", null);
        buy_diamond_count = json.optInt("buy_diamond_count");
        total_diamond_count = json.optInt("total_diamond_count");
    }
}
