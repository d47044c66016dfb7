/*
 * Data holder with a help URL, description lines and two lists of described counts.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class LiveTaskDiamondResponse implements BaseBean{

    public String help_url;
    public List<String> desc_list;
    public List<DiamondNum> num_list;
    public List<DiamondTotal> total_list;

    /**
     * Non-static inner class, so each instance is tied to an enclosing LiveTaskDiamondResponse.
     */
    public class DiamondNum implements BaseBean{
        public String desc;
        public int num;
    }
    public class DiamondTotal implements BaseBean{
        public String desc;
        public int total;
    }
}
