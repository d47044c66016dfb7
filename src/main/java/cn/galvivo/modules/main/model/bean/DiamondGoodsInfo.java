/*
 * Holds a diamond balance string, a description, an error message and a custom flag. Its goods
 * list has entries with an id, name, description, and display and pay prices, all stored as
 * strings.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.ArrayList;

public class DiamondGoodsInfo implements BaseBean{
    public String desc;
    public String diamond_count;
    public ArrayList<DiamondGoods> goods;
    public String error_msg;
    public boolean isCustom;

    public static class DiamondGoods implements BaseBean{
        public String id;
        public String name;
        public String desc;
        public String display_price;
        public String pay_price;
    }

}
