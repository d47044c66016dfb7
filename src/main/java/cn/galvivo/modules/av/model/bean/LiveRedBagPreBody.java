/*
 * Options for setting up a red bag: description lines, a help URL, and lists of count and total
 * choices, each with its own description.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class LiveRedBagPreBody implements BaseBean {

    public List<String> desc_list;
    public String help_url;
    public List<ItemRedBagCount> num_list;
    public List<ItemRedBagMoney> total_list;

    /**
     * Both the count and its label are strings.
     */
    public static class ItemRedBagCount implements BaseBean{
        public String num;
        public String desc;
    }

    public static class ItemRedBagMoney implements BaseBean{
        public String total;
        public String desc;
    }
}
