package cn.galvivo.bean.help;

import cn.galvivo.bean.BaseBean;

/**
 * A bank card to check: the holder's name and the card number.
 */
public class BankCardInfoBean implements BaseBean {
    public String user_name;
    public String bank_account;

    public BankCardInfoBean(String userName, String bankAccount) {
        this.user_name = userName;
        this.bank_account = bankAccount;
    }
}
