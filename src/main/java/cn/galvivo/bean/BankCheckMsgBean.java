package cn.galvivo.bean;

/**
 * The bank of a card the server checked.
 */
public class BankCheckMsgBean implements BaseBean {
    public String bank_name;
}
