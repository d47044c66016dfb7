/*
 * Calls the payment API for a VIP price and for order creation. Each call returns a parsed bean
 * when the JSON reply has state 200, and null for any other state or a reply missing the expected
 * fields.
 */
package cn.galvivo.ui.handler;

import cn.galvivo.bean.Commodity;
import cn.galvivo.bean.CreateOrderResponse;
import cn.galvivo.consts.ApiConfig;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.retrofit.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRequest extends ApiClient{
    /**
     * Both URLs are built from ApiConfig.BASE_URL once, when the class is loaded.
     */
    public static final String VIP_GOODS_PRICE_URL = ApiConfig.BASE_URL + "v3/pay/goods_price/vip";
    public static final String CREATE_ORDER_URL = ApiConfig.BASE_URL + "v2/pay/create_order";

    public static Commodity fetchVipCommodity(int vipLevel) {
        Map<String, String> params = new HashMap<>();
        // The level is sent as its decimal string; for example, 2 becomes "2".
        params.put("buy_vip", "" + vipLevel);
        JSONObject result = requestQuick(VIP_GOODS_PRICE_URL, params);
        try {
            if (result.getInt("state") == 200) {
                return JsonUtils.fromJsonObject(result.getJSONObject("data"), Commodity.class);
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static CreateOrderResponse createOrder(String way, String out_trade_no, String goods_id) {
        Map<String, String> params = new HashMap<>();
        params.put("way", way);
        params.put("out_trade_no", out_trade_no);
        params.put("goods_id", goods_id);
        // Unlike the price lookup, this request goes through requestWithUserInfo, and the data
        // object is parsed by CreateOrderResponse itself.
        JSONObject result = requestWithUserInfo(CREATE_ORDER_URL, params);

        try {
            if (result.getInt("state") == 200) {
                JSONObject jobj = result.getJSONObject("data");
                CreateOrderResponse res = new CreateOrderResponse();
                res.parse(jobj);
                return res;
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
