/*
 * Connects PushSettingActivity's bound fields to views in the given layout and routes clicks on
 * the status row to onViewClicked. The constructor needs the layout already set, because each
 * lookup requires its view to exist. unbind clears the fields and the click listener and may be
 * called only once.
 */
package cn.galvivo.ui.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class PushSettingActivity_ViewBinding implements Unbinder {
	private PushSettingActivity target;

	/**
	 * Kept so unbind can remove the click listener.
	 */
	private View changeSettingView;

	public PushSettingActivity_ViewBinding(final PushSettingActivity target, View source) {
		this.target = target;

		View view;
		view = Utils.findRequiredView(source, R.id.rl_change_msg_setting, "field 'changeSettingRl' and method 'onViewClicked'");
		target.changeSettingRl = Utils.castView(view, R.id.rl_change_msg_setting, "field 'changeSettingRl'", RelativeLayout.class);
		changeSettingView = view;
		// DebouncingOnClickListener drops rapid repeat clicks before calling doClick.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onViewClicked(p0);
			}
		});
		target.pushRecyclerView = Utils.findRequiredViewAsType(source, R.id.rcv_msg, "field 'pushRecyclerView'", RecyclerView.class);
		target.mStatusTv = Utils.findRequiredViewAsType(source, R.id.tv_notification_status, "field 'mStatusTv'", TextView.class);
	}

	@Override
	public void unbind() {
		PushSettingActivity target = this.target;
		// A second unbind finds target null and throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.changeSettingRl = null;
		target.pushRecyclerView = null;
		target.mStatusTv = null;

		changeSettingView.setOnClickListener(null);
		changeSettingView = null;
	}
}
