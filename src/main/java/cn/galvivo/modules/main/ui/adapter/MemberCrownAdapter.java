/*
 * Item listener for BaseRecyclerView that shows users as avatars, with a crown badge for crown
 * values 1 to 3. iconSize and crownSize are read when each holder is built, so the setters must
 * run before the list creates its views. Later changes affect only new holders. Binding loads the
 * avatar and picks the crown image from the user's crown value.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.v4.BaseRecyclerView;
import cn.galvivo.util.ImageLoader;

public class MemberCrownAdapter implements BaseRecyclerView.ItemViewListener {
    private Context context;
    /**
     * Avatar size used to size each cell. Zero or less keeps the layout's own size.
     */
    private int iconSize;
    /**
     * Crown size used for the right margin. It takes effect only when iconSize is also positive.
     */
    private int crownSize;

    public MemberCrownAdapter(Context context) {
        this.context = context;
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }

    public void setCrownSize(int crownSize) {
        this.crownSize = crownSize;
    }

    @Override
    public int getItemLayoutResource() {
        return R.layout.item_food_coupon_user_crown;
    }

    @Override
    public void onItemClick(View view, Object item) {
        onUserClick(view, (User) item);
    }

    @Override
    public Object onNewViewHolder(View itemView) {
        return createViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(Object viewHolder, int position, Object item, int layoutPosition) {
        bindCrownUser((MemberCrownViewHolder) viewHolder, position, (User) item, layoutPosition);
    }

    public MemberCrownViewHolder createViewHolder(View itemView) {
        return new MemberCrownViewHolder(itemView);
    }

    public void bindCrownUser(MemberCrownViewHolder viewHolder, int position, User item, int layoutPosition) {
        ImageLoader.loadImageAuto(context, item.getIcon(), R.mipmap.mine_unlogin, viewHolder.iconView);
        // Any positive crown shows the badge. Zero or less hides it with INVISIBLE, which keeps
        // its space in the layout.
        if (item.crown > 0) {
            viewHolder.crownView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.crownView.setVisibility(View.INVISIBLE);
        }
        // The mapping runs in reverse: crown 3 shows the no1 image, 2 shows no2, and 1 shows no3.
        if (item.crown == 3) {
            viewHolder.crownView.setImageResource(R.drawable.live_crown_no1);
        } else if (item.crown == 2) {
            viewHolder.crownView.setImageResource(R.drawable.live_crown_no2);
        } else if (item.crown == 1) {
            viewHolder.crownView.setImageResource(R.drawable.live_crown_no3);
        }
    }

    public void onUserClick(View view, User item) {

    }

    public class MemberCrownViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private ImageView crownView;

        public MemberCrownViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.item_member_icon);
            crownView = (ImageView) itemView.findViewById(R.id.iv_member_crown);

            if (iconSize > 0) {
                ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                // The cell is square, with the icon filling 70% of its side. Example: iconSize 70
                // gives itemSize 100.
                int itemSize = (int) (iconSize / 0.7F);
                layoutParams.height = itemSize;
                layoutParams.width = itemSize;
                // The cast requires the inflated item to carry RecyclerView.LayoutParams.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) layoutParams;
                if (crownSize > 0) {
                    // Continuing the example, crownSize 40 gives a right margin of 40 − (100 − 70)
                    // = 10. A crown smaller than the spare 30 gives a negative margin.
                    params.rightMargin = crownSize - (itemSize - iconSize);
                }
                itemView.setLayoutParams(layoutParams);
            }
        }
    }
}
