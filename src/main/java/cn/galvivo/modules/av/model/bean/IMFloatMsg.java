/*
 * Plain holder for a floating room message: text, timing, room, image and route fields, plus an
 * attached SystemMsgBean.
 */
package cn.galvivo.modules.av.model.bean;

public class IMFloatMsg implements FlyBean {

    public int time;
    public String text;
    public String roomId;
    public String ts;
    public String iconUrl;
    public String route;
    public String bgUrl;
    public String slideIconUrl;

    public SystemMsgBean systemMsgBean;
}
