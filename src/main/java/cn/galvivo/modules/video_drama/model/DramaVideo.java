/*
 * Holds one video entry (id, user, name, logo URL, MP4 width and height, play and like counts) for
 * use as a ListItem.
 */
package cn.galvivo.modules.video_drama.model;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.im.model.bean.SimpleUser;
import cn.galvivo.ui.view.v4.ListItem;

public class DramaVideo implements BaseBean, ListItem {
    public String id;
    public SimpleUser user;

    public String name;
    public String logo_url;
    public int mp4_width;
    public int mp4_height;

    public int play_count;
    public int like_count;
}
