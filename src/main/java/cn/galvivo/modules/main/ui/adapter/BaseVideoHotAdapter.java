/*
 * Generic RecyclerView adapter that shows a list of T items, each in an item_video_hot row held by
 * a VideoHotViewHolder. Creating and binding rows go through the public methods createVideoHolder
 * and bindVideoHolder, which subclasses can override. The base bind leaves the row untouched.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;

import java.util.List;

abstract class BaseVideoHotAdapter<T> extends RecyclerView.Adapter {

    protected Context context;
    protected List<T> items;
    protected LayoutInflater inflater;

    public BaseVideoHotAdapter(List<T> items, Context context) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoHolder(parent, viewType);
    }


    public VideoHotViewHolder createVideoHolder(ViewGroup parent, int viewType) {
        return new VideoHotViewHolder(inflater.inflate(R.layout.item_video_hot, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideoHolder((VideoHotViewHolder) holder, position);
    }

    /**
     * Called for every bound row, with the holder already cast. The base version sets nothing, so
     * the title text comes only from an override.
     */
    public void bindVideoHolder(VideoHotViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before any data exists.
        return items != null ? items.size() : 0;
    }

    /**
     * Copies the new items into the list the adapter already holds rather than swapping the
     * reference, so the constructor's list stays the backing list. If that list is null, nothing
     * is copied and only a refresh is sent.
     */
    public void replaceData(List<T> items) {
        if (this.items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public static class VideoHotViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public VideoHotViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_video_hot);
        }
    }
}
