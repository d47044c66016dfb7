/*
 * Binds each Slide as a full play-list page: author name and avatar, like state and count, comment
 * and gift totals, a follow button, the topic and description parsed from the slide's name, and a
 * player view showing the cover. Child taps are only registered here and reach whoever listens for
 * child clicks.
 */
package cn.galvivo.modules.story.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.views.ColorvPlayView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.model.Slide;
import cn.galvivo.util.ImageLoader;
import cn.galvivo.util.TextFormatUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class VideoPlayListAdapter extends BaseQuickAdapter<Slide, BaseViewHolder> {
    protected VideoPlayListAdapter() {
        super(0);
    }

    @Override
    protected void convert(BaseViewHolder holder, Slide item) {
        bindSlide(holder, item);
    }

    protected void bindSlide(BaseViewHolder holder, Slide item) {
        holder.addOnClickListener(R.id.user_icon)
                .addOnClickListener(R.id.img_follow)
                .addOnClickListener(R.id.img_shoot)
                .addOnClickListener(R.id.gift_box)
                .addOnClickListener(R.id.like_box)
                .addOnClickListener(R.id.comment_box)
                .addOnClickListener(R.id.tv_topic)
        ;
        TextView tv_topic = (TextView) holder.getView(R.id.tv_topic);
        LinearLayout play_box = (LinearLayout) holder.getView(R.id.play_box);


        ImageView user_icon = (ImageView) holder.getView(R.id.user_icon);
        TextView user_name = (TextView) holder.getView(R.id.user_name);
        ImageView img_follow = (ImageView) holder.getView(R.id.img_follow);
        TextView tv_desc = (TextView) holder.getView(R.id.tv_desc);
        TextView tv_gift_count = (TextView) holder.getView(R.id.tv_gift_count);
        TextView tv_like_count = (TextView) holder.getView(R.id.tv_like_count);
        TextView tv_comment_count = (TextView) holder.getView(R.id.tv_comment_count);
        ImageView img_like = (ImageView) holder.getView(R.id.img_like);

        if (item.getLiked()) {
            img_like.setImageResource(R.drawable.story_bigdetail_btn_like_pre);
        } else {
            img_like.setImageResource(R.drawable.story_bigdetail_btn_like);
        }
        // Positive counts go through TextFormatUtil.formatCount; zero or negative counts show a
        // fixed text label instead of a number.
        if (item.getLikeCount() > 0) {
            tv_like_count.setText(TextFormatUtil.formatCount(item.getLikeCount()));
        } else {
            tv_like_count.setText("点赞");
        }
        tv_comment_count.setText(item.getCommentsCount() + "");
        //名字
        user_name.setText(item.getUserName());
        //头像
        ImageLoader.loadImageAuto(mContext, item.getUserIcon(), R.mipmap.mine_unlogin, user_icon);

        // Both parts come from one name of the form "#topic#description": for "#Travel#Beach day"
        // the title is "Travel" and the description "Beach day".
        tv_topic.setText(extractTitle(item.getName()));
        tv_desc.setText(extractDescription(item.getName()));

        // The gift figure is the sum of the diamond and bean counts, so 3 and 5 show 8.
        tv_gift_count.setText((item.diamond_count + item.bean_count) + "");

        //关注
        if (item.getFollowState() == 0 && !item.getUserId().equals(ServerApi.getCurrentUserId())) {
            // Shown only when the follow state is 0 and the author is not the current user;
            // getUserId must be non-null for that comparison.
            img_follow.setVisibility(View.VISIBLE);
        } else {
            img_follow.setVisibility(View.GONE);
        }
        // Clearing first keeps recycled pages from stacking players, since a new ColorvPlayView is
        // created on every bind.
        play_box.removeAllViews();
        ColorvPlayView playView = new ColorvPlayView(mContext, null, 0, true);
        play_box.addView(playView);
        playView.setShowLandIcon(false);
        // addView has already assigned layout params, which is why getLayoutParams is non-null
        // here; they are widened to fill play_box.
        ViewGroup.LayoutParams cover_params = playView.getLayoutParams();
        cover_params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        cover_params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playView.setLayoutParams(cover_params);
        playView.showCover(item.getLogoUrl());
    }


    /**
     * 获取标题
     */
    private String extractTitle(String subject) {
        // Skips the leading character and keeps everything up to the next '#'; the name must have
        // a '#' after its first character.
        String newSubject = subject.substring(1);
        return newSubject.substring(0, newSubject.indexOf('#'));
    }

    /**
     * 获取描述
     */
    private String extractDescription(String subject) {
        // Skips the leading character and returns whatever follows the first '#' after it.
        String newSubject = subject.substring(1);
        return newSubject.substring(newSubject.indexOf('#') + 1);
    }
}
