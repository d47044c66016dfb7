/*
 * Extends the gift message with kind, floating and jump flags, and orders messages by ascending
 * time through compareTo.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.ormlite.JsonFieldUtils;

import org.json.JSONObject;

public class IMSuperGiftMsg extends IMGiftMsg implements FlyBean, Comparable<IMSuperGiftMsg> {

    public String kind;
    public boolean floating;
    public boolean jump;
    /**
     * Hides IMGiftMsg.type: super.parse writes the inherited field, and nothing in this class
     * assigns this one.
     */
    public int type;

    @Override
    public void parse(JSONObject data) {
        // This runs before the null check because super.parse already returns on null.
        super.parse(data);
        if (null == data) {
            return;
        }
        kind = JsonFieldUtils.getString(data, "kind");
        floating = data.optBoolean("floating");
        // When the key is absent, jump defaults to true, while floating defaults to false.
        jump = data.optBoolean("jump",true);
    }

    @Override
    public int compareTo(IMSuperGiftMsg another) {
        if (time > another.time) {
            return 1;
        } else if (time == another.time) {
            return 0;
        } else {
            return -1;
        }
    }
}
