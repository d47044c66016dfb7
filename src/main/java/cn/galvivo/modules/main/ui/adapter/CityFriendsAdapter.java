/*
 * Quick-adapter list of users, each row showing a name, a summary, an avatar and a follow button.
 * Clicks on the follow button are reported through the adapter's child-click listener.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.util.ImageLoader;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class CityFriendsAdapter extends BaseQuickAdapter<User, BaseViewHolder> {

    public CityFriendsAdapter(List<User> data) {
        super(R.layout.item_city_friends, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, User item) {
        helper.setText(R.id.name, item.getName())
                .setText(R.id.summary, item.summary)
                .addOnClickListener(R.id.tv_follow);

        ImageView iconView = (ImageView) helper.getView(R.id.icon);
        // mContext is supplied by BaseQuickAdapter, and mine_unlogin is shown as the placeholder.
        ImageLoader.loadImageAuto(mContext, item.getIcon(), R.mipmap.mine_unlogin, iconView);
        TextView followView = (TextView) helper.getView(R.id.tv_follow);
        // A follow state of 0 shows an enabled follow button. Any other value shows the followed
        // label and disables the button, so it cannot be pressed again.
        if (item.getFollowState().intValue() == 0) {
            followView.setText("关注");
            followView.setEnabled(true);
        } else {
            followView.setText("已关注");
            followView.setEnabled(false);
        }
    }
}
