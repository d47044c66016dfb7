/*
 * Request body listing effect data strings together with a place and a room id.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class EffectLogReq implements BaseBean {
    public List<String> effect_data;
    public String place;
    public String room_id;
}
