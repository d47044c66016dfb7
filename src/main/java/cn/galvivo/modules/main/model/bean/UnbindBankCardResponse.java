package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Answer to an unbind request: the phone the confirmation code goes to, or error_msg when refused.
 */
public class UnbindBankCardResponse implements BaseBean {
    public String phone_number;
    public String text_phone_desc;
    public String error_msg;
}
