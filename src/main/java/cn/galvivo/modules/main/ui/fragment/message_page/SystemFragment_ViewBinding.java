/*
 * Attaches a SystemFragment's five annotated view fields to the inflated layout by looking up each
 * required id and checking its type, and clears them again in unbind; no listeners are installed.
 */
package cn.galvivo.modules.main.ui.fragment.message_page;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.ui.view.LoginView;

public class SystemFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind.
   */
  private SystemFragment target;

  public SystemFragment_ViewBinding(SystemFragment target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if the id is missing or the view has
    // another type.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.pb, "field 'progressBar'", ProgressBar.class);
    target.mLoginView = Utils.findRequiredViewAsType(source, R.id.login_view, "field 'mLoginView'", LoginView.class);
    target.mContainerFl = Utils.findRequiredViewAsType(source, R.id.fl_container, "field 'mContainerFl'", FrameLayout.class);
    target.mSwfLayout = Utils.findRequiredViewAsType(source, R.id.swf_layout, "field 'mSwfLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    SystemFragment target = this.target;
    // A second unbind throws instead of repeating, because target was nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.progressBar = null;
    target.mLoginView = null;
    target.mContainerFl = null;
    target.mSwfLayout = null;
  }
}
