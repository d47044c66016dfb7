/*
 * Connects CustomDetailActivity's bound view fields to views found by id in the given source view,
 * and clears them again on unbind.
 */
package cn.galvivo.modules.short_film.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.ui.view.TopBar;

public class CustomDetailActivity_ViewBinding implements Unbinder {
  private CustomDetailActivity target;

  public CustomDetailActivity_ViewBinding(CustomDetailActivity target, View source) {
    this.target = target;

    // Each lookup requires the view to exist with the stated type; the quoted field name labels
    // the error if it does not.
    target.mFrameLayout = Utils.findRequiredViewAsType(source, R.id.frameLayout, "field 'mFrameLayout'", FrameLayout.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mTvDesc = Utils.findRequiredViewAsType(source, R.id.tv_desc, "field 'mTvDesc'", TextView.class);
    target.mBtnUse = Utils.findRequiredViewAsType(source, R.id.btn_use, "field 'mBtnUse'", FrameLayout.class);
    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'mTopBar'", TopBar.class);
  }

  @Override
  public void unbind() {
    CustomDetailActivity target = this.target;
    // A second unbind throws instead of silently repeating, because target was nulled by the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views.
    target.mFrameLayout = null;
    target.mTvTitle = null;
    target.mTvDesc = null;
    target.mBtnUse = null;
    target.mTopBar = null;
  }
}
