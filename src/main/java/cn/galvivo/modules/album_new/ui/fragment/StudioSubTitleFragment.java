/*
 * Shows a horizontal strip of two subtitle tiles built from the same item layout as the music
 * strip. Tile 0 opens the subtitle list editor. Tile 1 passes a style request to whatever
 * StyleClickListener the host has set through setStyleListener. The fragment keeps no shared state
 * of its own: each tap either starts an activity or calls the listener.
 */
package cn.galvivo.modules.album_new.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.album_new.ui.activity.StudioSubTitleListActivity;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.ui.view.v4.MyLinearLayoutManager;
import cn.galvivo.util.Callbacks.ResultCallback;

public class StudioSubTitleFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private SubTitleAdapter subTitleAdapter;

    /**
     * Optional callback for the style tile. Until it is set, a tap on that tile does nothing.
     */
    private StyleClickListener styleListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_template, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rcv_template_list);
        // MyLinearLayoutManager is given horizontal orientation and no reverse layout, so the two
        // tiles sit side by side.
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        subTitleAdapter = new SubTitleAdapter();
        recyclerView.setAdapter(subTitleAdapter);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    protected void loadData(ResultCallback callback, boolean showLoading, boolean setDefault) {
        super.loadData(callback, showLoading, setDefault);
    }

    /**
     * The listener is read at tap time, not at bind time, so setting or replacing it after the
     * views exist still takes effect.
     */
    public void setStyleListener(StyleClickListener styleListener) {
        this.styleListener = styleListener;
    }

    class SubTitleItemHolder extends ItemViewHolder {
        public View blockView;
        public RelativeLayout bgLayout;
        public ImageView iconView;
        public TextView descText;
        public ImageView deleteIcon;


        /**
         * When findViews is false the view fields stay null, and bindHolder would fail on them.
         * Only holders built by createHolder are safe to bind.
         */
        public SubTitleItemHolder(View itemView, boolean findViews) {
            super(itemView, findViews);

            if (findViews) {
                blockView = itemView.findViewById(R.id.view_block);
                bgLayout = (RelativeLayout) itemView.findViewById(R.id.rl_music_bg);
                iconView = (ImageView) itemView.findViewById(R.id.iv_music_icon);
                descText = (TextView) itemView.findViewById(R.id.tv_desc);
                deleteIcon = (ImageView) itemView.findViewById(R.id.iv_delete);
            }
        }
    }

    class SubTitleAdapter extends com.andview.refreshview.recyclerview.BaseRecyclerAdapter {
        @Override
        public int getAdapterItemCount() {
            // Two positions, matching the edit and style branches in bindHolder.
            return 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index, boolean isItem) {
            bindHolder((SubTitleItemHolder) viewHolder, index, isItem);
        }

        @Override
        public RecyclerView.ViewHolder getViewHolder(View itemView) {
            return holderFor(itemView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
            return createHolder(parent, viewType, isItem);
        }

        public SubTitleItemHolder holderFor(View itemView) {
            return new SubTitleItemHolder(itemView, false);
        }

        public SubTitleItemHolder createHolder(ViewGroup parent, int viewType, boolean isItem) {
            View rootView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_studio_music, parent, false);
            return new SubTitleItemHolder(rootView, true);
        }

        public void bindHolder(SubTitleItemHolder holder, final int index, boolean isItem) {
            // Defaults are reapplied on every bind because recycled holders may carry another
            // position's block view or colors.
            holder.blockView.setVisibility(View.GONE);
            holder.deleteIcon.setVisibility(View.GONE);
            holder.bgLayout.setBackgroundResource(R.drawable.shape_gray_5round_rect);
            holder.descText.setTextColor(Color.parseColor("#dfdfdf"));

            if (index == 0) {
                holder.blockView.setVisibility(View.VISIBLE);

                holder.iconView.setImageResource(R.drawable.edit_subtitles);
                holder.descText.setText("编辑");

                holder.bgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the subtitle list screen with its flag set to false.
                        StudioSubTitleListActivity.start(getContext(), false);
                    }
                });

            } else if (index == 1) {

                holder.iconView.setImageResource(R.drawable.effect_subtitles);
                holder.descText.setText("样式");

                holder.bgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Guards against taps that happen before the host has called
                        // setStyleListener.
                        if (styleListener != null) {
                            styleListener.onStyleClick();
                        }
                    }
                });
            }
        }
    }

    /**
     * Implemented by the host, which decides what happens when the style tile is tapped.
     */
    public interface StyleClickListener {
        void onStyleClick();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
