/*
 * Response telling the client whether to show a follow alert, and its text.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

public class CheckMessageInfo implements BaseBean {
    /**
     * 是否显示信息
     */
    public boolean show_follow_alert;
    /**
     * 要显示的信息字符串
     */
    public String show_msg;
}
