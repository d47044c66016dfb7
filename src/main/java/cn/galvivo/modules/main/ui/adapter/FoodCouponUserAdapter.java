/*
 * Item listener for BaseRecyclerView that shows each User as a small head icon from the
 * item_food_coupon_user layout. The view creates holders through onNewViewHolder and binds them
 * through onBindViewHolder. Both forward to public typed methods after casting the holder and the
 * item.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseRecyclerView;

public class FoodCouponUserAdapter implements BaseRecyclerView.ItemViewListener {
    @Override
    public int getItemLayoutResource() {
        return R.layout.item_food_coupon_user;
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
        bindCouponUser((FoodCouponUserViewHolder) viewHolder, position, (User) item, layoutPosition);
    }

    public FoodCouponUserViewHolder createViewHolder(View itemView) {
        return new FoodCouponUserViewHolder(itemView);
    }

    public void bindCouponUser(FoodCouponUserViewHolder viewHolder, int position, User item, int layoutPosition) {
        // The VIP badge size is set on every bind, before the head icon is drawn, and
        // getIdInServer is passed as the user id.
        viewHolder.headIconView.setVipSize(13);
        viewHolder.headIconView.setHeadIcon(item.getIdInServer(), item.getIcon(), item.getVip());
    }

    /**
     * Receives each clicked item cast to User. The body is empty, so a click has an effect only in
     * a subclass that overrides this method.
     */
    public void onUserClick(View view, User item) {

    }

    public class FoodCouponUserViewHolder extends RecyclerView.ViewHolder {

        private HeadIconView headIconView;

        public FoodCouponUserViewHolder(View itemView) {
            super(itemView);

            headIconView = (HeadIconView) itemView.findViewById(R.id.head_icon_view);
        }
    }
}
