/*
 * Feeds a paged member list through BaseListLoader, binding each row with a head icon, name and
 * medal, an optional coloured role tag, and either a follow-state icon or a selection toggle
 * depending on selectMode. The base class calls bindItem, createHolder and onItemClick with
 * untyped objects, which are cast and passed to the typed methods. Selection lives on each member
 * model's isSelect flag: the holder's click handler flips it and reports onSelectionChanged.
 * Loading start and finish events from the loader are relayed to the listener when one is set.
 */
package cn.galvivo.modules.im.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.im.model.bean.GroupMemeberList;
import cn.galvivo.modules.main.ui.views.NameMedalView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.activity.follow.FollowClickListener;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

public class GroupMemberListAdapter extends BaseListLoader {
    private Context context;
    private GroupMemberListListener listener;
    /**
     * Read on every bind, so rows already on screen keep their old look until they are bound
     * again.
     */
    public boolean selectMode;

    public interface GroupMemberListListener{
        void onSelectionChanged();
        void onLoadingChanged(boolean refresh);
        void onLoadingFinished(boolean refresh);
    }

    public GroupMemberListAdapter(Context context, GroupMemberListListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Context getLoaderContext() {
        return context;
    }

    @Override
    public void bindItem(Object holder, int position, Object model, int itemType) {
        bindViewHolder((GroupMemberViewHolder) holder, position, (GroupMemeberList.Member) model, itemType);
    }

    @Override
    public void onItemClick(View view, Object model) {
        onMemberItemClick(view, (GroupMemeberList.Member) model);
    }

    @Override
    public Object createHolder(View v, boolean isItemView) {
        return createViewHolder(v, isItemView);
    }

    public void bindViewHolder(GroupMemberViewHolder holder, int position, GroupMemeberList.Member model, int itemType) {
        // Both border views are set on every bind because holders are reused: the first row swaps
        // the border for a padding view.
        if (position == 0) {
            holder.borderView.setVisibility(View.GONE);
            holder.borderPaddView.setVisibility(View.VISIBLE);
        } else {
            holder.borderView.setVisibility(View.VISIBLE);
            holder.borderPaddView.setVisibility(View.GONE);
        }

        // Kept on the holder so its click handler writes isSelect back to the member this row
        // shows now.
        holder.member = model;

        Integer userId = 0;
        // A null id gives 0, but a non-numeric id throws NumberFormatException, because nothing
        // catches it here.
        if (model.id!=null) {
            userId = Integer.parseInt(model.id);
        }
        holder.headIconView.setHeadIcon(userId, model.logo_url, model.vip);
        holder.nameMedalView.bindText(model.name, model.gender, model.summary);
        // The tag sits right of the name: its left margin is the measured name width plus 4dp.
        // Both colours go through Color.parseColor, which throws on text it cannot parse, and the
        // background must be a GradientDrawable.
        if(EmptyCheckUtil.hasText(holder.member.user_tag.getText())) {
            holder.roleView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.roleView.getLayoutParams();
            params.leftMargin = holder.nameMedalView.getNameWidth() + AppUtil.dp2px(4);
            holder.roleView.setLayoutParams(params);
            holder.roleView.setText(holder.member.user_tag.getText());
            ((GradientDrawable) holder.roleView.getBackground()).setColor(Color.parseColor(holder.member.user_tag.getBackground_color()));
            holder.roleView.setTextColor(Color.parseColor(holder.member.user_tag.getText_color()));
        } else {
            holder.roleView.setVisibility(View.GONE);
        }

        // In select mode the follow icon is hidden and the toggle shows the model's stored
        // isSelect, so recycled rows show the right state.
        if (selectMode) {
            holder.followIcon.setVisibility(View.GONE);
            holder.selectIcon.setSelected(model.isSelect);
            // The current user cannot select themselves
            if (ServerApi.getCurrentUserId()!=null && ServerApi.getCurrentUserId().equals(userId)) {
                holder.selectIcon.setVisibility(View.GONE);
                // Clearing the listener keeps a reused row from staying clickable for the current
                // user.
                holder.selectIcon.setOnClickListener(null);
            } else {
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.selectIcon.setOnClickListener(holder);
            }
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            // applyFollowState reports whether it showed an icon; the listener is cleared first
            // and attached only then, so a reused row never keeps the previous member's follow
            // action.
            boolean hasIcon = StateIconHelper.applyFollowState(Integer.valueOf(model.follow_state), holder.followIcon, userId);
            holder.followIcon.setOnClickListener(null);
            if (hasIcon) {
                // The context is cast to Activity here, so the constructor must receive an
                // Activity whenever follow icons can appear.
                holder.followIcon.setOnClickListener(new FollowClickListener((Activity) context, model, holder.followIcon, "group_member"));
            }
        }
    }

    public GroupMemberViewHolder createViewHolder(View v, boolean isItemView) {
        return new GroupMemberViewHolder(v, isItemView);
    }

    /**
     * Views are looked up only for item views; for other holders the fields stay null, and binding
     * uses them, so only item holders can be bound.
     */
    public class GroupMemberViewHolder extends ItemViewHolder implements View.OnClickListener {
        public GroupMemeberList.Member member;
        public View borderView;
        public View borderPaddView;
        private HeadIconView headIconView;
        private NameMedalView nameMedalView;
        private TextView roleView;
        private ImageView followIcon;
        private ImageView selectIcon;

        public GroupMemberViewHolder(View v, boolean isItemView) {
            super(v, isItemView);
            if (isItemView) {
                borderView = v.findViewById(R.id.border);
                borderPaddView = v.findViewById(R.id.border_padd);
                headIconView = (HeadIconView) v.findViewById(R.id.hiv_member_pic);
                nameMedalView = (NameMedalView) v.findViewById(R.id.name_medal_view);
                roleView = (TextView) v.findViewById(R.id.role);
                followIcon = (ImageView) v.findViewById(R.id.follow);
                selectIcon = (ImageView) v.findViewById(R.id.iv_select);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_select:
                    // The model mirrors the toggle so the choice survives scrolling and rebinding.
                    selectIcon.setSelected(!selectIcon.isSelected());
                    member.isSelect = selectIcon.isSelected();
                    if (listener!=null) {
                        listener.onSelectionChanged();
                    }
                    break;
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_group_member_list;
    }

    /**
     * Row taps have no effect; selection changes only through the select icon.
     */
    public void onMemberItemClick(View view, GroupMemeberList.Member model) {
    }

    @Override
    public void notifyLoadingChanged(boolean refresh) {
        if(listener!=null){
            listener.onLoadingChanged(refresh);
        }
    }

    @Override
    public void notifyLoadingFinished(boolean refresh) {
        if(listener!=null){
            listener.onLoadingFinished(refresh);
        }
    }

}
