/*
 * Lists the current user's friends so several can be picked for sharing. Each bound row shows a
 * check icon whose state comes from selectedUserIds. A click on the icon adds or removes that
 * user's server ID. The top-bar share button posts a SelectGroupOrUserPostEvent carrying the IDs
 * and closes the screen.
 */
package cn.galvivo.ui.activity;

import android.view.View;

import cn.galvivo.R;
import cn.galvivo.bean.UserCollection;
import cn.galvivo.bean.eventbus.SelectGroupOrUserPostEvent;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.follow.UserItemHolder;
import cn.galvivo.util.EmptyCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FriendActivity extends NewUserListActivity {

    /**
     * Holds server IDs as strings, compared with getIdInServer().toString(), with no duplicates
     * because each click either adds or removes.
     */
    private List<String> selectedUserIds = new ArrayList<String>();

    @Override
    protected void onAfterInit() {
        listSource = "friends";

        userCountSuffix = "个好友";

        topBarRightButton.setText(getString(R.string.share));
        topBarRightButton.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
        searchBar.setVisibility(View.VISIBLE);
        backSearchButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View clicked) {
        // super runs first so shared top-bar and search handling still applies before the share
        // check.
        super.onClick(clicked);
        if (clicked == topBarRightButton) {
            loadFirstPage();
        }
    }

    @Override
    protected UserCollection fetchUserCollection(String key) {
        return ServerApi.getFriends(userId, key, Integer.valueOf(20), null, null);
    }

    @Override
    protected void onItemBound(View itemView, User itemData) {
        super.onItemBound(itemView, itemData);
        UserItemHolder holder = (UserItemHolder) itemView.getTag(R.id.tag_first);
        holder.inviteIcon.setVisibility(View.VISIBLE);
        // Selection is recomputed on every bind from selectedUserIds, so a row's state follows the
        // list rather than whatever the view showed before.
        if (selectedUserIds.contains(itemData.getIdInServer().toString())) {
            holder.inviteIcon.setSelected(true);
        } else {
            holder.inviteIcon.setSelected(false);
        }
        holder.inviteIcon.setOnClickListener(new UserCheckListener(itemView, itemData));
    }

    public class UserCheckListener implements View.OnClickListener {
        private User user;
        private View itemView;

        public UserCheckListener(View itemView, User user) {
            this.user = user;
            this.itemView = itemView;
        }

        @Override
        public void onClick(View v) {
            // The click toggles membership in selectedUserIds and the row view's selected state.
            // The icon itself is refreshed on the next bind.
            if (selectedUserIds.contains(user.getIdInServer().toString())) {
                itemView.setSelected(false);
                selectedUserIds.remove(user.getIdInServer().toString());
            } else {
                itemView.setSelected(true);
                selectedUserIds.add(user.getIdInServer().toString());
            }
        }
    }

    public void loadFirstPage() {
        // With nothing selected the share button does nothing and the screen stays open.
        if (EmptyCheckUtil.hasCollectionItems(selectedUserIds)) {
            SelectGroupOrUserPostEvent postEvent = new SelectGroupOrUserPostEvent("");
            // The event carries the list object itself, not a copy.
            postEvent.userIds = selectedUserIds;
            EventBus.getDefault().post(postEvent);
            finish();
        }
    }

}
