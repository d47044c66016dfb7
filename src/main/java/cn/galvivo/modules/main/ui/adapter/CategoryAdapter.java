/*
 * Binds category entries into the shared video-hot row layout. Each row's title shows the category
 * title and its selected state follows the entry's select flag. A tap hands the row position and
 * the entry to the listener given at construction.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.content.Context;
import android.view.View;

import cn.galvivo.modules.main.model.bean.VideoHotCateGory;

import java.util.List;

public class CategoryAdapter extends BaseVideoHotAdapter {

    public CategoryAdapter(List items, Context context, OnCategoryClickListener listener) {
        super(items, context);
        this.listener = listener;
    }

    public OnCategoryClickListener listener;

    @Override
    public void bindVideoHolder(final VideoHotViewHolder holder, int pos) {
        // The position is read from the holder rather than from pos and captured at bind time for
        // the click handler. Every element of items must be a VideoHotCateGory.CateGory, or the
        // cast throws.
        final int position = holder.getAdapterPosition();
        final VideoHotCateGory.CateGory category = (VideoHotCateGory.CateGory) items.get(position);
        holder.title.setText(category.category_title);
        holder.title.setSelected(category.select);
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps on the title do nothing.
                if (listener != null) listener.onCategoryClick(position, category);
            }
        });
    }


    public interface OnCategoryClickListener {
        void onCategoryClick(int position, VideoHotCateGory.CateGory category);
    }
}
