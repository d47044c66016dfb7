package cn.galvivo.consts;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;

/**
 * The hint texts that empty lists show, by list.
 */
public class PromoteHandler {

    public enum PROMOTE_KEY {
        contacts_none, feed_back_none, followers_none, followings_none, honor_none, integral_none, join_post_none,
        local_music_none, local_none, member_none, message_notification_none, my_fav_none, my_live_none,
        photos_none, post_honor_none, post_item_none, post_scene_none, quan_data_none, quick_reply_none,
        rubbish_none, search_live_music_none, search_material_none, search_user_hint, search_user_none,
        search_video_none, song_chosen_none, song_history_none, upload_none, videos_none
    }

    private static PromoteHandler instance;

    public static synchronized PromoteHandler getInstance() {
        if (instance == null) {
            instance = new PromoteHandler();
        }
        return instance;
    }

    public String getPromote(PROMOTE_KEY key) {
        return MyApplication.getResString(R.string.promote_none);
    }

    public String getPromoteInfo(PROMOTE_KEY key) {
        return getPromote(key);
    }
}
