/*
 * Holds a withdrawal screen's data: whether a withdrawal is under review, the available cash,
 * verification and binding states as ints, a help link, and several status and error messages.
 */
package cn.galvivo.modules.main.model.bean;

public class CashInfo {

    public boolean withdraw_applying;//true=提现审核中，false=非审核中
    public String available_cash;
    public int authentication;
    public String authentication_info;
    public String authentication_refused_info;
    public int bind_weixin;
    public int bind_phone;
    public String help_url;
    public String authenticating_info;
    public String error_msg; //提现异常错误信息

    public String desc;
    public String colorv_money;
    public String msg_show;   //消息在主页的弹窗提醒内容

}
