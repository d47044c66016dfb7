/*
 * Footer for XRefreshView backed by common_footer_view; it keeps no state, ignores every refresh
 * callback, and reports its measured height and a status that is never showing.
 */
package cn.galvivo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cn.galvivo.R;

import com.andview.refreshview.XRefreshView;

public class RefreshFooterView extends RelativeLayout implements com.andview.refreshview.callback.IFooterCallBack {

	private View contentView;

	public RefreshFooterView(Context context) {
		super(context);
		initView(context);
	}

	public RefreshFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public RefreshFooterView(Context context, AttributeSet attrs,
							   int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.common_footer_view, this, true);
		contentView = root.findViewById(R.id.content);

	}

	/**
	 * Sets the content view's height in its current params; nothing here requests layout, so the
	 * change shows after the next layout pass.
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
		// Before the first measure this is 0.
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
