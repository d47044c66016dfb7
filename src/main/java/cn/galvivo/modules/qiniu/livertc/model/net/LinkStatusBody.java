/*
 * Carries a linkUser list whose entries pair a user id with a flag for whether that linked user
 * sends video.
 */
package cn.galvivo.modules.qiniu.livertc.model.net;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class LinkStatusBody implements BaseBean {
    public List<LinkStatusItem> linkUser;

    public static class LinkStatusItem implements BaseBean {
        public String userId;
        public boolean isVideo;
    }
}
