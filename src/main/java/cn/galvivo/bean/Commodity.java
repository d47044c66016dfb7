package cn.galvivo.bean;

import java.util.List;

/**
 * What the VIP shop offers: the goods with their prices, and the help shown with them.
 */
public class Commodity implements BaseBean {
    public String title;
    public String help_info;
    public String help_url;
    public List<GoodInfo> goods_info;

    public static class GoodInfo implements BaseBean {
        public String goods_id;
        public String name;
        public String time;
        public String discount;
        public String pay_price;
        public String pay_price_text;
        public String deduct_pay_price_text;
        public String cai_coin_deduct_text;
        /**
         * The coins do not cover the whole price.
         */
        public boolean deduct_need_pay;
    }
}
