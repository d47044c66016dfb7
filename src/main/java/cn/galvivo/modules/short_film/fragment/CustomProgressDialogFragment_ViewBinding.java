/*
 * Fills the fragment's three view fields from the inflated view by id, and each lookup throws if
 * the view is missing or has another type. unbind nulls those fields and its own target, so a
 * second call throws instead of clearing twice.
 */
package cn.galvivo.modules.short_film.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.view.CustomProgressView;

public class CustomProgressDialogFragment_ViewBinding implements Unbinder {
  private CustomProgressDialogFragment target;

  public CustomProgressDialogFragment_ViewBinding(CustomProgressDialogFragment target,
      View source) {
    this.target = target;

    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", CustomProgressView.class);
    target.mTvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'mTvContent'", TextView.class);
    target.mBtnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'mBtnCancel'", TextView.class);
  }

  @Override
  public void unbind() {
    CustomProgressDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressBar = null;
    target.mTvContent = null;
    target.mBtnCancel = null;
  }
}
