/*
 * Binds ShowTipView's action text view to the tv_action view in the inflated layout, and clears
 * that field again when unbind is called.
 */
package cn.galvivo.modules.topic.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class ShowTipView_ViewBinding implements Unbinder {
  private ShowTipView target;

  public ShowTipView_ViewBinding(ShowTipView target, View source) {
    this.target = target;

    // Throws if tv_action is missing or is not a TextView.
    target.mActionTv = Utils.findRequiredViewAsType(source, R.id.tv_action, "field 'mActionTv'", TextView.class);
  }

  @Override
  public void unbind() {
    ShowTipView target = this.target;
    // A second unbind fails loudly because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mActionTv = null;
  }
}
