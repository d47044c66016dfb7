/*
 * Holds the fields of a trade result as strings: user, deal time, title, price, order number,
 * cloud validity and user name.
 */
package cn.galvivo.modules.cloud_storage.activity.bean;

import cn.galvivo.bean.BaseBean;

public class StorageTradeBackInfo implements BaseBean{
    public String user_id;
    public String deal_time;
    public String title;
    public String price; //价格
    public String order_number;
    public String cloud_valid_time;
    public String user_name;



}
