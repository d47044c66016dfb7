/*
 * Result of opening with a code: the code, red_status, the user, an integer gain, and the red-pack
 * and lucky display texts.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.im.model.bean.SimpleUser;

public class LiveDiamondOpenResponse implements BaseBean {
    public String code;
    public int red_status;
    public SimpleUser user;

    public int gain;

    public String redpack_text;

    public String lucky_text;

}
