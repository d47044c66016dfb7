/*
 * Binds tag entries into the shared video-hot row layout. Each title shows the tag title and its
 * selected state follows the entry's select flag. A tap hands the row position and the tag to the
 * listener passed to the constructor.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.content.Context;
import android.view.View;

import cn.galvivo.modules.main.model.bean.VideoHotTag;

import java.util.List;

public class TagAdapter extends BaseVideoHotAdapter {

    private OnTagClickListener listener;

    public TagAdapter(List items, Context context, OnTagClickListener listener) {
        super(items, context);
        this.listener = listener;
    }

    @Override
    public void bindVideoHolder(VideoHotViewHolder holder, int pos) {
        // The position comes from the holder and is captured at bind time for the click handler.
        // Items must hold VideoHotTag.Tag objects, or the cast throws.
        final int position = holder.getAdapterPosition();
        final VideoHotTag.Tag tag = (VideoHotTag.Tag) items.get(position);
        holder.title.setText(tag.tag_title);
        holder.title.setSelected(tag.select);
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when no listener was supplied.
                if (listener != null) listener.onTagClick(position, tag);
            }
        });

    }

    public interface OnTagClickListener {
        void onTagClick(int position, VideoHotTag.Tag tag);
    }
}
