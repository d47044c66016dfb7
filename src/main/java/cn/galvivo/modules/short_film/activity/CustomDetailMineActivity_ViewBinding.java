/*
 * Finds the four views this activity declares with @BindView by their ids in the given root view
 * and assigns them to its fields. Each lookup fails when the view is missing or has another type.
 * unbind clears the fields again and may run only once per instance.
 */
package cn.galvivo.modules.short_film.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.ui.view.TopBar;

public class CustomDetailMineActivity_ViewBinding implements Unbinder {
  private CustomDetailMineActivity target;

  public CustomDetailMineActivity_ViewBinding(CustomDetailMineActivity target, View source) {
    this.target = target;

    // The quoted field description goes into the error message when this lookup fails.
    target.mTopBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'mTopBar'", TopBar.class);
    target.mBtnUse = Utils.findRequiredViewAsType(source, R.id.btn_use, "field 'mBtnUse'", FrameLayout.class);
    target.mBtnEdit = Utils.findRequiredViewAsType(source, R.id.btn_edit, "field 'mBtnEdit'", TextView.class);
    target.mPreviewBox = Utils.findRequiredViewAsType(source, R.id.preview_box, "field 'mPreviewBox'", BaseFilmPreviewBox.class);
  }

  @Override
  public void unbind() {
    CustomDetailMineActivity target = this.target;
    // target is nulled first, so a second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTopBar = null;
    target.mBtnUse = null;
    target.mBtnEdit = null;
    target.mPreviewBox = null;
  }
}
