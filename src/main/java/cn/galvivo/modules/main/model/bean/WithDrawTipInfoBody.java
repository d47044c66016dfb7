package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * The tip shown before a withdrawal; type picks the layout (10 plain, 20 amounts and tax, 30 WeChat
 * account, 40 none).
 */
public class WithDrawTipInfoBody implements BaseBean {
    public int type;
    public String title;
    public String dated_amount;
    public String this_amount;
    public String tax_amount;
    public String month_amount;
    public String wechat_account;
    public String error_msg;
}
