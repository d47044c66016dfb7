/*
 * Supplies UserListActivity with the users of the video whose id comes in the "video_id" extra,
 * fetching each page 20 users at a time.
 */
package cn.galvivo.ui.activity;

import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;

import java.util.List;

public class RecommendActivity extends UserListActivity{

    @Override
    protected List<User> fetchUsers(String gid, Integer page) {
        int videoId = getIntent().getIntExtra("video_id",0);
        return ServerApi.getVideoUsers(videoId,page,20);
    }

}
