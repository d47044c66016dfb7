package cn.galvivo.consts;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.util.MyPreference;

import org.json.JSONObject;

/**
 * The hint texts that empty lists show. The server's texts (setPromotes) are kept in the
 * preferences by key; a key the server never sent shows the common default.
 */
public class PromoteHandler {

    public enum PROMOTE_KEY {
        contacts_none, feed_back_none, followers_none, followings_none, honor_none, integral_none, join_post_none,
        local_music_none, local_none, member_none, message_notification_none, my_fav_none, my_live_none,
        photos_none, post_honor_none, post_item_none, post_scene_none, quan_data_none, quick_reply_none,
        rubbish_none, search_live_music_none, search_material_none, search_user_hint, search_user_none,
        search_video_none, song_chosen_none, song_history_none, upload_none, videos_none
    }

    private static final String PREFIX = "promote_";
    private static PromoteHandler instance;

    public static synchronized PromoteHandler getInstance() {
        if (instance == null) {
            instance = new PromoteHandler();
        }
        return instance;
    }

    /**
     * Keeps the texts of the keys the server sent; the others stay as they were.
     */
    public void setPromotes(JSONObject promotes) {
        for (PROMOTE_KEY key : PROMOTE_KEY.values()) {
            String text = promotes.optString(key.name(), null);
            if (text != null) {
                MyPreference.INSTANCE.setAttributeString(PREFIX + key.name(), text);
            }
        }
    }

    public String getPromote(PROMOTE_KEY key) {
        return MyPreference.INSTANCE.getAttributeString(PREFIX + key.name(),
                MyApplication.getResString(R.string.promote_none));
    }

    public String getPromoteInfo(PROMOTE_KEY key) {
        return getPromote(key);
    }
}
