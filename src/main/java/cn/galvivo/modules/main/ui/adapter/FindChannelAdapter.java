/*
 * Channel cards for a BaseListLoader: each FindChannelInfo.ObItem shows a logo, a tag image, a
 * title, a description and a count. The card's height follows the screen width. A click opens the
 * item's route through UnifyJumpHandler. The loader's empty or non-empty state is passed on to the
 * OnChannelStateListener given at construction.
 */
package cn.galvivo.modules.main.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.modules.main.model.bean.FindChannelInfo;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.v4.BaseListLoader;
import cn.galvivo.ui.view.v4.ItemViewHolder;
import cn.galvivo.util.AppUtil;
import cn.galvivo.util.EmptyCheckUtil;
import cn.galvivo.util.ImageLoader;

public class FindChannelAdapter extends BaseListLoader {
    private Context context;
    private OnChannelStateListener stateListener;

    @Override
    public int getLayoutId() {
        return R.layout.item_channel_activity;
    }

    /**
     * The context serves as the loader context and is also used for image loading and route jumps.
     */
    public FindChannelAdapter(Context context, OnChannelStateListener stateListener) {
        this.context = context;
        this.stateListener = stateListener;
    }

    @Override
    protected Context getLoaderContext() {
        return context;
    }

    @Override
    public void bindItem(Object holder, int position, Object item, int parentPosition) {
        bindChannelItem((FindChannelViewHolder) holder, position, (FindChannelInfo.ObItem) item, parentPosition);
    }

    public void bindChannelItem(FindChannelViewHolder holder, int position, FindChannelInfo.ObItem item, int parentPosition) {
        // The card keeps a width-to-height ratio of 2.27 against the screen width minus 20dp.
        // Example: on a 1080px-wide screen where 20dp is 60px, (1080 − 60) / 2.27 ≈ 449.3, which
        // is cast down to a height of 449px.
        double ratio = 2.27;
        int width = (int) ((MyApplication.getScreenRect().width() - AppUtil.dp2px(20.0F)) / ratio);
        ViewGroup.LayoutParams layoutParams = holder.containerView.getLayoutParams();
        layoutParams.height = width;
        holder.containerView.setLayoutParams(layoutParams);

        // Images are requested only for URLs with text; otherwise no load is issued and the image
        // view is left as it was.
        if (EmptyCheckUtil.hasText(item.logo_url)) {
            ImageLoader.loadImageDirect(context, item.logo_url, R.drawable.placeholder_160_90, holder.logoView);
        }
        if (EmptyCheckUtil.hasText(item.tag_url)) {
            ImageLoader.loadImageDirect(context, item.tag_url, R.drawable.placeholder_100_100, holder.tagView);
        }
        holder.titleView.setText(item.title);
        holder.descView.setText(item.desc);
        holder.countView.setText(item.count);
    }

    @Override
    public Object createHolder(View convertView, boolean cache) {
        return createChannelHolder(convertView, cache);
    }

    public FindChannelViewHolder createChannelHolder(View convertView, boolean cache) {
        return new FindChannelViewHolder(convertView, cache);
    }

    @Override
    public void notifyLoadingChanged(boolean isEmpty) {
        // Skipped when no listener was given; otherwise the loader's emptiness is passed on
        // unchanged.
        if (stateListener != null)
            stateListener.onStateChanged(isEmpty);
    }

    @Override
    public void onItemClick(View view, Object item) {
        onChannelClick(view, (FindChannelInfo.ObItem) item);
    }

    public void onChannelClick(View view, FindChannelInfo.ObItem item) {
        // Items without a route do nothing when clicked.
        if (item.route != null) {
            UnifyJumpHandler.INS.jump(context, item.route, false);
        }
    }

    public class FindChannelViewHolder extends ItemViewHolder {

        public RelativeLayout containerView;
        public ImageView logoView;
        public ImageView tagView;
        public TextView titleView;
        public TextView descView;
        public TextView countView;
        public View separatorView;

        public FindChannelViewHolder(View convertView, boolean cache) {
            super(convertView, cache);

            // Lookups run only when cache is true; with false, every field stays null.
            if (cache) {
                separatorView = convertView.findViewById(R.id.v_sep_block);
                logoView = (ImageView) convertView.findViewById(R.id.iv_logo);
                tagView = (ImageView) convertView.findViewById(R.id.iv_tag);
                titleView = (TextView) convertView.findViewById(R.id.tv_title);
                descView = (TextView) convertView.findViewById(R.id.tv_desc);
                countView = (TextView) convertView.findViewById(R.id.tv_count);
                containerView = (RelativeLayout) convertView.findViewById(R.id.cardview_container);
            }
        }
    }

    public interface OnChannelStateListener {
        void onStateChanged(boolean empty);
    }
}
