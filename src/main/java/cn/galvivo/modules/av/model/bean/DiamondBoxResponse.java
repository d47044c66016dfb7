/*
 * Response holder for a diamond box request: an error message and the diamond count.
 */
package cn.galvivo.modules.av.model.bean;

/**
 * 钻石宝箱响应数据
 */
public class DiamondBoxResponse {
    public String error_msg;
    public String diamond_count;
}
