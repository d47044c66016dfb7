package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * The user's withdrawable bonus and what a withdrawal still needs: identity check (authentication -1
 * none, 0 under review, 1 passed), a bound phone (bind_phone 0/1) and a bank card.
 */
public class BonusInfo implements BaseBean {
    public String error_msg;
    public String msg_show;
    public String desc;
    public String available_cash;
    public int authentication;
    public String authentication_info;
    public String authenticating_info;
    public String authentication_refused_info;
    public int bind_phone;
    public String id_card;
    public String id_card_bank;
    public String bank_name;
    public boolean withdraw_applying;
    public String record_url;
    public String help_url;
}
