/*
 * Data holder for wallet information: balances and counts stored as strings, related URLs and
 * route maps, and binding and authentication states kept as ints. Amounts are strings, so callers
 * must parse them before any arithmetic.
 */
package cn.galvivo.modules.main.model.bean;

import java.util.Map;

public class Wallet {

    public Map<?, ?> bean_history_route;
    public String colorv_money;
    public String cash_deal_url;
    public String money;
    public String bean_count;
    public Map<?, ?> coupon_route;
    public String cash_url;
    public String colorv_cash;
    public String diamond_deal_url;
    public Map<?, ?> bean_route;
    public String diamond_count;

    public int bind_weixin;
    public int bind_phone;

    public String authentication_info;
    public String food_coupon_url;
    public String error_msg;
    public int authentication;
    public String authenticating_info;
    public String authentication_refused_info;
}
