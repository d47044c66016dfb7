/*
 * Shows a fixed horizontal list of two video text styles, with styleId 0 and 1, each previewed by
 * a GIF. The list is built on each view creation and marks the style whose id equals
 * MediaSingleInstance.videoTextStyleId. Tapping a different style makes it appliedItem and posts a
 * VideoTextStyleEvent. The host reads the choice with getStyleId(false), which stores it in
 * videoTextStyleId and remembers it as pendingItem, and refreshSelection later returns the list to
 * that remembered item.
 */
package cn.galvivo.modules.album_new.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.galvivo.R;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.model.bean.VideoTextStyleEvent;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.ui.view.v4.ItemViewHolder;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SubtitleVideoEffectFragment extends BaseFragment {
    private VideoEffectAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Holds exactly the two items built in onCreateView.
     */
    private List<VideoEffectItem> items;
    /**
     * The last tapped, restored or refreshed item; stays null if the stored id matches neither
     * item.
     */
    private VideoEffectItem appliedItem;
    /**
     * Snapshot taken by restoreSelection or getStyleId(false); refreshSelection returns the list
     * to it.
     */
    private VideoEffectItem pendingItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rebuilt on each view creation, so restoreSelection starts from items with no stale
        // flags.
        items = new ArrayList<>();
        VideoEffectItem item1 = new VideoEffectItem();
        item1.styleId = 0;
        items.add(item1);
        VideoEffectItem item2 = new VideoEffectItem();
        item2.styleId = 1;
        items.add(item2);

        // Runs before the adapter is attached, so the first bind already shows the restored flag.
        restoreSelection();

        View fragmentView = inflater.inflate(R.layout.fragment_template, container, false);
        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.rcv_template_list);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        adapter = new VideoEffectAdapter();
        recyclerView.setAdapter(adapter);

        return fragmentView;
    }

    /**
     * A stored id of 1 marks the second item and makes it both applied and pending; an id such as
     * 5 marks nothing. The write-back stores the same value that was matched.
     */
    private void restoreSelection() {
        for(VideoEffectItem item : items) {
            if(item.styleId == MediaSingleInstance.INSTANCE.videoTextStyleId) {
                item.selected = true;
                appliedItem = item;
                pendingItem = item;
                MediaSingleInstance.INSTANCE.videoTextStyleId = item.styleId;
            }
        }
    }

    /**
     * With forceApplied true, returns the applied id without side effects. With false, also makes
     * it pending and writes it to videoTextStyleId. Both return 0 when nothing is applied, the
     * same id as the first item.
     */
    public int getStyleId(boolean forceApplied) {
        if(forceApplied) {
            if(appliedItem != null) {
                return appliedItem.styleId;
            }
        } else {
            if(appliedItem != null) {
                pendingItem = appliedItem;
                MediaSingleInstance.INSTANCE.videoTextStyleId = appliedItem.styleId;
                return pendingItem.styleId;
            }
        }
       return 0;
    }

    /**
     * Does nothing when pendingItem is null and posts no event. It needs the adapter, so it can
     * only run after onCreateView.
     */
    public void refreshSelection() {
        if(pendingItem != null) {
            for(VideoEffectItem itemTmp : items) {
                itemTmp.selected = false;
            }
            pendingItem.selected = true;
            appliedItem = pendingItem;
            adapter.notifyDataSetChanged();
        }
    }

    private void selectItem(VideoEffectItem item) {
        for(VideoEffectItem itemTmp : items) {
            itemTmp.selected = false;
        }
        item.selected = true;
        // The event is posted only when the tapped item differs from the applied one, so repeated
        // taps post nothing; videoTextStyleId is written later by getStyleId(false), not here.
        if(item != appliedItem) {
            appliedItem = item;
            EventBus.getDefault().post(new VideoTextStyleEvent(""));
        }
        adapter.notifyDataSetChanged();
    }

    public class VideoEffectItem {
        public boolean selected;
        public int styleId;
        public String sampleText = "ABCD123";
    }

    class VideoEffectAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, boolean isForDefault) {
            bindHolder((VideoEffectViewHolder) holder, position, isForDefault);
        }

        @Override
        public RecyclerView.ViewHolder getViewHolder(View itemView) {
            return createHolder(itemView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean alwaysFullSpan) {
            return createHolder(parent, viewType, alwaysFullSpan);
        }

        public VideoEffectViewHolder createHolder(View itemView) {
            return new VideoEffectViewHolder(itemView, false);
        }

        public VideoEffectViewHolder createHolder(ViewGroup parent, int viewType, boolean alwaysFullSpan) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_video_effect, parent, false);
            return new VideoEffectViewHolder(view, true);
        }

        public void bindHolder(VideoEffectViewHolder holder, int position, boolean isForDefault) {
            final VideoEffectItem item = items.get(position);

            // Only the first item shows the leading block view.
            if(position == 0) {
                holder.blockView.setVisibility(View.VISIBLE);
            } else {
                holder.blockView.setVisibility(View.GONE);
            }

            if(item.selected) {
                holder.container.setSelected(true);
            } else {
                holder.container.setSelected(false);
            }

            // The GIF preview is chosen by styleId: 0 loads marque_black and 1 loads
            // roll_up_black.
            if(item.styleId == 0) {
                Glide.with(getContext()).load(R.drawable.marque_black).asGif()
                        .into(holder.effectIcon);
            } else if(item.styleId == 1) {
                Glide.with(getContext()).load(R.drawable.roll_up_black).asGif()
                        .into(holder.effectIcon);
            }

            // The listener captures the item itself, not its position.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(item);
                }
            });
        }

        @Override
        public int getAdapterItemCount() {
            return items.size();
        }
    }

    class VideoEffectViewHolder extends ItemViewHolder {
        public View blockView;
        public View bottomView;
        public LinearLayout container;
        public ImageView effectIcon;

        /**
         * The view fields are looked up only when needBind is true; otherwise they stay null.
         */
        public VideoEffectViewHolder(View rootView, boolean needBind) {
            super(rootView, needBind);
            if(needBind) {
                blockView = rootView.findViewById(R.id.view_block);
                bottomView = rootView.findViewById(R.id.view_bottom);
                container = (LinearLayout) rootView.findViewById(R.id.ll_video_effect);
                effectIcon = (ImageView) rootView.findViewById(R.id.iv_video_effect);
            }
        }
    }
}
