/*
 * Inflates the gift animation item layout and keeps references to its child views. Callers can
 * then fill in the gifting user's photo, name, action text, gift image and count without looking
 * the views up again. Every lookup happens once, in the constructor.
 */
package cn.galvivo.modules.av.model.bean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.ui.view.VipPendantHeaderView;

public class GiftViewHolder {
    public LinearLayout linearLayoutGiftView;// 礼物
    public LinearLayout linearLayoutGiftDetail;
    public LinearLayout linearLayoutGiftItem;
    public ImageView imageViewGift;
    public VipPendantHeaderView headIconViewUserPhoto;// 用户头像
    public TextView textViewUserName;// 用户名称
    public LinearLayout linearLayoutGiftCount;// 礼物计数
    public View rootView;
    public TextView textViewUserAction;
    public GiftViewHolder(Context context){
        // Inflating with a null parent and attachToRoot false returns the layout's own root
        // unattached, so the caller must add rootView to a container, and the root's XML layout
        // params are not applied from any parent here.
        rootView = LayoutInflater.from(context).inflate(R.layout.gift_animation_item, null, false);
        // Each cast assumes the layout declares that id with that view type: a different type
        // throws ClassCastException, and a missing id leaves the field null.
        linearLayoutGiftView = (LinearLayout) rootView.findViewById(R.id.ll_gift_view);
        linearLayoutGiftDetail = (LinearLayout) rootView.findViewById(R.id.rl_gift_detail);
        linearLayoutGiftItem = (LinearLayout) rootView.findViewById(R.id.ll_gift_item);
        headIconViewUserPhoto = (VipPendantHeaderView) rootView.findViewById(R.id.hiv_user_photo);
        textViewUserName= (TextView) rootView.findViewById(R.id.tv_user_name);
        textViewUserAction = (TextView) rootView.findViewById(R.id.tv_user_gift_action);
        imageViewGift = (ImageView) rootView.findViewById(R.id.iv_gift);
        linearLayoutGiftCount = (LinearLayout) rootView.findViewById(R.id.ll_gift_count);
    }
}
