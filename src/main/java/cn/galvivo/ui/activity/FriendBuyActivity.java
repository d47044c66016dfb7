/*
 * A friend picker built on UserListExActivity. It loads friends in one fetch with no further
 * pages. Picking a user, either directly or via a result from request 4014, returns the user's
 * server ID and name with RESULT_OK.
 */
package cn.galvivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;

import java.util.List;

public class FriendBuyActivity extends UserListExActivity {

    @Override
    protected List<User> fetchUsers(String userId, Integer page) {
        // The page argument is unused, and canLoadMore returning false keeps this to a single
        // fetch.
        userCollection = ServerApi.getFriends(this.userId, userId, Integer.valueOf(20), null, null);
        return userCollection.getUserList();
    }

    @Override
    protected String getUnitText() {
        return getString(R.string.ge_friend);
    }
	
	@Override
	protected String getEmptyText() {
		return PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.followings_none);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // kind is set after super.onCreate, so it is not yet set during the base class's own
        // onCreate.
        kind = "friends";
    }
	
	@Override
	protected void openUserDetail(View clickedItem, User user) {
		// A row tap, which would normally open details, here ends the picker with that user.
		returnSelectedUser(user);
	}
	
	private void returnSelectedUser(User user) {
		//返回
		Intent intent = new Intent();
		intent.putExtra("userId",user.getIdInServer());
		intent.putExtra("name",user.getName());
		setResult(RESULT_OK,intent);
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A 4014 result must carry a serializable "user"; a missing or null user leaves the picker
		// open.
		if (requestCode == 4014&&resultCode== RESULT_OK) {
			User user= (User) data.getSerializableExtra("user");
			if(user!=null)returnSelectedUser(user);
		}
	}
	
	@Override
	protected boolean canLoadMore() {
        return false;
    }
}
