/*
 * Builds the large-style user header by inflating a layout that holds live, medal, group and
 * follow-list sub-views, then passes data down to them. init looks up the sub-views and hides the
 * follow list and its count. refreshUI then splits one UserWorks object across the sub-views, and
 * addLives later appends more lives to the live view.
 */
package cn.galvivo.modules.main.model.bean;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.ui.views.UserFollowListHeadViewBig;
import cn.galvivo.ui.view.UserLiveVideoViewBig;

import java.util.List;

public class UserHeaderViewBig extends LinearLayout {

    /**
     * These fields are public so callers can reach the live view, follow list and work-count views
     * directly. The medal and group views are reached only through refreshUI.
     */
    public UserLiveVideoViewBig mUserLiveVideoViewBig;
    private UserMedalViewBig mUserMedalViewBig;
    private UserGroupViewBig mUserGroupViewBig;
    public UserFollowListHeadViewBig userFollowListView;
    public LinearLayout linearLayoutWorkCount;
    public TextView textViewWorkCount;

    public UserHeaderViewBig(Context context) {
        super(context);
        init(context);
    }

    public UserHeaderViewBig(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserHeaderViewBig(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }



    private void init(Context context){
        LayoutInflater.from(context).inflate(R.layout.user_header_view_big, this, true);
        // Gives the header the full screen width and wrapped height, using the screen size read at
        // construction.
        setLayoutParams(new ViewGroup.LayoutParams(MyApplication.getScreenRect().width(), ViewGroup.LayoutParams.WRAP_CONTENT));
        mUserMedalViewBig = (UserMedalViewBig) findViewById(R.id.user_medal_view);
        mUserLiveVideoViewBig = (UserLiveVideoViewBig) findViewById(R.id.user_live_view);
        mUserGroupViewBig = (UserGroupViewBig) findViewById(R.id.user_group_view);
        userFollowListView = (UserFollowListHeadViewBig) findViewById(R.id.follow_list);
        linearLayoutWorkCount = (LinearLayout) findViewById(R.id.ll_work_count);
        textViewWorkCount = (TextView) findViewById(R.id.tv_work_count);

        // The follow list and its count start hidden here. Callers can show them again through the
        // public userFollowListView field.
        userFollowListView.setListVisible(false);
        userFollowListView.setFollowCountVisible(false);

    }

    /**
     * Lives are always updated. Medals and groups are refreshed only when liveMode is false, so in
     * live mode they keep their earlier state.
     */
    public void refreshUI(UserWorks userWorks, Integer userId, boolean liveMode) {
        mUserLiveVideoViewBig.updateVideos(userWorks.lives, userId, userWorks.lives_count);
        if(!liveMode) {
            mUserMedalViewBig.refreshUI(userWorks.medals, userId, userWorks.medals_count);
            mUserGroupViewBig.refreshUI(userWorks.groups, userWorks.groups_count, userId);
        }
    }

    /**
     * Passes the new lives to appendVideos rather than updateVideos, so they are added after those
     * already shown.
     */
    public void addLives(List<UserWorks.UserLive> data) {
        mUserLiveVideoViewBig.appendVideos(data);
    }
}
