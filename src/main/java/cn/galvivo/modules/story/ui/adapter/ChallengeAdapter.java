/*
 * Binds each Video as one cell of the horizontal challenge row, showing only its logo image;
 * convert delegates to the overridable bindVideo.
 */
package cn.galvivo.modules.story.ui.adapter;

import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.modules.story.model.bean.Video;
import cn.galvivo.util.ImageLoader;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class ChallengeAdapter extends BaseQuickAdapter<Video, BaseViewHolder> {
    public ChallengeAdapter(List<Video> data) {
        super(R.layout.item_challenge, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, Video item) {
        bindVideo(holder, item);
    }

    protected void bindVideo(BaseViewHolder holder, Video item) {
        // The view is cast to ImageView, so item_challenge must hold an ImageView with id img.
        ImageView img = (ImageView) holder.getView(R.id.img);
        ImageLoader.loadImageDirect(mContext, item.getLogo_url(), 0, img);
    }
}
