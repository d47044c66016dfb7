/*
 * Binds group members into rows of a BaseListLoader list that has two modes. In manage mode each
 * row shows a selection toggle, hidden for the current user, whose clicks flip Member.isSelect and
 * call onMemberSelected. Outside manage mode, rows show a follow icon set by StateIconHelper; when
 * it applies, a role of "300" picks the member_seted image and clicks go to a HireClickListener,
 * whose onHired callback reaches onAddMember. The loader's notifyLoadingChanged and
 * notifyLoadingFinished hooks are passed on to OnManagerActionListener as select-mode and
 * select-all changes.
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
import cn.galvivo.ui.activity.follow.HireClickListener;
import cn.galvivo.ui.activity.follow.StateIconHelper;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;

public class GroupManagerAdapter extends BaseListLoader implements HireClickListener.HireCallback{

    private Context context;
    /**
     * Read at bind time, so rows already bound keep their look until rebound. notifyLoadingChanged below
     * only notifies the listener and leaves this field unchanged.
     */
    public boolean manageMode;
    private OnManagerActionListener listener;
    /**
     * Group id handed to each HireClickListener created while binding.
     */
    private String groupId;

    /**
     * context has to be an Activity once a row reaches the follow branch, because it is cast to
     * Activity for HireClickListener.
     */
    public GroupManagerAdapter(Context context, OnManagerActionListener listener, String groupId) {
        this.context = context;
        this.listener = listener;
        this.groupId = groupId;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_group_manager_setting_list;
    }

    @Override
    protected Context getLoaderContext() {
        return context;
    }

    @Override
    public void bindItem(Object holder, int position, Object item, int viewType) {
        // The holder here is the one made by createHolder, and items are GroupMemeberList.Member
        // objects.
        bindViewHolder((ManagerMemberViewHolder) holder, position, (GroupMemeberList.Member) item, viewType);
    }

    public void bindViewHolder(ManagerMemberViewHolder holder, int position, GroupMemeberList.Member member, int viewType) {
        // The first row shows the padding view instead of the border divider, and every later row
        // shows the border.
        if (position == 0) {
            holder.border.setVisibility(View.GONE);
            holder.borderPadding.setVisibility(View.VISIBLE);
        } else {
            holder.border.setVisibility(View.VISIBLE);
            holder.borderPadding.setVisibility(View.GONE);
        }
        holder.member = member;
        // A null id becomes 0; a non-numeric id makes Integer.parseInt throw
        // NumberFormatException.
        Integer id = member.id != null ? Integer.parseInt(member.id) : 0;
        holder.headIcon.setHeadIcon(id, member.logo_url, member.vip);
        holder.nameMedal.bindText(member.name, member.gender, member.summary);
        // The role tag shows only when user_tag has text. Its left margin is the name width plus
        // 4dp so it sits right after the name. Its background has to be a GradientDrawable, and
        // both colors must be strings Color.parseColor accepts, such as "#FF8800", or it throws
        // IllegalArgumentException.
        if (EmptyCheckUtil.hasText(holder.member.user_tag.getText())) {
            holder.roleText.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.roleText.getLayoutParams();
            params.leftMargin = holder.nameMedal.getNameWidth() + AppUtil.dp2px(4);
            holder.roleText.setLayoutParams(params);
            holder.roleText.setText(holder.member.user_tag.getText());
            GradientDrawable drawable = (GradientDrawable) holder.roleText.getBackground();
            drawable.setColor(Color.parseColor(holder.member.user_tag.getBackground_color()));
            holder.roleText.setTextColor(Color.parseColor(holder.member.user_tag.getText_color()));
        } else {
            holder.roleText.setVisibility(View.GONE);
        }

        if (manageMode) {
            holder.followIcon.setVisibility(View.GONE);
            // Restores the toggle from member.isSelect, so selections survive rebinding and
            // recycling.
            holder.selectIcon.setSelected(member.isSelect);
            // The current user's own row hides the toggle and drops its listener, so that member
            // cannot be selected.
            if (ServerApi.getCurrentUserId() != null && ServerApi.getCurrentUserId().equals(id)) {
                holder.selectIcon.setVisibility(View.GONE);
                holder.selectIcon.setOnClickListener(null);
            } else {
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.selectIcon.setOnClickListener(holder);
            }
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            //关注按钮相关逻辑
            boolean followState = StateIconHelper.applyFollowState(member.follow_state, holder.followIcon, id);
            holder.followIcon.setOnClickListener(null);
            if (followState) {
                if(holder.member.role.equals("300")){
                    holder.followIcon.setImageResource(R.drawable.member_seted);
                }else{
                    holder.followIcon.setImageResource(R.drawable.member_set);
                }
                holder.followIcon.setOnClickListener(new HireClickListener((Activity) context, groupId, member, this));

            }
        }
    }

    /**
     * Empty hook that onItemClick routes to; a subclass can override it to react to row taps.
     */
    public void onMemberClick(View view, GroupMemeberList.Member member) {

    }

    public class ManagerMemberViewHolder extends ItemViewHolder implements View.OnClickListener {

        public GroupMemeberList.Member member;

        private NameMedalView nameMedal;

        private ImageView followIcon;

        private ImageView selectIcon;

        private TextView roleText;

        private HeadIconView headIcon;

        public View border;
        public View borderPadding;

        /**
         * itemView is passed to ItemViewHolder along with the flag.
         */
        public ManagerMemberViewHolder(View itemView, boolean isItem) {
            // Views are looked up only when isItem is true. Otherwise these fields stay null.
            super(itemView, isItem);
            if (isItem) {
                border = itemView.findViewById(R.id.border);
                borderPadding = itemView.findViewById(R.id.border_padd);
                headIcon = (HeadIconView) itemView.findViewById(R.id.hiv_member_pic);
                nameMedal = (NameMedalView) itemView.findViewById(R.id.name_medal_view);
                roleText = (TextView) itemView.findViewById(R.id.role);
                followIcon = (ImageView) itemView.findViewById(R.id.follow);
                selectIcon = (ImageView) itemView.findViewById(R.id.iv_select);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_select:
                    // Flips the toggle and copies the new state into member.isSelect, which
                    // bindViewHolder reads on the next bind.
                    selectIcon.setSelected(!selectIcon.isSelected());
                    member.isSelect = selectIcon.isSelected();
                    if (listener != null) {
                        listener.onMemberSelected();
                    }
                    break;
            }
        }
    }

    public interface OnManagerActionListener {
        void onSelectModeChanged(boolean manageMode);

        void onSelectAllChanged(boolean selected);

        void onMemberSelected();

        void onAddMember();
    }

    @Override
    public Object createHolder(View itemView, boolean isItem) {
        return createMemberHolder(itemView,isItem);
    }

    @Override
    public void onItemClick(View view, Object item) {
        onMemberClick(view, (GroupMemeberList.Member) item);
    }

    public ManagerMemberViewHolder createMemberHolder(View itemView, boolean isItem) {
        return new ManagerMemberViewHolder(itemView,isItem);
    }


    @Override
    public void notifyLoadingChanged(boolean manageMode) {
        if (listener != null) {
            listener.onSelectModeChanged(manageMode);
        }
    }

    @Override
    public void notifyLoadingFinished(boolean selected) {
        if (listener != null) {
            listener.onSelectAllChanged(selected);
        }
    }

    @Override
    public void onHired() {
        listener.onAddMember();
    }
}
