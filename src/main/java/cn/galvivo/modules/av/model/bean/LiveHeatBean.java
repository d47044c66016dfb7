/*
 * Room heat as an integer, with its level as a string.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class LiveHeatBean implements BaseBean {
    public int heat;
    public String heat_level;
}
