/*
 * Lists the users who liked a video, fetching pages of 20 for the videoId extra, which defaults to
 * 0.
 */
package cn.galvivo.ui.activity;

import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;

import java.util.List;

public class VideoLikerActivity extends UserListActivity {
    @Override
    protected List<User> fetchUsers(String idInServer, Integer pageSize) {
        return ServerApi.getVideoLikers(getIntent().getIntExtra("videoId", 0), idInServer, 20, false);
    }
}
