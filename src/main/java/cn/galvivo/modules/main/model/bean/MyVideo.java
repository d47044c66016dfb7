/*
 * Plain data holder for one of the user's videos, implementing ListItem for list display; counts
 * and times are strings, privacy and expiry are integers or flags.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ui.view.v4.ListItem;

public class MyVideo implements BaseBean,ListItem {
    public String logo_url;
    public String race;
    public String video_id;
    public String name;
    public String play_count;
    public String upload_time;
    public boolean published;
    public String seq;
    public boolean expired;
    public boolean shared;
    public int could_set_privacy;
    public String set_privacy_text;
    public int expires_in;
}
