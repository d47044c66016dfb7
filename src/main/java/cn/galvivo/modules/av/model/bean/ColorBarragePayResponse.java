/*
 * Response holder for a heat or barrage purchase, returning a status, updated rank and heat
 * values, the refreshed barrage list, a timestamp, wealth progress and the diamond count.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * 购买热度或彩贝弹幕服务器返回数据
 */
public class ColorBarragePayResponse implements BaseBean {
    public int status;
    public String hour_rank;
    public String heat;
    public List<LiveResponse.ColorBarrage> barrage_list;
    public long ts;
    public String heat_level;
    public String heat_percent;
    public String wealth_level_icon;
    public float wealth_progress;
    public String wealth_upgrade_text;
    public String diamond_count;
}
