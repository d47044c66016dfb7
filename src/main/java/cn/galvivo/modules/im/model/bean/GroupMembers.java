/*
 * Member listing for a room: room id, member count, a user list and a total value kept as text.
 */
package cn.galvivo.modules.im.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.ui.view.v4.ListItem;

import java.util.List;

public class GroupMembers implements BaseBean {
    public int room_id;
    public int member_count;

    public List<Member> users;

    public String total_cm;

    /**
     * One user row, usable directly as a list item.
     */
    public static class Member implements ListItem {
        public String id;
        public String icon;
        public String name;
        public String gender;
        public int age_zone;
        public String vip;
        public int crown;
    }
}
