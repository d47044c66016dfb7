/*
 * Binds the empty area, the content container and the message text of ShowContentDialogActivity to
 * views in the source view, and clears all three fields on unbind.
 */
package cn.galvivo.modules.topic.activity;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class ShowContentDialogActivity_ViewBinding implements Unbinder {
  private ShowContentDialogActivity target;

  public ShowContentDialogActivity_ViewBinding(ShowContentDialogActivity target, View source) {
    this.target = target;

    // Each lookup needs the view to exist with the given type; the quoted field name goes into the
    // error raised when it does not.
    target.mEmptyRl = Utils.findRequiredViewAsType(source, R.id.rl_empty, "field 'mEmptyRl'", RelativeLayout.class);
    target.mContainerRl = Utils.findRequiredViewAsType(source, R.id.rl_show_now, "field 'mContainerRl'", RelativeLayout.class);
    target.mContentTv = Utils.findRequiredViewAsType(source, R.id.tv_content_show, "field 'mContentTv'", TextView.class);
  }

  @Override
  public void unbind() {
    ShowContentDialogActivity target = this.target;
    // Unbinding is only allowed once, because target is cleared to null straight after this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmptyRl = null;
    target.mContainerRl = null;
    target.mContentTv = null;
  }
}
