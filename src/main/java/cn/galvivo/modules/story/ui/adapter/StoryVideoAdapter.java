/*
 * Binds each Video in a story as a tile with the author's name and avatar, a count and the video's
 * logo image, all inside the overridable bindVideo.
 */
package cn.galvivo.modules.story.ui.adapter;

import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.modules.story.model.bean.Video;
import cn.galvivo.util.ImageLoader;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class StoryVideoAdapter extends BaseQuickAdapter<Video, BaseViewHolder> {

    public StoryVideoAdapter(List<Video> data) {
        super(R.layout.item_story_video, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, Video item) {
        bindVideo(holder, item);
    }

    protected void bindVideo(BaseViewHolder holder, Video item) {
        // Both the name and the avatar read item.getUser(), so every Video here needs a non-null
        // user.
        holder.setText(R.id.author_name, item.getUser().getName())
                .setText(R.id.tv_like, item.getCount() + "");
        ImageView author_icon = (ImageView) holder.getView(R.id.author_icon);
        // R.mipmap.mine_unlogin is passed to loadImageAuto as the avatar fallback resource.
        ImageLoader.loadImageAuto(mContext, item.getUser().getIcon(), R.mipmap.mine_unlogin, author_icon);
        ImageView img = (ImageView) holder.getView(R.id.img);
        ImageLoader.loadImageDirect(mContext, item.getLogo_url(), 0, img);
    }
}
