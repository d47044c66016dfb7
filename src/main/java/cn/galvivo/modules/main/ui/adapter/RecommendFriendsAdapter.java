/*
 * Quick-adapter list of recommended users, each row with a head icon, a name, a recommendation
 * text and a follow icon.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.view.HeadIconView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class RecommendFriendsAdapter extends BaseQuickAdapter<User, BaseViewHolder> {

    public RecommendFriendsAdapter(List<User> data) {
        super(R.layout.item_recommend_friends, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, User item) {
        HeadIconView headIconView = (HeadIconView) helper.getView(R.id.head_icon_view);
        headIconView.setHeadIcon(item.getId(), item.getIcon(), item.getVip());
        ImageView followView = (ImageView) helper.getView(R.id.img_follow);
        // StateIconHelper sets the follow icon from the follow state and the user's id as an int.
        StateIconHelper.applyFollowState(item.getFollowState(), followView, item.getId().intValue());
        // Clicks on the head icon and on the follow icon both go to the adapter's child-click
        // listener, so its handler must tell them apart by view id.
        helper.setText(R.id.tv_name, item.getName())
                .setText(R.id.tv_desc, item.getRecommendation())
                .addOnClickListener(R.id.head_icon_view)
                .addOnClickListener(R.id.img_follow);
    }
}
