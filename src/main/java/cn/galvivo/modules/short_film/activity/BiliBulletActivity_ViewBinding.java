/*
 * Binds the activity's RecyclerView and TopBar fields to views found by id in the inflated layout;
 * the lookup fails if either view is missing or of the wrong type. unbind nulls both fields again.
 */
package cn.galvivo.modules.short_film.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.ui.view.TopBar;

public class BiliBulletActivity_ViewBinding implements Unbinder {
  private BiliBulletActivity target;

  public BiliBulletActivity_ViewBinding(BiliBulletActivity target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rlv_list, "field 'mRecyclerView'", RecyclerView.class);
    target.mTopBar = Utils.findRequiredViewAsType(source, com.moxin.caipai.R.id.top_bar, "field 'mTopBar'", TopBar.class);
  }

  @Override
  public void unbind() {
    BiliBulletActivity target = this.target;
    // target is cleared on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mTopBar = null;
  }
}
