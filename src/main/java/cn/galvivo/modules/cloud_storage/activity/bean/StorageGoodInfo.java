/*
 * Holds the text fields for one storage good: title, prices, name, time, discount, pay text, help
 * link and info, and a user name.
 */
package cn.galvivo.modules.cloud_storage.activity.bean;

import cn.galvivo.bean.BaseBean;

public class StorageGoodInfo implements BaseBean{
    public String title;
    public String goods_price;
    public String goods_name;
    public String goods_time;
    public String goods_discount;
    public String goods_pay_price_text;
    public String help_url;
    public String help_info;
    public String user_name;



}
