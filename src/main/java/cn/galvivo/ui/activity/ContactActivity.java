/*
 * Turns UserListExActivity into a friends list, fetched from ServerApi.getFriends as one page of
 * up to 20, with paging switched off. Tapping a user, or a user returned under request 4014, leads
 * to one of two outcomes. When forward is set, the user's server id is handed back to the caller.
 * Otherwise a one-to-one chat opens through ChatOpener and this screen closes.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.hanlder.ChatOpener;

import java.util.List;

/**
 * 人物关系列表
 * 
 */
public class ContactActivity extends UserListExActivity{
    private ChatOpener inviter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        kind = "friends";
        contact = true;

        // In forward mode the post view is hidden; otherwise it is shown.
        if(forward) {
        	postView.setVisibility(View.GONE);
        } else {
        	postView.setVisibility(View.VISIBLE);
        }
        helpView.setVisibility(View.VISIBLE);
    }

    @Override
    protected List<User> fetchUsers(String lastId, Integer userId) {
        // Uses the field this.userId, not the userId parameter, and keeps the whole collection in
        // userCollection. 20 is the page size.
        userCollection = ServerApi.getFriends(this.userId, lastId, 20, null, null);
        return userCollection.getUserList();
    }

    @Override
    protected String getUnitText() {
        return getString(R.string.ge_friend);
    }
    
    @Override
    protected void openUserDetail(View view, User user) {
		handleUser(user);
    }
    
    private void handleUser(User user) {
        // In forward mode the id goes back to the caller as a string under "identify".
        if(forward) {
            //selection
        	Intent data = new Intent();
        	data.putExtra("identify", user.getIdInServer().toString());
        	setResult(RESULT_OK, data);
        	finish();
        } else {
            // ChatOpener is created on first use and reused on later taps.
            if (inviter == null) {
                inviter = new ChatOpener(this);
            }
            inviter.openC2CChat(user.getIdInServer().toString(), false);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4014
                && resultCode == RESULT_OK) {
            User user = (User) data.getSerializableExtra("user");
            if (user != null) {
                handleUser(user);
            }
        }
    }

    @Override
    protected String getEmptyText() {
        return PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.contacts_none);
    }

    /**
     * Only the first page is ever shown.
     */
    @Override
    protected boolean canLoadMore() {
        return false;
    }
}
