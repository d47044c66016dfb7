package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * Answer of a bank phone check: the number the code goes to and the text describing it.
 */
public class BankPhoneVerifyInfo implements BaseBean {
    public String phone_number;
    public String text_phone_desc;
}
