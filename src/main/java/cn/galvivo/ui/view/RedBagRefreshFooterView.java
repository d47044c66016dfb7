/*
 * Footer for XRefreshView that only inflates red_bag_footer_view: each state callback is empty and
 * isShowing always reports false, so visible change comes from the layout itself and from
 * setFooterHeight. The height it reports is whatever was last measured.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cn.galvivo.R;

import com.andview.refreshview.XRefreshView;

public class RedBagRefreshFooterView extends RelativeLayout implements com.andview.refreshview.callback.IFooterCallBack {

    private View contentView;

    public RedBagRefreshFooterView(Context context) {
        super(context);
        initView(context);
    }

    public RedBagRefreshFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RedBagRefreshFooterView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Attaches the layout to this view and keeps the content child, the one view setFooterHeight
     * resizes.
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.red_bag_footer_view, this, true);
        contentView = root.findViewById(R.id.content);

    }

    /**
     * Edits the content's existing layout params in place without requesting layout, so the new
     * height shows on the next layout pass.
     */
    public void setFooterHeight(int height) {
        contentView.getLayoutParams().height = height;
    }

    @Override
    public void onStateReady() {

    }

    @Override
    public void onStateRefreshing() {

    }

    @Override
    public void onStateFinish(boolean show) {

    }

    @Override
    public void show(boolean b) {

    }

    @Override
    public boolean isShowing() {
        return false;
    }

    @Override
    public int getFooterHeight() {
        return getMeasuredHeight();
    }

    @Override
    public void callWhenNotAutoLoadMore(XRefreshView xRefreshView) {

    }

    @Override
    public void onReleaseToLoadMore() {

    }

    @Override
    public void onStateComplete() {

    }
}
