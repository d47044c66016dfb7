/*
 * Response to the beat-animal call: a status, the drawn users with their diamond counts, a display
 * text, a route map and the gained diamonds.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.im.model.bean.SimpleUser;

import java.util.List;
import java.util.Map;

public class LiveBeatAnimalResponse implements BaseBean {

    public int status;

    // 更新抽中的用户列表
    public List<AnimalItem> lucky_list;
    public String gain_desc_live;
    /**
     * The key and value types are unchecked, so readers must cast the entries.
     */
    public Map<?,?> route;

    public String gain_diamond;

    public static class AnimalItem implements BaseBean{
        public String timestamp;
        /**
         * luckMan is an int, while the diamond count beside it is a string.
         */
        public int luckMan;
        public String diamodsCout;// 爆出钻石数量
        public SimpleUser user;
    }
}
