/*
 * Supplies the item layout, holders and binding for a recycler list of group members shown as
 * round head icons, plugged into BaseRecyclerView through the ItemViewListener callbacks. Those
 * callbacks get untyped holders and models, cast them, and forward to the typed createViewHolder,
 * bindViewHolder and onMemberItemClick. The constructor flags decide whether user ids, crown icons
 * and VIP levels appear, and showCrown also fixes the icon sizes when each holder is built. While
 * binding, the adapter asks its listener for more data near the end of the list and remembers
 * which positions already asked.
 */
package cn.galvivo.modules.im.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.galvivo.R;
import cn.galvivo.modules.im.model.bean.GroupMembers;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.util.AppUtil;

import java.util.HashSet;
import java.util.Set;

public class GroupMemberAdapter2 implements BaseRecyclerView.ItemViewListener {
    /**
     * When true, head icons get the parsed numeric user id and taps are not forwarded to
     * onMemberSelected.
     */
    private boolean showUserId;
    /**
     * Positions that have already fired onLoadMore; nothing in this class removes entries, so each
     * position fires at most once for the adapter's lifetime.
     */
    private Set<Integer> loadedPositions = new HashSet<>();
    private boolean showCrown;
    /**
     * Defaults to true so the two-argument constructor shows VIP levels, while showCrown defaults
     * to false there.
     */
    private boolean showVip = true;

    public interface GroupMemberListener {
        void onMemberSelected(String id);
        void onLoadMore(int itemCount);
    }

    private GroupMemberListener listener;
    public GroupMemberAdapter2(GroupMemberListener listener, boolean showUserId) {
        this.listener = listener;
        this.showUserId = showUserId;
    }

    public GroupMemberAdapter2(GroupMemberListener listener, boolean showUserId, boolean showCrown, boolean showVip) {
        this.listener = listener;
        this.showUserId = showUserId;
        this.showCrown = showCrown;
        this.showVip = showVip;
    }

    @Override
    public void onBindViewHolder(Object holder, int position, Object model, int itemType) {
        bindViewHolder((GroupMemberRecyclerViewHolder) holder, position, (GroupMembers.Member) model, itemType);
    }

    @Override
    public void onItemClick(View view, Object model) {
        onMemberItemClick(view, (GroupMembers.Member) model);
    }

    @Override
    public Object onNewViewHolder(View v) {
        return createViewHolder(v);
    }

    public GroupMemberRecyclerViewHolder createViewHolder(View v) {
        return new GroupMemberRecyclerViewHolder(v);
    }

    public void bindViewHolder(GroupMemberRecyclerViewHolder holder, int position, GroupMembers.Member model, int itemCount) {
        // Crown values map inversely to drawables: crown 3 gets the no1 image, 2 gets no2 and 1
        // gets no3; zero or negative hides the icon so a reused holder loses an old crown.
        if (showCrown && model.crown > 0) {
            holder.crownIcon.setVisibility(View.VISIBLE);
            if (model.crown == 3) {
                holder.crownIcon.setImageResource(R.drawable.live_crown_no1);
            } else if (model.crown == 2) {
                holder.crownIcon.setImageResource(R.drawable.live_crown_no2);
            } else if (model.crown == 1) {
                holder.crownIcon.setImageResource(R.drawable.live_crown_no3);
            }
        } else {
            holder.crownIcon.setVisibility(View.GONE);
        }
        // A null or non-numeric id such as "abc" leaves userId at 0; the exception is only printed
        // and binding carries on.
        Integer userId = 0;
        try {
            userId = Integer.parseInt(model.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null level and a null user id are passed when showVip or showUserId are off.
        String level = showVip? model.vip : null;
        holder.headIconView.setHeadIcon(showUserId ? userId : null, model.icon, level);
        holder.headIconView.setStrokeWidth(0);
        // Request more items once the tenth item from the end is bound, only once per position
        if (position == itemCount-10 && !loadedPositions.contains(position)) {
            // Example: with itemCount 40, binding position 30 fires onLoadMore(40); recording 30
            // stops a scroll back from firing again, while a later count of 60 fires at position
            // 50.
            loadedPositions.add(position);
            if (listener!=null) {
                listener.onLoadMore(itemCount);
            }
        }
    }

    public void onMemberItemClick(View view, GroupMembers.Member model) {
        // The listener is not null-checked here, so a tap with showUserId off needs a non-null
        // listener.
        if (!showUserId)
        listener.onMemberSelected(model.id);
    }

    @Override
    public int getItemLayoutResource() {
        return R.layout.item_group_member;
    }

    /**
     * An inner class, so it reads the adapter's showCrown when built. With crowns the icon is 34dp
     * inside a 42dp root with a -2dp right margin; without them, both are 30dp with a 5dp margin.
     * The root's params are cast to LinearLayout.LayoutParams, so the item root must sit in a
     * LinearLayout.
     */
    public class GroupMemberRecyclerViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemRootView;
        public HeadIconView headIconView;
        private ImageView crownIcon;

        public GroupMemberRecyclerViewHolder(View v) {
            super(v);
            itemRootView = (RelativeLayout) v.findViewById(R.id.item_root_view);
            headIconView = (HeadIconView) v.findViewById(R.id.hiv_group_user);
            headIconView.setVipSize(13);
            LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) itemRootView.getLayoutParams();
            ViewGroup.LayoutParams lp = headIconView.getLayoutParams();
            if (showCrown) {
                lp.width = AppUtil.dp2px(34);
                lp.height = AppUtil.dp2px(34);
                rlp.width = AppUtil.dp2px(42);
                rlp.height = AppUtil.dp2px(42);
                rlp.rightMargin = AppUtil.dp2px(-2);
            } else {
                lp.width = AppUtil.dp2px(30);
                lp.height = AppUtil.dp2px(30);
                rlp.width = AppUtil.dp2px(30);
                rlp.height = AppUtil.dp2px(30);
                rlp.rightMargin = AppUtil.dp2px(5);
            }
            headIconView.setLayoutParams(lp);
            itemRootView.setLayoutParams(rlp);
            crownIcon = (ImageView) v.findViewById(R.id.iv_member_crown);
        }
    }

}
