/*
 * Serializable result of opening a red bag. red_status selects the UI branch, and the whole object
 * is passed to the detail screen.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;

public class RedBagResponse implements BaseBean, Serializable {

    private static final long serialVersionUID = -7513817979324751437L;
    // 红包领取状态
    public int red_status;
    public String red_desc;
    public String code;
    public String desc;
    public String red_gain_url;
    public SimpleUser user;
    public int gain;
    public int diamond_count;
}
