/*
 * Ranking list of users, each row showing its rank counted from 1, a name and an avatar with a
 * pendant. The row layout is fixed at construction by isLiveHour.
 */
package cn.galvivo.modules.main.ui.adapter;

import cn.galvivo.R;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.VipPendantHeaderView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class RankAdapter extends BaseQuickAdapter<User, BaseViewHolder> {

    public RankAdapter(List<User> data, boolean isLiveHour) {
        super(isLiveHour ? R.layout.item_live_hour : R.layout.item_rank, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, User item) {
        // The integer addition runs before the concatenation, so position 0 yields "1". The rank
        // comes from the row's adapter position, not from any field of the user.
        helper.setText(R.id.tv_rank, helper.getAdapterPosition() + 1 + "")
                .setText(R.id.tv_user_name, item.getName())
                .addOnClickListener(R.id.user_icon);
        VipPendantHeaderView iconView = (VipPendantHeaderView) helper.getView(R.id.user_icon);
        iconView.setImages(item.getIcon(), item.pendant_path);
    }
}
