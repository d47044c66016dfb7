package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

/**
 * The receipt of a paid VIP order.
 */
public class OrderInfoBody implements BaseBean {
    public String order_id;
    public String order_price;
    public String deal_time;
    public String user_id;
    public String user_name;
    public String vip_name_time;
    public String vip_valid_time;
    public String vip_icon_url;
}
