/*
 * Live-end summary in which every figure, including the duration, is held as a string.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class LiveEndInfo implements BaseBean {

    public String follower; //关注人数
    public String share; //分享人数
    public String gift; //收到的礼物
    public String duration;//直播时长
    public String experience_desc;//体验分

}
