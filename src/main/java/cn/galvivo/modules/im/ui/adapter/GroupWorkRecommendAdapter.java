/*
 * Binds recommended works into BaseListLoader rows: the author's head icon, VIP badge and name,
 * the time, the cover, an optional tag, the description and the play count. The base class's
 * untyped bindItem, createHolder and onItemClick calls are cast and passed to the typed methods. A
 * row tap goes through onWorkClick to UnifyJumpHandler with the item's route. Loading start and
 * finish events are relayed to the listener when one is set.
 */
package cn.galvivo.modules.im.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.im.model.bean.GroupWorkRecommendList;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

public class GroupWorkRecommendAdapter extends BaseListLoader {
    private Context context;
    private GroupWorkRecommendListener listener;

    @Override
    public void onItemClick(View view, Object model) {
        onWorkClick(view, (GroupWorkRecommendList.WorkRecommend) model);
    }

    public interface GroupWorkRecommendListener {
        void onLoadingChanged(boolean refresh);
        void onLoadingFinished(boolean refresh);
    }

    public GroupWorkRecommendAdapter(Context context, GroupWorkRecommendListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Context getLoaderContext() {
        return context;
    }

    @Override
    public void bindItem(Object holder, int position, Object model, int itemType) {
        bindViewHolder((GroupWorkRecommendViewHolder) holder, position, (GroupWorkRecommendList.WorkRecommend) model, itemType);
    }

    @Override
    public Object createHolder(View v, boolean isItemView) {
        return createViewHolder(v, isItemView);
    }

    public void bindViewHolder(GroupWorkRecommendViewHolder holder, int position, GroupWorkRecommendList.WorkRecommend model, int itemType) {
        holder.headIconView.setVipSize(13);
        // When user is null, the head icon, VIP badge and name are not touched for this row.
        if (model.user!=null) {
            try {
                // The head icon gets level "0" while the real VIP level is drawn into the separate
                // vipIcon; a non-numeric id is logged and skipped, and the badge and name are
                // still set.
                holder.headIconView.setHeadIcon(Integer.parseInt(model.user.id), model.user.icon_url, "0");
            } catch (Exception e) {
                e.printStackTrace();
            }
            HeadIconView.setVipBadge(model.user.vip, holder.vipIcon);
            holder.userNameView.setText(model.user.name);
        }
        holder.timeView.setText(model.time);

        // The cover loads only when logo_url has text; otherwise the image view is left as it was.
        if (EmptyCheckUtil.hasText(model.logo_url)) {
            ImageLoader.loadImageDirect(context, model.logo_url, R.drawable.placeholder_100_100, holder.coverImage);
        }
        // The tag's visibility is set on every bind, so a reused row drops a tag it no longer has.
        if(EmptyCheckUtil.hasText(model.tag_url_right)) {
            holder.tagImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImageDirect(context, model.tag_url_right, R.drawable.placeholder_100_100, holder.tagImage);
        } else {
            holder.tagImage.setVisibility(View.GONE);
        }

        holder.descView.setText(model.desc);
        holder.playCountView.setText(model.play_count);
    }

    public GroupWorkRecommendViewHolder createViewHolder(View v, boolean isItemView) {
        return new GroupWorkRecommendViewHolder(v, isItemView);
    }

    /**
     * Has no click listener of its own; row taps reach onWorkClick through the base class's
     * onItemClick.
     */
    public class GroupWorkRecommendViewHolder extends ItemViewHolder {
        public HeadIconView headIconView;
        public ImageView vipIcon;
        public TextView userNameView;
        public TextView timeView;
        public ImageView coverImage;
        public ImageView tagImage;
        public TextView descView;
        public TextView playCountView;

        public GroupWorkRecommendViewHolder(View v, boolean isItemView) {
            super(v, isItemView);
            if (isItemView) {
                headIconView = (HeadIconView) v.findViewById(R.id.hiv_user_photo);
                vipIcon = (ImageView) v.findViewById(R.id.img_vip);
                userNameView = (TextView) v.findViewById(R.id.tv_user_name);
                timeView = (TextView) v.findViewById(R.id.tv_time);
                coverImage = (ImageView) v.findViewById(R.id.iv_pic);
                tagImage = (ImageView) v.findViewById(R.id.iv_tag);
                descView = (TextView) v.findViewById(R.id.tv_desc);
                playCountView = (TextView) v.findViewById(R.id.tv_play_count);
            }
        }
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

    public void onWorkClick(View view, GroupWorkRecommendList.WorkRecommend model) {
        // A work without a route ignores the tap.
        if (model.route != null) {
            UnifyJumpHandler.INS.jump(context, (model.route), false);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_group_work_recommend;
    }
}
