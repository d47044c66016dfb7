/*
 * Binds each recommended Video as a card with its title, like count and logo image; convert
 * delegates to the overridable bindVideo.
 */
package cn.galvivo.modules.story.ui.adapter;

import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.modules.story.model.bean.Video;
import cn.galvivo.util.ImageLoader;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class StoryRecommendAdapter extends BaseQuickAdapter<Video, BaseViewHolder> {

    public StoryRecommendAdapter(List<Video> data) {
        super(R.layout.item_story_recommend, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, Video item) {
        bindVideo(holder, item);
    }

    protected void bindVideo(BaseViewHolder holder, Video item) {
        // Appending an empty string turns the like count into a String, so the CharSequence
        // overload of setText is used.
        holder.setText(R.id.tv_title, item.getTitle())
                .setText(R.id.tv_like_count, item.getLike_count() + "");

        ImageView img = (ImageView) holder.getView(R.id.img);
        ImageLoader.loadImageDirect(mContext, item.getLogo_url(), 0, img);
    }
}
