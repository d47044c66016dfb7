/*
 * Supplies the layout, holder creation and binding for group-card member rows in a
 * BaseRecyclerView. Each row shows the member's head icon, built from the parsed id, icon URL and
 * vip flag, plus the member's role_text.
 */
package cn.galvivo.modules.im.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.im.model.bean.GroupCardInfo;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseRecyclerView;

public class GroupMemberAdapter implements BaseRecyclerView.ItemViewListener {

    @Override
    public void onBindViewHolder(Object holder, int position, Object item, int viewType) {
        // Casts to the holder made by onNewViewHolder and to GroupCardInfo.GroupMember items.
        bindViewHolder((GroupMemberViewHolder) holder, position, (GroupCardInfo.GroupMember) item, viewType);
    }

    @Override
    public int getItemLayoutResource() {
        return R.layout.item_group_card_member;
    }

    @Override
    public void onItemClick(View view, Object item) {
        onMemberClick(view, (GroupCardInfo.GroupMember) item);
    }

    @Override
    public Object onNewViewHolder(View item) {
        return createHolder(item);
    }

    public void bindViewHolder(GroupMemberViewHolder holder, int position, GroupCardInfo.GroupMember member, int viewType) {
        // A null id falls back to 0; a non-numeric id makes Integer.parseInt throw.
        holder.avatar.setHeadIcon(member.id != null ? Integer.parseInt(member.id) : 0, member.icon_url, member.vip);
        holder.description.setText(member.role_text);
    }

    public GroupMemberViewHolder createHolder(View item) {
        return new GroupMemberViewHolder(item);
    }

    /**
     * Empty hook that onItemClick routes to, left for a subclass to override.
     */
    public void onMemberClick(View view, GroupCardInfo.GroupMember member) {

    }

    public class GroupMemberViewHolder extends RecyclerView.ViewHolder {

        public HeadIconView avatar;
        public TextView description;

        public GroupMemberViewHolder(View itemView) {
            super(itemView);
            avatar = (HeadIconView) itemView.findViewById(R.id.hiv_group_user);
            description = (TextView) itemView.findViewById(R.id.item_desc);
        }
    }
}
