/*
 * Result of handling or declining a group notice: message and error text.
 */
package cn.galvivo.modules.im.model.bean;

/**
 * 群通知列表请求 结果(处理/拒绝接口的返回)
 */

public class GroupNotifyDealResponse {
    public String msg;
    public String error_msg;
}
