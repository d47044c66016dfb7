/*
 * Shows a user's followers using the list behaviour of UserListExActivity. It sets kind to
 * "follower", adds a top-bar button that opens AddFriendsActivity, and supplies the fetch, unit
 * label and empty-list text.
 */
package cn.galvivo.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.consts.PromoteHandler;
import cn.galvivo.modules.main.ui.activity.AddFriendsActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.User;

import java.util.List;

public class FollowerActivity extends UserListExActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		kind = "follower";

		topBar.setRightButton(null, "添加好友");
		// The button's text color comes from a fixed hex value.
		topBar.setRightBtnTextColor(Color.parseColor("#f55a45"));
		rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFriendsActivity.start(activity);
            }
        });
	}

	@Override
	protected List<User> fetchUsers(String userId, Integer page) {
		// The page argument is not used. The call passes this.userId first, the parameter second
		// and a fixed 20, and stores the collection in userCollection before returning its list.
		userCollection = ServerApi.getFollowers(this.userId, userId, Integer.valueOf(20));
		return userCollection.getUserList();
	}

	@Override
	protected String getUnitText() {
		return getString(R.string.ge_follower);
	}
	
	@Override
	protected String getEmptyText() {
		return PromoteHandler.getInstance().getPromote(PromoteHandler.PROMOTE_KEY.followers_none);
	}
}
