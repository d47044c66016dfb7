package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.Map;

/**
 * The bar shown on top of a group chat: its text and the route a tap opens.
 */
public class GroupStatusBar implements BaseBean {
    public String text;
    public Map<?, ?> route;
}
