/*
 * Builds the normal-style user header by inflating a layout with live, medal, group and
 * follow-list sub-views and passing data down to them. init looks up the sub-views and hides the
 * follow list and its follow count. refreshUI splits one UserWorks object across the sub-views,
 * and addLives appends more lives to the live view after that.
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
import cn.galvivo.modules.main.ui.views.UserFollowListHeadViewNormal;
import cn.galvivo.ui.view.UserLiveVideoViewNormal;

import java.util.List;

public class UserHeaderViewNormal extends LinearLayout {

    /**
     * These fields are public so callers can reach the live view, follow list and work-count views
     * directly. The medal and group views are private and are updated only by refreshUI.
     */
    public UserLiveVideoViewNormal mUserLiveVideoViewNormal;
    private UserMedalViewNormal mUserMedalViewNormal;
    private UserGroupViewNormal mUserGroupViewNormal;
    public UserFollowListHeadViewNormal userFollowListView;
    public LinearLayout linearLayoutWorkCount;
    public TextView textViewWorkCount;

    public UserHeaderViewNormal(Context context) {
        super(context);
        init(context);
    }

    public UserHeaderViewNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserHeaderViewNormal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }



    private void init(Context context){
        LayoutInflater.from(context).inflate(R.layout.user_header_view_normal, this, true);
        // Sets the header to the full screen width with wrapped height, using the screen size at
        // construction time.
        setLayoutParams(new ViewGroup.LayoutParams(MyApplication.getScreenRect().width(), ViewGroup.LayoutParams.WRAP_CONTENT));
        mUserMedalViewNormal = (UserMedalViewNormal) findViewById(R.id.user_medal_view);
        mUserLiveVideoViewNormal = (UserLiveVideoViewNormal) findViewById(R.id.user_live_view);
        mUserGroupViewNormal = (UserGroupViewNormal) findViewById(R.id.user_group_view);
        userFollowListView = (UserFollowListHeadViewNormal) findViewById(R.id.follow_list);
        linearLayoutWorkCount = (LinearLayout) findViewById(R.id.ll_work_count);
        textViewWorkCount = (TextView) findViewById(R.id.tv_work_count);

        // The follow list and its count start hidden. Callers can change this through the public
        // userFollowListView field.
        userFollowListView.setListVisible(false);
        userFollowListView.setFollowCountVisible(false);

    }

    /**
     * The live view is updated on every call. Medals and groups are refreshed only when
     * isInVideoMode is false, so in video mode they keep what they showed before.
     */
    public void refreshUI(UserWorks userWorks, Integer mUserId, boolean isInVideoMode) {
        mUserLiveVideoViewNormal.updateVideos(userWorks.lives, mUserId, userWorks.lives_count);
        if(!isInVideoMode) {
            mUserMedalViewNormal.refreshUI(userWorks.medals, mUserId, userWorks.medals_count);
            mUserGroupViewNormal.refreshUI(userWorks.groups, userWorks.groups_count, mUserId);
        }
    }

    /**
     * Uses appendVideos, so the given lives are added after those already shown instead of
     * replacing them.
     */
    public void addLives(List<UserWorks.UserLive> data) {
        mUserLiveVideoViewNormal.appendVideos(data);
    }
}
