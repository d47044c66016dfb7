/*
 * Blacklist rows for a BaseListLoader: each BlackListInfo.BlackItem shows a head icon and a name,
 * and in edit mode also a selection mark. The public editable flag drives both binding and clicks.
 * While it is true, a click flips the item's hasSelect and reports the item to the registered
 * OnBlackItemClickListener. Binding reads the flag each time, so changing it shows or hides the
 * marks only when the rows are next bound.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.BlackListInfo;
import cn.galvivo.ui.view.HeadIconView;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;

public class BlackListAdapter extends BaseListLoader {

    private OnBlackItemClickListener listener;
    /**
     * Read on each bind and each click. Outside edit mode, clicks are ignored and the select mark
     * is removed from layout.
     */
    public boolean editable = false;

    @Override
    public int getLayoutId() {
        return R.layout.item_black_list;
    }

    @Override
    protected Context getLoaderContext() {
        return null;
    }

    @Override
    public Object createHolder(View convertView, boolean cache) {
        return createBlackHolder(convertView, cache);
    }

    @Override
    public void bindItem(Object holder, int position, Object item, int parentPosition) {
        bindBlackItem((BlackItemViewHolder) holder, position, (BlackListInfo.BlackItem) item, parentPosition);
    }

    public void setItemClickListener(OnBlackItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(View view, Object item) {
        toggleSelect(view, (BlackListInfo.BlackItem) item);
    }

    public void bindBlackItem(BlackItemViewHolder holder, int position, BlackListInfo.BlackItem item, int parentPosition) {
        // The mark mirrors hasSelect, which toggleSelect flips, so a row matches its item's state
        // after the next bind.
        if (editable) {
            holder.selectView.setVisibility(View.VISIBLE);
            holder.selectView.setSelected(item.hasSelect);
        } else {
            holder.selectView.setVisibility(View.GONE);
        }

        // A null user_id is passed as 0; otherwise the string is parsed as an int.
        holder.headView.setHeadIcon(item.user_id != null ? Integer.parseInt(item.user_id) : 0, item.user_icon_url, item.vip);
        holder.nameView.setText(item.user_name);

        // The first row shows the block view instead of the divider line; every later row shows
        // the line and hides the block.
        if (position == 0) {
            holder.lineView.setVisibility(View.GONE);
            holder.blockView.setVisibility(View.VISIBLE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
            holder.blockView.setVisibility(View.GONE);
        }
    }

    public BlackItemViewHolder createBlackHolder(View convertView, boolean cache) {
        return new BlackItemViewHolder(convertView, cache);
    }

    /**
     * Flips the selection before notifying, so the listener sees the new hasSelect value.
     */
    public void toggleSelect(View view, BlackListInfo.BlackItem item) {
        if (editable) {
            item.hasSelect = !item.hasSelect;
            if (listener != null) {
                listener.onBlackItemClick(item);
            }
        }
    }

    public class BlackItemViewHolder extends ItemViewHolder {

        public ImageView selectView;
        public HeadIconView headView;
        public TextView nameView;
        public View blockView;
        public View lineView;

        public BlackItemViewHolder(View view, boolean cache) {
            super(view, cache);
            // Views are looked up only when cache is true; with false, every field stays null.
            if (cache) {
                selectView = (ImageView) view.findViewById(R.id.iv_select);
                headView = (HeadIconView) view.findViewById(R.id.hiv_user_pic);
                nameView = (TextView) view.findViewById(R.id.tv_user_name);
                blockView = view.findViewById(R.id.block);
                lineView = view.findViewById(R.id.line);
            }
        }
    }

    public interface OnBlackItemClickListener {
        void onBlackItemClick(BlackListInfo.BlackItem item);
    }
}
