/*
 * Detail list for a diamond opening: a description text and one DiamondOpenItem per user, holding
 * the gain, time and kind.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.im.model.bean.SimpleUser;

import java.util.List;

public class LiveDiamondDetailResponse implements BaseBean {


    public String gain_desc_live;
    public List<DiamondOpenItem> ug_list;

    /**
     * This is a non-static inner class, so creating one outside the class needs an enclosing
     * LiveDiamondDetailResponse instance.
     */
    public class DiamondOpenItem implements BaseBean {
        public SimpleUser user;
        public String gain;
        public String time;
        public String kind;
        public String kind_url;
        public String lucky_desc;
    }


}
