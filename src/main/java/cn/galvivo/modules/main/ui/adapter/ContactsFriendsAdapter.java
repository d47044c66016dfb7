/*
 * Multi-type list of contacts. Type 1 is a header with an info text, type 2 is a registered
 * contact shown as a user row, and type 3 is an unregistered contact with an invite button.
 * convert picks the binding from the holder's view type, which the quick-adapter library takes
 * from each item's type. The default branch binds nothing.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.ContactsFriendsItem;
import cn.galvivo.modules.main.ui.views.NameMedalView;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.view.HeadIconView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * 通讯录好友列表
 */

public class ContactsFriendsAdapter extends BaseMultiItemQuickAdapter<ContactsFriendsItem, BaseViewHolder> {

    public ContactsFriendsAdapter(List<ContactsFriendsItem> data) {
        super(data);
        // These type numbers must match the cases handled by the switch in convert.
        addItemType(1, R.layout.item_contacts_friends_head);
        addItemType(2, R.layout.user_item_normal);
        addItemType(3, R.layout.item_contacts_friends_unregistered);
    }

    @Override
    protected void convert(BaseViewHolder helper, ContactsFriendsItem item) {
        switch (helper.getItemViewType()) {
            case 1:
                helper.setText(R.id.tv_desc, item.getInfo());
                break;
            case 2:
                // Clicks on the right button go to the adapter's child-click listener, while its
                // icon reflects the follow state.
                helper.addOnClickListener(R.id.user_right_btn);

                User user = item.getContactUser().getUser();
                HeadIconView headIconView = (HeadIconView) helper.getView(R.id.logo);
                NameMedalView nameMedalView = (NameMedalView) helper.getView(R.id.name_medal_view);
                ImageView rightBtn = (ImageView) helper.getView(R.id.user_right_btn);
                TextView timeView = (TextView) helper.getView(R.id.time);

                headIconView.setHeadIcon(user.getId(), user.getIcon(), user.getVip());
                // The name line carries the contact's address-book name after a fixed prefix.
                nameMedalView.bindUser(user, "通讯录好友：" + item.getContactUser().getContact_name());
                // The last-visit time is shown only when the user has one; otherwise the view is
                // removed from layout.
                if (user.getVisitTime() != null) {
                    timeView.setVisibility(View.VISIBLE);
                    timeView.setText(JsonFieldUtils.getMySringTime(user.getVisitTime()));
                } else {
                    timeView.setVisibility(View.GONE);
                }
                StateIconHelper.applyFollowState(user.getFollowState(), rightBtn, user.getId().intValue());
                break;
            case 3:
                // Unregistered contacts show only the contact's name and an invite button, whose
                // clicks are reported as child clicks.
                helper.setText(R.id.tv_name, item.getContactUser().getContact_name())
                        .addOnClickListener(R.id.tv_invite);
                break;
            default:
                break;
        }
    }
}
