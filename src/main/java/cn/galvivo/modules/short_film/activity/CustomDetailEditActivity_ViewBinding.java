/*
 * Connects CustomDetailEditActivity's bound view fields to views found by id in the given source
 * view, and clears them on unbind.
 */
package cn.galvivo.modules.short_film.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.ui.view.TopBar;

public class CustomDetailEditActivity_ViewBinding implements Unbinder {
  private CustomDetailEditActivity target;

  public CustomDetailEditActivity_ViewBinding(CustomDetailEditActivity target, View source) {
    this.target = target;

    // A missing view or a wrong type fails here, with the quoted field name in the error.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.mBtnEdit = Utils.findRequiredViewAsType(source, R.id.btn_edit, "field 'mBtnEdit'", Button.class);
    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'mTopBar'", TopBar.class);
  }

  @Override
  public void unbind() {
    CustomDetailEditActivity target = this.target;
    // Calling unbind twice throws, since the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mBtnEdit = null;
    target.mTopBar = null;
  }
}
