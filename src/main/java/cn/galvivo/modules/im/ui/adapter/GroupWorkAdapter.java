/*
 * Binds a group's shared video works into BaseListLoader rows, with the group notice shown above
 * the first row only. Besides each item, binding reads the static GroupWorkList.group_notice and
 * GroupWorkList.role, so these must be set before rows bind. Only items whose target_type is
 * "video" get author, time, play count, description, an optional tag and a cover box sized from
 * the cover's aspect ratio. The holder handles three clicks: the notice and option icon go to the
 * listener, and the cover jumps through UnifyJumpHandler using the work's route. Loading events
 * from the loader are relayed to the listener.
 */
package cn.galvivo.modules.im.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.im.model.bean.GroupWorkList;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

public class GroupWorkAdapter extends BaseListLoader {
    private Context context;
    private GroupWorkListener listener;

    @Override
    public void onItemClick(View view, Object model) {
        onWorkClick(view, (GroupWorkList.Item) model);
    }

    public interface GroupWorkListener {
        void onLoadingChanged(boolean refresh);
        void onLoadingFinished(boolean refresh);
        void onNoticeClick();
        void onWorkOptionClick(GroupWorkList.Item item);
    }

    public GroupWorkAdapter(Context context, GroupWorkListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Context getLoaderContext() {
        return context;
    }

    @Override
    public void bindItem(Object holder, int position, Object model, int itemType) {
        bindViewHolder((GroupWorkViewHolder) holder, position, (GroupWorkList.Item) model, itemType);
    }

    @Override
    public Object createHolder(View v, boolean isItemView) {
        return createViewHolder(v, isItemView);
    }

    public void bindViewHolder(GroupWorkViewHolder holder, int position, GroupWorkList.Item model, int itemType) {
        // Stored first so the holder's click handler acts on the item bound now.
        holder.item = model;

        // The notice shows only on the first row and only with non-empty notice text; that row
        // then uses the padded border, and without a notice it hides all three views.
        if (position == 0) {
            if (EmptyCheckUtil.hasText(GroupWorkList.group_notice)) {
                holder.borderView.setVisibility(View.GONE);
                holder.borderPaddView.setVisibility(View.VISIBLE);
                holder.noticeView.setVisibility(View.VISIBLE);
                holder.noticeText.setText(GroupWorkList.group_notice);
            } else {
                holder.borderPaddView.setVisibility(View.GONE);
                holder.borderView.setVisibility(View.GONE);
                holder.noticeView.setVisibility(View.GONE);
            }
        } else {
            holder.borderView.setVisibility(View.VISIBLE);
            holder.borderPaddView.setVisibility(View.GONE);
            holder.noticeView.setVisibility(View.GONE);
        }

        holder.headIconView.setVipSize(13);
        // Rows whose target_type is not "video" set nothing below this point, and a "video" target
        // is cast to Work, so any other target class throws ClassCastException.
        if (model.target_type!=null && model.target_type.equals("video")) {
            GroupWorkList.Work work = (GroupWorkList.Work) model.target;
            if (work!=null) {
                if (work.user!=null) {
                    try {
                        // A non-numeric author id is logged and skipped, but the name is still
                        // set.
                        holder.headIconView.setHeadIcon(Integer.parseInt(work.user.id), work.user.icon_url, work.user.vip);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    holder.userNameView.setText(work.user.name);
                }
                holder.timeView.setText(work.time);
                holder.playCountView.setText(work.play_count);
                holder.descView.setText(work.desc);

                // The option icon shows for role "400" or "300" or when the viewer owns the work;
                // role must be non-null because equals is called on it.
                if (GroupWorkList.role.equals("400") || GroupWorkList.role.equals("300") || work.is_owner) {
                    holder.optionIcon.setVisibility(View.VISIBLE);
                    holder.optionIcon.setOnClickListener(holder);
                } else {
                    holder.optionIcon.setVisibility(View.GONE);
                    holder.optionIcon.setOnClickListener(null);
                }

                if (EmptyCheckUtil.hasText(work.tag_url)) {
                    holder.tagImage.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageDirect(context, work.tag_url, R.drawable.placeholder_100_100, holder.tagImage);
                } else {
                    holder.tagImage.setVisibility(View.GONE);
                }

                // Size the video box from the cover's aspect ratio: wide, tall or square
                ViewGroup.LayoutParams rl = holder.videoBox.getLayoutParams();
                // Example: on a 1080 px screen where dp2px(15) is 45, maxSpan is 990 px.
                int maxSpan = MyApplication.getScreenRect().width() -  AppUtil.dp2px(15) * 2;
                rl.width = maxSpan;
                // A default 4:3 box (990 by 742) is used when either cover dimension is zero or
                // negative.
                rl.height = maxSpan * 3 / 4;
                if (work.logo_width > 0 && work.logo_height > 0) {
                    float ratio = work.logo_width / (float) work.logo_height;
                    // Wider than 1.4 gets 16:9: ratio 1.78 gives height 990*9/16 = 556; ratio 1.2
                    // keeps 742.
                    if (ratio > 1) {
                        rl.width = maxSpan;
                        if (ratio > 1.4) {
                            rl.height = maxSpan * 9 / 16;
                        } else {
                            rl.height = maxSpan * 3 / 4;
                        }
                    } else    if (ratio < 1.0) {
                        // Tall covers get height (int)(990*0.752) = 744; ratio 0.8 gives width
                        // 744*3/4 = 558, while 0.7 or less, such as 0.5625, gives 744*9/16 = 418.
                        rl.height = (int) (maxSpan * 0.752);
                        if (ratio > 0.7) {
                            rl.width = rl.height * 3 / 4;
                        } else {
                            rl.width = rl.height * 9 / 16;
                        }
                    } else {
                        // Reached only at ratio exactly 1, giving a (int)(990*0.62) = 613 square.
                        rl.height = rl.width = (int) (maxSpan * 0.62);
                    }
                }
                holder.videoBox.setLayoutParams(rl);
                // The cover is requested at the box size so the loaded image matches the layout
                // just set.
                ImageLoader.loadImageResized(context, work.logo_url, rl.width, rl.height, R.drawable.placeholder_160_90, holder.videoImage);
                holder.videoImage.setOnClickListener(holder);
            }
        }
    }

    public class GroupWorkViewHolder extends ItemViewHolder implements View.OnClickListener {
        public GroupWorkList.Item item;
        public View noticeView;
        public TextView noticeText;
        public View borderView;
        public View borderPaddView;
        public HeadIconView headIconView;
        public TextView userNameView;
        public TextView timeView;
        public TextView playCountView;
        public ImageView optionIcon;
        public TextView descView;
        public RelativeLayout videoBox;
        public ImageView videoImage;
        public ImageView tagImage;

        public GroupWorkViewHolder(View v, boolean isItemView) {
            super(v, isItemView);
            if (isItemView) {
                noticeView = v.findViewById(R.id.group_notice);
                // The notice listener is set once here because only the first row ever shows the
                // notice; the option and cover listeners are set during binding.
                noticeView.setOnClickListener(this);
                noticeText = (TextView) v.findViewById(R.id.group_notice_text);
                borderView = v.findViewById(R.id.border_padd);
                borderPaddView = v.findViewById(R.id.border_padd2);
                headIconView = (HeadIconView) v.findViewById(R.id.head_icon_view);
                userNameView = (TextView) v.findViewById(R.id.tv_user_name);
                timeView = (TextView) v.findViewById(R.id.tv_time);
                playCountView = (TextView) v.findViewById(R.id.tv_play_count);
                optionIcon = (ImageView) v.findViewById(R.id.iv_option);
                descView = (TextView) v.findViewById(R.id.tv_work_desc);
                videoBox = (RelativeLayout) v.findViewById(R.id.rl_video_box);
                videoImage = (ImageView) v.findViewById(R.id.iv_video_image);
                tagImage = (ImageView) v.findViewById(R.id.iv_tag);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.group_notice:
                    if (listener!=null) {
                        listener.onNoticeClick();
                    }
                    break;
                case R.id.iv_option:
                    // Option taps reach the listener only when the row has an item with a target.
                    if (item!=null && item.target!=null && listener!=null) {
                        listener.onWorkOptionClick(item);
                    }
                    break;
                case R.id.iv_video_image:
                    // The instanceof check guards the cast, and a work with no route does nothing
                    // on tap.
                    if (item!=null && item.target!=null && item.target instanceof GroupWorkList.Work) {
                        GroupWorkList.Work work = (GroupWorkList.Work) item.target;
                        if (work.route != null) {
                            UnifyJumpHandler.INS.jump(context, (work.route), false);
                        }
                    }
                    break;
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

    public GroupWorkViewHolder createViewHolder(View v, boolean isItemView) {
        return new GroupWorkViewHolder(v, isItemView);
    }


    /**
     * Row taps outside the notice, option icon and cover do nothing.
     */
    public void onWorkClick(View view, GroupWorkList.Item model) {
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_group_work;
    }
}
